/*
 * Tests of SKYLARK's page tools: saving images, pre-loaded links, windows, minimize, quick search,
 * image zoom, copy and paste, the address box, typed-address history, the error page and the
 * bookmarks manager. The class inherits its shared tests and helpers from PageToolJobs. One phone,
 * one browser and one web server serve every test, and JUnit runs the methods in name order. State
 * is therefore handed on from test to test: windows left open, bookmarks kept, the app restarted.
 * The helpers alert, closeOthers, form, manage, rows and transfer wrap menu paths and waits that
 * several tests repeat.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static unnamed.PageJobs.enter;
import static unnamed.PageJobs.loaded;
import static unnamed.PageJobs.page;
import static unnamed.PageJobs.title;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.sun.net.httpserver.HttpServer;

/** The menu commands, keys and tools of SKYLARK on pages; its own tests, in name order, come before the shared ones. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SkylarkPageToolsTest extends PageToolJobs {
    @BeforeClass
    public static void phone() throws Exception {
        // SKYLARK is launched once for the whole class, so each test begins wherever the previous
        // one left the browser.
        launch("SKYLARK");
    }

    /** Save Image, the key map's row that only SKYLARK has, bound to the key 2. */
    @Test
    public void tb_saveImageSavesTheSelectedPicture() throws Exception {
        // The page has a picture. The first DOWN selects it, and the key 2, newly bound to row 30,
        // acts on that selection.
        PageJobs.enter(PageJobs.web.url("/img.html"));
        Phone.bind(KeyMapCanvas2.class, 30, '2');
        Phone.key(Phone.DOWN);
        Phone.key('2');
        // The save form comes up with the picture's file name already in its first field.
        assertEquals("pic.png", ((TextField) ((Form) Phone.waitFor(Form.class)).get(0)).getString());
        Phone.command("Path");
        // Path opens the file explorer's List. SELECT followed by Select takes its first entry as
        // the folder, then the form returns for Download.
        Phone.waitFor(javax.microedition.lcdui.List.class);
        Phone.key(Phone.SELECT);
        Phone.command("Select");
        Phone.waitFor(Form.class);
        Phone.command("Download");
        // The download runs in the background, so the test polls until the file exists with a
        // nonzero length rather than checking once.
        assertTrue(Phone.waitUntil(() -> Paths.get(Phone.HOME + "launcher/.microemulator/filesystem/c/pic.png").toFile().length() > 0));
        assertEquals(PageJobs.web.last("/pic.png").split(" ")[0], "GET");
        // Deleting the saved file lets a later run save the same name again and see its length
        // grow from zero.
        Files.delete(Paths.get(Phone.HOME + "launcher/.microemulator/filesystem/c/pic.png"));
        Phone.key(Phone.SOFT2);
    }

    /** Open Pre-Loaded Link, the key map's last row, bound to the key 2. */
    @Test
    public void tc_openPreLoadedLinkShowsThePageFetchedForTheSelection() throws Exception {
        // The binding is made before the page is entered, so the key is ready when the link gets
        // selected.
        Phone.bind(KeyMapCanvas2.class, 31, '2');
        PageJobs.enter(PageJobs.web.url("/pre.html"));
        Phone.key(Phone.DOWN);
        // Selecting the link alone is enough to make the browser fetch /after.html; the test waits
        // until the server has seen that request.
        assertTrue(Phone.waitUntil(() -> PageJobs.web.last("/after.html") != null));
        // The pause lets the background fetch finish before requests are counted. Otherwise a late
        // request could change the count taken on the next line.
        Thread.sleep(300);
        int requests = PageJobs.web.requests.size();
        Phone.key(Phone.UP);
        Phone.key('2');
        assertEquals("After", PageJobs.title());
        // The request count has not changed, so the After page came from the pre-loaded copy and
        // not from a new fetch.
        assertEquals(requests, PageJobs.web.requests.size());
    }

    /** Gives the text of the alert shown, and dismisses it. */
    static String alert() throws Exception {
        String text = ((Alert) Phone.waitFor(Alert.class)).getString();
        Phone.command(Alert.DISMISS_COMMAND);
        // Waiting for the canvas after dismissing means the caller's next key goes to the browser
        // and not to the alert.
        Phone.waitFor(BrowserCanvas.class);
        return text;
    }

    /** Tools, Window, Close Others: the Window menu's last entry. */
    static void closeOthers() throws Exception {
        // The path is the same as the Window list's path in td, except that it stops one UP short,
        // on the menu's last entry.
        PageJobs.menu(Phone.DOWN, Phone.DOWN, Phone.RIGHT, Phone.RIGHT, Phone.UP);
    }

    @Test
    public void td_windowSwitchShowsTheChosenCloseOthersLeavesOneAndNoneOpensPastTheLimit() throws Exception {
        // Each DOWN selects the next link and "#1" opens it in a new window. Two rounds leave
        // three windows, the third titled Page C.
        enter(PageJobs.web.url("/a.html"));
        Phone.key(Phone.DOWN);
        Phone.keys("#1");
        Phone.key(Phone.DOWN);
        Phone.keys("#1");
        // Windows open asynchronously, so the test polls the tab list instead of asserting at
        // once.
        assertTrue(Phone.waitUntil(() -> BrowserCanvas.tabItems.size() == 3
                && "Page C".equals(((String[]) BrowserCanvas.tabItems.elementAt(2))[0])));
        // Two more UPs than closeOthers lead to the Window list. It names the windows in tab
        // order, so index 1 is Page B.
        PageJobs.menu(Phone.DOWN, Phone.DOWN, Phone.RIGHT, Phone.RIGHT, Phone.UP, Phone.UP, Phone.UP);
        List windows = (List) Phone.waitFor(List.class);
        assertEquals("Page B", windows.getString(1));
        windows.setSelectedIndex(1, true);
        Phone.command(List.SELECT_COMMAND);
        assertEquals("Page B", title());
        // Close Others keeps the window being shown, which is Page B after the switch.
        closeOthers();
        assertEquals(1, BrowserCanvas.tabItems.size());
        assertEquals("Page B", title());

        // From one window, five "#1" presses open only four more. The fifth is refused with the
        // alert, whose text ends in the limit 5, and the count stops at 5.
        Phone.key('0');
        Phone.keys("#1#1#1#1#1");
        assertEquals(WebClient.dialogLabels[72] + 5, alert());
        assertEquals(5, BrowserCanvas.tabItems.size());
        // Closing the extra windows leaves one window for the tests that follow.
        closeOthers();
    }

    @Test
    public void te_minimizeShowsTheLauncherAndChoosingTheAppBringsItBackAsItWas() throws Exception {
        // The shown page's ScriptContext is kept so the resumed app can be checked against the
        // very same object.
        ScriptContext shown = page();
        Phone.menu(2, 0, 6);
        Phone.waitFor(List.class);
        Phone.save("SKYLARK-minimized");
        // Launching from the launcher's list brings the running app back. Both the canvas and its
        // page object are the same instances, so the app was not restarted.
        Phone.launch("SKYLARK");
        assertSame(main, Phone.current());
        assertSame(shown, page());
    }

    @Test
    public void tf_quickSearchSendsTheWordsAndRefusesAnEmptyBox() throws Exception {
        Phone.menu(0, 6);
        TextBox box = (TextBox) Phone.waitFor(TextBox.class);
        // OK on the empty box is refused with an alert and sends nothing.
        Phone.command(main.okCmd);
        assertEquals(WebClient.dialogLabels[20], ((Alert) Phone.waitFor(Alert.class)).getString());
        box.setString("red fox");
        // The OK command is delivered for the box directly, through the display's commandAction.
        Phone.display().commandAction(main.okCmd, box);
        loaded();
        // The server records the request line. The space in the words arrives as "+", so "red fox"
        // becomes q=red+fox.
        assertEquals("GET /search?q=red+fox", PageJobs.web.last("/search").split("\\|")[0]);
    }

    @Test
    public void tg_imageZoomShowsTheImageAtItsSizeAndFittedToTheScreen() throws Exception {
        enter(PageJobs.web.url("/img.html"));
        Phone.key(Phone.DOWN);
        Phone.menu(2, 9);
        Form zoomed = (Form) Phone.waitFor(Form.class);
        // The first form shows the image at its own width of 40 pixels.
        assertEquals(40, ((ImageItem) zoomed.get(0)).getImage().getWidth());
        Phone.command(WebClient.dialogLabels[76]);
        // The fitted view is a different Form, so the test waits until the current screen is a
        // Form other than the first one.
        assertTrue(Phone.waitUntil(() -> Phone.current() instanceof Form && Phone.current() != zoomed));
        Form fitted = (Form) Phone.current();
        Phone.save("SKYLARK-image-fitted");
        assertEquals(fitted.getWidth(), ((ImageItem) fitted.get(0)).getImage().getWidth());
        // The fitted image keeps a height of three quarters of its width. For example, a
        // 240-pixel-wide form gives a 240 by 180 image.
        assertEquals(fitted.getWidth() * 3 / 4, ((ImageItem) fitted.get(0)).getImage().getHeight());
        Phone.command("Return");
        assertSame(main, Phone.waitFor(BrowserCanvas.class));
    }

    @Test
    public void th_copyPageContentThenPasteGivesThePageTextAndNothingToCopyFails() throws Exception {
        enter(PageJobs.web.url("/a.html"));
        Phone.menu(2, 2, 1);
        // Copying before any content is chosen fails with an alert.
        assertEquals(WebClient.dialogLabels[33], alert());
        Phone.menu(2, 2, 3);
        // The expected text is the page's text with entities decoded and line breaks between
        // blocks.
        String content = "Hello & welcome\nSome bold and red text.\nTo B To C\n after the picture";
        assertEquals(content, ((TextBox) Phone.waitFor(TextBox.class)).getString());
        Phone.command(main.okCmd);
        Phone.menu(0, 1);
        TextBox address = (TextBox) Phone.waitFor(TextBox.class);
        // The box is emptied so that only the pasted text can fill it. The command named helpCmd
        // pastes the copied content.
        address.setString("");
        Phone.command(main.helpCmd);
        assertEquals(content, address.getString());
        Phone.command("Return");
    }

    @Test
    public void ti_theAddressBoxMenuDeletesInsertsClearsAndOpens() throws Exception {
        Phone.menu(0, 1);
        TextBox box = (TextBox) Phone.waitFor(TextBox.class);
        box.setString(PageJobs.web.url("/c.html") + "x");
        // Delete removes the last character, the "x" appended above.
        Phone.command("Delete");
        Phone.command("Insert symbol");
        ((List) Phone.waitFor(List.class)).setSelectedIndex(6, true);
        Phone.command(List.SELECT_COMMAND);
        assertEquals(PageJobs.web.url("/c.html?"), box.getString());
        Phone.command("Open in new window");
        loaded();
        // The page opens in a second window. The address box's Go to, used later, loads into the
        // current window instead.
        assertEquals(2, BrowserCanvas.tabItems.size());
        assertEquals("Page C", title());

        Phone.menu(0, 1);
        box = (TextBox) Phone.waitFor(TextBox.class);
        Phone.command("Clear");
        assertEquals("", box.getString());
        box.setString(PageJobs.web.url("/a.html"));
        Phone.command("Go to");
        loaded();
        assertEquals("Page A", title());
        // Closing the second window restores the single-window state that later tests expect.
        closeOthers();
    }

    @Test
    public void tj_typedAddressesComeBackUnderPreviousAddressesAfterARestartUntilCleared() throws Exception {
        enter(PageJobs.web.url("/c.html"));
        enter(PageJobs.web.url("/a.html"));
        // Menu row 5 then SOFT1 exits the app, so the relaunch is a real new start and the history
        // must come from storage.
        Phone.menu(5);
        Phone.key(Phone.SOFT1);
        Phone.launch("SKYLARK");
        // The old canvas belongs to the ended run, so both this class's main and PageJobs.main
        // must point to the new one.
        main = PageJobs.main = (BrowserCanvas) Phone.waitFor(BrowserCanvas.class);
        loaded();
        Phone.menu(0, 1);
        TextBox box = (TextBox) Phone.waitFor(TextBox.class);
        Phone.command(main.historyCmd);
        List kept = (List) Phone.waitFor(List.class);
        // The most recent address comes first: a.html was entered after c.html.
        assertEquals(PageJobs.web.url("/a.html"), kept.getString(0));
        assertEquals(PageJobs.web.url("/c.html"), kept.getString(1));
        // The rest of the list holds no second copy of either address, so entering a known address
        // does not add a duplicate.
        for (int i = 2; i < kept.size(); i++) {
            assertTrue(!kept.getString(i).equals(kept.getString(0)) && !kept.getString(i).equals(kept.getString(1)));
        }
        Phone.key(Phone.DOWN);
        Phone.key(Phone.SELECT);
        // Choosing an entry from the history returns to the same address box with that address
        // filled in.
        assertSame(box, Phone.current());
        assertEquals(PageJobs.web.url("/c.html"), box.getString());
        Phone.command("Return");

        // In the settings submenu, the list's entry 1 clears the kept addresses. The alert that
        // follows confirms it, and the history list is then empty.
        Phone.menu(4, 1);
        ((List) Phone.waitFor(List.class)).setSelectedIndex(1, true);
        Phone.command("OK");
        alert();
        Phone.menu(0, 1);
        Phone.waitFor(TextBox.class);
        Phone.command(main.historyCmd);
        assertEquals(0, ((List) Phone.waitFor(List.class)).size());
        Phone.command("Return");
        // The first Return leaves the history list and the second leaves the address box.
        Phone.command("Return");
        Phone.waitFor(BrowserCanvas.class);
    }

    /** SKYLARK shows its error page, whose links go back and, once the server is up, load the page. */
    @Test
    public void tk_theErrorPageGoesBackAndRefreshes() throws Exception {
        int port;
        // Binding to port 0 makes the system pick a free loopback port. The socket closes at once,
        // so connecting to that port is refused until the server below binds it.
        try (ServerSocket probe = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = probe.getLocalPort();
        }
        String url = "http://127.0.0.1:" + port + "/up.html";
        enter(url);
        Phone.save("SKYLARK-error-page");
        assertEquals(url, page().url);
        assertEquals("SKYLARK error", title());
        assertTrue(PageJobs.text(), PageJobs.text().startsWith("Open page error!Error code: Connection refused"));
        assertTrue(PageJobs.text(), PageJobs.text().endsWith("Back Refresh Start Page Search "));
        // The loop presses DOWN until a link is selected (anchorIndex at 0 or more), giving up
        // after 10 presses. SELECT then follows the first link, which leads to the start page.
        for (int i = 0; i < 10 && page().anchorIndex < 0; i++) {
            Phone.key(Phone.DOWN);
        }
        Phone.key(Phone.SELECT);
        assertEquals(BrowserCanvas.START_PAGE, page().url);

        // The server now listens on the same port, so the same address can load.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/up.html", ex -> Web.answer(ex, 200, "text/html", "<title>Up</title>".getBytes()));
        server.start();
        // Key 9 returns to the error page's address.
        Phone.key('9');
        assertEquals(url, page().url);
        // The next link after the first is followed. With the server now answering, the error
        // page's address loads as the Up page.
        PageJobs.keys(Phone.DOWN, Phone.SELECT);
        loaded();
        assertEquals("Up", title());
        server.stop(0);
        // After the server stops, key 0 leaves the page so later tests start elsewhere.
        Phone.key('0');
        loaded();
    }

    /** The bookmarks page's Form: fills its fields and saves it. */
    private static void form(String... fields) throws Exception {
        // Fields are filled in order from index 0, so callers give the values in the order the
        // form shows them. Fields beyond the arguments keep their current text.
        Form form = (Form) Phone.waitFor(Form.class);
        for (int i = 0; i < fields.length; i++) {
            ((TextField) form.get(i)).setString(fields[i]);
        }
        Phone.command("Save");
        // Waiting for the page to reload makes the saved change visible to rows() in the caller.
        PageJobs.loaded();
    }

    /** Runs a row of the bookmarks page's Manage menu and waits for the page to show the change. */
    private static void manage(int row) throws Exception {
        Phone.menu(1, row);
        PageJobs.loaded();
    }

    /** The titles of the shown bookmarks page's rows, the folder's first. */
    private static String rows() {
        StringBuilder rows = new StringBuilder();
        ScriptContext page = PageJobs.page();
        // Only entries whose code is one of the two row codes are listed. Their labels are joined
        // with "|" and a trailing "|", as in "Bookmarks (3)|A|B|Work (0)|", with the folder
        // heading first.
        for (int i = 0; i < page.count; i++) {
            if (page.codes[i] == -120 || page.codes[i] == -121) {
                rows.append(((Element) page.elements.elementAt(page.refs[i])).label).append('|');
            }
        }
        return rows.toString();
    }

    /** Export or Import (Manage's row 6 or 7) through the file explorer's folder choice, to c/Bookmark.txt. */
    private static void transfer(int row) throws Exception {
        Phone.menu(1, row);
        Phone.waitFor(javax.microedition.lcdui.List.class);
        Phone.key(Phone.SELECT);
        Phone.command("Select");
        // The file name is always proposed as Bookmark.txt, and OK accepts it in the folder chosen
        // from the explorer.
        assertEquals("Bookmark.txt", ((TextBox) Phone.waitFor(TextBox.class)).getString());
        Phone.command("OK");
        Phone.waitFor(BrowserCanvas.class);
        PageJobs.loaded();
    }

    /**
     * Open › Bookmarks: two bookmarks and a folder added, one edited, moved up and into the folder,
     * opened from it, exported, deleted and imported; they are there after Exit and a new start.
     */
    @Test
    public void tl_theBookmarksManagerKeepsFoldersAndMovesThroughExportAndImport() throws Exception {
        Phone.menu(0, 2);
        PageJobs.loaded();
        Phone.menu(0, 0);
        // A bookmark without an address is refused with the alert. Its form comes back, and the
        // second call fills it again with the address.
        form("A", "");
        assertEquals(WebClient.bookmarkLabels[29], ((Alert) Phone.current()).getString());
        form("A", PageJobs.web.url("/a.html"));
        Phone.menu(0, 0);
        form("B", PageJobs.web.url("/b.html"));
        Phone.menu(0, 1);
        form("Work");
        assertEquals("Bookmarks (3)|A|B|Work (0)|", rows());
        // UP moves the selection from the new folder to B, which the Edit form then renames.
        PageJobs.keys(Phone.UP);
        Phone.menu(1, 0);
        assertEquals("Edit Bookmark", ((Form) Phone.waitFor(Form.class)).getTitle());
        form("Page B");
        // Manage's row 1 moves the selected bookmark up one place, ahead of A.
        manage(1);
        assertEquals("Bookmarks (3)|Page B|A|Work (0)|", rows());
        // Manage's row 3 lists the folders. DOWN and SELECT choose Work, and Page B moves into it.
        Phone.menu(1, 3);
        Phone.waitFor(javax.microedition.lcdui.List.class);
        PageJobs.keys(Phone.DOWN, Phone.SELECT);
        PageJobs.loaded();
        // Three DOWNs reach the Work row, and SELECT opens the folder.
        PageJobs.keys(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.SELECT);
        PageJobs.loaded();
        Phone.save("skylark-bookmark-folder");
        assertEquals("Work (1)|Page B|", rows());
        PageJobs.keys(Phone.DOWN, Phone.DOWN, Phone.SELECT);
        PageJobs.loaded();
        assertEquals("Page B", PageJobs.title());
        PageJobs.keys(Phone.SOFT2);
        PageJobs.loaded();
        // SOFT2 is pressed twice, going back from the opened page and then out of the folder to
        // the top-level list.
        PageJobs.keys(Phone.SOFT2);
        PageJobs.loaded();
        assertEquals("Bookmarks (2)|A|Work (1)|", rows());

        transfer(6);
        // Manage's row 5 deletes everything after SOFT1 confirms, leaving only the heading and
        // proving that the import, not leftover state, brings the tree back.
        manage(5);
        Phone.key(Phone.SOFT1);
        PageJobs.loaded();
        assertEquals("Bookmarks (0)|", rows());
        transfer(7);
        // The stored form has one line per entry, with title and address separated by a tab. A
        // folder is a bare title, and its bookmarks are indented by one leading tab.
        String tree = "A\t" + PageJobs.web.url("/a.html") + "\nWork\n\tPage B\t" + PageJobs.web.url("/b.html") + "\n";
        assertEquals(tree, ActionSheet.text());
        assertEquals("Bookmarks (2)|A|Work (1)|", rows());

        Phone.key(Phone.SOFT2);
        Phone.menu(5);
        Phone.key(Phone.SOFT1);
        // After Exit the app is started again, so the tree read back has come from storage.
        Phone.launch(PageJobs.app);
        main = PageJobs.main = (BrowserCanvas) Phone.waitFor(BrowserCanvas.class);
        PageJobs.loaded();
        assertEquals(tree, ActionSheet.text());
    }

    /** Move Up at the first row and Down at the last leave the order; a folder goes with its bookmarks; a title taken asks. */
    @Test
    public void tm_theBookmarksRules() throws Exception {
        // This test relies on tl leaving the top-level list as A and Work, with Page B inside
        // Work.
        Phone.menu(0, 2);
        PageJobs.loaded();
        PageJobs.keys(Phone.DOWN, Phone.DOWN);
        manage(1);
        PageJobs.keys(Phone.DOWN);
        manage(2);
        // The order is unchanged, so the two moves at the ends of the list did nothing.
        assertEquals("Bookmarks (2)|A|Work (1)|", rows());
        manage(4);
        // Deleting the folder first asks for confirmation (popupState 1), and SOFT1 confirms it.
        // Work goes together with Page B inside it, leaving only A.
        assertEquals(1, PageJobs.main.currentTab().popupState);
        Phone.key(Phone.SOFT1);
        PageJobs.loaded();
        assertEquals("A\t" + PageJobs.web.url("/a.html") + "\n", ActionSheet.text());
        Phone.menu(0, 0);
        form("A", PageJobs.web.url("/c.html"));
        // A second bookmark titled A is not saved directly; the alert asks first. Return goes back
        // to the form, and Save then OK replace the old A's address.
        assertEquals(WebClient.bookmarkLabels[32], ((Alert) Phone.current()).getString());
        Phone.command("Return");
        Phone.command("Save");
        Phone.command("OK");
        PageJobs.loaded();
        assertEquals("A\t" + PageJobs.web.url("/c.html") + "\n", ActionSheet.text());
        // Emptying the bookmarks at the end leaves nothing behind for later runs.
        manage(5);
        Phone.key(Phone.SOFT1);
        PageJobs.loaded();
    }

    /** Minimize, then the launcher's Exit: the app ends as its own Exit ends it, so a new start shows its page. */
    @Test
    public void tn_theLaunchersExitEndsTheAppInTheBackgroundWhichKeepsItsPage() throws Exception {
        enter(PageJobs.web.url("/c.html"));
        // The same menu path as in te minimizes the app to the launcher's List, and the launcher's
        // Exit then ends it in the background.
        Phone.menu(2, 0, 6);
        Phone.waitFor(List.class);
        Phone.command("Exit");
        // A new start of the suite is a new VM on the phone: here the runtime stand-in's one Display goes.
        java.lang.reflect.Field display = multime.FakeDisplay.class.getDeclaredField("shared");
        display.setAccessible(true);
        display.set(null, null);
        Phone.start(null);
        Phone.launch("SKYLARK");
        main = PageJobs.main = (BrowserCanvas) Phone.waitFor(BrowserCanvas.class);
        loaded();
        assertEquals("Page C", title());
        // The new start shows the kept page, Page C. Its right command differs from prevCmd.
        assertNotSame(main.prevCmd, main.currentTab().getRightCommand());
    }
}
