package unnamed;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

import multime.MultiME;

/**
 * The first run's initialisation, in the two steps the splash screen lists: the network (the relay
 * is asked once, and the page's status tells when it cannot be reached) and the application
 * (default settings, then the saved state that marks later starts).
 */
public final class LoadTask {
    private BrowserPage page;
    private SplashScreen splash;
    public boolean cancelled;

    static {
        MultiME.classLoaded("LoadTask");
    }

    public LoadTask(BrowserPage page, SplashScreen splash) {
        this.page = page;
        this.splash = splash;
    }

    public final void loadData() {
        if (cancelled || page == null) {
            return;
        }
        HttpConnection c = null;
        try {
            c = (HttpConnection) Connector.open("http://" + page.controller.primaryServer + "/");
            c.getResponseCode();
        } catch (Exception e) {
            page.statusMessage = fx.parserMessages[34];
        }
        try {
            c.close();
        } catch (Exception e) {
        }
        splash.repaint();
    }

    public final void finishLoading() {
        if (cancelled) {
            return;
        }
        Settings.resetDefaults();
        Settings.applyDefaults();
        Settings.save();
        Settings.setSavedState(String.valueOf(System.currentTimeMillis()));
        splash.repaint();
    }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("LoadTask");
    }

    public static void staticSuperCleaningRoutine() {
    }
}
