package unnamed;

import org.junit.BeforeClass;

/** The page jobs in Surfer. */
public class SurferPagesTest extends PageJobs {
    @BeforeClass
    public static void phone() throws Exception {
        launch("Surfer");
    }
}
