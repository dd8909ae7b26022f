package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Form;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.RecordStoreManager;
import org.microemu.app.Common;
import org.microemu.app.util.FileRecordStoreManager;
import org.microemu.util.RecordStoreImpl;

/** SKYLARK's shortcut keys and their editor, from the launcher. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SkylarkToolsTest {
    private static BrowserCanvas main;

    @BeforeClass
    public static void phone() throws Exception {
        Phone.wipe();
        Phone.start(null);
        main = (BrowserCanvas) Phone.throughSplash("SKYLARK");
    }

    @AfterClass
    public static void clean() throws Exception {
        Phone.wipe();
    }

    @Test
    public void t1_hashKeysReachTheirCommands() throws Exception {
        Phone.keys("##");
        assertEquals(2, main.barStyle);
        Phone.keys("##");
        assertEquals(0, main.barStyle);
    }

    /** Settings, Shortcuts; the Fullscreen row gets the key 2. */
    private static void bindFullscreenTo2() throws Exception {
        Phone.menu(4, 4);
        Phone.waitFor(KeyMapCanvas2.class);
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
        assertEquals(50, KeyMapCanvas2.lookupEntryCode('2', false));

        bindFullscreenTo2();
        Phone.save("skylark-keys");
        Phone.command("Save");
        assertSame(main, Phone.waitFor(BrowserCanvas.class));
        Phone.key('2');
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
        assertEquals(2, main.barStyle);
        Phone.key('2');
    }

    @Test
    public void t4_aKeyMapOfTheOtherEntryListLeavesTheDefaults() throws Exception {
        SettingsUtil.save(new byte[8]);
        KeyMapCanvas2.reset();
        assertEquals(50, KeyMapCanvas2.lookupEntryCode('2', false));
        assertEquals(-1012, KeyMapCanvas2.lookupEntryCode('#', true));
    }

    @Test
    public void t5_pageInformationComesFromTheKeyBoundToIt() throws Exception {
        Phone.bind(KeyMapCanvas2.class, 25, '2');
        Phone.key('2');
        Phone.save("skylark-page-information");
        assertEquals(1, main.currentTab().popupState);
        Phone.key(Phone.SOFT2);
        assertEquals(0, main.currentTab().popupState);
    }

    @Test
    public void t6_savingOnAPhoneShortOfStorageShowsTheTip() throws Exception {
        Common phone = (Common) MIDletBridge.getMicroEmulator();
        RecordStoreManager stores = phone.getRecordStoreManager();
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
            phone.setRecordStoreManager(stores);
        }
    }
}
