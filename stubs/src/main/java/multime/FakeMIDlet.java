// Stand-in for the MultiME runtime's FakeMIDlet: the base class of each bundled app. It is not a
// MIDlet itself; MultiME, the one real MIDlet, sets the host link before the app's constructor runs.
package multime;

public abstract class FakeMIDlet {
    final MultiME host = MultiME.host;

    protected abstract void startApp();

    protected abstract void pauseApp();

    protected abstract void destroyApp(boolean unconditional);

    public String getAppProperty(String key) {
        return host.getAppProperty(key);
    }

    /** Hands a URL (a call, a message, a file) to the phone, through the host MIDlet. */
    public boolean platformRequest(String url) throws javax.microedition.io.ConnectionNotFoundException {
        return host.platformRequest(url);
    }

    public void notifyDestroyed() {
        host.appExited(this);
    }
}
