/*
 * Tests of SKYLARK's hash keys, the shortcut editor and its stored key map, the settings form on
 * low storage, the page-information key, the save form, New Task and the download-type choice. A
 * local web server serves two files and a page linking to both. Phone storage is wiped before the
 * phone starts and again after the class, so saved key maps and downloads do not carry across
 * runs. The methods run in name order and build on each other: the key map saved in t2 is checked
 * in t3, and the two downloads made in t7 are followed by a third in t8.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.RecordStoreManager;
import org.microemu.app.Common;
import org.microemu.app.ui.Message;
import org.microemu.app.util.FileRecordStoreManager;
import org.microemu.util.RecordStoreImpl;

/** SKYLARK's shortcut keys and their editor, its save form, New Task and download choice, from the launcher. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SkylarkToolsTest {
    private static final byte[] FILE = "the file".getBytes(StandardCharsets.UTF_8);
    private static BrowserCanvas main;
    private static Web web;

    @BeforeClass
    public static void phone() throws Exception {
        // app.jar is served with the same bytes as f.bin. The link to it carries a query, which t9
        // expects to see whole in the install message.
        web = new Web();
        web.serve("/f.bin", "application/octet-stream", FILE);
        web.serve("/app.jar", "application/java-archive", FILE);
        web.page("/links.html", "<a href=f.bin>file</a> <a href=app.jar?v=1>jar</a>");
        Phone.wipe();
        Phone.start(null);
        main = (BrowserCanvas) Phone.throughSplash("SKYLARK");
    }

    @AfterClass
    public static void clean() throws Exception {
        web.server.stop(0);
        Phone.wipe();
    }

    @Test
    public void t1_hashKeysReachTheirCommands() throws Exception {
        // Two "#" presses switch the bar style to 2 and two more switch it back to 0.
        Phone.keys("##");
        assertEquals(2, main.barStyle);
        Phone.keys("##");
        assertEquals(0, main.barStyle);
    }

    /** Settings, Shortcuts; the Fullscreen row gets the key 2. */
    private static void bindFullscreenTo2() throws Exception {
        Phone.menu(4, 4);
        Phone.waitFor(KeyMapCanvas2.class);
        // Twenty-two DOWN presses move from the first row of the editor to the Fullscreen row.
        for (int i = 0; i < 22; i++) {
            Phone.key(Phone.DOWN);
        }
        Phone.key('2');
    }

    @Test
    public void t2_returnDropsEditsAndSaveTakesThemAtOnce() throws Exception {
        bindFullscreenTo2();
        Phone.command("Return");
        assertSame(main, Phone.current());
        // Return discards the edit, so the key 2 still gives its default entry code.
        assertEquals(50, KeyMapCanvas2.lookupEntryCode('2', false));

        bindFullscreenTo2();
        Phone.save("skylark-keys");
        Phone.command("Save");
        assertSame(main, Phone.waitFor(BrowserCanvas.class));
        Phone.key('2');
        // After Save, the key 2 toggles the bar style at once, without a restart.
        assertEquals(2, main.barStyle);
        Phone.key('2');
        assertEquals(0, main.barStyle);
    }

    @Test
    public void t3_theKeyMapIsThereAfterARestart() throws Exception {
        Phone.menu(5);
        Phone.key(Phone.SOFT1);
        Phone.launch("SKYLARK");
        main = (BrowserCanvas) Phone.waitFor(BrowserCanvas.class);
        Phone.key('2');
        // The binding survived Exit and relaunch. The second press restores bar style 0 for the
        // next tests.
        assertEquals(2, main.barStyle);
        Phone.key('2');
    }

    @Test
    public void t4_aKeyMapOfTheOtherEntryListLeavesTheDefaults() throws Exception {
        SettingsUtil.saveKeyMap(new byte[8]);
        KeyMapCanvas2.reset();
        // After an 8-byte map is saved and the editor reset, both lookups give the default codes.
        assertEquals(50, KeyMapCanvas2.lookupEntryCode('2', false));
        assertEquals(-1012, KeyMapCanvas2.lookupEntryCode('#', true));
    }

    @Test
    public void t5_pageInformationComesFromTheKeyBoundToIt() throws Exception {
        Phone.bind(KeyMapCanvas2.class, 25, '2');
        Phone.key('2');
        Phone.save("skylark-page-information");
        // popupState 1 means the information popup is open, and SOFT2 closes it again.
        assertEquals(1, main.currentTab().popupState);
        Phone.key(Phone.SOFT2);
        assertEquals(0, main.currentTab().popupState);
    }

    @Test
    public void t6_savingOnAPhoneShortOfStorageShowsTheTip() throws Exception {
        Common phone = (Common) MIDletBridge.getMicroEmulator();
        RecordStoreManager stores = phone.getRecordStoreManager();
        // The replacement manager reports only 1000 bytes available, so saving the settings form
        // hits the low-storage path.
        FileRecordStoreManager full = new FileRecordStoreManager() {
            public int getSizeAvailable(RecordStoreImpl store) {
                return 1000;
            }
        };
        full.init(phone);
        phone.setRecordStoreManager(full);
        try {
            Phone.menu(4, 0);
            Phone.waitFor(Form.class);
            Phone.command("Save");
            Phone.save("skylark-low-storage");
            assertEquals(WebClient.dialogLabels[13], ((Alert) Phone.current()).getString());
        } finally {
            // Restoring the original manager in finally keeps the shortage out of later tests even
            // when the assertion fails.
            phone.setRecordStoreManager(stores);
        }
    }

    /** The download manager's page has its downloads under Downloading, then Downloaded. */
    private static void grouped() throws Exception {
        Phone.save("skylark-downloads");
        String page = new String(main.currentTab().currentPage().outBytes, StandardCharsets.UTF_8);
        // The page is read from the tab's generated bytes. Its Downloading heading must come
        // before its Downloaded heading.
        assertTrue(page.indexOf(WebClient.downloadLabels[28]) < page.indexOf(WebClient.downloadLabels[29]));
    }

    @Test
    public void t7_theSaveFormWantsAPathAndAFreeName() throws Exception {
        Phone.waitFor(BrowserCanvas.class);
        String[] labels = WebClient.fileExplorerLabels;
        PageJobs.link(main, web.url("/links.html"), 0);
        Phone.menu(2, 5);
        Form form = (Form) Phone.waitFor(Form.class);
        Phone.save("skylark-save-form");
        assertEquals("f.bin", ((TextField) form.get(0)).getString());
        // Saving before a path is chosen shows the alert, and the form then comes back.
        Phone.command(labels[28]);
        assertEquals(labels[27], ((Alert) Phone.current()).getString());
        Phone.waitFor(Form.class);
        Phone.command(labels[26]);
        Phone.waitFor(List.class);
        Phone.key(Phone.SELECT);
        Phone.command(labels[21]);
        // The second item of the form shows the chosen folder as /c/.
        assertEquals("/c/", ((StringItem) ((Form) Phone.waitFor(Form.class)).get(1)).getText());
        Phone.command(labels[28]);
        // The first save creates task 0, and the test waits until it is done so the file exists
        // for the duplicate-name check below.
        DownloadSink.Task task = (DownloadSink.Task) main.downloads().tasks.elementAt(0);
        assertTrue(Phone.waitUntil(() -> task.state == DownloadSink.Manager.DONE));
        Phone.key(Phone.SOFT2);

        PageJobs.link(main, web.url("/links.html"), 0);
        Phone.menu(2, 5);
        Phone.waitFor(Form.class);
        Phone.command(labels[28]);
        // The same name in the same folder is refused with an alert. Renaming to g.bin lets the
        // second save go through as task 1.
        assertEquals(labels[31], ((Alert) Phone.current()).getString());
        ((TextField) ((Form) Phone.waitFor(Form.class)).get(0)).setString("g.bin");
        Phone.command(labels[28]);
        assertTrue(Phone.waitUntil(() -> ((DownloadSink.Task) main.downloads().tasks.elementAt(1)).state == DownloadSink.Manager.DONE));
        assertArrayEquals(FILE, Files.readAllBytes(Paths.get(Phone.HOME + "launcher/.microemulator/filesystem/c/g.bin")));
        grouped();
    }

    @Test
    public void t8_newTaskAsksForAnAddressAndWhereToSaveIt() throws Exception {
        Phone.menu(7);
        Phone.type(web.url("/f.bin"), main.okCmd);
        ((TextField) ((Form) Phone.waitFor(Form.class)).get(0)).setString("h.bin");
        Phone.command(WebClient.fileExplorerLabels[28]);
        // Tasks 0 and 1 come from t7, so the new task is the third, at index 2, saved under the
        // path from t7's folder choice.
        assertEquals(3, main.downloads().tasks.size());
        DownloadSink.Task task = (DownloadSink.Task) main.downloads().tasks.elementAt(2);
        assertEquals("file:///c/h.bin", task.file);
        assertTrue(Phone.waitUntil(() -> task.state == DownloadSink.Manager.DONE));
        grouped();
        Phone.key(Phone.SOFT2);
    }

    @Test
    public void t9_aJarOffersInstallOpenSaveOrCancelAndInstallHandsItToThePhone() throws Exception {
        final java.util.List<String> asked = new java.util.ArrayList<String>();
        // The listener gathers the text of each message the emulator shows, so the install request
        // can be checked.
        Message.addListener((level, title, text, e) -> asked.add(text));
        String[] d = WebClient.dialogLabels;
        PageJobs.link(main, web.url("/links.html"), 1);
        Phone.key(Phone.SELECT);
        ChoiceGroup choice = (ChoiceGroup) ((Form) Phone.waitFor(Form.class)).get(1);
        Phone.save("skylark-download-type");
        // The four choices are compared by their full labels, two of which are joined from a pair
        // of dialog labels.
        assertEquals(java.util.Arrays.asList(d[78] + d[90], d[79], d[80] + d[91], d[81]),
                java.util.Arrays.asList(choice.getString(0), choice.getString(1), choice.getString(2), choice.getString(3)));
        Phone.command(WebClient.softKeyLabels[5]);
        // The soft-key command opens a popup, and SOFT1 then hands the jar to the launcher, whose
        // List appears.
        assertEquals(1, main.currentTab().popupState);
        Phone.key(Phone.SOFT1);
        Phone.waitFor(List.class);
        // The first message ends with the jar's full address, query included.
        assertTrue(asked.toString(), asked.get(0).endsWith(web.url("/app.jar?v=1")));
    }
}
