// Stand-in for the MultiME runtime: the one MIDlet the phone starts. It lists the bundled apps,
// runs the chosen one (a FakeMIDlet) and forwards pause and destroy to it, and it serves the static
// calls the apps make: class registration, key routing, command preview, and each owner's
// resources and record stores. An app that asks to go to the background keeps running behind the
// list, which marks it; choosing it again brings back its screen. The app properties
// "MultiME-App-<n>: <name>, <class>" list the apps; "MultiME-App" names one of them to start at once.
package multime;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import multime.misc.PublicKeys;

public class MultiME extends MIDlet implements CommandListener {
    static MultiME host;
    private static final Hashtable loaded = new Hashtable();

    private final List list = new List("MultiME", List.IMPLICIT);
    private final Vector classes = new Vector();
    private final Command exitCommand = new Command("Exit", Command.EXIT, 1);
    private FakeMIDlet running;
    private boolean direct;
    /** The running app's row in the list, and its screen while it is in the background. */
    private int runningRow;
    private Displayable left;
    private static final String RUNNING = " (running)";

    public MultiME() {
        String app;
        for (int n = 1; (app = getAppProperty("MultiME-App-" + n)) != null; n++) {
            int comma = app.indexOf(',');
            list.append(app.substring(0, comma).trim(), null);
            classes.addElement(app.substring(comma + 1).trim());
        }
        list.addCommand(exitCommand);
        list.setCommandListener(this);
    }

    protected void startApp() {
        if (running != null) {
            running.startApp();
            return;
        }
        String chosen = getAppProperty("MultiME-App");
        for (int i = 0; chosen != null && i < list.size(); i++) {
            if (chosen.equalsIgnoreCase(list.getString(i)) || chosen.equals(classes.elementAt(i))) {
                direct = true;
                start(i);
                return;
            }
        }
        Display.getDisplay(this).setCurrent(list);
    }

    protected void pauseApp() {
        if (running != null) {
            running.pauseApp();
        }
    }

    protected void destroyApp(boolean unconditional) {
        if (running != null) {
            FakeMIDlet app = running;
            running = null;
            app.destroyApp(unconditional);
        }
    }

    public void commandAction(Command c, Displayable d) {
        if (c == exitCommand) {
            // An app in the background ends as its own Exit ends it, keeping what it keeps.
            destroyApp(true);
            notifyDestroyed();
        } else if (running != null && list.getSelectedIndex() == runningRow) {
            Display.getDisplay(this).setCurrent(left);
        } else {
            start(list.getSelectedIndex());
        }
    }

    private void start(int index) {
        if (running != null) {
            // One app runs at a time: the one in the background ends first.
            mark(false);
            destroyApp(true);
        }
        runningRow = index;
        host = this;
        try {
            running = (FakeMIDlet) Class.forName((String) classes.elementAt(index)).newInstance();
        } catch (Exception e) {
            throw new RuntimeException("cannot start " + list.getString(index) + ": " + e);
        }
        running.startApp();
    }

    /** The running app goes to the background: the list shows, marking it as running. */
    void toBackground() {
        left = Display.getDisplay(this).getCurrent();
        mark(true);
        Display.getDisplay(this).setCurrent(list);
    }

    private void mark(boolean on) {
        String name = list.getString(runningRow);
        if (name.endsWith(RUNNING) != on) {
            list.set(runningRow, on ? name + RUNNING : name.substring(0, name.length() - RUNNING.length()), null);
        }
    }

    /** The app has left: back to the list, or out of the host when it was started directly. */
    void appExited(FakeMIDlet app) {
        if (app == running) {
            running = null;
            mark(false);
        }
        if (direct) {
            notifyDestroyed();
        } else {
            Display.getDisplay(this).setCurrent(list);
        }
    }

    public static void classLoaded(String name) {
        loaded.put(name, name);
    }

    /** The runtime adds no commands of its own, so every command goes on to the app. */
    public static boolean previewCommandAction(CommandListener listener, Command c, Displayable d) {
        return false;
    }

    public static void globalKeyPressed(PublicKeys target, int keyCode) {
        target.__keyPressed(keyCode);
    }

    public static void globalKeyReleased(PublicKeys target, int keyCode) {
        target.__keyReleased(keyCode);
    }

    public static void globalKeyRepeated(PublicKeys target, int keyCode) {
        target.__keyRepeated(keyCode);
    }

    /** An owner's resource lies under /owner/ first, else at the root of the suite. */
    private static String resourcePath(String name, String owner) {
        String plain = name.startsWith("/") ? name.substring(1) : name;
        String own = "/" + owner + "/" + plain;
        return MultiME.class.getResource(own) != null ? own : "/" + plain;
    }

    public static Image createImage(String path, String owner) throws IOException {
        return Image.createImage(resourcePath(path, owner));
    }

    public static InputStream getResourceAsStream(Class c, String name, String owner) {
        return MultiME.class.getResourceAsStream(resourcePath(name, owner));
    }

    /** Each owner's stores are kept apart by a prefix; a store name keeps the 32-character limit. */
    private static String storeName(String name, String owner) {
        String full = owner + "." + name;
        return full.length() > 32 ? full.substring(0, 32) : full;
    }

    public static RecordStore openRecordStore(String name, boolean create, int authmode, boolean writable,
            String owner) throws RecordStoreException {
        return RecordStore.openRecordStore(storeName(name, owner), create, authmode, writable);
    }

    public static void deleteRecordStore(String name, String owner) throws RecordStoreException {
        RecordStore.deleteRecordStore(storeName(name, owner));
    }
}
