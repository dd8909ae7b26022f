package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.concurrent.CountDownLatch;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.List;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The page jobs of engine A, which Surfer and SKYLARK share, run for Surfer only (SurferPagesTest)
 * on one phone, in name order, against pages this test serves on 127.0.0.1. What SKYLARK does
 * otherwise is tried in SkylarkTest and SkylarkToolsTest.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public abstract class PageJobs {
    static Web web;
    static BrowserCanvas main;
    static String app;
    /**
     * Holds /slow.html until t3 counts it down. It is released only once, so any later request is
     * answered at once.
     */
    static final CountDownLatch slow = new CountDownLatch(1);

    static void launch(String name) throws Exception {
        app = name;
        web = new Web();
        web.page("/a.html", "<html><head><title>Page A</title></head><body bgcolor=#ffffee><h1>Hello &amp; welcome</h1>"
                + "<p>Some <b>bold</b> and <font color=red>red</font> text.<p><a href=b.html>To B</a> <a href=/c.html>To C</a>"
                + "<hr><img src=pic.png> after the picture</body></html>");
        web.page("/b.html", "<title>Page B</title>Here is B. <a href=slow.html>Slow</a>");
        web.page("/c.html", "<title>Page C</title>C");
        web.handle("/slow.html", (ex, request) -> {
            try {
                slow.await();
            } catch (InterruptedException e) {
            }
            Web.answer(ex, 200, "text/html", "<title>Slow</title>".getBytes());
        });
        String form = "<form action=/echo method=%s><input name=n value=joe><input type=password name=pw>"
                + "<input type=checkbox name=cb value=yes><input type=radio name=r value=1 checked><input type=radio name=r value=2>"
                + "<select name=s><option>x<option value=yy>y</select><input type=submit name=go value=Send><input type=reset></form>";
        web.page("/get.html", "<title>Get</title>" + String.format(form, "get"));
        web.page("/post.html", "<title>Post</title>" + String.format(form, "post"));
        // Echoes the first two parts of the request record, request line and body, split at "|",
        // so a test can read what a form sent in the page itself.
        web.handle("/echo", (ex, request) -> Web.answer(ex, 200, "text/html", ("<title>Echo</title>Got " + request.split("\\|")[0]
                + " " + request.split("\\|")[1]).getBytes()));
        web.handle("/search", (ex, request) -> Web.answer(ex, 200, "text/html", "<title>Results</title>Found".getBytes()));
        web.handle("/cookie.html", (ex, request) -> {
            // The second cookie's value contains "=" and both carry attributes; t8 checks that
            // only name=value pairs are sent back.
            ex.getResponseHeaders().add("Set-Cookie", "sid=42; Path=/; SameSite=Lax");
            ex.getResponseHeaders().add("Set-Cookie", "tok=a=b; HttpOnly");
            Web.answer(ex, 200, "text/html", "<title>Cookie</title><a href=/after.html>On</a>".getBytes());
        });
        web.page("/after.html", "<title>After</title>");
        web.page("/pre.html", "<title>Pre</title><a href=after.html>After</a> <a href=img.html>Pictures</a> <a href=pic.png>Picture</a>");
        web.page("/img.html", "<title>Pictures</title><a href=b.html><img src=pic.png width=40 height=30></a>");
        // A solid blue 40 by 30 picture, so a test can find it by colour on screen and check its
        // width in the image view.
        BufferedImage picture = new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics paint = picture.getGraphics();
        paint.setColor(Color.BLUE);
        paint.fillRect(0, 0, 40, 30);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(picture, "png", png);
        web.serve("/pic.png", "image/png", png.toByteArray());
        // A fresh phone: no session of an earlier test to reopen.
        try (java.util.stream.Stream<java.nio.file.Path> files = java.nio.file.Files.walk(java.nio.file.Paths.get(Phone.HOME + "launcher"))) {
            files.sorted(java.util.Comparator.reverseOrder()).forEach(f -> f.toFile().delete());
        } catch (java.io.IOException e) {
        }
        // Passes the search address ending in "q=", which t6 sees with the encoded query appended.
        Phone.start(null, "search-engine: " + web.url("/search?q="));
        main = (BrowserCanvas) Phone.throughSplash(name);
        // These jobs read headings as text: content folding, on by default, is tried in PageToolJobs.
        RecordStoreUtil.contentFolding = false;
        loaded();
    }

    /** Waits for the shown tab to finish loading. */
    static void loaded() throws InterruptedException {
        // The first sleep gives a load time to begin. The loop then waits, for up to 200 × 50 ms =
        // 10 s, while the tab's mode is 1, the value t3 sees while a page is held.
        Thread.sleep(200);
        for (int i = 0; i < 200 && main.currentTab().mode == 1; i++) {
            Thread.sleep(50);
        }
        Phone.settle();
    }

    /** Shows url in the tab of canvas and selects its link at index. */
    static void link(BrowserCanvas canvas, String url, int index) throws InterruptedException {
        main = canvas;
        // Loads directly through the canvas rather than through the URL box. The DOWN presses then
        // focus the link: index + 1 presses, since the first press reaches link 0.
        main.load(main.currentTab(), url, null, (byte) 0, false);
        loaded();
        for (int i = 0; i <= index; i++) {
            Phone.key(Phone.DOWN);
        }
    }

    /** Goes to the start page and types url into its URL box. */
    static void enter(String url) throws Exception {
        Phone.key(48);
        loaded();
        // On the start page, one DOWN focuses the URL box; t6 presses DOWN once more to reach the
        // search box.
        keys(Phone.DOWN, Phone.SELECT);
        Phone.type(url, main.okCmd);
        loaded();
    }

    /** The requests for the picture pic.png since the request numbered from. */
    static long pictureRequests(int from) {
        // Skips the first from records of the server's request list, so only requests made after
        // that point are counted.
        return web.requests.stream().skip(from).filter(r -> r.startsWith("GET /pic.png")).count();
    }

    static ScriptContext page() {
        return main.currentTab().currentPage();
    }

    static String title() {
        // Reads the title column of the tab strip entry for the shown tab, not the page's own
        // title bytes.
        return ((String[]) BrowserCanvas.tabItems.elementAt(BrowserCanvas.tabIndex))[0];
    }

    /** All the text of the shown page. */
    static String text() {
        StringBuilder out = new StringBuilder();
        ScriptContext page = page();
        // Called first so that every record is in outBytes before they are read.
        page.finishStreams();
        for (int i = 0; i < page.count; i++) {
            // Because && binds tighter than ||, this keeps records with code 0, and records with
            // code 4 only when their param is 0.
            if (page.codes[i] == 0 || page.codes[i] == 4 && page.params[i] == 0) {
                // The text sits 12 bytes into a code 0 record and 16 into a code 4 record, as a
                // 2-byte length followed by UTF-8 bytes. For a code 0 record at offset 100, the
                // length is read at 112 and the text starts at 114.
                int at = page.recordOffsets[i] + (page.codes[i] == 4 ? 16 : 12);
                out.append(new String(page.outBytes, at + 2, Util.readShort(page.outBytes, at), java.nio.charset.StandardCharsets.UTF_8));
            }
        }
        return out.toString();
    }

    static void keys(int... keys) throws InterruptedException {
        for (int key : keys) {
            Phone.key(key);
        }
    }

    /** Opens the main menu and picks the item the keys lead to. */
    static void menu(int... keys) throws InterruptedException {
        // The first soft key opens the menu; the keys then move through it, and SELECT picks the
        // item reached.
        Phone.key(Phone.SOFT1);
        keys(keys);
        Phone.key(Phone.SELECT);
    }

    @Test
    public void t1_theStartPageShowsAndItsUrlBoxOpensAPageInItsFontsAndColours() throws Exception {
        assertEquals(BrowserCanvas.START_PAGE, page().url);
        // The window's first page has nothing behind it: Navigation, Back stays on it.
        menu(Phone.DOWN, Phone.RIGHT);
        assertEquals(BrowserCanvas.START_PAGE, page().url);
        Phone.save(app + "-start");
        enter(web.url("/a.html"));
        Phone.save(app + "-page");
        assertEquals("Page A", title());
        assertTrue(text().startsWith("Hello & welcome"));
        int top = BrowserCanvas.contentTop, width = BrowserCanvas.contentWidth, height = BrowserCanvas.viewHeight;
        assertTrue("the picture", Phone.shows(0x0000FF, 0, top, width, height));
        assertTrue("red text", Phone.shows(0xFF0000, 0, top, width, height));
        assertTrue("a link", Phone.shows(0x1874CD, 0, top, width, height));
        assertTrue("the page colour", Phone.shows(0xFFFFEE, 0, top, width, height));
        // A point near the top right of the content shows the page's bgcolor, so the colour also
        // covers the first line, not only the area below the text.
        assertEquals("the first line's colour", 0xFFFFEE, Phone.pixel(width - 3, top + 4));
        boolean rule = false;
        for (int i = 0; i < page().count; i++) {
            // The engine emits at least one record with code 27 for this page.
            rule |= page().codes[i] == 27;
        }
        assertTrue(rule);
    }

    @Test
    public void t2_aLinkOpensAndBackAndForwardGoThroughTheTabsHistory() throws Exception {
        keys(Phone.DOWN, Phone.SELECT);
        loaded();
        assertEquals("Page B", title());
        int requests = web.requests.size();
        Phone.key(Phone.SOFT2);
        loaded();
        assertEquals("Page A", title());
        menu(Phone.DOWN, Phone.RIGHT, Phone.DOWN);
        loaded();
        assertEquals("Page B", title());
        // The unchanged request count shows that going forward took Page B from the tab's history
        // instead of fetching it again.
        assertEquals(requests, web.requests.size());
    }

    @Test
    public void t3_reloadFetchesThePageAgainAndStopKeepsIt() throws Exception {
        ScriptContext shown = page();
        // Reload fetches b.html again and replaces the page object, which the identity check below
        // proves.
        menu(Phone.DOWN, Phone.RIGHT, Phone.DOWN, Phone.DOWN);
        loaded();
        assertEquals("GET /b.html", web.last("/b.html").split("\\|")[0]);
        assertFalse(shown == page());
        assertEquals("Page B", Util.decodeText(page().title));
        // This opens the Slow link, whose answer is held by the latch, so the tab stays in mode 1.
        keys(Phone.DOWN, Phone.SELECT);
        Thread.sleep(500);
        assertEquals(1, main.currentTab().mode);
        // Stopping sets mode back to 0 and keeps Page B. Releasing the latch afterwards must not
        // replace that page.
        Phone.key(Phone.SOFT2);
        assertEquals(0, main.currentTab().mode);
        slow.countDown();
        Thread.sleep(500);
        assertEquals("Page B", Util.decodeText(page().title));
    }

    @Test
    public void t4_aMissingHostShowsTheConnectionError() throws Exception {
        // Names in the .invalid domain never resolve, so the connection error always appears.
        enter("http://no-such-host.invalid/");
        Phone.save(app + "-error");
        // popupState is 1 while the error shows; closing it returns to the page that was shown
        // before.
        assertEquals(1, main.currentTab().popupState);
        Phone.key(Phone.SOFT2);
        assertEquals(0, main.currentTab().popupState);
        assertEquals(BrowserCanvas.START_PAGE, page().url);
    }

    @Test
    public void t5_aFormSendsItsFieldsByGetAndPostAndResetRestoresThem() throws Exception {
        enter(web.url("/get.html"));
        keys(Phone.DOWN, Phone.SELECT);
        Phone.type("ann lee", main.okCmd);
        keys(Phone.DOWN, Phone.SELECT);
        Phone.type("s3cret", main.okCmd);
        keys(Phone.DOWN, Phone.SELECT, Phone.DOWN, Phone.DOWN, Phone.SELECT, Phone.DOWN, Phone.SELECT);
        ((List) Phone.waitFor(List.class)).setSelectedIndex(1, true);
        Phone.command(List.SELECT_COMMAND);
        Phone.save(app + "-form");
        keys(Phone.DOWN, Phone.SELECT);
        loaded();
        // Spaces become "+", the checked box and the second radio are sent, and the select sends
        // its option's value "yy".
        assertEquals("GET /echo?n=ann+lee&pw=s3cret&cb=yes&r=2&s=yy&go=Send", web.last("/echo").split("\\|")[0]);
        assertTrue(text().startsWith("Got GET"));

        enter(web.url("/post.html"));
        keys(Phone.DOWN, Phone.SELECT);
        Phone.type("zed", main.okCmd);
        // After the fields are edited and the box toggled, these keys reach reset and press it.
        // The assertions that follow read the restored values from the page's elements.
        keys(Phone.DOWN, Phone.DOWN, Phone.SELECT, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.SELECT);
        Element name = (Element) page().elements.elementAt(1), box = (Element) page().elements.elementAt(3);
        assertEquals("joe", name.value);
        assertFalse(box.checked);
        keys(Phone.UP, Phone.SELECT);
        loaded();
        assertEquals("POST /echo", web.last("/echo").split("\\|")[0]);
        // Reset brought back the defaults: an empty password, no checkbox pair, the radio marked
        // checked, and the first option, sent by its text "x" because it has no value attribute.
        assertEquals("n=joe&pw=&r=1&s=x&go=Send", web.last("/echo").split("\\|")[1]);
        assertTrue(text().startsWith("Got POST"));
    }

    @Test
    public void t6_theSearchBoxSearches() throws Exception {
        Phone.key(48);
        loaded();
        Phone.key(Phone.DOWN);
        keys(Phone.DOWN, Phone.SELECT);
        Phone.type("caf\u00e9 \u4f60 & dogs", main.okCmd);
        loaded();
        // The query is UTF-8 percent-encoded: é becomes %C3%A9, the CJK character becomes
        // %E4%BD%A0, & becomes %26, and spaces become "+".
        assertEquals("GET /search?q=caf%C3%A9+%E4%BD%A0+%26+dogs", web.last("/search").split("\\|")[0]);
        assertEquals("Results", title());
    }

    @Test
    public void t7_tabsOpenInFrontOrBehindSwitchAndClose() throws Exception {
        enter(web.url("/a.html"));
        Phone.key(Phone.DOWN);
        // Opens the focused link in a tab behind; the shown tab stays at index 0 while Page B
        // loads in tab 1.
        menu(Phone.DOWN, Phone.DOWN, Phone.RIGHT, Phone.RIGHT, Phone.DOWN, Phone.DOWN);
        Thread.sleep(1000);
        assertEquals(2, BrowserCanvas.tabItems.size());
        assertEquals(0, BrowserCanvas.tabIndex);
        assertEquals("Page B", ((String[]) BrowserCanvas.tabItems.elementAt(1))[0]);
        // A new tab in front becomes the shown tab at index 2, holding the start page.
        menu(Phone.DOWN, Phone.DOWN, Phone.RIGHT, Phone.RIGHT, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN);
        loaded();
        assertEquals(3, BrowserCanvas.tabItems.size());
        assertEquals(2, BrowserCanvas.tabIndex);
        assertEquals(BrowserCanvas.START_PAGE, page().url);
        menu(Phone.DOWN, Phone.RIGHT);
        assertEquals(BrowserCanvas.START_PAGE, page().url);
        // The y coordinate is halfway between the top bar and the content, inside the tab strip. x
        // = a third of the screen width + 5 falls on the second tab, so index 1 is shown.
        int strip = (BrowserCanvas.topBarHeight + BrowserCanvas.contentTop) / 2;
        Phone.tap(BrowserCanvas.screenWidth / 3 + 5, strip);
        Phone.save(app + "-tabs");
        assertEquals(1, BrowserCanvas.tabIndex);
        assertEquals("Page B", Util.decodeText(page().title));
        // Closing the shown tab leaves two and shows a tab on the start page.
        menu(Phone.DOWN, Phone.DOWN, Phone.RIGHT, Phone.RIGHT, Phone.DOWN, Phone.DOWN, Phone.DOWN);
        assertEquals(2, BrowserCanvas.tabItems.size());
        assertEquals(BrowserCanvas.START_PAGE, page().url);
    }

    @Test
    public void t8_cookiesGoBackToTheirHostAndTheStartPageCountsTheTraffic() throws Exception {
        int before = BrowserCanvas.totalRead;
        enter(web.url("/cookie.html"));
        keys(Phone.DOWN, Phone.SELECT);
        loaded();
        assertEquals("After", title());
        // Both cookies go back to the same host as name=value pairs, with tok keeping the "=" in
        // its value and the Path, SameSite and HttpOnly attributes dropped.
        assertTrue(web.last("/after.html"), web.last("/after.html").contains("|sid=42; tok=a=b;"));
        Phone.key(48);
        loaded();
        assertTrue(BrowserCanvas.totalRead > before);
        // The start page prints the total read, in the same format Util.formatSize gives.
        assertTrue(text().contains(Util.formatSize(BrowserCanvas.totalRead)));
        assertNotNull(page().host);
    }

    /** Pre-Load "Text&Image": the selected link's page comes with its picture, and shows it drawn with no request more. */
    @Test
    public void t9_preLoadTextAndImageFetchesThePicturesWithThePage() throws Exception {
        // Turns on pre-loading of text and pictures; the last line of this test sets it back to 0,
        // so later jobs do not pre-load.
        PageToolJobs.settings(0, false, 2);
        enter(web.url("/pre.html"));
        int from = web.requests.size();
        // Focusing the Pictures link, without opening it, is what starts the pre-load, so the
        // picture request appears before SELECT.
        keys(Phone.DOWN, Phone.DOWN);
        assertTrue(Phone.waitUntil(() -> pictureRequests(from) > 0));
        Thread.sleep(300);
        Phone.key(Phone.SELECT);
        loaded();
        assertEquals("Pictures", title());
        assertTrue(Phone.shows(0x0000FF, 0, BrowserCanvas.contentTop, BrowserCanvas.contentWidth, BrowserCanvas.viewHeight));
        Phone.key(Phone.DOWN);
        Phone.menu(2, 7);
        assertEquals(40, ((ImageItem) ((Form) Phone.waitFor(Form.class)).get(0)).getImage().getWidth());
        Phone.command(by.uiStrings[40]);
        // Exactly one picture request since the count began: opening the page and the image view
        // both used the pre-loaded picture.
        assertEquals(1, pictureRequests(from));
        PageToolJobs.settings(0, false, 0);
    }
}
