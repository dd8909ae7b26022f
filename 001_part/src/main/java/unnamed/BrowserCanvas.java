package unnamed;

/**
 * The main canvas of Surfer and SKYLARK. totalRead adds up the bytes every page load delivered.
 */
public class BrowserCanvas {
    public static int totalRead;
}
