package unnamed;

import org.junit.BeforeClass;

/** The menu commands, keys and tools of Surfer on pages. */
public class SurferPageToolsTest extends PageToolJobs {
    @BeforeClass
    public static void phone() throws Exception {
        launch("Surfer");
    }
}
