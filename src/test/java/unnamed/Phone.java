package unnamed;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEDeviceDisplay;

/**
 * Test helper: the bundle started headless in MicroEmulator, as the phone starts it, with keys
 * pressed and the screen read back. Each test class runs in its own JVM (see the pom).
 */
public final class Phone {
    /** The phones' homes: one folder a test JVM, so that the JVMs that surefire runs side by side keep apart. */
    public static final String HOME = "target/test-home" + System.getProperty("fork", "") + "/";
    public static final int SOFT1 = -6, SOFT2 = -7, SELECT = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;

    /** Starts MultiME with the suite's properties, straight into app when it is not null. */
    public static void start(String app, String... properties) throws IOException {
        File home = new File(HOME + (app == null ? "launcher" : app));
        home.mkdirs();
        System.setProperty("java.awt.headless", "true");
        System.setProperty("user.home", home.getAbsolutePath());
        File jad = new File(home, "test.jad");
        try (FileWriter out = new FileWriter(jad)) {
            out.write(new String(Files.readAllBytes(Paths.get("multime.jad")), "UTF-8"));
            if (app != null) {
                out.write("MultiME-App: " + app + "\n");
            }
            for (String p : properties) {
                out.write(p + "\n");
            }
        }
        Headless.main(new String[] {"--appclassloader", "system", "--rms", "file", "--impl",
                "org.microemu.cldc.file.FileSystem", "multime.MultiME", "--propertiesjad", jad.getPath()});
    }

    public static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    public static Displayable current() {
        return display().getCurrent();
    }

    /** Presses and releases a key, then lets the screen settle. */
    public static void key(int code) throws InterruptedException {
        display().keyPressed(code);
        display().keyReleased(code);
        settle();
    }

    public static void settle() throws InterruptedException {
        Thread.sleep(150);
        display().serviceRepaints();
    }

    /** Waits up to ten seconds for the current screen to be of the given class. */
    public static Displayable waitFor(Class<?> screen) throws InterruptedException {
        for (int i = 0; i < 200 && !screen.isInstance(current()); i++) {
            Thread.sleep(50);
        }
        return current();
    }

    /** The screen as the phone shows it. */
    public static BufferedImage screenshot() {
        J2SEDeviceDisplay d = (J2SEDeviceDisplay) DeviceFactory.getDevice().getDeviceDisplay();
        BufferedImage img = new BufferedImage(d.getFullWidth(), d.getFullHeight(), BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics2D g = img.createGraphics();
        d.paintDisplayable(g, 0, 0, d.getFullWidth(), d.getFullHeight());
        g.dispose();
        return img;
    }

    public static void save(String name) throws IOException {
        new File("target/screens").mkdirs();
        ImageIO.write(screenshot(), "png", new File("target/screens/" + name + ".png"));
    }

    /** Picks app in the launcher's list with the keys, as a user would (its row may be marked as running). */
    public static void launch(String app) throws InterruptedException {
        List list = (List) waitFor(List.class);
        int row = 0;
        while (!list.getString(row).startsWith(app)) {
            row++;
        }
        while (list.getSelectedIndex() != row) {
            key(list.getSelectedIndex() < row ? DOWN : UP);
        }
        key(SELECT);
    }

    /** Launches app and returns what follows its splash (null without one), with both screens saved as <app>-*.png. */
    public static Displayable throughSplash(String app) throws Exception {
        launch(app);
        Displayable splash = waitFor(MenuView.class);
        save(app + "-splash");
        for (int i = 0; i < 100 && current() == splash; i++) {
            Thread.sleep(50);
        }
        settle();
        save(app + "-main");
        return splash instanceof MenuView ? current() : null;
    }

    /** The phone pauses the suite (a call comes in, say), then resumes it. */
    public static void pauseAndResume() throws Exception {
        MIDletBridge.getMIDletAccess().pauseApp();
        MIDletBridge.getMIDletAccess().startApp();
        settle();
    }

    /** The colour of one pixel of the screen. */
    public static int pixel(int x, int y) {
        return screenshot().getRGB(x, y) & 0xFFFFFF;
    }

    /** Whether any pixel of the area has the colour, such as text drawn in it. */
    public static boolean shows(int color, int x, int y, int w, int h) {
        BufferedImage shot = screenshot();
        for (int i = x; i < x + w; i++) {
            for (int j = y; j < y + h; j++) {
                if ((shot.getRGB(i, j) & 0xFFFFFF) == color) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Runs a main-menu leaf: path holds the row to go down to at each level, the last is chosen. */
    public static void menu(int... path) throws InterruptedException {
        key(SOFT1);
        for (int i = 0; i < path.length; i++) {
            for (int j = 0; j < path[i]; j++) {
                key(DOWN);
            }
            key(i < path.length - 1 ? RIGHT : SELECT);
        }
    }

    /** Types phone keys: digits, '*' and '#'. */
    public static void keys(String typed) throws InterruptedException {
        for (int i = 0; i < typed.length(); i++) {
            key(typed.charAt(i));
        }
    }

    /** Fires the command with this label on the current screen, as its soft key or menu entry does. */
    public static void command(String label) throws Exception {
        Displayable d = current();
        java.lang.reflect.Method m = Displayable.class.getDeclaredMethod("getCommands");
        m.setAccessible(true);
        for (Object c : (java.util.Vector<?>) m.invoke(d)) {
            if (((javax.microedition.lcdui.Command) c).getLabel().equals(label)) {
                display().commandAction((javax.microedition.lcdui.Command) c, d);
                settle();
                return;
            }
        }
        throw new AssertionError("no command " + label + " on " + d);
    }

    /** Taps the screen at x, y of the current canvas, as a finger or the mouse does. */
    public static void tap(int x, int y) throws InterruptedException {
        display().pointerPressed(x, y);
        display().pointerReleased(x, y);
        settle();
    }

    /** Waits up to ten seconds until the condition holds. */
    public static boolean waitUntil(java.util.function.BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        settle();
        return condition.getAsBoolean();
    }

    /** Empties the launcher's phone: its record stores and its files. */
    public static void wipe() throws IOException {
        Path phone = Paths.get(HOME + "launcher/.microemulator");
        if (Files.exists(phone)) {
            try (java.util.stream.Stream<Path> all = Files.walk(phone)) {
                all.sorted(java.util.Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
            }
        }
    }

    /** The user picks command on the current screen, as a soft key or menu of the phone would fire it. */
    public static void command(javax.microedition.lcdui.Command command) throws InterruptedException {
        display().commandAction(command, current());
        settle();
    }

    /** Types text into the text box shown and confirms it with ok. */
    public static void type(String text, javax.microedition.lcdui.Command ok) throws InterruptedException {
        ((javax.microedition.lcdui.TextBox) waitFor(javax.microedition.lcdui.TextBox.class)).setString(text);
        command(ok);
    }

    /** Settings, Shortcuts: the app's key editor gives row the key, and Save takes it into use. */
    public static void bind(Class<?> editor, int row, int key) throws Exception {
        menu(4, 4);
        waitFor(editor);
        for (int i = 0; i < row; i++) {
            key(DOWN);
        }
        key(key);
        command("Save");
        waitFor(BrowserCanvas.class);
    }
}
