package unnamed;

import javax.microedition.lcdui.Displayable;

import multime.FakeDisplay;
import multime.MultiME;

/**
 * A link of a page: the page elements from startIndex on, count of them, lead to url.
 * "x:" links are the browser's own commands; "img:" marks an image that leads nowhere.
 */
public final class Anchor extends ScreenBase {
    public String text;
    public String url;
    public int startIndex = -1;
    public int count;
    public boolean image;

    static {
        MultiME.classLoaded("Anchor");
    }

    public Anchor(String url, int startIndex, int count) {
        this.url = url;
        this.startIndex = startIndex;
        this.count = count;
    }

    public Anchor(String text, String url, boolean visited, boolean image) {
        this.text = text;
        this.url = url;
        this.image = image;
    }

    public final String getUrl() {
        return url;
    }

    public final void show(BrowserPage page, FakeDisplay display, Displayable parent, int yOffset, int y, boolean offscreen) {
        if (url == null || url.length() == 0 || url.startsWith("img:")) {
            return;
        }
        if (url.startsWith("x:")) {
            page.controller.handleCommand(url);
        } else {
            page.openUrl(url, page.page.request != null && page.page.request.direct);
        }
    }

    public final int getStartIndex() {
        return startIndex;
    }

    public final int getCount() {
        return count;
    }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("Anchor");
    }

    public static void staticSuperCleaningRoutine() {
    }
}
