/*
 * Starts the phone with no arguments, checks the three app names the launcher's first list shows
 * and their order, then saves a screenshot.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.List;

import org.junit.Test;

public class LauncherTest {
    @Test
    public void listsTheThreeBundledApps() throws Exception {
        Phone.start(null);
        List list = (List) Phone.waitFor(List.class);
        assertEquals(3, list.size());
        assertEquals("Surfer", list.getString(0));
        assertEquals("ZEPHYR", list.getString(1));
        assertEquals("SKYLARK", list.getString(2));
        Phone.save("launcher");
    }
}
