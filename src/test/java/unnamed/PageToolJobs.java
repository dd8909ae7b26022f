/*
 * Drives one app's browser through Phone (keys, main-menu paths, commands and taps) against pages
 * served by PageJobs.web, and checks titles, page records, request counts and pixels. A subclass
 * calls launch() first, which starts the app and registers the extra pages these tests use. The
 * tests run in name order and build on each other: history, bookmarks and the login pair set early
 * are checked later, and tz restarts the app to see them read back. Tests that change settings
 * through settings() set them back before they end.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.PageJobs.enter;
import static unnamed.PageJobs.keys;
import static unnamed.PageJobs.loaded;
import static unnamed.PageJobs.page;
import static unnamed.PageJobs.text;
import static unnamed.PageJobs.title;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.atomic.AtomicInteger;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import org.junit.AfterClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/**
 * The menu commands, keys and tools of engine A on pages served on 127.0.0.1, run for SKYLARK only
 * (SkylarkPageToolsTest) on one phone, in name order; the last one restarts the app. What Surfer
 * does otherwise is tried in SurferTest and SurferToolsTest.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public abstract class PageToolJobs {
    /**
     * Set by launch() and again by tz, since the relaunch creates a new view.
     */
    static BrowserCanvas main;

    static void launch(String name) throws Exception {
        PageJobs.launch(name);
        main = PageJobs.main;
        // 300 paragraphs make the page far taller than the screen; its two h2 headings are the
        // sections t6 counts, and "needle" sits at the very end for t5.
        StringBuilder lines = new StringBuilder("<title>Long</title><body bgcolor=#ffffee><h2>First part</h2>");
        for (int i = 0; i < 300; i++) {
            lines.append("<p>Line ").append(i).append(" of the long page");
        }
        PageJobs.web.page("/long.html", lines.append("<h2>Last part</h2><p>needle here").toString());
        // refresh.html opens b.html after 1 s; refresh2 waits 2 s, with an unquoted content value,
        // and links to late.html.
        PageJobs.web.page("/refresh.html", "<meta http-equiv=\"refresh\" content=\"1; url=b.html\"><title>Refresh</title>");
        PageJobs.web.page("/refresh2.html", "<meta http-equiv=refresh content=2;url=b.html><title>Refresh</title><a href=late.html>Late</a>");
        PageJobs.web.handle("/late.html", (ex, request) -> {
            try {
                // late.html answers only after a second, so a test can act while its load is still
                // running.
                Thread.sleep(1000);
            } catch (InterruptedException e) {
            }
            Web.answer(ex, 200, "text/html", "<title>Late</title>".getBytes());
        });
    }

    /** The next test class finds a new phone, with no session of these pages to reopen. */
    @AfterClass
    public static void clean() throws Exception {
        Phone.wipe();
    }

    /** Settings: the on/off flag at index (segmentation 0, folding 3) and the pre-load choice set, then saved. */
    static void settings(int flag, boolean on, int preload) throws Exception {
        // Four rows down in the main menu, into that submenu, then its first row.
        Phone.menu(4, 0);
        Form form = (Form) Phone.waitFor(Form.class);
        ((ChoiceGroup) form.get(7)).setSelectedIndex(flag, on);
        ((ChoiceGroup) form.get(6)).setSelectedIndex(preload, true);
        Phone.command("Save");
        // Waits up to ten seconds for the browser to be shown again after Save.
        Phone.waitFor(BrowserCanvas.class);
    }

    @Test
    public void t1_digitKeysReachTheirCommands() throws Exception {
        enter(PageJobs.web.url("/a.html"));
        keys(Phone.DOWN, Phone.SELECT);
        loaded();
        // '7' brings Page A back and '9' then Page B, so these keys step back and forward through
        // the tab's history.
        Phone.key('7');
        loaded();
        assertEquals("Page A", title());
        Phone.key('9');
        loaded();
        assertEquals("Page B", title());
        int requests = PageJobs.web.requests.size();
        Phone.key('*');
        loaded();
        // '*' fetched the shown page once more: exactly one new request.
        assertEquals(requests + 1, PageJobs.web.requests.size());
        Phone.key('1');
        // '1' opens the overlay, which SOFT2 closes before '0' goes to the start page.
        assertEquals(1, main.currentTab().overlay.active);
        Phone.save(PageJobs.app + "-context-menu");
        Phone.key(Phone.SOFT2);
        Phone.key('0');
        loaded();
        assertEquals(BrowserCanvas.START_PAGE, page().url);
        Phone.menu(2, 0, 4);
        Phone.key('3');
        assertEquals(0, BrowserCanvas.tabIndex);
        Phone.key('3');
        assertEquals(1, BrowserCanvas.tabIndex);
    }

    @Test
    public void t2_bookmarksAreAddedOpenedAndDeletedOnTheirPage() throws Exception {
        enter(PageJobs.web.url("/a.html"));
        Phone.menu(2, 1);
        assertEquals("Page A", ((javax.microedition.lcdui.TextField) ((Form) Phone.waitFor(Form.class)).get(0)).getString());
        // Entry 21 of bookmarkLabels() is the command that saves the form.
        Phone.command(main.bookmarkLabels()[21]);
        Phone.waitFor(BrowserCanvas.class);
        enter(PageJobs.web.url("/c.html"));
        Phone.menu(2, 1);
        Phone.waitFor(Form.class);
        Phone.command(main.bookmarkLabels()[21]);
        Phone.waitFor(BrowserCanvas.class);
        Phone.menu(0, 2);
        loaded();
        Phone.save(PageJobs.app + "-bookmarks");
        assertEquals("ext:bookmarks", page().url);
        keys(Phone.DOWN, Phone.DOWN, Phone.SELECT);
        loaded();
        assertEquals("Page A", title());

        Phone.menu(0, 2);
        loaded();
        // '1' on the focused bookmark leads to a confirmation popup that SOFT1 accepts; afterwards
        // the tree's only child is c.html, so A's entry is gone.
        keys(Phone.DOWN, Phone.DOWN, '1', Phone.DOWN, Phone.DOWN, Phone.SELECT);
        assertEquals(1, main.currentTab().popupState);
        Phone.key(Phone.SOFT1);
        loaded();
        assertEquals(PageJobs.web.url("/c.html"), ActionSheet.root().firstChild.url);
        assertEquals(null, ActionSheet.root().firstChild.nextSibling);
    }

    @Test
    public void t3_theTitleBarOpensTheHistory() throws Exception {
        // y = 2 lies in the title bar at the top of the canvas.
        Phone.tap(BrowserCanvas.screenWidth / 2, 2);
        loaded();
        assertEquals("ext:history", page().url);
        // The order comes from the visits made in t1 and t2, so this test only passes after them.
        assertTrue(text(), text().startsWith("\u00bbPage A\u00bbPage C\u00bbPage B"));
    }

    @Test
    public void t4_copyTakesTextLinkOrScreenAndPasteGivesItBack() throws Exception {
        enter(PageJobs.web.url("/a.html"));
        Phone.menu(2, 2, 2);
        // Menu 2, 2, 2 copies the screen's text; 2, 2, 0 with a link focused copies the link's
        // text; 2, 2, 1 its address.
        assertTrue(((TextBox) Phone.waitFor(TextBox.class)).getString().startsWith("Hello & welcome\nSome bold"));
        Phone.command(main.cancelCmd);
        Phone.key(Phone.DOWN);
        Phone.menu(2, 2, 0);
        assertEquals("To B", ((TextBox) Phone.waitFor(TextBox.class)).getString());
        Phone.command(main.cancelCmd);
        Phone.menu(2, 2, 1);
        Phone.save(PageJobs.app + "-clipboard");
        Phone.command(main.okCmd);
        Phone.menu(0, 1);
        TextBox address = (TextBox) Phone.waitFor(TextBox.class);
        address.setString("");
        // The box was emptied first, so what helpCmd puts there can only come from the clipboard.
        Phone.command(main.helpCmd);
        assertEquals(PageJobs.web.url("/b.html"), address.getString());
        Phone.command(main.cancelCmd);
    }

    @Test
    public void t5_findSelectsTheTextAndScrollsToItAndPageTopGoesBack() throws Exception {
        enter(PageJobs.web.url("/long.html"));
        Phone.menu(2, 6);
        Phone.type("needle", main.okCmd);
        Phone.save(PageJobs.app + "-found");
        assertEquals("needle here", main.currentTab().currentText(page()));
        // The needle ends 300 lines, so the view has scrolled well past 1000 pixels.
        assertTrue(page().scrollTarget > 1000);
        Phone.keys("#9");
        assertEquals(0, page().scrollTarget);
    }

    @Test
    public void t6_contentFoldingFoldsSectionsThatFireOpens() throws Exception {
        settings(3, true, 0);
        enter(PageJobs.web.url("/long.html"));
        int headers = 0;
        for (int i = 0; i < page().count; i++) {
            // Records with code 44 are counted: one for each of the page's two h2 headings.
            headers += page().codes[i] == 44 ? 1 : 0;
        }
        assertEquals(2, headers);
        int folded = page().contentHeight;
        keys(Phone.DOWN, Phone.SELECT);
        Phone.save(PageJobs.app + "-unfolded");
        assertTrue(page().contentHeight > folded + 1000);
        assertEquals("the page's colour under the opened section", 0xFFFFEE,
                Phone.pixel(BrowserCanvas.contentWidth - 3, BrowserCanvas.contentTop + BrowserCanvas.viewHeight - 3));
        settings(3, false, 0);
    }

    @Test
    public void t7_pageSegmentationSwitchesBetweenSegments() throws Exception {
        settings(0, true, 0);
        enter(PageJobs.web.url("/long.html"));
        ScriptContext container = main.currentTab().getRawPage();
        assertTrue(container.parts.size() > 1);
        assertTrue(text().startsWith("First part"));
        // SOFT2 moves to segment 1, which starts with the long page's lines.
        Phone.key(Phone.SOFT2);
        Phone.save(PageJobs.app + "-segment");
        assertEquals(1, container.selectedPart);
        assertTrue(text().startsWith("Line "));
        settings(0, false, 0);
    }

    @Test
    public void t8_preLoadFetchesTheSelectedLinkWhichThenOpensAtOnce() throws Exception {
        settings(0, false, 1);
        enter(PageJobs.web.url("/pre.html"));
        int before = PageJobs.web.requests.size();
        Phone.key(Phone.DOWN);
        // Only focusing the link fetches /after.html in the background.
        assertTrue(Phone.waitUntil(() -> PageJobs.web.requests.size() > before));
        assertEquals("GET /after.html", PageJobs.web.last("/").split("\\|")[0]);
        // Gives the background fetch time to finish before the link is fired.
        Thread.sleep(300);
        Phone.key(Phone.SELECT);
        assertEquals("After", title());
        // Opening it sent no request beyond the pre-load.
        assertEquals(before + 1, PageJobs.web.requests.size());

        // Pre-Load "Text": the page's pictures are asked for once it shows, and a link to a file once.
        enter(PageJobs.web.url("/pre.html"));
        int from = PageJobs.web.requests.size();
        keys(Phone.DOWN, Phone.DOWN);
        assertTrue(Phone.waitUntil(() -> PageJobs.web.last("/img.html") != null));
        // Moving off the link and back twice must not fetch the picture again: the count stays 1.
        keys(Phone.DOWN, Phone.UP, Phone.DOWN, Phone.UP);
        assertTrue(Phone.waitUntil(() -> PageJobs.pictureRequests(from) > 0));
        assertEquals(1, PageJobs.pictureRequests(from));
        Phone.key(Phone.SELECT);
        loaded();
        assertEquals("Pictures", title());
        assertTrue(Phone.shows(0x0000FF, 0, BrowserCanvas.contentTop, BrowserCanvas.contentWidth, BrowserCanvas.viewHeight));
        // Showing the page adds exactly one picture request.
        assertEquals(2, PageJobs.pictureRequests(from));
        settings(0, false, 0);
    }

    @Test
    public void t9_theLoginPageKeepsItsPair() throws Exception {
        Phone.menu(0, 4);
        loaded();
        assertEquals("ext:login", page().url);
        keys(Phone.DOWN, Phone.SELECT);
        Phone.type("ann", main.okCmd);
        keys(Phone.DOWN, Phone.SELECT);
        // The '$' in the password is kept for tz, which checks it after the restart.
        Phone.type("se$cret", main.okCmd);
        keys(Phone.DOWN, Phone.SELECT);
        loaded();
        assertEquals(BrowserCanvas.START_PAGE, page().url);
        assertEquals("ann", UserData.loginUser);
    }

    @Test
    public void ta_aFileOfTheExplorerOpensInTheTab() throws Exception {
        // The emulator's file system lies under the launcher's home; note.txt goes into its root
        // c.
        Files.createDirectories(Paths.get(Phone.HOME + "launcher/.microemulator/filesystem/c"));
        Files.write(Paths.get(Phone.HOME + "launcher/.microemulator/filesystem/c/note.txt"),
                "hello <b>file</b> & more".getBytes(StandardCharsets.UTF_8));
        Phone.keys("#7");
        Phone.key(Phone.SELECT);
        List folder = (List) Phone.current();
        while (!folder.getString(folder.getSelectedIndex()).equals("note.txt")) {
            Phone.key(Phone.DOWN);
        }
        Phone.key(Phone.SELECT);
        loaded();
        // A .txt file shows as plain text: tags and '&' stay as written.
        assertEquals("hello <b>file</b> & more", text());
    }

    @Test
    public void td_twiRequestAsksOnceMoreForAPageTheServerDropped() throws Exception {
        AtomicInteger tries = new AtomicInteger();
        PageJobs.web.handle("/drop.html", (ex, request) -> {
            // The server drops the first request, which the phone's HTTP layer sends twice by itself.
            if (tries.incrementAndGet() > 2) {
                Web.answer(ex, 200, "text/html", "<title>Second try</title>".getBytes());
            }
            ex.close();
        });
        enter(PageJobs.web.url("/drop.html"));
        assertEquals("Second try", title());
        // Two dropped attempts from the HTTP layer plus one more from twiRequest, which the server
        // answers.
        assertEquals(3, tries.get());
    }

    @Test
    public void tf_aRefreshingPageOpensItsAddressByItselfUnlessItWasLeft() throws Exception {
        enter(PageJobs.web.url("/refresh.html"));
        assertEquals("Refresh", title());
        assertTrue(Phone.waitUntil(() -> "Page B".equals(title())));

        enter(PageJobs.web.url("/refresh.html"));
        // Leaves within the 1 s delay; 1.3 s later the tab is still on the start page, so leaving
        // cancelled the refresh.
        Phone.key('0');
        Thread.sleep(1300);
        assertEquals(BrowserCanvas.START_PAGE, page().url);
    }

    @Test
    public void tg_aPauseStopsTheLoadAndTheRefreshAndTheResumeShowsThePage() throws Exception {
        enter(PageJobs.web.url("/refresh2.html"));
        ScriptContext shown = page();
        // Fires the Late link; late.html answers after a second, so the tab is still loading (mode
        // 1).
        keys(Phone.DOWN, Phone.SELECT);
        assertEquals(1, main.currentTab().mode);
        MIDletBridge.getMIDletAccess().pauseApp();
        assertEquals(0, main.currentTab().mode);
        // 2.2 s outlasts the 2 s refresh, yet neither the refresh nor the late load may replace
        // the shown page.
        Thread.sleep(2200);
        assertEquals(shown, page());
        MIDletBridge.getMIDletAccess().startApp();
        Phone.settle();
        assertEquals(main, Phone.current());
        assertEquals("Refresh", title());
    }

    @Test
    public void tz_bookmarksHistoryAndLoginAreThereAfterARestart() throws Exception {
        String bookmarks = ActionSheet.text();
        String visited = ((MenuNode) BrowserCanvas.history.lastElement()).url;
        Phone.menu(5);
        Phone.key(Phone.SOFT1);
        // Login and history are cleared in memory, so what is found after the relaunch must have
        // been read from storage.
        UserData.loginUser = UserData.loginPassword = "";
        BrowserCanvas.history.removeAllElements();
        Phone.launch(PageJobs.app);
        main = PageJobs.main = (BrowserCanvas) Phone.waitFor(BrowserCanvas.class);
        loaded();
        assertEquals(bookmarks, ActionSheet.text());
        assertEquals(visited, ((MenuNode) BrowserCanvas.history.lastElement()).url);
        Phone.menu(0, 4);
        loaded();
        // Element 1 of the login page is the user field, filled from the stored pair.
        Element user = (Element) page().elements.elementAt(1);
        assertEquals("ann", user.value);
        assertEquals("a password may hold the pair's separator", "se$cret", UserData.loginPassword);
        assertNotEquals(0, page().count);
    }
}
