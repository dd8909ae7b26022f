/*
 * Exercises Surfer's hash shortcuts, the key binding editor, the settings form, night mode,
 * rotation, clearing the stores, and the call and SMS tools, all on one launched phone and in name
 * order. phone() starts a local Web with a /ua.html page, wipes the phone and launches Surfer;
 * clean() wipes it again once the class is done. After each relaunch in t3 and t5 the static main
 * is replaced, so later steps act on the live canvas. Settings saved in t4 and t4a are read back
 * in t5 before it restores the defaults, so each step depends on the ones before it.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.app.ui.Message;

/** Surfer's shortcut keys, their editor, and the menu's tools, from the launcher. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SurferToolsTest {
    /**
     * Replaced after each relaunch so the steps that follow act on the canvas that is actually
     * shown.
     */
    private static BrowserCanvas main;
    /** The WAP gateway the settings name: a server on this machine that answers what the phone asks it for. */
    private static Web web;
    /**
     * The host and port of web, entered as the gateway in t4 and expected back as proxyAddress
     * after the restart in t5.
     */
    private static String gateway;

    @BeforeClass
    public static void phone() throws Exception {
        web = new Web().page("/ua.html", "<title>UA</title>");
        // Port 0 was asked for, so the port really in use comes from the bound address.
        gateway = "127.0.0.1:" + web.server.getAddress().getPort();
        Phone.wipe();
        Phone.start(null);
        main = (BrowserCanvas) Phone.throughSplash("Surfer");
    }

    @AfterClass
    public static void clean() throws Exception {
        Phone.wipe();
    }

    @Test
    public void t1_hashKeysReachTheirCommands() throws Exception {
        // Two hash presses set barStyle to 2, which hides the bottom bar: bottomBarTop reaches
        // screenHeight and the content colour runs down to the last rows. Pressing them again
        // brings back 0; #* flips imageQuality between 0 and 2, and the test waits for the canvas
        // after each flip.
        Phone.keys("##");
        assertEquals(2, main.barStyle);
        assertEquals(BrowserCanvas.screenHeight, BrowserCanvas.bottomBarTop);
        assertEquals(BrowserCanvas.DEFAULT_COLOR, Phone.pixel(2, BrowserCanvas.screenHeight - 2));
        Phone.keys("##");
        assertEquals(0, main.barStyle);
        Phone.keys("#*");
        assertEquals(0, RecordStoreUtil.imageQuality);
        Phone.waitFor(BrowserCanvas.class);
        Phone.keys("#*");
        assertEquals(2, RecordStoreUtil.imageQuality);
        Phone.waitFor(BrowserCanvas.class);
    }

    @Test
    public void t2_theEditorBindsAKeyThatWorksAtOnce() throws Exception {
        // Menu column 4, row 4 opens the KeyBindingCanvas; 22 DOWNs reach the action that is bound
        // here to key 2, and that key then toggles barStyle just as the hash keys did.
        Phone.menu(4, 4);
        KeyBindingCanvas editor = (KeyBindingCanvas) Phone.waitFor(KeyBindingCanvas.class);
        for (int i = 0; i < 22; i++) {
            Phone.key(Phone.DOWN);
        }
        Phone.key('2');
        Phone.save("surfer-keys");
        Phone.command("Save");
        assertSame(main, Phone.waitFor(BrowserCanvas.class));
        Phone.key('2');
        assertEquals(2, main.barStyle);
        Phone.key('2');
        assertEquals(0, main.barStyle);
    }

    @Test
    public void t3_theBindingIsThereAfterARestart() throws Exception {
        // Menu 5 and SOFT1 leave the app; the relaunched canvas must keep the binding, and the
        // trailing press of 2 turns barStyle back for the next step.
        Phone.menu(5);
        Phone.key(Phone.SOFT1);
        Phone.launch("Surfer");
        main = (BrowserCanvas) Phone.waitFor(BrowserCanvas.class);
        Phone.key('2');
        assertEquals(2, main.barStyle);
        Phone.key('2');
    }

    @Test
    public void t4_settingsAreSavedAndTakenIntoUse() throws Exception {
        // Form rows are reached by index, and the asserts after Save show where each value went:
        // the text 9 in row 9 becomes sideBarWidth 9, and the gateway in row 3 switches useProxy
        // on.
        Phone.menu(4, 0);
        Form form = (Form) Phone.waitFor(Form.class);
        ((ChoiceGroup) form.get(0)).setSelectedIndex(2, true);
        ((ChoiceGroup) form.get(2)).setSelectedIndex(0, true);
        ((TextField) form.get(3)).setString(gateway);
        ((ChoiceGroup) form.get(7)).setSelectedIndex(2, true);
        ((TextField) form.get(8)).setString("Tester/1.0");
        ((TextField) form.get(9)).setString("9");
        ((ChoiceGroup) form.get(11)).setSelectedIndex(1, true);
        Phone.save("surfer-settings");
        Phone.command("Save");
        assertSame(main, Phone.waitFor(BrowserCanvas.class));
        assertEquals(2, main.barStyle);
        assertEquals("Tester/1.0", main.userAgent);
        assertEquals(9, main.sideBarWidth);
        assertEquals(Font.SIZE_LARGE, Util.normalFont.getSize());
        assertTrue(SettingsUtil.useProxy());
        // A host under .invalid cannot resolve, so a request that reaches web shows the load went
        // through the gateway; the recorded line ends with the User-Agent and the X-Online-Host
        // header that names that host.
        main.load(main.currentTab(), "http://far.invalid/ua.html", null, (byte) 0, false);
        // mode 0 is waited for as well, so the load has finished before the next step starts.
        assertTrue(Phone.waitUntil(() -> web.last("/ua.html") != null && main.currentTab().mode == 0));
        assertTrue(web.last("/ua.html").endsWith("|Tester/1.0|far.invalid"));
    }

    @Test
    public void t4a_withSaveLoginInfoOffTheLoginPairIsOnlyUsed() throws Exception {
        Phone.menu(4, 0);
        Form form = (Form) Phone.waitFor(Form.class);
        ((ChoiceGroup) form.get(7)).setSelectedIndex(6, false);
        Phone.command("Save");
        Phone.waitFor(BrowserCanvas.class);
        Phone.menu(0, 4);
        assertTrue(Phone.waitUntil(() -> "ext:login".equals(main.currentTab().currentPage().url) && main.currentTab().mode == 0));
        // Three rows in turn: the user, the password, then the submit row; each of the first two
        // opens a text entry that is answered with okCmd.
        Phone.key(Phone.DOWN);
        Phone.key(Phone.SELECT);
        Phone.type("bob", main.okCmd);
        Phone.key(Phone.DOWN);
        Phone.key(Phone.SELECT);
        Phone.type("pw", main.okCmd);
        Phone.key(Phone.DOWN);
        Phone.key(Phone.SELECT);
        // The pair is still held in memory for use, and the page goes back to START_PAGE.
        assertEquals("bob", UserData.loginUser);
        assertTrue(Phone.waitUntil(() -> BrowserCanvas.START_PAGE.equals(main.currentTab().currentPage().url) && main.currentTab().mode == 0));
    }

    @Test
    public void t5_settingsAreReadBackAfterARestartAndRestoreBringsTheDefaults() throws Exception {
        Phone.menu(5);
        Phone.key(Phone.SOFT1);
        // The in-memory values are cleared before the relaunch, so anything the asserts below find
        // can only have come from what was stored.
        RecordStoreUtil.resetDefaults();
        SettingsUtil.proxyAddress = SettingsUtil.userAgent = "";
        UserData.loginUser = "";
        Phone.launch("Surfer");
        main = (BrowserCanvas) Phone.waitFor(BrowserCanvas.class);
        assertEquals("no login pair kept with Save Login Info off", "", UserData.loginUser);
        assertEquals(2, RecordStoreUtil.fontSize);
        assertEquals(2, main.barStyle);
        assertEquals(gateway, SettingsUtil.proxyAddress);
        assertEquals("Tester/1.0", main.userAgent);

        // Menu 4, 5 with SOFT1 restores the defaults: barStyle 0, the user agent back to Surfer,
        // fontSize 1 and no proxy.
        Phone.menu(4, 5);
        Phone.key(Phone.SOFT1);
        Phone.waitFor(BrowserCanvas.class);
        assertEquals(0, main.barStyle);
        assertEquals("Surfer", main.userAgent);
        assertEquals(1, RecordStoreUtil.fontSize);
        assertTrue(!SettingsUtil.useProxy());
    }

    @Test
    public void t6_nightShadesTheScreenAndRotateTurnsIt() throws Exception {
        // A point inside the content area; night mode pulls its lowest byte (blue) below 0x80, and
        // a second toggle brings back DEFAULT_COLOR.
        int x = 20, y = BrowserCanvas.contentTop + 30;
        Phone.menu(4, 2);
        Phone.save("surfer-night");
        assertTrue(Integer.toHexString(Phone.pixel(x, y)), (Phone.pixel(x, y) & 0xFF) < 0x80);
        Phone.menu(4, 2);
        assertEquals(BrowserCanvas.DEFAULT_COLOR, Phone.pixel(x, y));

        // Rotating swaps screenWidth and screenHeight, so the old sizes are kept to compare
        // against.
        int wide = BrowserCanvas.screenWidth, high = BrowserCanvas.screenHeight;
        Phone.menu(4, 3);
        assertEquals(high, BrowserCanvas.screenWidth);
        assertEquals(wide, BrowserCanvas.screenHeight);
        Phone.save("surfer-rotated");
        // Turned left, the screen's down is the key right and its right the key up; turned right,
        // down is left and right is down.
        rotateWith(Phone.RIGHT, Phone.UP);
        assertEquals(2, RecordStoreUtil.rotation);
        rotateWith(Phone.LEFT, Phone.DOWN);
        assertEquals(wide, BrowserCanvas.screenWidth);
    }

    /** Settings, Screen Rotate from the menu with the keys that are down and right on the turned screen. */
    private static void rotateWith(int down, int right) throws Exception {
        // Row 4 of the menu and then row 3 of its submenu, whichever physical keys the caller
        // passes for down and right.
        Phone.key(Phone.SOFT1);
        for (int i = 0; i < 4; i++) {
            Phone.key(down);
        }
        Phone.key(right);
        for (int i = 0; i < 3; i++) {
            Phone.key(down);
        }
        Phone.key(Phone.SELECT);
    }

    @Test
    public void t7_clearEmptiesTheChosenStores() throws Exception {
        // One entry is put in each store first, so each check below proves that its store was
        // emptied: history, the read byte count, the cookies for example.com and the tab's cached
        // entries.
        BrowserCanvas.history.addElement(new MenuNode());
        BrowserCanvas.totalRead = 1234;
        Vector<Cookie> some = new Vector<Cookie>();
        some.addElement(CookieStore.parseCookie("a=1"));
        BrowserCanvas.cookies.storeCookies("example.com", some);
        main.currentTab().entries.put("http://example.com/", new ScriptContext());
        Phone.menu(4, 1);
        List list = (List) Phone.waitFor(List.class);
        // All five choices are ticked, so every store is cleared in one pass.
        list.setSelectedFlags(new boolean[] { true, true, true, true, true });
        Phone.command("OK");
        assertEquals(0, BrowserCanvas.history.size());
        assertEquals(0, BrowserCanvas.totalRead);
        assertEquals("", BrowserCanvas.cookies.getCookies("example.com"));
        assertTrue(main.currentTab().entries.isEmpty());
        Phone.waitFor(BrowserCanvas.class);
    }

    @Test
    public void t8_callAndSmsGoToThePhone() throws Exception {
        final java.util.List<String> asked = new java.util.ArrayList<String>();
        // The emulator's Message listener collects each text that is shown, which is how the tel:
        // and sms: requests are seen here.
        Message.addListener((level, title, text, e) -> asked.add(text));
        Phone.menu(3, 1);
        ((TextBox) Phone.waitFor(TextBox.class)).setString("5551234");
        Phone.command("OK");
        Phone.menu(3, 0);
        ((TextField) ((Form) Phone.waitFor(Form.class)).get(0)).setString("5556789");
        Phone.command("Send");
        // Gives both requests time to reach the listener; in the SMS url the body is URL-encoded,
        // with %20 for each space and %2C for the comma.
        Thread.sleep(300);
        assertTrue(asked.toString(), asked.get(0).endsWith("tel:5551234"));
        assertTrue(asked.toString(), asked.get(1).contains("sms:5556789?body=Surfer%20browser%2C"));
    }

    @Test
    public void t9_pageInformationComesFromTheKeyBoundToIt() throws Exception {
        // With key 2 bound to action 25 of the editor, pressing it opens page information as
        // popupState 1 until SOFT2 closes it.
        Phone.bind(KeyBindingCanvas.class, 25, '2');
        Phone.key('2');
        Phone.save("surfer-page-information");
        assertEquals(1, main.currentTab().popupState);
        Phone.key(Phone.SOFT2);
        assertEquals(0, main.currentTab().popupState);
    }
}
