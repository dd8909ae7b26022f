package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.sun.net.httpserver.HttpServer;

/** Save target as, the download manager and the file explorer in Surfer, against a server on this machine. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DownloadTest {
    private static final byte[] FILE = new byte[6000];
    private static final CountDownLatch GATE = new CountDownLatch(1);
    private static final java.util.List<String> RANGES = new java.util.Vector<String>();
    private static final Path STORED = Paths.get("target/test-home/launcher/.microemulator/filesystem/c/slow.bin");
    private static HttpServer server;
    private static BrowserCanvas main;

    /** /slow.bin: the whole file, held after its first half until the gate opens; a Range gets the rest. */
    @BeforeClass
    public static void phone() throws Exception {
        for (int i = 0; i < FILE.length; i++) {
            FILE[i] = (byte) (i * 7);
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/slow.bin", exchange -> {
            String range = exchange.getRequestHeaders().getFirst("Range");
            RANGES.add(String.valueOf(range));
            int from = range == null ? 0 : Integer.parseInt(range.substring(6, range.length() - 1));
            exchange.sendResponseHeaders(range == null ? 200 : 206, FILE.length - from);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(FILE, from, 3000 - from > 0 ? 3000 - from : 0);
                out.flush();
                if (from < 3000) {
                    GATE.await();
                }
                out.write(FILE, Math.max(from, 3000), FILE.length - Math.max(from, 3000));
            } catch (Exception e) {
                // The phone hung up.
            }
        });
        server.start();
        Phone.wipe();
        Phone.start(null);
        main = (BrowserCanvas) Phone.throughSplash("Surfer");
        // The server answers one request at a time and holds slow.bin: no pre-load may ask for it first.
        RecordStoreUtil.settingPriority = 0;
    }

    @AfterClass
    public static void clean() throws Exception {
        GATE.countDown();
        server.stop(0);
        Phone.wipe();
    }

    @Test
    public void t1_saveTargetAsPicksAFolderAndANameAndStopResumeAppends() throws Exception {
        ScriptContext page = new ScriptContext();
        TypesetEngine engine = TypesetEngine.create(page);
        engine.setupPage(256, 1);
        engine.finishLine(false);
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/slow.bin";
        engine.addImageData(Util.stringToBytes("the file"), engine.addLink(-1, false, false, (byte) 0, Util.stringToBytes(url)));
        engine.updateScrollPos();
        main.currentTab().pushPage(page);
        Phone.key(Phone.DOWN);
        Phone.menu(2, 5);
        List roots = (List) Phone.waitFor(List.class);
        assertEquals("c/", roots.getString(0));
        Phone.key(Phone.SELECT);
        Phone.command("Select");
        assertEquals("slow.bin", ((TextBox) Phone.waitFor(TextBox.class)).getString());
        Phone.command("OK");

        DownloadSink.Manager downloads = main.downloads();
        DownloadSink.Task task = (DownloadSink.Task) downloads.tasks.elementAt(0);
        for (int i = 0; i < 100 && task.done < 2048; i++) {
            Thread.sleep(50);
        }
        Phone.save("surfer-downloads");
        Phone.key(Phone.SOFT1);
        Phone.key(Phone.SELECT);
        assertEquals(DownloadSink.Manager.STOPPED, task.state);
        int kept = task.done;
        assertEquals(kept, Files.size(STORED));

        GATE.countDown();
        Phone.key(Phone.SOFT1);
        Phone.key(Phone.DOWN);
        Phone.key(Phone.SELECT);
        for (int i = 0; i < 100 && task.state == DownloadSink.Manager.RUNNING; i++) {
            Thread.sleep(50);
        }
        assertEquals(DownloadSink.Manager.DONE, task.state);
        assertEquals("bytes=" + kept + "-", RANGES.get(1));
        assertArrayEquals(FILE, Files.readAllBytes(STORED));
        Phone.key(Phone.SOFT2);
        assertTrue(main.currentTab().controller == null);
    }

    @Test
    public void t2_theDownloadsAreKeptAndDeleteAsksFirst() throws Exception {
        Phone.menu(5);
        Phone.key(Phone.SOFT1);
        Phone.launch("Surfer");
        main = (BrowserCanvas) Phone.waitFor(BrowserCanvas.class);
        Phone.menu(2, 4);
        DownloadSink.Manager downloads = main.downloads();
        assertEquals(1, downloads.tasks.size());
        assertEquals(DownloadSink.Manager.DONE, ((DownloadSink.Task) downloads.tasks.elementAt(0)).state);
        Phone.save("surfer-download-manager");
        Phone.key(Phone.SOFT1);
        for (int i = 0; i < 3; i++) {
            Phone.key(Phone.DOWN);
        }
        Phone.key(Phone.SELECT);
        assertEquals(1, downloads.tasks.size());
        Phone.key(Phone.SOFT1);
        assertEquals(0, downloads.tasks.size());
        Phone.key(Phone.SOFT2);
    }

    @Test
    public void t3_theFileExplorerListsRootsAndFolders() throws Exception {
        Phone.keys("#7");
        List list = (List) Phone.waitFor(List.class);
        assertEquals(Arrays.asList("c/", "e/"), Arrays.asList(list.getString(0), list.getString(1)));
        Phone.key(Phone.SELECT);
        list = (List) Phone.current();
        assertEquals("c/", list.getTitle());
        assertEquals("slow.bin", list.getString(0));
        Phone.save("surfer-files");
        Phone.command("Return");
        Phone.command("Return");
        assertTrue(Phone.current() == main);
    }

    @Test
    public void t4_theMotorolaFileApiReadsAndAppendsTheSameFile() throws Exception {
        FileHandle file = new FileHandle("file:///c/slow.bin", Connector.READ_WRITE);
        assertEquals(FILE.length, file.size());
        assertEquals(Arrays.asList("c/", "e/"), Arrays.asList(file.listRoots()));
        try (OutputStream out = file.openOutputStreamAt(FILE.length)) {
            out.write(1);
        }
        file.close();
        FileHandle2 same = new FileHandle2("file:///c/", Connector.READ);
        assertEquals(Arrays.asList("slow.bin"), Arrays.asList(same.list()));
        same.close();
        assertEquals(FILE.length + 1, Files.size(STORED));
    }
}
