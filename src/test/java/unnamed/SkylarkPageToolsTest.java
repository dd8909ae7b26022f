package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.Test;

/** The menu commands, keys and tools of SKYLARK on pages. */
public class SkylarkPageToolsTest extends PageToolJobs {
    @BeforeClass
    public static void phone() throws Exception {
        launch("SKYLARK");
    }

    /** Save Image, the key map's row that only SKYLARK has, bound to the key 2. */
    @Test
    public void tb_saveImageSavesTheSelectedPicture() throws Exception {
        PageJobs.enter(PageJobs.web.url("/img.html"));
        Phone.bind(KeyMapCanvas2.class, 30, '2');
        Phone.key(Phone.DOWN);
        Phone.key('2');
        assertEquals("pic.png", ((TextField) ((Form) Phone.waitFor(Form.class)).get(0)).getString());
        Phone.command("Path");
        Phone.waitFor(javax.microedition.lcdui.List.class);
        Phone.key(Phone.SELECT);
        Phone.command("Select");
        Phone.waitFor(Form.class);
        Phone.command("Download");
        assertTrue(Phone.waitUntil(() -> Paths.get("target/test-home/launcher/.microemulator/filesystem/c/pic.png").toFile().length() > 0));
        assertEquals(PageJobs.web.last("/pic.png").split(" ")[0], "GET");
        Files.delete(Paths.get("target/test-home/launcher/.microemulator/filesystem/c/pic.png"));
        Phone.key(Phone.SOFT2);
    }

    /** Open Pre-Loaded Link, the key map's last row, bound to the key 2. */
    @Test
    public void tc_openPreLoadedLinkShowsThePageFetchedForTheSelection() throws Exception {
        Phone.bind(KeyMapCanvas2.class, 31, '2');
        PageJobs.enter(PageJobs.web.url("/pre.html"));
        Phone.key(Phone.DOWN);
        assertTrue(Phone.waitUntil(() -> PageJobs.web.last("/after.html") != null));
        Thread.sleep(300);
        int requests = PageJobs.web.requests.size();
        Phone.key(Phone.UP);
        Phone.key('2');
        assertEquals("After", PageJobs.title());
        assertEquals(requests, PageJobs.web.requests.size());
    }
}
