/*
 * Drives one running ZEPHYR, started once for the whole class, through its menus against a local
 * web server and relay. It checks the effects in stored settings, on the page and in what the
 * server received. The server thread records hits on a.html and the last Cookie and User-Agent
 * headers in atomic or volatile statics. Tests read them to tell a cache hit from a fetch and to
 * see what the relay sent. Helpers turn labels into key presses on the soft-key bar, reach private
 * fields by reflection, and wait for pages and alerts; the start and restart tests reuse them. All
 * tests share the one page, so several put settings or screens back before they end.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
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
    /**
     * Base address returned by serve, used by every helper and test that builds an address.
     */
    static String site;
    /**
     * Counts requests for /a.html on the server thread. A test takes a snapshot before an action
     * and compares it afterwards to tell a fetch from the cache.
     */
    static final AtomicInteger hitsOfA = new AtomicInteger();
    /**
     * Cookie header of the latest /cookie.html request, null when that request carried none;
     * volatile because the server thread writes it and the test thread reads it.
     */
    static volatile String cookieSeen;
    static volatile String agentSeen;

    @BeforeClass
    public static void start() throws Exception {
        site = serve();
        // Both properties are set before the relay is built, so they are in place whenever it
        // reads them.
        System.setProperty("relay.disk", Phone.HOME + "ZEPHYR/netdisk");
        System.setProperty("relay.search", site + "/find?q=");
        relay.Relay relay = new relay.Relay(0);
        // Clears the app's stored folder so the class begins without favourites, settings or saved
        // pages from earlier runs.
        ZephyrStartTest.deleteTree(new File(Phone.HOME + "ZEPHYR"));
        Phone.start("ZEPHYR", "ZEPHYR-Relay: localhost:" + relay.port());
        page = (BrowserPage) Phone.waitFor(BrowserPage.class);
        assertTrue(Phone.waitUntil(() -> page().page.url != null));
    }

    /**
     * The test pages: zephyr/*.html, a red image, a search engine's answer telling what it was
     * asked, and a page that sets a cookie and tells the one it got.
     */
    static String serve() throws Exception {
        // Binds the loopback address on a port the system picks (0), with the default backlog; the
        // returned address uses localhost with that port read back.
        HttpServer web = HttpServer.create(new java.net.InetSocketAddress(java.net.InetAddress.getLoopbackAddress(), 0), 0);
        web.createContext("/", ex -> {
            String path = ex.getRequestURI().getPath();
            byte[] body;
            // Any path ending in .png gets the same 40 by 20 red image, drawn anew on each
            // request.
            if (path.endsWith(".png")) {
                BufferedImage img = new BufferedImage(40, 20, BufferedImage.TYPE_INT_RGB);
                java.awt.Graphics g = img.getGraphics();
                g.setColor(java.awt.Color.RED);
                g.fillRect(0, 0, 40, 20);
                ByteArrayOutputStream png = new ByteArrayOutputStream();
                ImageIO.write(img, "png", png);
                body = png.toByteArray();
            } else if (path.equals("/find")) {
                // Echoes the raw query string, so a search for this is b comes back as
                // q=this+is+b, the form the relay encoded.
                body = ("<html><head><title>Found</title></head><body>" + ex.getRequestURI().getQuery() + "</body></html>").getBytes(StandardCharsets.UTF_8);
            } else if (path.equals("/cookie.html")) {
                // getFirst gives null for an absent header, which the cookie and network tests
                // assert on.
                cookieSeen = ex.getRequestHeaders().getFirst("Cookie");
                agentSeen = ex.getRequestHeaders().getFirst("User-Agent");
                ex.getResponseHeaders().add("Set-Cookie", "visit=1");
                body = ("<html><head><title>Cookie</title></head><body>cookie " + cookieSeen + "</body></html>").getBytes(StandardCharsets.UTF_8);
            } else {
                if (path.equals("/a.html")) {
                    hitsOfA.incrementAndGet();
                }
                // Every other path is read from the test resources, and a missing file makes
                // readAllBytes throw NoSuchFileException.
                body = java.nio.file.Files.readAllBytes(new File("src/test/resources/zephyr" + path).toPath());
            }
            ex.getResponseHeaders().set("Content-Type", path.endsWith(".png") ? "image/png" : "text/html");
            // The length is sent up front; a zero-length body would make HttpServer switch to
            // chunked encoding.
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        web.start();
        return "http://localhost:" + web.getAddress().getPort();
    }

    /**
     * The browser page the class drives; start sets it, as do the start-up and restart tests, and
     * open, answer and toPage read it.
     */
    static BrowserPage page;

    static BrowserPage page() {
        return page;
    }

    /** The soft-key bar of a canvas (the page's or the favourites'). */
    static SelectionBar bar(Object canvas) throws Exception {
        // getDeclaredFields sees only the canvas's own class, not its superclasses, and the first
        // field of type SelectionBar wins.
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
        // The canvas is taken after any alert has gone, so the bar read below belongs to the
        // screen whose menu SOFT1 opens.
        Phone.waitUntil(() -> !(Phone.current() instanceof Alert));
        Object canvas = Phone.current();
        Phone.key(Phone.SOFT1);
        java.lang.reflect.Field rows = SelectionBar.class.getDeclaredField("pathItems");
        rows.setAccessible(true);
        for (String label : labels) {
            // Presses DOWN at most 40 times until the focused row shows the label, then SELECT
            // opens that submenu or runs the entry. For menu("Tools", "Clear", "Traffic info")
            // that is SOFT1, down to Tools, SELECT, down to Clear, SELECT, down to Traffic info,
            // SELECT.
            for (int i = 0; i < 40 && !label.equals(focused(rows, canvas)); i++) {
                Phone.key(Phone.DOWN);
            }
            assertEquals(label, focused(rows, canvas));
            Phone.key(Phone.SELECT);
        }
    }

    static String focused(java.lang.reflect.Field rows, Object canvas) throws Exception {
        SelectionBar bar = bar(canvas);
        // pathItems holds the rows of the level in view and selectedIndex points into it; the name
        // is trimmed so surrounding spaces don't stop a match.
        return ((MapLink) ((java.util.Vector<?>) rows.get(bar)).elementAt(bar.selectedIndex)).name.trim();
    }

    static void open(String path) throws Exception {
        menu("Open", "Enter URL");
        UrlInputForm form = (UrlInputForm) Phone.waitFor(UrlInputForm.class);
        ((TextField) form.get(0)).setString(site + path);
        Phone.command("Confirm");
        // Unlike the restart test's open, this waits on the stored page field, so it works only
        // while that field is the page on screen.
        assertTrue(Phone.waitUntil(() -> !page().busy && (site + path).equals(page().page.url)));
    }

    /** Waits for the page the relay answers to a command, and gives its text. */
    static String answer(String title) throws Exception {
        assertTrue(title, Phone.waitUntil(() -> !page().busy && title.equals(page().page.title)));
        // Runs of whitespace, newlines included, collapse to one space so answers compare as
        // single lines.
        return page().getPageText().replaceAll("\\s+", " ");
    }

    static void toPage() throws Exception {
        // Puts the page back directly, over whatever alert or screen is up, then lets pending
        // events run.
        Phone.display().setCurrent(page());
        Phone.waitFor(BrowserPage.class);
        Phone.settle();
    }

    static String alert() throws Exception {
        // Takes the alert's text before leaving it, so the caller gets it even though the page is
        // shown at once.
        Displayable d = Phone.waitFor(Alert.class);
        String text = ((Alert) d).getString();
        toPage();
        return text;
    }

    /** Focuses the next link or image on the page until the test holds. */
    static void focus(java.util.function.BooleanSupplier which) throws Exception {
        // The condition is checked before each of at most 20 DOWN presses, so a target that
        // already has the focus costs no key.
        for (int i = 0; i < 20 && !which.getAsBoolean(); i++) {
            Phone.key(Phone.DOWN);
        }
        assertTrue(which.getAsBoolean());
    }

    @Test
    public void clearMenuForgetsWhatEachLabelNames() throws Exception {
        // Opens two pages so a.html lands in the typed-address store and the visited history, and
        // the page counts traffic.
        open("/b.html");
        open("/a.html");
        assertTrue(Settings.loadTypedUrls().contains(site + "/a.html"));
        assertTrue(Settings.readHistory().contains(site + "/a.html"));
        assertTrue(page().traffic > 0);

        // Each clear empties only its own store: clearing input history leaves the page on a.html.
        menu("Tools", "Clear", "Visited history");
        assertEquals("", Settings.readHistory());
        assertNull(page().historyEntries[0]);
        menu("Tools", "Clear", "Traffic info");
        assertEquals(0, page().traffic);
        menu("Tools", "Clear", "Input history");
        assertEquals("", Settings.loadTypedUrls());
        assertEquals(site + "/a.html", page().page.url);

        menu("Open", "Homepage");
        Phone.save("zephyr-cleared-start");
        for (Object label : page().page.labels) {
            // Visited pages would show on the start page as anchors whose address starts with
            // x:hist/, so none may remain.
            assertTrue("the start page lists no visited page", !(label instanceof Anchor) || !((Anchor) label).url.startsWith("x:hist/"));
        }
    }

    @Test
    public void pageInfoTellsTheAddressTheSelectedLinkAndTheTraffic() throws Exception {
        open("/b.html");
        // The first link focus reaches on b.html points to a.html, which the info lines then name.
        focus(() -> page().getLinkUrl() != null);
        menu("Tools", "Page info");
        Phone.save("zephyr-page-info");
        String info = alert();
        assertTrue(info, info.contains("Page URL: " + site + "/b.html"));
        // The three lines must appear together in this exact order, joined by newlines.
        assertTrue(info, info.contains("URL been linked: " + site + "/a.html\nSelected image: Unknown\nFile been linked: a.html"));
        // traffic is read after the alert is gone, so the values match only if showing the info
        // moved no traffic.
        assertTrue(info, info.contains("Traffic account: " + page().traffic));
    }

    @Test
    public void searchSendsTheKeywordsToTheSearchEngine() throws Exception {
        open("/b.html");
        menu("Open", "Search");
        TextBox box = (TextBox) Phone.waitFor(TextBox.class);
        assertEquals("Enter keywords:", box.getTitle());
        box.setString("this is b");
        Phone.command("Search");
        // The relay sends the keywords to the address in relay.search, and the server's echo of
        // the query becomes the page text.
        assertEquals("q=this+is+b", answer("Found"));
        Phone.save("zephyr-search");
    }

    @Test
    public void clearCookiesEmptiesTheJarTheRelayKeepsForThePhone() throws Exception {
        open("/cookie.html");
        // The first visit gets Set-Cookie; only the second request sends visit=1 back.
        open("/cookie.html");
        assertEquals("visit=1", cookieSeen);
        menu("Tools", "Clear", "Clear Cookies");
        // Waiting for the relay's Cookies answer makes sure the jar is empty before the next
        // request goes out.
        answer("Cookies");
        open("/cookie.html");
        // With no cookie kept, the request has no Cookie header and getFirst gives null.
        assertNull(cookieSeen);
    }

    @Test
    public void shortcutKeysActAndTheirEditorSavesAndResets() throws Exception {
        open("/a.html");
        int hits = hitsOfA.get();
        Phone.key('*');
        // * fetches the page from the server again: exactly one more hit on a.html, and the wait
        // also needs the load finished.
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
        // After the leading separator the map has 29 entries. Entry 14, which held #+3, is now
        // empty, and the last entry holds it; the default string below has #+3 at entry 14 and an
        // empty last entry.
        assertEquals("|0|1|2|3|4|5|6|7|8|9|*|#+0|#+1|#+2||#+4|#+5|#+6|#+7|#+8|#+9|#+*|#+#||||||#+3", Settings.loadKeyMap());
        // A new editor is built for this check, so the value is not read from the instance just
        // edited.
        assertEquals("the row it came from lets it go", -9999999, new KeyMapCanvas().keyCodes[14][0]);
        toPage();
        Phone.key('#');
        Phone.key('3');
        // #, 3 now runs the last row's action, which opens the homepage.
        assertTrue("#+3 now opens the homepage (the last row)", Phone.waitUntil(() -> Utils.homePageUrl.equals(page().page.url)));

        menu("Settings", "Shortcuts");
        Phone.waitFor(KeyMapCanvas.class);
        Phone.command("Reset to default settings");
        Phone.command("Save");
        // Reset followed by Save gives back the default map, #+3 again at entry 14, the same as
        // entry 14 of fx.shortcutKeys.
        assertEquals("|0|1|2|3|4|5|6|7|8|9|*|#+0|#+1|#+2|#+3|#+4|#+5|#+6|#+7|#+8|#+9|#+*|#+#||||||", Settings.loadKeyMap());
        assertEquals("#+3", fx.shortcutKeys[14][0]);
    }

    /** Moves the favourites' selection onto the row of that name. */
    static void row(String name) throws Exception {
        // entryView is private in the favourites canvas, so it is read by reflection off the
        // current screen, which must be that canvas.
        java.lang.reflect.Field f = EntryListCanvas.class.getDeclaredField("entryView");
        f.setAccessible(true);
        FileList list = (FileList) f.get(Phone.current());
        // At most 20 DOWN presses; the assertion after the loop fails if the name was never
        // reached.
        for (int i = 0; i < 20 && !name.equals(list.getSelectedItem().name); i++) {
            Phone.key(Phone.DOWN);
        }
        assertEquals(name, list.getSelectedItem().name);
    }

    static void saveForm(String name, String url) throws Exception {
        javax.microedition.lcdui.Form form = (javax.microedition.lcdui.Form) Phone.waitFor(BookmarkEditForm.class);
        ((TextField) form.get(0)).setString(name);
        // A null address leaves the form's own address field as it is, which is the current page's
        // address when adding from the page.
        if (url != null) {
            ((TextField) form.get(1)).setString(url);
        }
        Phone.command("Save");
        // Saving shows an alert; the helper waits for it and then for it to go, so the caller
        // resumes on the next screen.
        assertTrue(Phone.waitFor(Alert.class) instanceof Alert);
        assertTrue(Phone.waitUntil(() -> !(Phone.current() instanceof Alert)));
    }

    /** Fires the item's command with this label, as the phone's menu does while the item has the focus. */
    static void itemCommand(javax.microedition.lcdui.Item item, String label) throws Exception {
        // getItemCommand is not public, so it is called by reflection to wrap the found command
        // for this item before Phone.command fires it.
        java.lang.reflect.Method wrap = javax.microedition.lcdui.Command.class.getDeclaredMethod("getItemCommand", javax.microedition.lcdui.Item.class);
        wrap.setAccessible(true);
        // The first command on the item whose label matches is used; if none matches the helper
        // ends in an AssertionError.
        for (Object c : (java.util.Vector<?>) ZephyrFilesTest.field(item, javax.microedition.lcdui.Item.class, "commands")) {
            if (((javax.microedition.lcdui.Command) c).getLabel().equals(label)) {
                Phone.command((javax.microedition.lcdui.Command) wrap.invoke(c, item));
                return;
            }
        }
        throw new AssertionError("no command " + label);
    }

    static String favourites() {
        StringBuilder sb = new StringBuilder();
        for (PageSettings p : Settings.loadFavorites()) {
            // Each favourite becomes title|note|address with the site removed: an empty folder
            // News gives News||; and B moved into it gives B|News|/b.html;.
            sb.append(p.title).append('|').append(p.note).append('|').append(p.address.replace(site, "")).append(';');
        }
        return sb.toString();
    }

    @Test
    public void favouritesAreAddedEditedMovedOpenedAndDeleted() throws Exception {
        // Starts from no favourites so the serialised list below holds only what this test adds.
        Settings.clearFavorites();
        open("/a.html");
        menu("Navigation", "Add to favorites");
        // The address's Paste opens the clipboard's list to paste from; Cancel comes back.
        itemCommand(((javax.microedition.lcdui.Form) Phone.waitFor(BookmarkEditForm.class)).get(1), "Paste");
        assertTrue(Phone.current() instanceof ItemListScreen);
        Phone.command("Cancel");
        saveForm("Page A", null);
        menu("Open", "Favorites");
        Phone.waitFor(EntryListCanvas.class);
        // The favourites canvas has its own bar, so the same menu helper walks its entries.
        menu("Add", "Folder");
        assertEquals("Folder name", ((javax.microedition.lcdui.Form) Phone.waitFor(BookmarkEditForm.class)).get(0).getLabel());
        saveForm("News", null);
        Phone.waitFor(EntryListCanvas.class);
        menu("Add", "Favorites");
        saveForm("B", site + "/b.html");
        Phone.waitFor(EntryListCanvas.class);
        assertEquals("Page A||/a.html;News||;B||/b.html;", favourites());

        row("B");
        // Two moves take B from third place to first.
        menu("Move up");
        menu("Move up");
        assertEquals("B||/b.html;Page A||/a.html;News||;", favourites());
        row("Page A");
        menu("Move down");
        assertEquals("B||/b.html;News||;Page A||/a.html;", favourites());
        row("B");
        menu("Move to folder");
        javax.microedition.lcdui.List folders = (javax.microedition.lcdui.List) Phone.waitFor(javax.microedition.lcdui.List.class);
        // Index 1 of the folder list is News, as the next serialised string shows.
        folders.setSelectedIndex(1, true);
        Phone.command("Confirm");
        row("Page A");
        menu("Edit");
        saveForm("A", site + "/a.html");
        // Edit renamed Page A to A and kept its address; B now shows News in the middle field.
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
        // Deleting the folder removes B with it, leaving only A.
        menu("Delete");
        assertEquals("A||/a.html;", favourites());
        menu("Clear");
        Phone.command("Confirm");
        assertEquals("", favourites());
        // Ends back on the page so later menu calls start from it.
        toPage();
    }

    @Test
    public void favouritesGoUpToTheRelayAndComeBack() throws Exception {
        Settings.clearFavorites();
        // Builds a folder and one entry in it directly in storage, then records the serialised
        // form to compare after the round trip.
        Settings.saveFavorite(-1, "News", "", "", false);
        Settings.saveFavorite(-1, "B", site + "/b.html", "News", false);
        String kept = favourites();
        toPage();
        menu("Open", "Favorites");
        Phone.waitFor(EntryListCanvas.class);
        menu("Upload");
        // Waits for the relay's Upload answer before clearing, so the copy is sent before the
        // local list is emptied.
        answer("Upload");

        Settings.clearFavorites();
        menu("Open", "Favorites");
        Phone.waitFor(EntryListCanvas.class);
        menu("Download");
        answer("Download");
        Phone.save("zephyr-favourites-download");
        // The download brings back the same titles, folders and addresses, and its answer page's
        // first link is B's address.
        assertEquals(kept, favourites());
        assertEquals(site + "/b.html", ((Anchor) page().page.labels.elementAt(0)).url);
    }

    /** The text of the alert shown, once it has given way to the next screen. */
    static String waitAlertGone() throws Exception {
        // Reads the text first, then waits for the next screen, and returns the text for the
        // caller's assertions.
        String text = ((Alert) Phone.waitFor(Alert.class)).getString();
        assertTrue(Phone.waitUntil(() -> !(Phone.current() instanceof Alert)));
        return text;
    }

    @Test
    public void savedPagesAreStoredListedOpenedOfflineAndDeleted() throws Exception {
        // Clears saved pages so the list order below is known: B saved first, A saved second.
        Settings.clearSavedPages();
        open("/b.html");
        menu("Tools", "Save pages");
        ((TextBox) Phone.waitFor(TextBox.class)).setString("B saved");
        Phone.command("Confirm");
        waitAlertGone();
        open("/a.html");
        menu("Tools", "Save pages");
        ((TextBox) Phone.waitFor(TextBox.class)).setString("A saved");
        Phone.command("Confirm");
        waitAlertGone();

        open("/b.html");
        int hits = hitsOfA.get();
        menu("Open", "Save to local");
        javax.microedition.lcdui.List list = (javax.microedition.lcdui.List) Phone.waitFor(javax.microedition.lcdui.List.class);
        Phone.save("zephyr-saved-pages");
        // Two saved pages plus a last row that reports memory make 3.
        assertEquals(3, list.size());
        assertEquals("A saved", list.getString(1));
        assertTrue(list.getString(2).startsWith("Total Memory"));
        list.setSelectedIndex(1, true);
        Phone.command("Confirm");
        assertTrue(Phone.waitUntil(() -> "Page A".equals(page().page.title)));
        assertEquals(site + "/a.html", page().page.url);
        // direct together with an unchanged hit count shows the page came from the stored copy,
        // not from the server.
        assertTrue("off line", page().page.request.direct && hits == hitsOfA.get());
        assertTrue(page().getPageText().startsWith("Hello A"));

        menu("Open", "Save to local");
        // The menu shows the same List object again, so the earlier reference is reused; index 0
        // is B saved.
        list.setSelectedIndex(0, true);
        Phone.command("Delete");
        assertEquals(2, list.size());
        assertEquals("A saved", Settings.readNameTable()[0][1]);
        // Delete all empties the name table, and only the memory row is left in the list.
        Phone.command("Delete all");
        assertEquals(1, list.size());
        assertEquals(0, Settings.readNameTable().length);
        toPage();
    }

    @Test
    public void clipboardTakesCopiesIsEditedAndPastesIntoATextBox() throws Exception {
        // Empties the clipboard so the three copies land at indices 0, 1 and 2.
        Settings.setClipboardData("");
        open("/a.html");
        focus(() -> (site + "/b.html").equals(page().getLinkUrl()));
        menu("Tools", "Copy", "Selected link");
        waitAlertGone();
        menu("Tools", "Copy", "Page URL");
        waitAlertGone();
        menu("Tools", "Copy", "Current page");
        waitAlertGone();
        java.util.Vector<?> texts = Settings.loadClips();
        assertEquals(site + "/b.html", ((String[]) texts.elementAt(0))[1]);
        assertEquals(site + "/a.html", ((String[]) texts.elementAt(1))[1]);
        // Copy Current page stores the page's text, which for a.html is Hello A.
        assertEquals("Hello A", ((String[]) texts.elementAt(2))[1]);

        menu("Tools", "Clipboard");
        ItemListScreen clipboard = (ItemListScreen) Phone.waitFor(ItemListScreen.class);
        Phone.command("Clear");
        assertEquals(0, clipboard.size());
        Phone.command("Paste to bottom");
        // With the clipboard empty, Paste to bottom does nothing and the same screen stays
        // current.
        assertEquals("nothing to paste", clipboard, Phone.current());
        Phone.command("Add");
        ((TextBox) Phone.waitFor(TextBox.class)).setString("first");
        Phone.command("Save");
        Phone.waitFor(ItemListScreen.class);
        Phone.command("Add");
        ((TextBox) Phone.waitFor(TextBox.class)).setString("second");
        Phone.command("Save");
        Phone.waitFor(ItemListScreen.class);
        // Edit changes the first entry to /b.html; deleting index 1 then leaves only that entry.
        clipboard.setSelectedIndex(0, true);
        Phone.command("Edit");
        ((TextBox) Phone.waitFor(TextBox.class)).setString("/b.html");
        Phone.command("Save");
        Phone.waitFor(ItemListScreen.class);
        clipboard.setSelectedIndex(1, true);
        Phone.command("Delete");
        Phone.save("zephyr-clipboard");
        assertEquals(1, clipboard.size());
        assertEquals("/b.html", ((String[]) Settings.loadClips().elementAt(0))[1]);
        Phone.command("Cancel");

        menu("Open", "Enter URL");
        UrlInputForm form = (UrlInputForm) Phone.waitFor(UrlInputForm.class);
        ((TextField) form.get(0)).setString(site);
        Phone.command("Paste");
        Phone.waitFor(ItemListScreen.class);
        Phone.command("Paste to bottom");
        assertEquals(form, Phone.waitFor(UrlInputForm.class));
        assertEquals(site + "/b.html", ((TextField) form.get(0)).getString());
        Phone.command("Confirm");
        assertTrue(Phone.waitUntil(() -> !page().busy && (site + "/b.html").equals(page().page.url)));
    }

    static javax.microedition.lcdui.Item item(int i) throws Exception {
        // Reads the current screen as a Form, so it throws ClassCastException when another screen
        // is up.
        return ((javax.microedition.lcdui.Form) Phone.current()).get(i);
    }

    /** Settings → System: its rows and those of its Advanced settings set, then Save; its alert put away, back on the page. */
    static void settings(java.util.function.Consumer<javax.microedition.lcdui.Form> system,
            java.util.function.Consumer<javax.microedition.lcdui.Form> advanced) throws Exception {
        menu("Settings", "System");
        SettingsForm form = (SettingsForm) Phone.waitFor(SettingsForm.class);
        system.accept(form);
        Phone.command("Advanced settings");
        // The advanced form is taken as current right after the command, with no wait.
        advanced.accept((javax.microedition.lcdui.Form) Phone.current());
        Phone.command("Confirm");
        assertEquals(form, Phone.waitFor(SettingsForm.class));
        Phone.command("Save");
        Phone.waitFor(Alert.class);
        // Leaves the save alert by showing the form's owner directly, then waits for the browser
        // page.
        Phone.display().setCurrent(form.owner);
        Phone.waitFor(BrowserPage.class);
    }

    @Test
    public void networkRowsTakeEffectOnThePhoneAndInTheRelay() throws Exception {
        open("/cookie.html");
        open("/cookie.html");
        assertEquals("visit=1", cookieSeen);
        assertEquals("the standard UA type", "Mozilla/5.0 (compatible; ZEPHYR/1.0)", agentSeen);
        BrowserController controller = page().controller;
        // Keeps the controller's relay address for row 17 and for the finally block.
        String relay = controller.primaryServer;
        // Port 1 has no relay, so the open below depends on the address saved through row 17.
        controller.primaryServer = "localhost:1";
        // System row 4 and advanced rows 3 and 18 are the three switches whose effects the
        // assertions below name: no cookie, no User-Agent, no traffic count.
        settings(f -> ((javax.microedition.lcdui.ChoiceGroup) f.get(4)).setSelectedIndex(0, false), f -> {
            ((javax.microedition.lcdui.ChoiceGroup) f.get(3)).setSelectedIndex(0, true);
            ((TextField) f.get(17)).setString(relay);
            ((javax.microedition.lcdui.ChoiceGroup) f.get(18)).setSelectedIndex(0, true);
        });
        long traffic = page().traffic;
        try {
            open("/cookie.html");
        } finally {
            // Put back even if the open fails, so later tests reach the relay.
            controller.primaryServer = relay;
        }
        assertNull("Cookie off", cookieSeen);
        // Don't send UA leaves an empty User-Agent header, not a missing one.
        assertEquals("Don't send UA", "", agentSeen);
        assertEquals("Close traffic account", traffic, page().traffic);
        // Resets and stores the defaults so cookies, the User-Agent and traffic counting are back
        // for other tests.
        Settings.resetDefaults();
        Settings.save();
    }

    @Test
    public void settingsChangeWhatThePageDoesAndResetToDefaults() throws Exception {
        open("/a.html");
        open("/b.html");
        int hits = hitsOfA.get();
        menu("Navigation", "Back");
        assertTrue("Back shows A from the cache", Phone.waitUntil(() -> !page().busy && (site + "/a.html").equals(page().page.url)));
        // Back took a.html from the cache: no new hit.
        assertEquals(hits, hitsOfA.get());
        int height = page().getHeight();

        menu("Settings", "System");
        SettingsForm form = (SettingsForm) Phone.waitFor(SettingsForm.class);
        ((TextField) item(0)).setString("12");
        Phone.command("Save");
        // 12 is outside 0 to 9, so Save is refused with an alert and the form stays on screen.
        assertTrue(waitAlertGone().contains("The value of cache must be between 0 and 9!"));
        assertEquals(form, Phone.current());
        ((TextField) item(0)).setString("0");
        ((javax.microedition.lcdui.ChoiceGroup) item(1)).setSelectedIndex(2, true);
        ((javax.microedition.lcdui.ChoiceGroup) item(8)).setSelectedIndex(0, true);
        // Before this, cache 0, a large font (row 1, third choice) and full screen (row 8) were
        // set. The advanced rows match the checks below: row 4 to palette 3, row 6 to line spacing
        // 4, row 10 to a scrollbar 8 wide, rows 13 and 14 to the password, row 21 to password
        // saving off.
        Phone.command("Advanced settings");
        Phone.waitFor(javax.microedition.lcdui.Form.class);
        ((javax.microedition.lcdui.ChoiceGroup) item(4)).setSelectedIndex(3, true);
        ((TextField) item(6)).setString("4");
        ((TextField) item(10)).setString("8");
        ((javax.microedition.lcdui.ChoiceGroup) item(13)).setSelectedIndex(0, true);
        ((TextField) item(14)).setString("4321");
        ((javax.microedition.lcdui.ChoiceGroup) item(21)).setSelectedIndex(0, false);
        Phone.command("Confirm");
        assertEquals(form, Phone.waitFor(SettingsForm.class));
        Phone.command("Save");
        waitAlertGone();
        Phone.save("zephyr-settings-applied");
        BrowserPage p = page();
        assertEquals(javax.microedition.lcdui.Font.SIZE_LARGE, p.font.getSize());
        assertEquals("normal text takes the size set", javax.microedition.lcdui.Font.SIZE_LARGE, ((TextItem) p.page.items.elementAt(1)).font.getSize());
        assertTrue("full screen", p.getHeight() > height);
        assertEquals(Utils.palettes[3][0], BrowserController.colorPalette[0]);
        assertEquals("the skin's bar", 0x202020, Phone.pixel(2, 0));
        assertEquals(4, p.lineSpacing);
        // The line width leaves out the scrollbar's 8 pixels and a further 4: a page 176 wide
        // gives 164.
        assertEquals("the scrollbar's width is kept clear", p.width - 8 - 4, p.page.maxLineWidth);
        assertTrue(Settings.signatureEnabled && "4321".equals(Settings.signatureText));
        assertTrue("Login password saving off", !Settings.savePassword);
        open("/b.html");
        menu("Navigation", "Back");
        // With cache 0, Back can't use a stored copy, and the server sees one more a.html hit.
        assertTrue("no cache: Back asks the relay", Phone.waitUntil(() -> !page().busy && hitsOfA.get() == hits + 1));

        menu("Settings", "System");
        Phone.waitFor(SettingsForm.class);
        // Reset and Optimize memory each run on Start and report in item 0 of their own screen,
        // and Exit returns to the settings form.
        Phone.command("Reset to default settings");
        Phone.command("Start");
        assertEquals("Restore!", ((javax.microedition.lcdui.StringItem) item(0)).getText());
        Phone.command("Exit");
        Phone.command("Optimize memory");
        Phone.command("Start");
        assertEquals("Finish!", ((javax.microedition.lcdui.StringItem) item(0)).getText());
        assertEquals(5, Settings.cachePages);
        assertTrue(!Settings.fullScreen && !Settings.signatureEnabled && Settings.fontSize == 1 && Settings.skin == 0 && Settings.savePassword);
        Phone.command("Exit");
        java.lang.reflect.Field hours = SettingsForm.class.getDeclaredField("hourChoice");
        hours.setAccessible(true);
        assertEquals("one row an hour after the reset", 24, ((javax.microedition.lcdui.ChoiceGroup) hours.get(form)).size());
        Phone.command("Back");
        // Full screen off again gives back the height measured at the start.
        assertEquals(height, page().getHeight());
    }

    @Test
    public void imageQualityListSetsHowImagesCome() throws Exception {
        menu("Settings", "Image");
        javax.microedition.lcdui.List list = (javax.microedition.lcdui.List) Phone.waitFor(javax.microedition.lcdui.List.class);
        // Index 1 is Thumbnail, as the alert's ending shows; a thumbnail is a third as wide, and
        // 40 / 3 gives 13 in integer division.
        list.setSelectedIndex(1, true);
        Phone.command("Confirm");
        assertTrue(waitAlertGone().endsWith("Thumbnail"));
        open("/a.html");
        // The loop keeps the last ImageLabel among the page's items.
        ImageLabel image = null;
        for (Object e : page().page.items) {
            image = e instanceof ImageLabel ? (ImageLabel) e : image;
        }
        assertEquals("a third of its width", 13, image.width);
        assertTrue(Phone.waitUntil(() -> page().page.images.size() == 1));

        menu("Settings", "Image");
        list = (javax.microedition.lcdui.List) Phone.waitFor(javax.microedition.lcdui.List.class);
        list.setSelectedIndex(0, true);
        Phone.command("Confirm");
        waitAlertGone();
        // b.html is opened first so that a.html is loaded again under the new setting.
        open("/b.html");
        open("/a.html");
        assertEquals("no image fetched", 0, page().page.images.size());
        menu("Settings", "Image");
        list = (javax.microedition.lcdui.List) Phone.waitFor(javax.microedition.lcdui.List.class);
        // Leaves the list on its fourth row for the tests that follow.
        list.setSelectedIndex(3, true);
        Phone.command("Confirm");
        waitAlertGone();
    }

    @Test
    public void relayCommandsSaveAndZoom() throws Exception {
        open("/img.html");
        focus(() -> page().getImageUrl() != null);
        menu("Tools", "Save to network disk");
        answer("Network disk");
        // The saved file appears under the folder given to relay.disk at start, named after the
        // focused image.
        File disk = new File(Phone.HOME + "ZEPHYR/netdisk/red.png");
        assertTrue(disk.length() > 0);
        menu("Navigation", "Back");
        // Back from the disk answer skips over it and lands on img.html; Forward brings the answer
        // back.
        assertTrue("an answer on the back list goes back past itself", Phone.waitUntil(() -> !page().busy && (site + "/img.html").equals(page().page.url)));
        menu("Navigation", "Forward");
        answer("Network disk");

        open("/img.html");
        focus(() -> page().getImageUrl() != null);
        menu("Tools", "Zoom image");
        javax.microedition.lcdui.List zoom = (javax.microedition.lcdui.List) Phone.waitFor(javax.microedition.lcdui.List.class);
        zoom.setSelectedIndex(1, true);
        Phone.command("Confirm");
        answer("red.png");
        Phone.save("zephyr-zoom");
        // Zoom index 1 doubles the 40-pixel image to 80.
        assertEquals("twice its size", 80, ((ImageLabel) page().page.items.elementAt(0)).width);
    }

    @Test
    public void backAfterARelayCommandsAnswerShowsThePageItCameFrom() throws Exception {
        open("/b.html");
        open("/red.png");
        focus(() -> page().getImageUrl() != null);
        menu("Tools", "Zoom image");
        Phone.waitFor(javax.microedition.lcdui.List.class);
        // No zoom is chosen here, so the list's default selection is confirmed.
        Phone.command("Confirm");
        // A zoomed answer carries request parameters and the plain picture page has none, which
        // tells the two apart although they share an address.
        assertTrue(Phone.waitUntil(() -> !page().busy && page().page.request.parameters != null));
        menu("Navigation", "Back");
        assertTrue("the picture's own page, whose address the zoomed one has", Phone.waitUntil(() -> !page().busy && page().page.request.parameters == null));
        assertEquals(site + "/red.png", page().page.url);
        menu("Navigation", "Back");
        assertTrue(Phone.waitUntil(() -> !page().busy && (site + "/b.html").equals(page().page.url)));
    }

    @Test
    public void picturesAreDrawnAfterRotateScreen() throws Exception {
        // Full screen: the turned screen is wider than the upright one.
        settings(f -> ((javax.microedition.lcdui.ChoiceGroup) f.get(8)).setSelectedIndex(0, true), f -> { });
        try {
            open("/img.html");
            assertTrue(Phone.waitUntil(() -> ZephyrBrowseTest.shows(0xFF0000)));
            menu("Phone", "Rotate screen");
            Phone.save("zephyr-rotated-picture");
            // drawn is recorded now but asserted only after the screen is turned back, so a
            // failure doesn't leave the rotated screen to later tests.
            boolean drawn = page().offscreen && ZephyrBrowseTest.shows(0xFF0000);
            try {
                // Opened on the turned screen (#0, Enter address), the wide picture is resized when it turns back.
                Phone.key('#');
                Phone.key('0');
                ((TextField) ((UrlInputForm) Phone.waitFor(UrlInputForm.class)).get(0)).setString(site + "/img.html?turned");
                Phone.command("Confirm");
                assertTrue(Phone.waitUntil(() -> !page().busy && (site + "/img.html?turned").equals(page().page.url)));
            } finally {
                // #, 2 turns the screen back, as the phone-menu test checks.
                Phone.key('#');
                Phone.key('2');
            }
            assertTrue(drawn);
            Phone.save("zephyr-unrotated-pictures");
            assertTrue("each picture, the resized one too", Phone.waitUntil(() -> {
                for (Object e : page().page.items) {
                    // Every ImageLabel must find its picture under its key in the page's image
                    // table, including the one resized on turning back.
                    if (e instanceof ImageLabel && page().page.images.get(((ImageLabel) e).imageKey) == null) {
                        return false;
                    }
                }
                return true;
            }));
        } finally {
            // Full screen is switched off again whatever happened above.
            settings(f -> ((javax.microedition.lcdui.ChoiceGroup) f.get(8)).setSelectedIndex(0, false), f -> { });
        }
    }

    @Test
    public void aPictureOutsideALinkIsSelectedZoomedAndItsAddressCopied() throws Exception {
        open("/a.html");
        focus(() -> page().getImageUrl() != null);
        // The image on a.html is outside any link, so focusing it leaves no link URL.
        assertNull(page().getLinkUrl());
        menu("Tools", "Copy", "Image URL");
        waitAlertGone();
        // The copy goes to the end of the clipboard, so the last entry is read.
        assertEquals(site + "/red.png", ((String[]) Settings.loadClips().lastElement())[1]);
        menu("Tools", "Zoom image");
        ((javax.microedition.lcdui.List) Phone.waitFor(javax.microedition.lcdui.List.class)).setSelectedIndex(1, true);
        Phone.command("Confirm");
        answer("red.png");
        assertEquals("twice its size", 80, ((ImageLabel) page().page.items.elementAt(0)).width);
    }

    /** A file put on the relay's network disk. */
    static void onTheDisk(String name, String text) throws Exception {
        // Uses the folder given to relay.disk in start; mkdirs does nothing when it already
        // exists.
        File disk = new File(System.getProperty("relay.disk"));
        disk.mkdirs();
        java.nio.file.Files.write(new File(disk, name).toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    /** The network disk's picker, once the relay's list has come. */
    static FileList picker() throws Exception {
        // list is private in MenuCanvas and read by reflection once that canvas is shown; a null
        // selection means the relay's list has not come yet.
        java.lang.reflect.Field f = MenuCanvas.class.getDeclaredField("list");
        f.setAccessible(true);
        FileList list = (FileList) f.get(Phone.waitFor(MenuCanvas.class));
        assertTrue(Phone.waitUntil(() -> list.getSelectedItem() != null));
        return list;
    }

    @Test
    public void theStartPagesSearchRegisterAndAccountBoxDoWhatTheySay() throws Exception {
        menu("Open", "Homepage");
        Phone.save("zephyr-start-page");
        ZephyrFormTest.select("keyword", 0);
        // The start page's keyword box sends its search through the relay, like the menu's Search.
        ZephyrFormTest.type("from the start");
        assertEquals("q=from+the+start", answer("Found"));

        menu("Open", "Homepage");
        focus(() -> "x:signup_subs".equals(page().getLinkUrl()));
        Phone.key(Phone.SELECT);
        // Both start-page links answer with the same Account page, which begins with the user's
        // name.
        String account = answer("Account");
        assertTrue(account, account.startsWith("User: user"));
        menu("Open", "Homepage");
        focus(() -> "x:retrieve_password".equals(page().getLinkUrl()));
        Phone.key(Phone.SELECT);
        assertEquals(account, answer("Account"));

        menu("Open", "Homepage");
        ZephyrFormTest.select("user", 0);
        ZephyrFormTest.type("ann");
        ZephyrFormTest.select("password", 0);
        ZephyrFormTest.type("secret");
        ZephyrFormTest.select("", 0);
        assertEquals("Login password saving is on: the pair is stored", "Save successfully.", waitAlertGone());
        // Clears the account held in memory, so the filled box below can only come from what was
        // stored.
        UserData.accountUser = "";
        UserData.accountPassword = "";
        menu("Open", "Homepage");
        Phone.save("zephyr-start-page-login");
        StringBuilder box = new StringBuilder();
        for (Object e : page().page.items) {
            // Only text fields named user or password are read, in page order, each followed by a
            // space.
            if (e instanceof TextFieldItem && ((TextFieldItem) e).source.getName().matches("user|password")) {
                box.append(((TextFieldItem) e).source.getValue()).append(' ');
            }
        }
        assertEquals("the box is filled from what is stored", "ann secret ", box.toString());
    }

    @Test
    public void recommendRefusesAShortNumberAndSendsOneSmsToTwo() throws Exception {
        java.util.List<String> asked = new java.util.concurrent.CopyOnWriteArrayList<>();
        // Collects every message text the emulator reports, where the sms request shows up; the
        // listener may add from another thread, hence the copy-on-write list.
        org.microemu.app.ui.Message.addListener((level, title, text, e) -> asked.add(text));
        menu("Open", "Homepage");
        focus(() -> "x:friend".equals(page().getLinkUrl()));
        Phone.key(Phone.SELECT);
        javax.microedition.lcdui.Form form = (javax.microedition.lcdui.Form) Phone.waitFor(javax.microedition.lcdui.Form.class);
        Phone.save("zephyr-recommend");
        ((TextField) form.get(1)).setString("12");
        Phone.command("Send");
        // Two digits are too short; next, a list holding a number with a letter in it is refused
        // as illegal.
        assertEquals("Number is too short", waitAlertGone());
        ((TextField) form.get(1)).setString("5551234,55a");
        Phone.command("Send");
        assertEquals("Mobile number is illegal", waitAlertGone());
        ((TextField) form.get(1)).setString("5551234, 5556789");
        ((TextField) form.get(2)).setString("See you");
        // Two numbers separated by a comma and a space go out as one sms to both, with the space
        // removed.
        Phone.command("Send");
        assertEquals("Send successfully!", waitAlertGone());
        assertEquals(page(), Phone.current());
        assertTrue(Phone.waitUntil(() -> asked.stream().anyMatch(t -> t.contains("sms:"))));
        // Waits 200 ms after the first sms so that a second one, if sent, is counted before
        // checking there is exactly one.
        Thread.sleep(200);
        assertEquals(1, asked.stream().filter(t -> t.contains("sms:")).count());
        assertTrue(asked.toString(), asked.stream().anyMatch(t -> t.endsWith("sms:5551234,5556789?body=" + Utils.encode(fx.dialogMessages[32] + " See you"))));
    }

    @Test
    public void openNetworkDiskShowsAFileThroughTheRelayAndHelpTheShortcutKeys() throws Exception {
        onTheDisk("note.txt", "a note on the disk");
        menu("Open", "Network disk");
        FileList list = picker();
        Phone.save("zephyr-network-disk");
        for (int i = 0; i < 20 && !"note.txt".equals(list.getSelectedItem().name); i++) {
            Phone.key(Phone.DOWN);
        }
        Phone.key(Phone.SELECT);
        assertTrue(Phone.waitUntil(() -> !page().busy && "mdisk://note.txt".equals(page().page.url)));
        assertEquals("a note on the disk", page().getPageText().trim());

        menu("Open", "Help");
        Phone.save("zephyr-help");
        assertTrue(answer("Help").contains("#+2 Favorites"));
        // Help's x:settings link opens the settings form, and Back returns from it.
        focus(() -> "x:settings".equals(page().getLinkUrl()));
        Phone.key(Phone.SELECT);
        assertTrue(Phone.waitFor(SettingsForm.class) instanceof SettingsForm);
        Phone.command("Back");
    }

    @Test
    public void topAndBottomOfPageScrollALongPage() throws Exception {
        open("/long.html");
        menu("Navigation", "Bottom of page");
        assertTrue(page().offsetY > 0);
        // At the bottom, the page height equals the offset plus the visible height less 2 × (font
        // height + 3): a 12-pixel font takes 30 pixels off.
        assertEquals(page().page.height, page().offsetY + page().getHeight() - 2 * (page().font.getHeight() + 3));
        menu("Navigation", "Top of page");
        assertEquals(0, page().offsetY);
    }

    @Test
    public void aTapFollowsTheLinkUnderItOrRunsASoftKeyAndADragScrolls() throws Exception {
        open("/long.html");
        // A drag from y 150 up to y 100 scrolls the page by the 50 pixels moved.
        Phone.display().pointerPressed(50, 150);
        Phone.display().pointerDragged(50, 100);
        Phone.display().pointerReleased(50, 100);
        Phone.settle();
        assertEquals(50, page().offsetY);
        // A tap near the bottom-left corner acts as the left soft key, and a second tap there
        // changes the bar's mode from 1 to 2.
        Phone.tap(2, page().getHeight() - 2);
        assertEquals("the left soft key opens the menu", 1, bar(page()).mode);
        Phone.tap(2, page().getHeight() - 2);
        assertEquals(2, bar(page()).mode);
        // Where a submenu's row was, once it is closed, a tap only closes the menu.
        menu("Open");
        SelectionBar bar = bar(page());
        java.util.Vector<?> items = (java.util.Vector<?>) ZephyrFilesTest.field(bar, SelectionBar.class, "items");
        int[] row = null;
        // In each itemRects entry, element 4 indexes items (negative for none) and the first two
        // give its corner; the loop keeps the Enter URL row.
        for (Object r : (java.util.Vector<?>) ZephyrFilesTest.field(bar, SelectionBar.class, "itemRects")) {
            int index = ((int[]) r)[4];
            row = index >= 0 && ((MapLink) items.elementAt(index)).name.trim().equals("Enter URL") ? (int[]) r : row;
        }
        // LEFT closes the Open submenu before the tap lands where Enter URL was.
        Phone.key(Phone.LEFT);
        Phone.tap(row[0] + 3, row[1] + 3);
        assertEquals(2, bar.mode);
        assertTrue(Phone.current() instanceof BrowserPage);

        open("/a.html");
        Anchor link = (Anchor) page().page.labels.elementAt(0);
        MapElement text = (MapElement) page().page.items.elementAt(link.startIndex);
        // Taps inside the first link's text element on a.html, whose link leads to b.html.
        Phone.tap(text.x + 3, text.y + page().font.getHeight() + 3 + 3);
        assertTrue(Phone.waitUntil(() -> !page().busy && (site + "/b.html").equals(page().page.url)));
        // A text's second row is hit by its own width, also where its offsets run past the text.
        TextItem wrapped = new TextItem("hi everyone".getBytes(StandardCharsets.UTF_8), 0, 0, page().font, 0, 0);
        // Breaks at 3 and 30 make a second row, with 30 past the end of the 11-byte text; a point
        // just past the width on row two still counts as a hit.
        wrapped.lineBreaks = new int[] {3, 30};
        assertTrue(wrapped.isHit(wrapped.getWidth() + 2, wrapped.getRowHeight() + 1));
    }

    @Test
    public void findShowsTheTextOnThePage() throws Exception {
        open("/long.html");
        menu("Tools", "Find");
        ((TextBox) Phone.waitFor(TextBox.class)).setString("paragraph 30");
        Phone.command("Confirm");
        Phone.waitFor(BrowserPage.class);
        Phone.save("zephyr-find");
        assertTrue(page().offsetY > 0);
        assertTrue(page().getText().startsWith("Paragraph 30"));
    }

    @Test
    public void phoneMenuCallsSendsAndRotates() throws Exception {
        open("/b.html");
        // Each row holds the entry, the box title it must show and the text the box starts with:
        // empty for Call, the address for SMS and MMS, and title then address for eMail.
        String[][] boxes = {{"Call", "Phone number:", ""}, {"SMS", "Message contents:", site + "/b.html"},
            {"MMS", "Message contents:", site + "/b.html"}, {"eMail", "Message contents:", "Page B " + site + "/b.html"}};
        for (String[] b : boxes) {
            if (b[0].equals("Call")) {
                menu("Phone", "Call");
            } else {
                menu("Phone", "Send", b[0]);
            }
            TextBox box = (TextBox) Phone.waitFor(TextBox.class);
            assertEquals(b[0], b[1], box.getTitle());
            assertEquals(b[0], b[2], box.getString());
            Phone.command("Back");
            Phone.waitFor(BrowserPage.class);
        }
        menu("Phone", "Rotate screen");
        Phone.save("zephyr-rotated");
        assertTrue(page().rotated && page().offscreen);
        // On the turned screen the 2 key acts as #+4, which turns the screen back.
        Phone.key('#');
        Phone.key('2');
        assertTrue("#+4 (the 2 key, turned) turns it back", !page().offscreen);
    }
}
