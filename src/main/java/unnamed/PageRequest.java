package unnamed;

import java.util.Hashtable;

import multime.MultiME;

/**
 * The request behind a link of a select option (Link.details): what the page sends when the
 * option is chosen. getParams gives the form fields and extra the extra request values, in the
 * slots BrowserPage.loadPage takes them.
 */
public final class PageRequest {
    public String url;
    public String method;
    public String referrer;
    public String postData;
    public Hashtable extra;
    private Param[] params;

    static {
        MultiME.classLoaded("PageRequest");
    }

    public PageRequest(String url, String method, String referrer, Param[] params, String postData, Hashtable extra) {
        this.url = url;
        this.method = method;
        this.referrer = referrer;
        this.params = params;
        this.postData = postData;
        this.extra = extra;
    }

    public final Param[] getParams() {
        return params;
    }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("PageRequest");
    }

    public static void staticSuperCleaningRoutine() {
    }
}
