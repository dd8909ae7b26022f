/*
 * Starts one phone for the class and launches SKYLARK through its splash. The first test keeps the
 * main canvas, and the second test compares against it after a pause and resume, so the two must
 * run in name order.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** SKYLARK from the launcher: its own start-up and resume, one phone for the class. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SkylarkTest {
    private static BrowserCanvas main;

    @BeforeClass
    public static void phone() throws Exception {
        Phone.start(null);
    }

    @Test
    public void t1_launchShowsTheSplashThenTheMainWindow() throws Exception {
        main = (BrowserCanvas) Phone.throughSplash("SKYLARK");
        Phone.key(Phone.SOFT1);
        Phone.save("skylark-menu");
        Phone.key(Phone.SOFT2);
        assertSame(WebClient.mainScreen, main);
        assertEquals("SKYLARK", main.userAgent);
        assertEquals(WebClient.menuItems[0], ((MenuNode) main.mainMenu.items.elementAt(0)).label);
    }

    @Test
    public void t2_pauseAndResumeBringBackTheMainWindow() throws Exception {
        Phone.pauseAndResume();
        // The pause gives the resumed app time to show its screen again before the check.
        Thread.sleep(500);
        assertSame(main, Phone.current());
    }
}
