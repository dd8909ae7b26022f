/*
 * Drives the Surfer browser end to end on one phone that phone() starts once for the whole class.
 * The static main holds the BrowserCanvas that t1 reaches through the splash, and every later step
 * acts on it, so the steps only work when run in name order from t1 to t6. They check screen
 * pixels against entries of the canvas's themeColors, walk the soft-key menu, pause and resume,
 * and leave through the exit confirmation. t5 leaves a url on the current page so that t6, after a
 * fresh launch, can find it among the restored tabs.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.List;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Surfer from the launcher: one phone for the whole class, the steps in name order. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SurferTest {
    /**
     * Set in t1 and read by every later step; t6 compares it with the canvas of the next launch to
     * show that a new one was made.
     */
    private static BrowserCanvas main;

    @BeforeClass
    public static void phone() throws Exception {
        // No app is named here, because t1 launches Surfer itself through the splash.
        Phone.start(null);
    }

    @Test
    public void t1_launchShowsTheSplashThenTheMainWindow() throws Exception {
        main = (BrowserCanvas) Phone.throughSplash("Surfer");
        assertSame(by.mainView, main);
        assertEquals("Menu", main.currentTab().getLeftCommand().getLabel());
        // Corners are checked against theme entries: index 0 at the top-left pixel and 28 at the
        // bottom-right, with the content area just below contentTop in DEFAULT_COLOR.
        assertEquals(main.themeColors[0], Phone.pixel(0, 0));
        assertEquals(main.themeColors[28], Phone.pixel(BrowserCanvas.screenWidth - 1, BrowserCanvas.screenHeight - 1));
        assertEquals(BrowserCanvas.DEFAULT_COLOR, Phone.pixel(2, BrowserCanvas.contentTop + 1));
    }

    @Test
    public void t2_aLongPageGetsAScrollBarThatFollowsTheView() throws Exception {
        ScriptContext page = new ScriptContext();
        TypesetEngine engine = TypesetEngine.create(page);
        engine.setupPage(4096, 1);
        engine.finishLine(false);
        // Sixty one-line blocks make the page taller than the screen, so a scroll bar is drawn at
        // the right edge.
        for (int i = 0; i < 60; i++) {
            engine.writeString("Line " + i);
            engine.endBlock();
        }
        engine.updateScrollPos();
        main.currentTab().pushPage(page);
        main.flushRepaint();
        Phone.settle();
        // x is three pixels in from the right edge, inside the bar; the colour at the bar's top
        // changes from themeColors[15] to [13] once the two RIGHT presses have moved the view
        // down.
        int x = BrowserCanvas.screenWidth - 3, top = BrowserCanvas.contentTop + 2;
        assertEquals(main.themeColors[15], Phone.pixel(x, top));
        assertTrue(Phone.shows(0, 0, BrowserCanvas.contentTop, 40, 20));
        Phone.key(Phone.RIGHT);
        Phone.key(Phone.RIGHT);
        Phone.save("surfer-scrolled");
        assertEquals(main.themeColors[13], Phone.pixel(x, top));
    }

    @Test
    public void t3_theMenuOpensMovesIntoSubmenusRunsALeafAndCloses() throws Exception {
        PopupMenu menu = main.mainMenu;
        // SOFT1 opens the menu (active 1) and the right command becomes Cancel; two DOWNs and a
        // RIGHT enter a submenu with Window selected, and a further RIGHT enters Window's own
        // submenu, where Next is selected.
        Phone.key(Phone.SOFT1);
        assertEquals(1, menu.active);
        assertEquals("Cancel", main.currentTab().getRightCommand().getLabel());
        Phone.key(Phone.DOWN);
        Phone.key(Phone.DOWN);
        Phone.key(Phone.RIGHT);
        Phone.save("surfer-submenu");
        MenuNode window = (MenuNode) menu.items.elementAt(menu.selectedIndex);
        assertEquals("Window", window.label);
        Phone.key(Phone.RIGHT);
        assertEquals("Next", ((MenuNode) menu.items.elementAt(menu.selectedIndex)).label);
        Phone.key(Phone.LEFT);
        Phone.key(Phone.LEFT);
        Phone.key(Phone.UP);
        assertEquals("Navigation", ((MenuNode) menu.items.elementAt(menu.selectedIndex)).label);
        Phone.key(Phone.SOFT2);
        assertEquals(0, menu.active);
        assertEquals("Menu", main.currentTab().getLeftCommand().getLabel());

        // historyHead is kept before the leaf runs: SOFT1, DOWN and two SELECTs enter the second
        // item's submenu and run its first entry, which must change it and close the menu.
        int shown = main.currentTab().historyHead;
        Phone.key(Phone.SOFT1);
        Phone.key(Phone.DOWN);
        Phone.key(Phone.SELECT);
        Phone.key(Phone.SELECT);
        assertEquals(0, menu.active);
        assertNotEquals(shown, main.currentTab().historyHead);
    }

    @Test
    public void t4_pauseAndResumeBringBackTheMainWindow() throws Exception {
        Phone.pauseAndResume();
        // The wait gives the resume time to reach the display before the shown screen is checked.
        Thread.sleep(500);
        assertSame(main, Phone.current());
    }

    @Test
    public void t5_exitAsksFirstAndLeavesOnOk() throws Exception {
        // A local url on an unused port, set so t6 can look for it among the restored tabs; SOFT1
        // and UP then select the menu's last item, whose row near the bottom bar takes
        // themeColors[3].
        main.currentTab().currentPage().url = "http://127.0.0.1:9/";
        Phone.key(Phone.SOFT1);
        Phone.key(Phone.UP);
        assertEquals(main.themeColors[3], Phone.pixel(50, BrowserCanvas.bottomBarTop - 2));
        Phone.key(Phone.SELECT);
        Phone.save("surfer-confirm");
        // popupState 1 is the exit confirmation; SOFT2 dismisses it and the canvas stays. The
        // second round answers it with SOFT1, and the launcher's List is shown again.
        assertEquals(1, main.currentTab().popupState);
        Phone.key(Phone.SOFT2);
        assertEquals(0, main.currentTab().popupState);
        assertSame(main, Phone.current());

        Phone.key(Phone.SOFT1);
        Phone.key(Phone.UP);
        Phone.key(Phone.SELECT);
        Phone.key(Phone.SOFT1);
        assertTrue(Phone.waitFor(List.class) instanceof List);
    }

    @Test
    public void t6_theNextLaunchReopensTheLastSessionsTabs() throws Exception {
        // A relaunch makes a new canvas, with sessionTime set and the first tab item holding the
        // url that t5 left on the page.
        Phone.launch("Surfer");
        BrowserCanvas next = (BrowserCanvas) Phone.waitFor(BrowserCanvas.class);
        assertNotEquals(main, next);
        assertTrue(next.sessionTime != 0L);
        assertEquals("http://127.0.0.1:9/", ((String[]) BrowserCanvas.tabItems.elementAt(0))[0]);
    }
}
