/*
 * Starts ZEPHYR from the launcher with a local relay and checks the first run, the way back to the
 * launcher, and a later start gated by a password. A second test then checks a phone call made
 * from the running app. The methods run in name order, so the second test acts on the browser page
 * the first one leaves open. The second test swaps the emulator for a proxy that records platform
 * requests and reports that the app must exit first, and it puts the real emulator back in a
 * finally block.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;

/**
 * ZEPHYR started from the launcher: the first run, Exit, and a later start behind the password;
 * then, on that page, ZEPHYR leaving for a phone that must close it first.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ZephyrStartTest {
    /**
     * Deletes depth first, because a directory must be empty before delete succeeds. listFiles
     * gives null for a plain file or a missing path, so those go straight to delete, whose result
     * is not checked.
     */
    static void deleteTree(File f) {
        File[] children = f.listFiles();
        if (children != null) {
            for (File c : children) {
                deleteTree(c);
            }
        }
        f.delete();
    }

    @Test
    public void firstRunInitialisesThenALaterStartAsksForThePassword() throws Exception {
        relay.Relay relay = new relay.Relay(0);
        deleteTree(new File(Phone.HOME + "launcher"));
        Phone.start(null, "ZEPHYR-Relay: localhost:" + relay.port());
        Phone.waitFor(List.class);
        // One row down from the launcher's first entry is ZEPHYR, as the splash screen that
        // follows shows.
        Phone.key(Phone.DOWN);
        display().keyPressed(Phone.SELECT);
        assertTrue(Phone.waitFor(SplashScreen.class) instanceof SplashScreen);
        Phone.save("zephyr-splash");
        BrowserPage page = (BrowserPage) Phone.waitFor(BrowserPage.class);
        assertTrue(Phone.waitUntil(() -> Utils.homePageUrl.equals(page.page.url)));
        assertNotNull("first-run state saved", Settings.getSavedState());
        Phone.save("zephyr-start");

        // Phone, Back end: the launcher shows with ZEPHYR running, and choosing it brings back its page.
        ZephyrToolsTest.menu("Phone", "Back end");
        Phone.waitFor(List.class);
        Phone.key(Phone.SELECT);
        // assertSame, not equals: the page shown again must be the very object from before, not a
        // new one.
        assertSame(page, Phone.waitFor(BrowserPage.class));

        // Exit (the last entry of the menu's top level) leaves for the launcher.
        Phone.key(Phone.SOFT1);
        Phone.key(Phone.UP);
        Phone.key(Phone.SELECT);
        assertTrue(Phone.waitFor(List.class) instanceof List);
        assertNull(fx.instance);

        // Turns the start password on and stores it, so choosing ZEPHYR from the launcher now
        // brings up the password form.
        Settings.signatureEnabled = true;
        Settings.signatureText = "1234";
        Settings.save();
        Phone.key(Phone.SELECT);
        Form form = (Form) Phone.waitFor(Form.class);
        TextField password = (TextField) form.get(0);
        // The constraints may carry other flags beside PASSWORD, so the flag is masked out: with
        // ANY|PASSWORD, that is 0x10000, the & still gives PASSWORD.
        assertEquals(TextField.PASSWORD, password.getConstraints() & TextField.PASSWORD);
        password.setString("999");
        Phone.command("Confirm");
        // A wrong password puts an alert up at once, checked with no wait; afterwards the same
        // form, with the same field, comes back.
        assertTrue(Phone.current() instanceof Alert);
        assertEquals(form, Phone.waitFor(Form.class));
        password.setString("1234");
        Phone.command("Confirm");
        assertTrue(Phone.waitFor(BrowserPage.class) instanceof BrowserPage);
    }

    @Test
    public void leavingForAPhoneThatMustCloseTheAppFirstSaysSoAndExits() throws Exception {
        // The proxy's handler may add entries from another thread while the test thread reads, so
        // a copy-on-write list is used.
        java.util.List<String> asked = new java.util.concurrent.CopyOnWriteArrayList<>();
        MicroEmulator phone = MIDletBridge.getMicroEmulator();
        // Every call but platformRequest goes on to the real emulator by reflection.
        // platformRequest is only recorded and answers true, which in MIDP tells the MIDlet it
        // must exit before the request is carried out.
        MIDletBridge.setMicroEmulator((MicroEmulator) java.lang.reflect.Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {MicroEmulator.class}, (proxy, method, args) -> {
                    if (method.getName().equals("platformRequest")) {
                        asked.add((String) args[0]);
                        return true;
                    }
                    return method.invoke(phone, args);
                }));
        try {
            ZephyrToolsTest.menu("Phone", "Call");
            ((javax.microedition.lcdui.TextBox) Phone.waitFor(javax.microedition.lcdui.TextBox.class)).setString("5551234");
            Phone.command("Call");
            assertEquals("Alert: ZEPHYR shall exit while run in some specific phones.", ((Alert) Phone.waitFor(Alert.class)).getString());
            assertTrue(Phone.waitFor(List.class) instanceof List);
            assertNull(fx.instance);
            // The list's text shows a single entry, so the number was asked for once, with the
            // tel: scheme in front.
            assertEquals("[tel:5551234]", asked.toString());
        } finally {
            // Restores the real emulator even when an assertion fails, so later tests see the
            // normal platform.
            MIDletBridge.setMicroEmulator(phone);
        }
    }

    static org.microemu.DisplayAccess display() {
        return Phone.display();
    }
}
