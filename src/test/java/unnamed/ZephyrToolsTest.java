package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

/** ZEPHYR's tools run from its menu on pages served on this machine, through the stand-in relay. */
public class ZephyrToolsTest {
    static String site;
    static final AtomicInteger hitsOfA = new AtomicInteger();
    static volatile String cookieSeen;

    @BeforeClass
    public static void start() throws Exception {
        site = serve();
        relay.Relay relay = new relay.Relay(0);
        ZephyrStartTest.deleteTree(new File("target/test-home/ZEPHYR"));
        Phone.start("ZEPHYR", "ZEPHYR-Relay: localhost:" + relay.port());
        page = (BrowserPage) Phone.waitFor(BrowserPage.class);
        assertTrue(Phone.waitUntil(() -> page().page.url != null));
    }

    /** The test pages: zephyr/*.html, a red and a wide image, and a page that sets a cookie and tells the one it got. */
    static String serve() throws Exception {
        HttpServer web = HttpServer.create(new java.net.InetSocketAddress(java.net.InetAddress.getLoopbackAddress(), 0), 0);
        web.createContext("/", ex -> {
            String path = ex.getRequestURI().getPath();
            byte[] body;
            if (path.endsWith(".png")) {
                BufferedImage img = new BufferedImage(path.equals("/wide.png") ? 600 : 40, 20, BufferedImage.TYPE_INT_RGB);
                java.awt.Graphics g = img.getGraphics();
                g.setColor(java.awt.Color.RED);
                g.fillRect(0, 0, img.getWidth(), 20);
                ByteArrayOutputStream png = new ByteArrayOutputStream();
                ImageIO.write(img, "png", png);
                body = png.toByteArray();
            } else if (path.equals("/cookie.html")) {
                cookieSeen = ex.getRequestHeaders().getFirst("Cookie");
                ex.getResponseHeaders().add("Set-Cookie", "visit=1");
                body = ("<html><head><title>Cookie</title></head><body>cookie " + cookieSeen + "</body></html>").getBytes(StandardCharsets.UTF_8);
            } else {
                if (path.equals("/a.html")) {
                    hitsOfA.incrementAndGet();
                }
                body = java.nio.file.Files.readAllBytes(new File("src/test/resources/zephyr" + path).toPath());
            }
            ex.getResponseHeaders().set("Content-Type", path.endsWith(".png") ? "image/png" : "text/html");
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        web.start();
        return "http://localhost:" + web.getAddress().getPort();
    }

    static BrowserPage page;

    static BrowserPage page() {
        return page;
    }

    /** The soft-key bar of a canvas (the page's or the favourites'). */
    static SelectionBar bar(Object canvas) throws Exception {
        for (java.lang.reflect.Field f : canvas.getClass().getDeclaredFields()) {
            if (f.getType() == SelectionBar.class) {
                f.setAccessible(true);
                return (SelectionBar) f.get(canvas);
            }
        }
        throw new AssertionError("no menu on " + canvas);
    }

    /** Opens the current canvas's menu and walks it by the labels shown, as a user picks each entry. */
    static void menu(String... labels) throws Exception {
        Object canvas = Phone.current();
        Phone.key(Phone.SOFT1);
        java.lang.reflect.Field rows = SelectionBar.class.getDeclaredField("pathItems");
        rows.setAccessible(true);
        for (String label : labels) {
            for (int i = 0; i < 40 && !label.equals(focused(rows, canvas)); i++) {
                Phone.key(Phone.DOWN);
            }
            assertEquals(label, focused(rows, canvas));
            Phone.key(Phone.SELECT);
        }
    }

    static String focused(java.lang.reflect.Field rows, Object canvas) throws Exception {
        SelectionBar bar = bar(canvas);
        return ((MapLink) ((java.util.Vector<?>) rows.get(bar)).elementAt(bar.selectedIndex)).name.trim();
    }

    static void open(String path) throws Exception {
        menu("Open", "Enter URL");
        UrlInputForm form = (UrlInputForm) Phone.waitFor(UrlInputForm.class);
        ((TextField) form.get(0)).setString(site + path);
        Phone.command("Confirm");
        assertTrue(Phone.waitUntil(() -> !page().busy && (site + path).equals(page().page.url)));
    }

    /** Waits for the page the relay answers to a command, and gives its text. */
    static String answer(String title) throws Exception {
        assertTrue(title, Phone.waitUntil(() -> !page().busy && title.equals(page().page.title)));
        return page().getAltText().replaceAll("\\s+", " ");
    }

    static void toPage() throws Exception {
        Phone.display().setCurrent(page());
        Phone.waitFor(BrowserPage.class);
        Phone.settle();
    }

    static String alert() throws Exception {
        Displayable d = Phone.waitFor(Alert.class);
        String text = ((Alert) d).getString();
        toPage();
        return text;
    }

    /** Focuses the next link or image on the page until the test holds. */
    static void focus(java.util.function.BooleanSupplier which) throws Exception {
        for (int i = 0; i < 10 && !which.getAsBoolean(); i++) {
            Phone.key(Phone.DOWN);
        }
        assertTrue(which.getAsBoolean());
    }

    @Test
    public void clearMenuForgetsWhatEachLabelNames() throws Exception {
        open("/b.html");
        open("/a.html");
        assertTrue(Settings.getHistory().contains(site + "/a.html"));
        assertTrue(Settings.readHistory().contains(site + "/a.html"));
        assertTrue(page().traffic > 0);

        menu("Tools", "Clear", "Visited history");
        assertEquals("", Settings.readHistory());
        assertNull(page().historyEntries[0]);
        menu("Tools", "Clear", "Traffic info");
        assertEquals(0, page().traffic);
        menu("Tools", "Clear", "Input history");
        assertEquals("", Settings.getHistory());
        assertTrue(Settings.getHistory().isEmpty());
        assertEquals(site + "/a.html", page().page.url);

        menu("Open", "Homepage");
        Phone.save("zephyr-cleared-start");
        assertEquals("the start page lists no visited page", 2, page().page.labels.size());
    }

    @Test
    public void pageInfoTellsTheAddressAndTheTraffic() throws Exception {
        open("/b.html");
        menu("Tools", "Page info");
        Phone.save("zephyr-page-info");
        String info = alert();
        assertTrue(info, info.contains("Page URL: " + site + "/b.html"));
        assertTrue(info, info.contains("Traffic account: " + page().traffic));
    }

    @Test
    public void searchFindsTheServedPagesThatHoldTheKeywords() throws Exception {
        open("/b.html");
        menu("Open", "Search");
        TextBox box = (TextBox) Phone.waitFor(TextBox.class);
        assertEquals("Enter keywords:", box.getTitle());
        box.setString("this is b");
        Phone.command("Search");
        answer("Search: this is b");
        Phone.save("zephyr-search");
        assertEquals(1, page().page.labels.size());
        assertEquals(site + "/b.html", ((Anchor) page().page.labels.elementAt(0)).url);
    }

    @Test
    public void clearCookiesEmptiesTheJarTheRelayKeepsForThePhone() throws Exception {
        open("/cookie.html");
        open("/cookie.html");
        assertEquals("visit=1", cookieSeen);
        menu("Tools", "Clear", "Clear Cookies");
        assertEquals("1 cookies of this phone cleared.", answer("Cookies"));
        open("/cookie.html");
        assertNull(cookieSeen);
    }

    @Test
    public void shortcutKeysActAndTheirEditorSavesAndResets() throws Exception {
        open("/a.html");
        int hits = hitsOfA.get();
        Phone.key('*');
        assertTrue("* reloads", Phone.waitUntil(() -> hitsOfA.get() == hits + 1 && !page().busy));
        Phone.key('#');
        Phone.key('2');
        assertTrue("#+2 opens the favourites", Phone.waitFor(EntryListCanvas.class) instanceof EntryListCanvas);
        toPage();

        menu("Settings", "Shortcuts");
        KeyMapCanvas editor = (KeyMapCanvas) Phone.waitFor(KeyMapCanvas.class);
        Phone.key(Phone.UP);
        Phone.key('#');
        Phone.key('3');
        Phone.save("zephyr-shortcuts");
        Phone.command("Save");
        assertEquals("|0|1|2|3|4|5|6|7|8|9|*|#+0|#+1|#+2||#+4|#+5|#+6|#+7|#+8|#+9|#+*|#+#||||||#+3", Settings.loadKeyMap());
        assertEquals("the row it came from lets it go", -9999999, new KeyMapCanvas().keyCodes[14][0]);
        toPage();
        Phone.key('#');
        Phone.key('3');
        assertTrue("#+3 now opens the homepage (the last row)", Phone.waitUntil(() -> Utils.homePageUrl.equals(page().page.url)));

        menu("Settings", "Shortcuts");
        Phone.waitFor(KeyMapCanvas.class);
        Phone.command("Reset to default settings");
        Phone.command("Save");
        assertEquals("|0|1|2|3|4|5|6|7|8|9|*|#+0|#+1|#+2|#+3|#+4|#+5|#+6|#+7|#+8|#+9|#+*|#+#||||||", Settings.loadKeyMap());
        assertEquals("#+3", fx.shortcutKeys[14][0]);
    }

    /** Moves the favourites' selection onto the row of that name. */
    static void row(String name) throws Exception {
        java.lang.reflect.Field f = EntryListCanvas.class.getDeclaredField("entryView");
        f.setAccessible(true);
        FileList list = (FileList) f.get(Phone.current());
        for (int i = 0; i < 20 && !name.equals(list.getSelectedItem().name); i++) {
            Phone.key(Phone.DOWN);
        }
        assertEquals(name, list.getSelectedItem().name);
    }

    static void saveForm(String name, String url) throws Exception {
        javax.microedition.lcdui.Form form = (javax.microedition.lcdui.Form) Phone.waitFor(BookmarkEditForm.class);
        ((TextField) form.get(0)).setString(name);
        if (url != null) {
            ((TextField) form.get(1)).setString(url);
        }
        Phone.command("Save");
        assertTrue(Phone.waitFor(Alert.class) instanceof Alert);
        assertTrue(Phone.waitUntil(() -> !(Phone.current() instanceof Alert)));
    }

    static String favourites() {
        StringBuilder sb = new StringBuilder();
        for (PageSettings p : Settings.loadPages()) {
            sb.append(p.title).append('|').append(p.note).append('|').append(p.address.replace(site, "")).append(';');
        }
        return sb.toString();
    }

    @Test
    public void favouritesAreAddedEditedMovedOpenedAndDeleted() throws Exception {
        Settings.clearEntries();
        open("/a.html");
        menu("Navigation", "Add to favorites");
        saveForm("Page A", null);
        menu("Open", "Favorites");
        Phone.waitFor(EntryListCanvas.class);
        menu("Add", "Folder");
        saveForm("News", null);
        Phone.waitFor(EntryListCanvas.class);
        menu("Add", "Favorites");
        saveForm("B", site + "/b.html");
        Phone.waitFor(EntryListCanvas.class);
        assertEquals("Page A||/a.html;News||;B||/b.html;", favourites());

        row("B");
        menu("Move up");
        menu("Move up");
        assertEquals("B||/b.html;Page A||/a.html;News||;", favourites());
        row("Page A");
        menu("Move down");
        assertEquals("B||/b.html;News||;Page A||/a.html;", favourites());
        row("B");
        menu("Move to folder");
        javax.microedition.lcdui.List folders = (javax.microedition.lcdui.List) Phone.waitFor(javax.microedition.lcdui.List.class);
        folders.setSelectedIndex(1, true);
        Phone.command("Confirm");
        row("Page A");
        menu("Edit");
        saveForm("A", site + "/a.html");
        assertEquals("B|News|/b.html;News||;A||/a.html;", favourites());

        Phone.waitFor(EntryListCanvas.class);
        row("News");
        Phone.key(Phone.SELECT);
        Phone.save("zephyr-favourites-folder");
        row("B");
        Phone.key(Phone.SELECT);
        assertTrue(Phone.waitUntil(() -> !page().busy && (site + "/b.html").equals(page().page.url)));

        menu("Open", "Favorites");
        Phone.waitFor(EntryListCanvas.class);
        row("News");
        menu("Delete");
        assertEquals("A||/a.html;", favourites());
        menu("Clear");
        Phone.command("Confirm");
        assertEquals("", favourites());
        toPage();
    }

    @Test
    public void favouritesGoUpToTheRelayAndComeBack() throws Exception {
        Settings.clearEntries();
        Settings.saveEntry(-1, "News", "", "", false);
        Settings.saveEntry(-1, "B", site + "/b.html", "News", false);
        String kept = favourites();
        toPage();
        menu("Open", "Favorites");
        Phone.waitFor(EntryListCanvas.class);
        menu("Upload");
        assertEquals("2 favorites kept for this phone.", answer("Upload"));
        File stored = new File("target/test-home/ZEPHYR/relay/" + Settings.getSavedState() + "/favorites");
        assertEquals("News||`B|News|" + site + "/b.html`", new String(java.nio.file.Files.readAllBytes(stored.toPath()), "UTF-8"));

        Settings.clearEntries();
        menu("Open", "Favorites");
        Phone.waitFor(EntryListCanvas.class);
        menu("Download");
        answer("Download");
        Phone.save("zephyr-favourites-download");
        assertEquals(kept, favourites());
        assertEquals(site + "/b.html", ((Anchor) page().page.labels.elementAt(0)).url);
    }
}
