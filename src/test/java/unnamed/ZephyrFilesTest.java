/*
 * Drives ZEPHYR's file explorer, its file operations, downloads and the download manager on one
 * phone, whose file roots c/ and e/ live under fs. start() fills the roots with a text file,
 * thirty empty files, a red PNG and a WAV. It also starts a site serving a links page that sets a
 * cookie, a redirect, and 20000 bytes of data from the start of a Range, then launches the app
 * through a relay. Helpers reach the explorer with the menu keys and step through folders, each
 * time waiting for the list to show the new folder; save, saveIn and fileForm walk through Tools,
 * Download and the save-in picker. The tests share the static page and the files they leave
 * behind, and several reset and save Settings at their end so later tests start from the defaults.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Calendar;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

/**
 * ZEPHYR's file explorer, saving links and the download manager, on MicroEmulator's file roots
 * (c/ and e/ under the test's user.home), with files served by a test server on this machine.
 */
public class ZephyrFilesTest {
    static File fs = new File(Phone.HOME + "ZEPHYR/.microemulator/filesystem");
    static String site;
    /**
     * Each byte is i*7 + i/300 cut to a byte, e.g. index 300 holds (byte) 2101, that is 53; a
     * download that drops or repeats a block will not match.
     */
    static byte[] data = new byte[20000];
    /**
     * The Range header of the latest request, null when it had none; volatile because the server
     * thread writes it and the tests read it.
     */
    static volatile String range;
    /**
     * Every request as its path and range, so the tests can see afterwards how a download was
     * split.
     */
    static final java.util.List<String> ranges = new java.util.concurrent.CopyOnWriteArrayList<>();
    /** The Cookie and User-Agent of each request for the file. */
    static final java.util.List<String> sent = new java.util.concurrent.CopyOnWriteArrayList<>();
    static BrowserPage page;

    @BeforeClass
    public static void start() throws Exception {
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) (i * 7 + i / 300);
        }
        HttpServer web = HttpServer.create(new java.net.InetSocketAddress(java.net.InetAddress.getLoopbackAddress(), 0), 0);
        web.createContext("/", ex -> {
            String path = ex.getRequestURI().getPath();
            range = ex.getRequestHeaders().getFirst("Range");
            ranges.add(path + " " + range);
            if (path.endsWith(".html")) {
                // The links page sets a cookie, so the tests can see whether later file requests
                // carry it.
                ex.getResponseHeaders().add("Set-Cookie", "visit=1");
                byte[] body = ("<html><title>Links</title><body><a href=\"/data.bin\">data</a> <a href=\"/slow.bin\">slow</a>"
                        + " <a href=\"/moved.bin\">moved</a></body></html>").getBytes("UTF-8");
                ex.sendResponseHeaders(200, body.length);
                ex.getResponseBody().write(body);
            } else if (path.equals("/moved.bin")) {
                ex.getResponseHeaders().set("Location", "/data.bin");
                // -1 sends no body; the app has to follow Location to /data.bin.
                ex.sendResponseHeaders(302, -1);
            } else {
                sent.add(ex.getRequestHeaders().getFirst("Cookie") + " " + ex.getRequestHeaders().getFirst("User-Agent"));
                // The start is taken from the digits of the Range: bytes=5000- gives 5000 and a
                // 206 with 15000 bytes, while no header gives 0 and a full 200.
                int from = range == null ? 0 : Integer.parseInt(range.replaceAll("\\D", ""));
                ex.sendResponseHeaders(from > 0 ? 206 : 200, data.length - from);
                OutputStream out = ex.getResponseBody();
                // Sent in 1000-byte blocks, each flushed; /slow.bin waits 250 ms per block, about
                // five seconds for its 20 blocks, so its download is still running while the
                // manager is checked.
                for (int at = from; at < data.length; at += 1000) {
                    out.write(data, at, Math.min(1000, data.length - at));
                    out.flush();
                    if (path.equals("/slow.bin")) {
                        sleep(250);
                    }
                }
            }
            ex.close();
        });
        web.start();
        site = "http://localhost:" + web.getAddress().getPort();
        // Port 0 gives the relay a free port, which is handed to the app below.
        relay.Relay relay = new relay.Relay(0);
        ZephyrStartTest.deleteTree(new File(Phone.HOME + "ZEPHYR"));
        // The readme is 29 bytes in UTF-8, the Size the info test expects.
        write("c/docs/readme.txt", "Hello from a file\nsecond line".getBytes("UTF-8"));
        // f10 to f39 are thirty files which, with the .. row, give the 31 rows of the scroll test.
        for (int i = 10; i < 40; i++) {
            write("c/many/f" + i + ".txt", new byte[0]);
        }
        // 300 by 60 pixels, wider than the page, so opening it shows whether it is scaled to the
        // page width.
        BufferedImage img = new BufferedImage(300, 60, BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics g = img.getGraphics();
        g.setColor(java.awt.Color.RED);
        g.fillRect(0, 0, 300, 60);
        ImageIO.write(img, "png", new File(fs, "c/pic.png"));
        write("c/music/tune.wav", wav());
        // An empty e/ root, for pastes and downloads.
        new File(fs, "e").mkdirs();
        // The host's player plays through the tests' sound line, even where a sound device is.
        System.setProperty("javax.sound.sampled.Clip", SoundLine.class.getName() + "#test line");
        Phone.start("ZEPHYR", "ZEPHYR-Relay: localhost:" + relay.port());
        page = (BrowserPage) Phone.waitFor(BrowserPage.class);
        // The start page has loaded once its url is set.
        assertTrue(Phone.waitUntil(() -> page.page.url != null));
    }

    static void sleep(int ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
        }
    }

    static void write(String name, byte[] bytes) throws Exception {
        // The parent folders are made first, so a path of any depth can be written.
        new File(fs, name).getParentFile().mkdirs();
        Files.write(new File(fs, name).toPath(), bytes);
    }

    static byte[] read(String name) throws Exception {
        return Files.readAllBytes(new File(fs, name).toPath());
    }

    /** A second of silence as a WAV file. */
    static byte[] wav() throws Exception {
        // 8000 Hz, 8-bit, mono, unsigned: the 8000 zero bytes last one second, which is why the
        // play test expects at least 8000 bytes through the line.
        javax.sound.sampled.AudioFormat f = new javax.sound.sampled.AudioFormat(8000f, 8, 1, false, false);
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        javax.sound.sampled.AudioSystem.write(new javax.sound.sampled.AudioInputStream(new java.io.ByteArrayInputStream(new byte[8000]), f, 8000),
                javax.sound.sampled.AudioFileFormat.Type.WAVE, out);
        return out.toByteArray();
    }

    /** Phone → View files: the explorer at the roots. */
    static FileView explorer() throws Exception {
        // The browser page is put back first, since an earlier test may have left another screen
        // shown.
        Phone.display().setCurrent(page);
        Phone.waitFor(BrowserPage.class);
        ZephyrBrowseTest.menu(3, 3);
        FileView view = (FileView) Phone.waitFor(FileView.class);
        // The explorer is ready once c/ is selected at the roots.
        assertTrue(Phone.waitUntil(() -> view.getSelectedPath(null).equals("c/")));
        return view;
    }

    /** Moves the selection to the entry, as the arrow keys do. */
    static void select(FileView view, String name) throws Exception {
        // At most ten DOWNs, after which the assert fails if the entry was not reached; entries
        // further down need their own loop, as in the long folder.
        for (int i = 0; i < 10 && !view.getSelectedPath(null).equals(name); i++) {
            Phone.key(Phone.DOWN);
        }
        assertEquals(name, view.getSelectedPath(null));
    }

    /** Opens the entry (a folder, or "..") with the select key, and waits for the folder's list. */
    static void enter(FileView view, String name, String url) throws Exception {
        select(view, name);
        Phone.key(Phone.SELECT);
        // Done when the folder's url matches and the selection sits on its first row: c/ at the
        // roots, .. inside any folder.
        assertTrue(Phone.waitUntil(() -> view.toUrl("").equals(url) && view.getSelectedPath(null).equals(url.equals("file:///") ? "c/" : "..")));
    }

    /** The explorer in folder c/<dir>, reached from the roots with the keys. */
    static FileView in(String dir) throws Exception {
        FileView view = explorer();
        enter(view, "c/", "file:///c/");
        if (dir != null) {
            enter(view, dir, "file:///c/" + dir);
        }
        return view;
    }

    /**
     * Reads a private field from the class that declares it, so tests can check internal state.
     */
    static Object field(Object o, Class<?> type, String name) throws Exception {
        java.lang.reflect.Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    static String text(Form form) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < form.size(); i++) {
            // A StringItem gives its text and any other item its label, each followed by |, e.g.
            // "Download confirm data.bin?|".
            sb.append(form.get(i) instanceof StringItem ? ((StringItem) form.get(i)).getText() : form.get(i).getLabel()).append('|');
        }
        return sb.toString();
    }

    @Test
    public void browsesTheRootsFoldersAndBackUp() throws Exception {
        FileView view = explorer();
        Phone.save("zephyr-files-roots");
        // From c/ at the roots, DOWN selects e/ and UP goes back.
        Phone.key(Phone.DOWN);
        assertEquals("e/", view.getSelectedPath(null));
        Phone.key(Phone.UP);
        enter(view, "c/", "file:///c/");
        // A long folder: the scrollbar's thumb is to its track as the view is to the 31 rows, and
        // as far down it as the view is down the rows.
        enter(view, "many/", "file:///c/many/");
        BufferedImage top = Phone.screenshot();
        for (int i = 0; i < 12; i++) {
            Phone.key(Phone.DOWN);
        }
        FileList list = (FileList) field(view, FileView.class, "fileList");
        // track is the list's visible height and rows the full height of the 31 rows, each a font
        // height plus 2. E.g. with a track of 200 and rows of 31*18 = 558, the thumb is
        // 200*200/558 = 71 high, and at an offset of 100 it starts 200*100/558 = 35 below a track
        // that begins one font height plus 3 down.
        int track = (Integer) field(list, FileList.class, "viewHeight"), rows = 31 * (list.font.getHeight() + 2);
        int offset = (Integer) field(list, FileList.class, "scrollOffset");
        assertTrue(offset > 0);
        assertEquals(track * track / rows, field(list, FileList.class, "thumbHeight"));
        assertEquals(page.font.getHeight() + 3 + track * offset / rows, list.thumbY);
        BufferedImage scrolled = Phone.screenshot();
        // The top 30 rows match pixel for pixel, so the path's bar does not scroll with the list.
        for (int y = 0; y < 30; y++) {
            assertEquals("the path's bar stays at the top", top.getRGB(2, y), scrolled.getRGB(2, y));
        }
        // The long folder is walked back up to .. one row at a time.
        while (!view.getSelectedPath(null).equals("..")) {
            Phone.key(Phone.UP);
        }
        enter(view, "..", "file:///c/");
        enter(view, "docs/", "file:///c/docs/");
        Phone.key(Phone.DOWN);
        assertEquals("readme.txt", view.getSelectedPath(null));
        Phone.save("zephyr-files-docs");
        enter(view, "..", "file:///c/");
        enter(view, "..", "file:///");
    }

    @Test
    public void opensATextFileIntoThePage() throws Exception {
        FileView view = in("docs/");
        select(view, "readme.txt");
        ZephyrBrowseTest.menu(0, 0);
        Phone.waitFor(BrowserPage.class);
        // Each line of the file becomes one item on the page.
        assertTrue(Phone.waitUntil(() -> page.page.items.size() == 2));
        assertEquals("Hello from a file", ((MapElement) page.page.items.elementAt(0)).getText());
        assertEquals("second line", ((MapElement) page.page.items.elementAt(1)).getText());
        Phone.save("zephyr-files-text");
    }

    @Test
    public void opensAnImageOnThePageScaledToItsWidth() throws Exception {
        FileView view = in(null);
        select(view, "pic.png");
        ZephyrBrowseTest.menu(0, 1);
        Phone.waitFor(BrowserPage.class);
        // Waits until the red has reached the screen before the image is checked.
        assertTrue(Phone.waitUntil(() -> ZephyrBrowseTest.shows(0xFF0000)));
        Phone.save("zephyr-files-image");
        ImageLabel image = (ImageLabel) page.page.items.elementAt(0);
        // The image key is the file url followed by #, and the link on the image uses the img:
        // scheme.
        assertTrue(image.imageKey.startsWith("file:///c/pic.png#"));
        assertTrue(((Anchor) page.page.labels.elementAt(0)).url.startsWith("img:"));
        // 20 pixels in from the page's right edge at y 55 is still red, so the 300-wide image
        // spans the page's width.
        assertEquals(0xFF0000, Phone.pixel(page.width - 20, 55));
    }

    @Test
    public void playsMusicWithThePhonesPlayer() throws Exception {
        FileView view = in("music/");
        select(view, "tune.wav");
        ZephyrBrowseTest.menu(0, 2);
        Form player = (Form) Phone.waitFor(FileOperation.class);
        assertTrue(player.getTitle().endsWith("tune.wav"));
        // SoundLine, set as the Clip in start, records that it was started and how many bytes it
        // took; the one-second file holds 8000.
        assertTrue(SoundLine.started);
        assertTrue(SoundLine.bytes >= 8000);
        Phone.command("Return");
        assertEquals(view, Phone.waitFor(FileView.class));
        select(view, "..");
        Phone.key(Phone.SELECT);
        Phone.waitUntil(() -> view.toUrl("").equals("file:///c/"));
        select(view, "pic.png");
        // Menu 0, 3 on the PNG ends in an Alert.
        ZephyrBrowseTest.menu(0, 3);
        assertTrue(Phone.waitUntil(() -> Phone.current() instanceof javax.microedition.lcdui.Alert));
    }

    @Test
    public void showsTheInfoOfAFile() throws Exception {
        FileView view = in("docs/");
        select(view, "readme.txt");
        // The menu opened and its fourth row, Info, chosen by taps.
        int row = page.font.getHeight();
        int bar = page.height - row - 3;
        Phone.tap(5, bar + 5);
        Phone.tap(10, bar - 9 * row + 3 * row + row / 2);
        Form info = (Form) Phone.waitFor(Form.class);
        Phone.save("zephyr-files-info");
        String shown = text(info);
        // A Size of 29 is the readme's byte count.
        assertTrue(shown, shown.startsWith("Position:c/docs/|File type: File|Size:29|Rights:|Update time:"));
        Phone.command("Back");
        assertEquals(view, Phone.waitFor(FileView.class));
    }

    @Test
    public void addsRenamesAndDeletesFilesAndFolders() throws Exception {
        FileView view = in(null);
        // Menu row 1 adds an entry: the form takes a name, and index 1 of its choice makes a
        // folder, while the untouched choice makes a file.
        ZephyrBrowseTest.menu(1);
        Form add = (Form) Phone.waitFor(Form.class);
        ((TextField) add.get(0)).setString("new");
        ((javax.microedition.lcdui.ChoiceGroup) add.get(1)).setSelectedIndex(1, true);
        Phone.command("Yes");
        assertTrue(Phone.waitUntil(() -> new File(fs, "c/new").isDirectory() && Phone.current() == view));
        enter(view, "new/", "file:///c/new/");
        ZephyrBrowseTest.menu(1);
        add = (Form) Phone.waitFor(Form.class);
        ((TextField) add.get(0)).setString("a.txt");
        Phone.command("Yes");
        assertTrue(Phone.waitUntil(() -> new File(fs, "c/new/a.txt").isFile() && Phone.current() == view));

        select(view, "a.txt");
        // Menu row 7 renames the selected entry.
        ZephyrBrowseTest.menu(7);
        Form rename = (Form) Phone.waitFor(Form.class);
        ((TextField) rename.get(0)).setString("b.txt");
        Phone.command("Yes");
        assertTrue(Phone.waitUntil(() -> new File(fs, "c/new/b.txt").isFile() && !new File(fs, "c/new/a.txt").exists()));

        enter(view, "..", "file:///c/");
        select(view, "new/");
        // Menu row 2 deletes after Confirm: a folder that still holds b.txt is left in place, and
        // once emptied it goes.
        ZephyrBrowseTest.menu(2);
        Phone.waitFor(Form.class);
        Phone.command("Confirm");
        assertTrue("a folder with contents stays", Phone.waitUntil(() -> Phone.current() == view));
        assertTrue(new File(fs, "c/new/b.txt").exists());
        enter(view, "new/", "file:///c/new/");
        select(view, "b.txt");
        ZephyrBrowseTest.menu(2);
        Phone.waitFor(Form.class);
        Phone.command("Confirm");
        assertTrue(Phone.waitUntil(() -> !new File(fs, "c/new/b.txt").exists() && Phone.current() == view));
        enter(view, "..", "file:///c/");
        select(view, "new/");
        ZephyrBrowseTest.menu(2);
        Phone.waitFor(Form.class);
        Phone.command("Confirm");
        assertTrue(Phone.waitUntil(() -> !new File(fs, "c/new").exists()));
    }

    @Test
    public void copiesAndMovesFilesAndFoldersByPaste() throws Exception {
        FileView view = in(null);
        select(view, "docs/");
        // Menu row 5 copies and row 6 pastes, so the copy of docs/ in e/ matches byte for byte;
        // row 4 on the file then marks it to be moved.
        ZephyrBrowseTest.menu(5);
        assertEquals(view, Phone.waitFor(FileView.class));
        enter(view, "..", "file:///");
        enter(view, "e/", "file:///e/");
        ZephyrBrowseTest.menu(6);
        assertTrue(Phone.waitUntil(() -> new File(fs, "e/docs/readme.txt").exists()));
        assertArrayEquals(read("c/docs/readme.txt"), read("e/docs/readme.txt"));

        enter(view, "docs/", "file:///e/docs/");
        select(view, "readme.txt");
        ZephyrBrowseTest.menu(4);
        assertEquals(view, Phone.waitFor(FileView.class));
        enter(view, "..", "file:///e/");
        // A folder of that name, not empty, stands in the way: the paste fails and the file stays.
        new File(fs, "e/readme.txt/keep").mkdirs();
        ZephyrBrowseTest.menu(6);
        assertTrue(Phone.waitFor(Alert.class) instanceof Alert);
        assertTrue(new File(fs, "e/docs/readme.txt").exists());
        // With the folder in the way removed, the same paste moves the file.
        ZephyrStartTest.deleteTree(new File(fs, "e/readme.txt"));
        Phone.waitFor(FileView.class);
        ZephyrBrowseTest.menu(6);
        assertTrue(Phone.waitUntil(() -> new File(fs, "e/readme.txt").exists() && !new File(fs, "e/docs/readme.txt").exists()));
        assertArrayEquals(read("c/docs/readme.txt"), read("e/readme.txt"));
        ZephyrBrowseTest.menu(6);
        // settle lets that paste finish before the file is checked.
        Phone.settle();
        assertTrue("a second paste finds nothing to paste", new File(fs, "e/readme.txt").exists());
    }

    /** Opens the links page (straight from the site when direct), focuses the link to path. */
    static void linkTo(String path, boolean direct) throws Exception {
        Phone.display().setCurrent(page);
        Phone.waitFor(BrowserPage.class);
        page.openUrl(site + "/links.html", direct);
        assertTrue(Phone.waitUntil(() -> !page.busy && (site + "/links.html").equals(page.page.url)));
        // The loop has no limit of its own: it stops only once the wanted link has focus.
        while (!(site + path).equals(page.getLinkUrl())) {
            Phone.key(Phone.DOWN);
        }
    }

    /** Tools → Download → Selected Item, then Save in folder dir of c/ or e/ and Confirm: the DownForm of the download. */
    static DownForm save(String root, String dir, String name) throws Exception {
        saveIn(root, dir, name);
        // Before downloading, the app asks to confirm with the file's name.
        assertTrue(Phone.waitUntil(() -> "Download confirm".equals(Phone.current().getTitle())));
        assertEquals("Download confirm " + name + "?|", text((Form) Phone.current()));
        Phone.command("Confirm");
        return (DownForm) Phone.waitFor(DownForm.class);
    }

    static void saveIn(String root, String dir, String name) throws Exception {
        // The name field comes filled with the link's file name before Save is pressed.
        assertEquals(name, ((TextField) fileForm(root, dir).get(1)).getString());
        Phone.command("Save");
    }

    /** Tools → Download → Selected Item, then Save in folder dir of root: the form naming the file. */
    static Form fileForm(String root, String dir) throws Exception {
        // fileForm leaves the naming form open, so a test can change the name first, as the
        // refused pic.png case does.
        ZephyrBrowseTest.menu(2, 1, 0);
        FileView view = (FileView) Phone.waitFor(FileView.class);
        assertTrue(Phone.waitUntil(() -> view.getSelectedPath(null).equals("c/")));
        enter(view, root, "file:///" + root);
        if (dir != null) {
            enter(view, dir, "file:///" + root + dir);
        }
        ZephyrBrowseTest.menu(0);
        return (Form) Phone.waitFor(Form.class);
    }

    @Test
    public void suggestsTheNameOfALinksFile() {
        // The name is the url's last path part once the query and fragment are dropped, even when
        // they hold a slash, cut to 32 characters: the 40-digit name keeps its first 32 and loses
        // .txt, and a url ending in / gives an empty name.
        assertEquals("report.pdf", Utils.suggestName("http://h/a/report.pdf?id=7&u=/x#p2"));
        assertEquals("b.zip", Utils.suggestName("http://h/a/b.zip#x/y"));
        assertEquals("", Utils.suggestName("http://h/a/"));
        String name = Utils.suggestName("http://h/0123456789012345678901234567890123456789.txt");
        assertEquals("01234567890123456789012345678901", name);
    }

    static boolean finished(DownForm form) {
        // Row 2 of a DownForm holds its status, and entry 4 of fx.downloadMessages is the text
        // counted as finished.
        return ((StringItem) form.get(2)).getText().equals(fx.downloadMessages[4]);
    }

    @Test
    public void savesALinkOfADirectPageStraightFromTheSite() throws Exception {
        linkTo("/data.bin", true);
        DownForm form = save("c/", null, "data.bin");
        assertTrue(Phone.waitUntil(() -> finished(form)));
        Phone.save("zephyr-files-downloaded");
        // A direct download keeps the site's own url in its entry.
        assertArrayEquals(data, read("c/data.bin"));
        assertEquals(site + "/data.bin", form.entry.url);
        Phone.command("Backend");
        assertEquals(page, Phone.waitFor(BrowserPage.class));

        // The same file again is refused: it is in the download manager already.
        int count = Settings.loadDownloads().size();
        saveIn("c/", null, "data.bin");
        // The Alert comes at once, before any confirm, and the number of downloads does not
        // change.
        assertTrue(Phone.current() instanceof javax.microedition.lcdui.Alert);
        assertEquals(count, Settings.loadDownloads().size());
    }

    @Test
    public void savesALinkThroughTheRelay() throws Exception {
        linkTo("/data.bin", false);
        // Cookie off: the site's cookie, kept by the relay, is not sent.
        ZephyrToolsTest.settings(f -> ((ChoiceGroup) f.get(4)).setSelectedIndex(0, false), f -> { });
        linkTo("/data.bin", false);
        // Cleared so only this download's requests are counted: the site sees two, neither with a
        // cookie, and both with the app's user agent.
        sent.clear();
        DownForm form = save("e/", null, "data.bin");
        assertTrue(Phone.waitUntil(() -> finished(form)));
        assertArrayEquals(data, read("e/data.bin"));
        // Through the relay, the download url is the relay's /file?u= form rather than the site's.
        assertTrue(form.entry.url, form.entry.url.contains("/file?u="));
        assertEquals("[null Mozilla/5.0 (compatible; ZEPHYR/1.0), null Mozilla/5.0 (compatible; ZEPHYR/1.0)]", sent.toString());
        // Back on the page, Rotate screen lays out the page shown, not the download's answer, which opened the file picker.
        Phone.command("Backend");
        assertEquals(page, Phone.waitFor(BrowserPage.class));
        ZephyrToolsTest.menu("Phone", "Rotate screen");
        Phone.settle();
        assertEquals(page, Phone.current());
        Phone.key('#');
        Phone.key('2');
        assertFalse("#+4 (the 2 key, turned clockwise) turns it back", page.offscreen);
        // Defaults are restored and saved, so the Cookie choice does not carry into later tests.
        Settings.resetDefaults();
        Settings.save();
    }

    @Test
    public void aStoppedDownloadGoesOnByAppendingWhenResumable() throws Exception {
        // Two rounds on a 5000-byte part of the data: downloadType 0 resumes with bytes=5000- and
        // appends the rest, while 1 sends no Range, so the whole answer replaces the part. Either
        // way the file ends as the full 20000 bytes.
        String[] cases = {"0", "1"};
        for (String resumable : cases) {
            write("e/part" + resumable + ".bin", Arrays.copyOf(data, 5000));
            Settings.downloadType = (short) Utils.parseInt(resumable);
            // A HistoryEntry made by hand and pointed at the part file gives a DownForm its
            // download without going through the menus.
            HistoryEntry entry = new HistoryEntry(site + "/data.bin", "", "", "part.bin", "file:///e/part" + resumable + ".bin", 0L, 0L, -1);
            DownForm form = new DownForm(BrowserController.display, entry, page);
            form.start();
            assertTrue(Phone.waitUntil(() -> finished(form)));
            assertEquals(resumable.equals("0") ? "bytes=5000-" : null, range);
            assertArrayEquals(data, read("e/part" + resumable + ".bin"));
            assertEquals(20000, entry.size);
        }
        // The default download type is put back for the tests that follow.
        Settings.downloadType = 0;
    }

    @Test
    public void downloadsFollowARedirectRefuseAFileThereComeInTwoSessionsOrGoToThePhone() throws Exception {
        linkTo("/moved.bin", true);
        DownForm moved = save("e/", null, "moved.bin");
        assertTrue(Phone.waitUntil(() -> finished(moved)));
        assertArrayEquals("the bytes of where it points", data, read("e/moved.bin"));
        // After the redirect, the entry's url is the one it pointed to.
        assertEquals(site + "/data.bin", moved.entry.url);

        Phone.display().setCurrent(page);
        Phone.waitFor(BrowserPage.class);
        // Index 2 in row 2 of the second settings form splits a download in two: the site then
        // sees bytes=0- and bytes=10000-, one half of the 20000 each.
        ZephyrToolsTest.settings(f -> { }, f -> ((ChoiceGroup) f.get(2)).setSelectedIndex(2, true));
        linkTo("/data.bin", false);
        Form name = fileForm("c/", null);
        ((TextField) name.get(1)).setString("pic.png");
        Phone.command("Save");
        // A name that is already taken is refused with downloadMessages[8], and the naming form
        // comes back for another name.
        assertEquals("a file there is refused", fx.downloadMessages[8], ((Alert) Phone.waitFor(Alert.class)).getString());
        assertEquals(name, Phone.waitFor(Form.class));
        ((TextField) name.get(1)).setString("two.bin");
        ranges.clear();
        Phone.command("Save");
        Phone.command("Confirm");
        DownForm two = (DownForm) Phone.waitFor(DownForm.class);
        assertTrue(Phone.waitUntil(() -> finished(two)));
        assertArrayEquals(data, read("c/two.bin"));
        assertTrue(ranges.toString(), ranges.contains("/data.bin bytes=0-") && ranges.contains("/data.bin bytes=10000-"));

        Phone.display().setCurrent(page);
        Phone.waitFor(BrowserPage.class);
        // Index 1 in the same row hands the download to the phone, which is shown with
        // parserMessages[22].
        ZephyrToolsTest.settings(f -> { }, f -> ((ChoiceGroup) f.get(2)).setSelectedIndex(1, true));
        linkTo("/data.bin", true);
        ZephyrBrowseTest.menu(2, 1, 0);
        assertEquals("handed to the phone", fx.parserMessages[22], ((Alert) Phone.waitFor(Alert.class)).getString());
        Settings.downloadType = 0;
        Settings.save();
    }

    /** The skin's bars on the screen: the rows of its left edge in their first colour. */
    static int bars() {
        BufferedImage shot = Phone.screenshot();
        int n = 0;
        for (int y = 0; y < shot.getHeight(); y++) {
            n += (shot.getRGB(2, y) & 0xFFFFFF) == BrowserController.colorPalette[0] ? 1 : 0;
        }
        return n;
    }

    @Test
    public void displayRowsHideTheTaskbarTurnTheOtherWayAndMoveTheTimesShown() throws Exception {
        Phone.display().setCurrent(page);
        Phone.waitFor(BrowserPage.class);
        assertEquals("the title bar and the taskbar", 2, bars());
        // The next hour, wrapping 23 to 0, is chosen for the time shown; the file's info must then
        // show its time one hour later, or 23 hours earlier when the choice wrapped to 0.
        int hour = (Calendar.getInstance().get(Calendar.HOUR_OF_DAY) + 1) % 24;
        // In the second form, row 0 at index 0 hides the taskbar, row 5 at index 1 turns the
        // rotation the other way, and row 9 takes the hour.
        ZephyrToolsTest.settings(f -> { }, f -> {
            ((ChoiceGroup) f.get(0)).setSelectedIndex(0, true);
            ((ChoiceGroup) f.get(5)).setSelectedIndex(1, true);
            ((ChoiceGroup) f.get(9)).setSelectedIndex(hour, true);
        });
        assertEquals("the title bar only", 1, bars());
        // A tap two pixels above the bottom, where the taskbar was, must not open the menu bar
        // (mode 1).
        Phone.tap(2, page.getHeight() - 2);
        assertTrue("a tap where the taskbar was opens no menu", page.menuBar.mode != 1);
        ZephyrToolsTest.menu("Phone", "Rotate screen");
        Phone.save("zephyr-anticlockwise");
        // The rotation is now anticlockwise, TRANS_ROT270, so # followed by 8 turns it back.
        assertTrue(page.offscreen && page.rotation == javax.microedition.lcdui.game.Sprite.TRANS_ROT270);
        Phone.key('#');
        Phone.key('8');
        assertTrue("#+4 (the 8 key, turned anti-clockwise) turns it back", !page.offscreen);

        FileView view = in("docs/");
        select(view, "readme.txt");
        ZephyrBrowseTest.menu(3);
        Form info = (Form) Phone.waitFor(Form.class);
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(new File(fs, "c/docs/readme.txt").lastModified() + (hour == 0 ? -23 : 1) * 3600000L);
        // Built without zero padding, with months counted from 1, in the form the info shows.
        String time = c.get(Calendar.YEAR) + "/" + (c.get(Calendar.MONTH) + 1) + "/" + c.get(Calendar.DAY_OF_MONTH) + " "
                + c.get(Calendar.HOUR_OF_DAY) + ":" + c.get(Calendar.MINUTE) + ":" + c.get(Calendar.SECOND);
        assertTrue(text(info), text(info).endsWith("Update time:" + time + "|"));
        Phone.command("Back");
        Settings.resetDefaults();
        Settings.save();
    }

    @Test
    public void theDownloadManagerListsOpensAndDeletesTheDownloads() throws Exception {
        // Three finished entries are saved first, so together with the slow download the manager
        // lists at least four.
        for (int i = 0; i < 3; i++) {
            Settings.saveDownload(new HistoryEntry(site + "/data.bin", "", "", "old" + i, "file:///e/old" + i, 20000L, 20000L, -1));
        }
        linkTo("/slow.bin", true);
        // The slow file is still downloading while the menus are used: row 2 of the Download
        // submenu shows its DownForm, and row 1 opens the manager.
        DownForm running = save("c/", "music/", "slow.bin");
        Phone.command("Backend");
        ZephyrBrowseTest.menu(2, 1, 2);
        assertEquals("Downloading status shows the running download", running, Phone.waitFor(DownForm.class));
        Phone.command("Backend");
        ZephyrBrowseTest.menu(2, 1, 1);
        FileBrowser manager = (FileBrowser) Phone.waitFor(FileBrowser.class);
        int count = Settings.loadDownloads().size();
        assertTrue(count >= 4);
        // Settings holds the running download as 0/0 until it ends: the list's row is kept by updateItem.
        assertFalse(finished(running));
        java.lang.reflect.Field list = FileBrowser.class.getDeclaredField("list");
        list.setAccessible(true);
        // The last row is the newest download; its label is the index, a comma, the name and the
        // byte counts, e.g. 3,slow.bin-20000/20000 when count is 4.
        FileEntry row = ((FileList) list.get(manager)).getItem(count - 1);
        assertTrue("the running download's progress shows in the list",
                Phone.waitUntil(() -> row.label.equals((count - 1) + ",slow.bin-20000/20000")));
        Phone.save("zephyr-files-manager");

        // SELECT opens that row's status, finished by now; back in the manager, row 0 deletes one
        // download and row 2 deletes them all.
        Phone.key(Phone.SELECT);
        DownForm status = (DownForm) Phone.waitFor(DownForm.class);
        assertTrue(finished(status));
        Phone.command("Backend");
        assertEquals(manager, Phone.waitFor(FileBrowser.class));
        ZephyrBrowseTest.menu(0);
        assertEquals(count - 1, Settings.loadDownloads().size());
        ZephyrBrowseTest.menu(2);
        assertEquals(0, Settings.loadDownloads().size());
    }
}
