package unnamed;

import java.util.Enumeration;
import java.util.Vector;

import multime.MultiME;

/**
 * A page form: where it is sent (action, method) and its controls in page order.
 */
public final class ElementList {
    public String action;
    public String method;
    public Vector elements = new Vector();

    static {
        MultiME.classLoaded("ElementList");
    }

    public ElementList(String action, String method) {
        this.action = action;
        this.method = method;
    }

    public final Enumeration elements() {
        return elements.elements();
    }

    /**
     * Sends the form through the page. A local file chosen for a file control is uploaded first, by
     * a FileUploader to the endpoint the page's pageInfo names, which then sends the form.
     */
    public final void submit(BrowserPage page) {
        FileUploader uploader = page.pageInfo != null ? new FileUploader(page) : null;
        Param[] list = getItems(uploader);
        if (uploader != null && !uploader.fileList.isEmpty()) {
            uploader.startUpload(action, method, page.page.url, list, null, null);
        } else {
            page.loadPage(action, method, page.page.url, list, null, false, true, true, false, false, null, false);
        }
    }

    /**
     * The fields a submit sends: every named control that is on and has a value, and of the
     * clientAction controls only the one whose action runs (busy) or that submits (selected); a
     * multiple select once for each chosen option. A local file ("file:...") is queued on the
     * uploader, when there is one, and sent as its upload key.
     */
    public final Param[] getItems(FileUploader uploader) {
        Vector params = new Vector();
        for (int i = 0; i < elements.size(); i++) {
            Control c = (Control) elements.elementAt(i);
            String name = c.getName();
            if (!(c.selected || c.busy) || name == null || name.length() == 0) {
                continue;
            }
            String value = c.getValue();
            if (c instanceof OptionGroup && ((OptionGroup) c).multiple) {
                for (int j = 0; j < ((OptionGroup) c).options.size(); j++) {
                    Option o = (Option) ((OptionGroup) c).options.elementAt(j);
                    if (o.selected) {
                        params.addElement(new Param(name, o.value));
                    }
                }
                continue;
            }
            if (uploader != null && c instanceof AliasedEntry && value != null && value.startsWith("file:")) {
                uploader.addFile(value);
                value = uploader.getUploadKey();
            }
            if (value != null) {
                params.addElement(new Param(name, value));
            }
        }
        Param[] list = new Param[params.size()];
        params.copyInto(list);
        return list;
    }

    /** The script hook (a clientAction control) that sends value, or null. */
    public final Control find(String value) {
        for (int i = 0; i < elements.size(); i++) {
            Control c = (Control) elements.elementAt(i);
            if ("clientAction".equals(c.type) && c.getValue().equals(value)) {
                return c;
            }
        }
        return null;
    }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("ElementList");
    }

    public static void staticSuperCleaningRoutine() {
    }
}
