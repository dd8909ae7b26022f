/*
 * Drives the ZEPHYR browser through a relay to a site on this machine. start() serves files from
 * src/test/resources/zephyr, a red PNG drawn on the fly, a counted /a.html and a /slow.html that
 * answers after four seconds, then starts the relay, clears ZEPHYR's home folder and launches the
 * phone pointed at the relay. Helpers walk the soft-key menu, open a url through the url form and
 * wait until the page is idle on that url, count page items by class, and search a screenshot for
 * a colour. All tests share one phone, so each opens its own page first, while asked and hitsOfA
 * show what the site was asked for and how often. Other test classes reuse menu, page and shows.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

/** ZEPHYR browsing through the stand-in relay, pages served by a test server on this machine. */
public class ZephyrBrowseTest {
    static String site;
    static relay.Relay relay;
    /**
     * Counts requests for /a.html, so reloadsThePage can see exactly one more fetch.
     */
    static final AtomicInteger hitsOfA = new AtomicInteger();
    /** The paths the site was asked for. */
    static final java.util.List<String> asked = new java.util.concurrent.CopyOnWriteArrayList<>();

    @BeforeClass
    public static void start() throws Exception {
        HttpServer web = HttpServer.create(new java.net.InetSocketAddress(java.net.InetAddress.getLoopbackAddress(), 0), 0);
        web.createContext("/", ex -> {
            String path = ex.getRequestURI().getPath();
            asked.add(path);
            byte[] body;
            if (path.equals("/red.png")) {
                // A 40 by 20 image filled with pure red, so shows(0xFF0000) can find it once it is
                // drawn on the page.
                BufferedImage img = new BufferedImage(40, 20, BufferedImage.TYPE_INT_RGB);
                java.awt.Graphics g = img.getGraphics();
                g.setColor(java.awt.Color.RED);
                g.fillRect(0, 0, 40, 20);
                ByteArrayOutputStream png = new ByteArrayOutputStream();
                ImageIO.write(img, "png", png);
                body = png.toByteArray();
            } else {
                if (path.equals("/a.html")) {
                    hitsOfA.incrementAndGet();
                } else if (path.equals("/slow.html")) {
                    try {
                        // Long enough for stopsALoadingPage to press stop while this load is still
                        // running.
                        Thread.sleep(4000);
                    } catch (InterruptedException e) {
                    }
                }
                body = new String(java.nio.file.Files.readAllBytes(new File("src/test/resources/zephyr" + path).toPath()),
                        StandardCharsets.UTF_8).getBytes(StandardCharsets.UTF_8);
            }
            ex.getResponseHeaders().set("Content-Type", path.endsWith(".png") ? "image/png" : "text/html");
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        web.start();
        // The urls name localhost, and the server is bound to the loopback address.
        site = "http://localhost:" + web.getAddress().getPort();
        relay = new relay.Relay(0);
        // The app's home folder is deleted first, so nothing stored by an earlier run is read at
        // launch.
        ZephyrStartTest.deleteTree(new File(Phone.HOME + "ZEPHYR"));
        // The second argument hands the relay's address to the app as the ZEPHYR-Relay attribute.
        Phone.start("ZEPHYR", "ZEPHYR-Relay: localhost:" + relay.port());
        Phone.waitFor(BrowserPage.class);
        // The start page has loaded once page.url is set.
        assertTrue(Phone.waitUntil(() -> page().page.url != null));
    }

    static BrowserPage page() {
        return (BrowserPage) Phone.current();
    }

    /** Opens the soft-key menu and walks it: each number is the row to choose in the next column. */
    static void menu(int... rows) throws Exception {
        // E.g. menu(1, 2) is SOFT1, then DOWN and SELECT, then DOWN twice and SELECT: the third
        // row of the submenu under the first menu's second row.
        Phone.key(Phone.SOFT1);
        for (int row : rows) {
            for (int i = 0; i < row; i++) {
                Phone.key(Phone.DOWN);
            }
            Phone.key(Phone.SELECT);
        }
    }

    static void open(String path) throws Exception {
        // Row 1 under the menu's first row opens the UrlInputForm.
        menu(0, 1);
        UrlInputForm form = (UrlInputForm) Phone.waitFor(UrlInputForm.class);
        ((TextField) form.get(0)).setString(site + path);
        Phone.command("Confirm");
        Phone.waitFor(BrowserPage.class);
        // Both conditions together show that this url has finished loading, and not the page
        // before it.
        assertTrue(Phone.waitUntil(() -> !page().busy && (site + path).equals(page().page.url)));
    }

    static int count(Class<?> kind) {
        int n = 0;
        for (Object e : page().page.items) {
            n += kind.isInstance(e) ? 1 : 0;
        }
        return n;
    }

    static boolean shows(int rgb) {
        BufferedImage shot = Phone.screenshot();
        for (int y = 0; y < shot.getHeight(); y++) {
            for (int x = 0; x < shot.getWidth(); x++) {
                // Alpha is masked off, so rgb is given as 0xRRGGBB; the search returns at the
                // first pixel that matches exactly.
                if ((shot.getRGB(x, y) & 0xFFFFFF) == rgb) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void opensAUrlAndDrawsTextLinksImagesRulesAndBoxes() throws Exception {
        open("/a.html");
        Phone.save("zephyr-page");
        assertEquals("Page A", page().page.title);
        assertEquals("Hello A", ((MapElement) page().page.items.elementAt(0)).getText());
        // The page's parts by class: more than three TextItems, one Divider, one ImageLabel, one
        // box and the link to /b.html, and on screen the red image and the yellow box.
        assertTrue(count(TextItem.class) > 3);
        assertEquals(1, count(Divider.class));
        assertEquals(1, count(ImageLabel.class));
        assertEquals(1, page().page.boxes.size());
        assertEquals(site + "/b.html", ((Anchor) page().page.labels.elementAt(0)).url);
        assertTrue("the image from the relay", shows(0xFF0000));
        assertTrue("the yellow box", shows(0xFFCC00));
    }

    @Test
    public void scrollsALongPage() throws Exception {
        open("/long.html");
        // RIGHT scrolls down by a positive offsetY, and LEFT brings it back to 0.
        assertEquals(0, page().offsetY);
        Phone.key(Phone.RIGHT);
        int down = page().offsetY;
        assertTrue(down > 0);
        Phone.save("zephyr-scrolled");
        Phone.key(Phone.LEFT);
        assertEquals(0, page().offsetY);
    }

    @Test
    public void followsALinkThenGoesBackAndForward() throws Exception {
        open("/a.html");
        // DOWN focuses the link to /b.html; menu 1, 1 then goes back and menu 1, 2 goes forward.
        Phone.key(Phone.DOWN);
        Phone.key(Phone.SELECT);
        assertTrue(Phone.waitUntil(() -> (site + "/b.html").equals(page().page.url) && !page().busy));
        menu(1, 1);
        assertTrue(Phone.waitUntil(() -> (site + "/a.html").equals(page().page.url) && !page().busy));
        menu(1, 2);
        assertTrue(Phone.waitUntil(() -> (site + "/b.html").equals(page().page.url) && !page().busy));
    }

    @Test
    public void reloadsThePage() throws Exception {
        open("/a.html");
        int hits = hitsOfA.get();
        // Menu 1, 0 reloads: the site must see exactly one more request for /a.html.
        menu(1, 0);
        assertTrue(Phone.waitUntil(() -> hitsOfA.get() == hits + 1 && !page().busy));
        assertEquals(site + "/a.html", page().page.url);
    }

    @Test
    public void fallsBackToTheBackupRelay() throws Exception {
        BrowserController controller = page().controller;
        String primary = controller.primaryServer;
        // The backup is set to the working relay and the primary to port 1 on localhost, where no
        // relay is found, so the page can only come through the backup; finally puts the primary
        // back for the other tests.
        controller.backupServer = primary;
        controller.primaryServer = "localhost:1";
        try {
            open("/b.html");
            assertEquals("Page B", page().page.title);
        } finally {
            controller.primaryServer = primary;
        }
    }

    @Test
    public void stopsALoadingPage() throws Exception {
        open("/b.html");
        // Opened directly rather than through open, which would wait for it; SOFT2 must stop it
        // while busy, and after the slow answer could have arrived the page is still /b.html.
        page().openUrl(site + "/slow.html", false);
        assertTrue(page().busy);
        Phone.key(Phone.SOFT2);
        assertTrue(!page().busy);
        Thread.sleep(4500);
        assertEquals(site + "/b.html", page().page.url);
    }

    @Test
    public void reopensVisitedPagesFromTheHistory() throws Exception {
        open("/b.html");
        open("/a.html");
        // Menu 0, 0 shows the home page, whose history links include x:hist/1, expected to lead
        // back to /b.html; the loop gives up after 20 DOWNs.
        menu(0, 0);
        Phone.save("zephyr-history");
        assertEquals(Utils.homePageUrl, page().page.url);
        for (int link = 0; link < 20 && !"x:hist/1".equals(page().getLinkUrl()); link++) {
            Phone.key(Phone.DOWN);
        }
        assertEquals("x:hist/1", page().getLinkUrl());
        Phone.key(Phone.SELECT);
        assertTrue(Phone.waitUntil(() -> (site + "/b.html").equals(page().page.url) && !page().busy));
    }

    @Test
    public void menuLeavesRunTheirHandlers() throws Exception {
        open("/b.html");
        BrowserPage page = page();
        // Each leaf opens its own screen: 0, 0 the home page, 4, 0 SettingsForm, 0, 2
        // EntryListCanvas, 3, 3 FileView. From the explorer, SOFT1, UP and SELECT must return to
        // the very same page object.
        menu(0, 0);
        assertEquals(Utils.homePageUrl, page().page.url);
        menu(4, 0);
        assertTrue(Phone.current() instanceof SettingsForm);
        Phone.command("Back");
        menu(0, 2);
        assertTrue(Phone.waitFor(EntryListCanvas.class) instanceof EntryListCanvas);
        Phone.display().setCurrent(page);
        Phone.waitFor(BrowserPage.class);
        menu(3, 3);
        assertTrue(Phone.waitFor(FileView.class) instanceof FileView);
        Phone.key(Phone.SOFT1);
        Phone.key(Phone.UP);
        Phone.key(Phone.SELECT);
        assertEquals(page, Phone.waitFor(BrowserPage.class));
    }

    @Test
    public void preLoadingFetchesTheNextPageBeforeItIsFollowed() throws Exception {
        // Row 9 of the settings form sets pre-loading: index 0 fetches nothing ahead and index 2
        // fetches the next page. That fetch shows in the private preData field, which is read here
        // by reflection.
        ZephyrToolsTest.settings(f -> ((ChoiceGroup) f.get(9)).setSelectedIndex(0, true), f -> { });
        open("/list.html");
        // Gives a pre-load time to reach the site before the check that none came.
        Thread.sleep(300);
        assertTrue("Close pre-loads nothing", !asked.contains("/next.html"));
        ZephyrToolsTest.settings(f -> ((ChoiceGroup) f.get(9)).setSelectedIndex(2, true), f -> { });
        open("/list.html");
        java.lang.reflect.Field ahead = BrowserPage.class.getDeclaredField("preData");
        ahead.setAccessible(true);
        java.util.function.BooleanSupplier fetchedAhead = () -> {
            try {
                return ahead.get(page()) != null;
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        };
        assertTrue(Phone.waitUntil(fetchedAhead));
        // One request for /next.html, both after the pre-load and after following the link, shows
        // the page was shown from preData, with its image.
        assertEquals("fetched before it is followed", 1, java.util.Collections.frequency(asked, "/next.html"));
        ZephyrToolsTest.focus(() -> "Next page".equals(page().getText()));
        Phone.key(Phone.SELECT);
        assertTrue(Phone.waitUntil(() -> (site + "/next.html").equals(page().page.url) && !page().busy));
        assertEquals("shown from what was fetched ahead", 1, java.util.Collections.frequency(asked, "/next.html"));
        assertEquals("with its image", 1, page().page.images.size());
        // Back on /list.html the pre-load runs again; the script on the jump select must act on
        // the page on screen and go to /b.html.
        menu(1, 1);
        assertTrue(Phone.waitUntil(() -> (site + "/list.html").equals(page().page.url) && !page().busy && fetchedAhead.getAsBoolean()));
        ZephyrFormTest.select("jump", 0);
        assertTrue("a script acts on the page shown, not on the one fetched ahead",
                Phone.waitUntil(() -> (site + "/b.html").equals(page().page.url) && !page().busy));
        // Sets preload to 1 and saves it, so this test's choice does not carry into later tests.
        Settings.preload = 1;
        Settings.save();
    }

    @Test
    public void aTimedRefreshCountsTheSecondsDownThenGoes() throws Exception {
        open("/refresh.html");
        // The status counts down from 2 to 1 while the url stays /refresh.html, and only then does
        // the page move to /b.html.
        assertTrue(Phone.waitUntil(() -> "2 Redirecting after specific seconds...".equals(page().statusMessage)));
        Phone.save("zephyr-refresh");
        assertTrue(Phone.waitUntil(() -> "1 Redirecting after specific seconds...".equals(page().statusMessage)));
        assertEquals(site + "/refresh.html", page().page.url);
        assertTrue(Phone.waitUntil(() -> (site + "/b.html").equals(page().page.url) && !page().busy));
    }

    @Test
    public void mapDataReadsTheRelayStreamAndWritesItBack() throws Exception {
        // Posts url and width to the relay as a form body, then parses its reply straight into a
        // MapData.
        HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:" + relay.port() + "/").openConnection();
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(("url=" + site + "/a.html&width=160").getBytes(StandardCharsets.UTF_8));
        }
        MapData read = new MapData();
        read.initialize();
        read.load(c.getInputStream());
        assertEquals("Page A", read.title);
        assertEquals(site + "/a.html", read.properties.get("url"));
        assertEquals(site + "/b.html", ((Anchor) read.labels.elementAt(0)).url);

        // Saved under the name A, the map comes last in the name table with its record number in
        // column 0. Loading that number back must give the same title and url, and the same texts
        // as the TextItems and Dividers shown.
        open("/a.html");
        MapData saved = new MapData();
        page().writeTo(saved);
        saved.save("A");
        String[][] names = saved.getNameTable();
        MapData back = new MapData();
        back.load(Utils.parseInt(names[names.length - 1][0]));
        assertEquals("A", names[names.length - 1][1]);
        assertEquals("Page A", back.title);
        assertEquals(page().page.properties.get("url"), back.properties.get("url"));
        java.util.List<String> shown = new java.util.ArrayList<>();
        for (Object e : page().page.items) {
            // Only text items and dividers are taken from the page, and the assert needs the
            // stored items to be exactly these, in the same order.
            if (e instanceof TextItem || e instanceof Divider) {
                shown.add(((MapElement) e).getText());
            }
        }
        java.util.List<String> stored = new java.util.ArrayList<>();
        for (Object e : back.items) {
            stored.add(((MapElement) e).getText());
        }
        assertEquals(shown, stored);
        assertNotNull(back.labels.elementAt(0));
    }
}
