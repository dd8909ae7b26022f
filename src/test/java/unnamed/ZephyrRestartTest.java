/*
 * Checks that what ZEPHYR's menus store outlives a restart. One test sets a favourite, a saved
 * page, a clipboard copy, a shortcut key, a large font and a start password, then leaves through
 * Exit to the launcher. It starts the app again behind that password and checks each value in
 * turn. It drives the screens through Phone and reuses the tools test's menu, form, row and alert
 * helpers. The static site is filled by the test before open reads it.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

/** What ZEPHYR's tools keep is there again after Exit and a new start from the launcher. */
public class ZephyrRestartTest {
    /**
     * Base address of the local web server, set by the test from serve; open builds every address
     * from it.
     */
    static String site;

    /**
     * Casts whatever screen is current, so it throws while a form or list is showing; callers
     * check the screen type first.
     */
    static BrowserPage page() {
        return (BrowserPage) Phone.current();
    }

    static void open(String path) throws Exception {
        ZephyrToolsTest.menu("Open", "Enter URL");
        UrlInputForm form = (UrlInputForm) Phone.waitFor(UrlInputForm.class);
        ((TextField) form.get(0)).setString(site + path);
        Phone.command("Confirm");
        // The instanceof test comes first, so page() is only cast once the browser is back. The
        // address must match exactly before the load counts as done.
        assertTrue(Phone.waitUntil(() -> Phone.current() instanceof BrowserPage && !page().busy && (site + path).equals(page().page.url)));
    }

    @Test
    public void favouritesSavedPagesClipboardSettingsAndKeysAreKept() throws Exception {
        site = ZephyrToolsTest.serve();
        // The relay is built with 0 and its port is read back through port(), which goes into the
        // app property two lines down.
        relay.Relay relay = new relay.Relay(0);
        // Removes the launcher's stored data so this run begins as a first start; deleteTree copes
        // with a missing folder.
        ZephyrStartTest.deleteTree(new File(Phone.HOME + "launcher"));
        Phone.start(null, "ZEPHYR-Relay: localhost:" + relay.port());
        Phone.launch("ZEPHYR");
        // Points the tools test's shared page field at this run's page as well.
        ZephyrToolsTest.page = (BrowserPage) Phone.waitFor(BrowserPage.class);
        assertTrue(Phone.waitUntil(() -> page().page.url != null));

        open("/a.html");
        ZephyrToolsTest.menu("Navigation", "Add to favorites");
        ZephyrToolsTest.saveForm("Page A", null);
        ZephyrToolsTest.menu("Tools", "Save pages");
        ((TextBox) Phone.waitFor(TextBox.class)).setString("A saved");
        Phone.command("Confirm");
        ZephyrToolsTest.waitAlertGone();
        ZephyrToolsTest.menu("Tools", "Copy", "Page URL");
        ZephyrToolsTest.waitAlertGone();
        ZephyrToolsTest.menu("Settings", "Shortcuts");
        Phone.waitFor(KeyMapCanvas.class);
        // UP moves the editor's focus to its last row and #, 3 binds that key pair to it; after
        // the restart the same keys must open the homepage.
        Phone.key(Phone.UP);
        Phone.key('#');
        Phone.key('3');
        Phone.command("Save");
        ZephyrToolsTest.waitAlertGone();
        ZephyrToolsTest.menu("Settings", "System");
        Phone.waitFor(SettingsForm.class);
        ((ChoiceGroup) ZephyrToolsTest.item(1)).setSelectedIndex(2, true);
        Phone.command("Advanced settings");
        Phone.waitFor(Form.class);
        ((ChoiceGroup) ZephyrToolsTest.item(13)).setSelectedIndex(0, true);
        ((TextField) ZephyrToolsTest.item(14)).setString("1234");
        Phone.command("Confirm");
        Phone.waitFor(SettingsForm.class);
        Phone.command("Save");
        ZephyrToolsTest.waitAlertGone();

        ZephyrToolsTest.menu("Exit");
        Phone.waitFor(List.class);
        // Resets the settings held in memory before the app starts again, so the checks below can
        // pass only on what the new start reads back from storage.
        Settings.resetDefaults();
        // SELECT on the launcher starts ZEPHYR again, which now asks for the password before
        // showing any page.
        Phone.key(Phone.SELECT);
        Form password = (Form) Phone.waitFor(Form.class);
        ((TextField) password.get(0)).setString("1234");
        Phone.command("Confirm");
        ZephyrToolsTest.page = (BrowserPage) Phone.waitFor(BrowserPage.class);
        assertTrue(Phone.waitUntil(() -> page().page.url != null));
        Phone.save("zephyr-restarted");

        assertEquals(javax.microedition.lcdui.Font.SIZE_LARGE, page().font.getSize());
        assertEquals(site + "/a.html", ((String[]) Settings.loadClips().elementAt(0))[1]);
        Phone.key('#');
        Phone.key('3');
        assertTrue("the key kept opens the homepage", Phone.waitUntil(() -> Utils.homePageUrl.equals(page().page.url)));
        ZephyrToolsTest.menu("Open", "Enter URL");
        // Item 1 of the address form lists typed addresses; the one typed before the restart is at
        // index 1.
        ChoiceGroup typed = (ChoiceGroup) ((Form) Phone.waitFor(UrlInputForm.class)).get(1);
        assertEquals(site + "/a.html", typed.getString(1));
        UrlInputForm form = (UrlInputForm) Phone.current();
        ((TextField) form.get(0)).setString("");
        typed.setSelectedIndex(1, true);
        // The command is a private field, so it is read by reflection and fired at the form with
        // the choice group as the item, as when that list's command is chosen.
        java.lang.reflect.Field picked = UrlInputForm.class.getDeclaredField("historyCommand");
        picked.setAccessible(true);
        form.commandAction((javax.microedition.lcdui.Command) picked.get(form), typed);
        assertEquals("the history list's command takes the URL", site + "/a.html", ((TextField) form.get(0)).getString());
        Phone.command("Back");

        ZephyrToolsTest.menu("Open", "Favorites");
        Phone.waitFor(EntryListCanvas.class);
        ZephyrToolsTest.row("Page A");
        Phone.key(Phone.SELECT);
        // The favourite opens the page whose title is Page A, the title it was saved under.
        assertTrue(Phone.waitUntil(() -> Phone.current() instanceof BrowserPage && !page().busy && "Page A".equals(page().page.title)));

        ZephyrToolsTest.menu("Open", "Save to local");
        List saved = (List) Phone.waitFor(List.class);
        assertEquals("A saved", saved.getString(0));
        Phone.command("Confirm");
        // request.direct is the flag the saved-pages test ties to a load that makes no request to
        // the server.
        assertTrue(Phone.waitUntil(() -> page().page.request.direct && "Page A".equals(page().page.title)));
    }
}
