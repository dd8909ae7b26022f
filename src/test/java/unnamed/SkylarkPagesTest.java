package unnamed;

import org.junit.BeforeClass;

/** The page jobs in SKYLARK. */
public class SkylarkPagesTest extends PageJobs {
    @BeforeClass
    public static void phone() throws Exception {
        launch("SKYLARK");
    }
}
