package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;

import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

/** The page jobs in SKYLARK. */
public class SkylarkPagesTest extends PageJobs {
    @BeforeClass
    public static void phone() throws Exception {
        launch("SKYLARK");
    }

    /**
     * SKYLARK shows its error page, whose links go back and, once the server is up, load the page;
     * it runs first and leaves the start page for the shared jobs.
     */
    @Override
    @Test
    public void t4_aMissingHostShowsTheConnectionError() throws Exception {
        int port;
        try (ServerSocket probe = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = probe.getLocalPort();
        }
        String url = "http://127.0.0.1:" + port + "/up.html";
        enter(url);
        Phone.save("SKYLARK-error-page");
        assertEquals(url, page().label);
        assertEquals("SKYLARK error", title());
        assertTrue(text(), text().startsWith("Open page error!Error code: Connection refused"));
        assertTrue(text(), text().endsWith("Back Refresh Start Page Search "));
        for (int i = 0; i < 10 && page().anchorIndex < 0; i++) {
            Phone.key(Phone.DOWN);
        }
        Phone.key(Phone.SELECT);
        assertEquals(BrowserCanvas.START_PAGE, page().label);

        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/up.html", ex -> Web.answer(ex, 200, "text/html", "<title>Up</title>".getBytes()));
        server.start();
        Phone.key('9');
        assertEquals(url, page().label);
        keys(Phone.DOWN, Phone.SELECT);
        loaded();
        assertEquals("Up", title());
        server.stop(0);
        Phone.key('0');
        loaded();
    }
}
