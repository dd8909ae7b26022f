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
     * Sends the form through the page: every control that is on, and of the clientAction controls
     * only the one whose action runs (busy) or that submits (highlighted).
     */
    public final void runActions(BrowserPage page) {
        Vector params = new Vector();
        for (int i = 0; i < elements.size(); i++) {
            Control c = (Control) elements.elementAt(i);
            if ((c.highlighted || c.busy) && c.getName() != null && c.getName().length() > 0) {
                String value = c.getValue();
                params.addElement(new Param(c.getName(), value == null ? "" : value));
            }
        }
        Param[] list = new Param[params.size()];
        params.copyInto(list);
        page.loadPage(action, method, page.page.url, list, null, false, true, true, false, false, null, false);
    }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("ElementList");
    }

    public static void staticSuperCleaningRoutine() {
    }
}
