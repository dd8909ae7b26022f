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

    static String alert() throws Exception {
        Displayable d = Phone.waitFor(Alert.class);
        String text = ((Alert) d).getString();
        Phone.display().setCurrent(page());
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
}
