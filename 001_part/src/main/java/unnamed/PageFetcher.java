package unnamed;

/**
 * Loads one tab's page: the tab holds it as its listener while a page loads.
 */
public class PageFetcher {
    /** Loading has stopped: the fetcher lets its connection go. */
    public void clearBusy() {
    }

    public void refresh(boolean cancel, boolean repaint) {
    }

    public void onTimer() {
    }
}
