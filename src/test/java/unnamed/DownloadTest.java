/*
 * Tests the browser's downloads against two local servers: a raw HttpServer whose /slow.bin stops
 * partway through the file until a latch opens, so a download can be stopped and then resumed with
 * a Range request, and a Web helper that serves small, held, archive and descriptor files. All
 * tests share one phone, one BrowserCanvas and the files under the emulator's filesystem folder,
 * so each test starts from what the earlier ones left. For example, t1 stores c/slow.bin, t2 keeps
 * that file after deleting its task, t4 appends a byte, and t5 copies it into e/. The latches GATE
 * and HELD hold responses until a test releases them, and clean releases both before stopping the
 * servers.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.DateField;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.sun.net.httpserver.HttpServer;

/**
 * Save target as, the download manager, the file explorer, files that are no page and OMA
 * downloads in Surfer, against servers on this machine.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DownloadTest {
    /**
     * Filled with a repeating non-zero pattern in phone(), so a byte written at the wrong offset
     * makes assertArrayEquals fail. An all-zero file would not show that.
     */
    private static final byte[] FILE = new byte[6000];
    private static final CountDownLatch GATE = new CountDownLatch(1);
    /**
     * The Range header of each /slow.bin request, in arrival order, or "null" when there is none.
     * It is a Vector because the server thread adds to it while the test thread reads it.
     */
    private static final java.util.List<String> RANGES = new java.util.Vector<String>();
    /**
     * The emulator's file-system folder; c/ and e/ under it are the two roots the explorer lists.
     */
    private static final Path FILES = Paths.get(Phone.HOME + "launcher/.microemulator/filesystem");
    private static final Path STORED = FILES.resolve("c/slow.bin");
    /**
     * Holds the answer for /held.bin so that a second download has to wait behind it in t6.
     */
    private static final CountDownLatch HELD = new CountDownLatch(1);
    private static HttpServer server;
    private static Web web;
    private static BrowserCanvas main;

    /** /slow.bin: the whole file, held after its first half until the gate opens; a Range gets the rest. */
    @BeforeClass
    public static void phone() throws Exception {
        for (int i = 0; i < FILE.length; i++) {
            // For example, byte 40 is (byte) 280, which is 24.
            FILE[i] = (byte) (i * 7);
        }
        // Port 0 lets the system pick a free port, which t1 reads back through getAddress().
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/slow.bin", exchange -> {
            String range = exchange.getRequestHeaders().getFirst("Range");
            RANGES.add(String.valueOf(range));
            // A resume header such as "bytes=2048-" is cut after "bytes=" and before the dash,
            // giving from = 2048.
            int from = range == null ? 0 : Integer.parseInt(range.substring(6, range.length() - 1));
            // The declared length is always the rest of the file: 6000 - 2048 = 3952 for that
            // resume, and 200 with the whole 6000 when there is no Range header.
            exchange.sendResponseHeaders(range == null ? 200 : 206, FILE.length - from);
            try (OutputStream out = exchange.getResponseBody()) {
                // Sends up to byte 3000 and flushes, so the phone receives and stores the first
                // part while the rest is held. From 2048 that is 952 bytes; from 3000 or later,
                // nothing.
                out.write(FILE, from, 3000 - from > 0 ? 3000 - from : 0);
                out.flush();
                if (from < 3000) {
                    // Once t1 has counted the gate down, this returns at once, so the resumed
                    // request runs straight through.
                    GATE.await();
                }
                // From 2048, this sends the remaining 3000 bytes, so the two writes together match
                // the declared 3952.
                out.write(FILE, Math.max(from, 3000), FILE.length - Math.max(from, 3000));
            } catch (Exception e) {
                // The phone hung up.
            }
        });
        server.start();
        web = new Web();
        web.serve("/small.bin", "application/octet-stream", new byte[1000]);
        web.handle("/held.bin", (ex, request) -> {
            try {
                HELD.await();
            } catch (InterruptedException e) {
            }
            Web.answer(ex, 200, "application/octet-stream", FILE);
        });
        web.serve("/app.jar", "application/java-archive", FILE);
        // The name carries an escaped ampersand and the objectURI is relative, so t8 checks both
        // entity decoding and URL resolution against the descriptor's address.
        web.serve("/app.dd", PageFetcher.DESCRIPTOR, ("<media xmlns=\"http://www.openmobilealliance.org/xmlns/dd\"><type>application/java-archive</type>"
                + "<name>Tom &amp; Jerry</name><size>6000</size><objectURI>app.jar</objectURI><installNotifyURI>/notify</installNotifyURI>"
                + "<nextURL>/next.html</nextURL></media>").getBytes());
        web.page("/notify", "");
        web.page("/next.html", "<title>Next</title>Installed");
        // Link order fixes the indexes that saveLink and follow use: 0 held, 1 small, 2 jar, 3 dd,
        // 4 gone, which has no handler.
        web.page("/links.html", "<a href=held.bin>held</a> <a href=small.bin>small</a> <a href=app.jar>jar</a> <a href=app.dd>dd</a> <a href=gone.bin>gone</a>");
        // Wipes the phone before starting it, so there are no files or download tasks from earlier
        // runs.
        Phone.wipe();
        Phone.start(null);
        main = (BrowserCanvas) Phone.throughSplash("Surfer");
        // The server answers one request at a time and holds slow.bin: no pre-load may ask for it first.
        RecordStoreUtil.preloadType = 0;
    }

    @AfterClass
    public static void clean() throws Exception {
        // Releases any handler still waiting on a latch, so its exchange can end before the
        // servers stop.
        GATE.countDown();
        HELD.countDown();
        server.stop(0);
        web.server.stop(0);
        Phone.wipe();
    }

    @Test
    public void t1_saveTargetAsPicksAFolderAndANameAndStopResumeAppends() throws Exception {
        // Builds a page with a single link to slow.bin directly through the typesetting engine and
        // pushes it into the current tab, rather than loading it.
        ScriptContext page = new ScriptContext();
        TypesetEngine engine = TypesetEngine.create(page);
        engine.setupPage(256, 1);
        engine.finishLine(false);
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/slow.bin";
        engine.writeLinkedText(Util.stringToBytes("the file"), engine.addLink(-1, false, false, (byte) 0, Util.stringToBytes(url)));
        engine.updateScrollPos();
        main.currentTab().pushPage(page);
        // Moves the focus onto that link before the menu acts on it.
        Phone.key(Phone.DOWN);
        Phone.menu(2, 5);
        List roots = (List) Phone.waitFor(List.class);
        assertEquals("c/", roots.getString(0));
        Phone.key(Phone.SELECT);
        Phone.command("Select");
        TextBox name = (TextBox) Phone.waitFor(TextBox.class);
        assertEquals("slow.bin", name.getString());
        // An empty name is refused with an alert. t5 expects the same label when a rename clashes
        // with an existing name.
        name.setString("");
        Phone.command("OK");
        assertEquals(by.fileExplorerLabels[22], ((Alert) Phone.current()).getString());
        Phone.type("slow.bin", main.okCmd);

        DownloadSink.Manager downloads = main.downloads();
        DownloadSink.Task task = (DownloadSink.Task) downloads.tasks.elementAt(0);
        // Polls for up to 5 s until at least 2048 bytes have arrived. The server stops at 3000, so
        // the task is still running when the test stops it.
        for (int i = 0; i < 100 && task.done < 2048; i++) {
            Thread.sleep(50);
        }
        Phone.save("surfer-downloads");
        Phone.menu(5);
        Form info = (Form) Phone.waitFor(Form.class);
        Phone.save("surfer-download-information");
        assertEquals(by.downloadLabels[15], info.getTitle());
        assertEquals("/c/slow.bin", ((StringItem) info.get(1)).getText());
        assertEquals(Util.formatSize(FILE.length), ((StringItem) info.get(2)).getText());
        // Compares against task.done read now, because the download is still receiving bytes
        // between the earlier wait and this form.
        assertEquals(Util.formatSize(task.done), ((StringItem) info.get(3)).getText());
        Phone.command("Return");
        Phone.key(Phone.SOFT1);
        Phone.key(Phone.SELECT);
        assertEquals(DownloadSink.Manager.STOPPED, task.state);
        int kept = task.done;
        // After the stop, the stored file holds exactly the bytes counted, so the resume has to
        // continue from that length.
        assertEquals(kept, Files.size(STORED));

        // Opens the gate before resuming; the first request's handler, still blocked, then
        // finishes and ends.
        GATE.countDown();
        Phone.key(Phone.SOFT1);
        Phone.key(Phone.DOWN);
        Phone.key(Phone.SELECT);
        for (int i = 0; i < 100 && task.state == DownloadSink.Manager.RUNNING; i++) {
            Thread.sleep(50);
        }
        assertEquals(DownloadSink.Manager.DONE, task.state);
        // Index 1 is the resume; index 0 holds "null" from the first request, which had no Range
        // header.
        assertEquals("bytes=" + kept + "-", RANGES.get(1));
        // Comparing the whole file proves the resumed part was appended at the right offset, not
        // written again from the start.
        assertArrayEquals(FILE, Files.readAllBytes(STORED));
        Phone.key(Phone.SOFT2);
        assertTrue(main.currentTab().controller == null);
    }

    @Test
    public void t2_theDownloadsAreKeptAndDeleteAsksFirst() throws Exception {
        // Leaves the app and launches it again, so the checks that follow read the download list
        // as it was kept across the restart.
        Phone.menu(5);
        Phone.key(Phone.SOFT1);
        Phone.launch("Surfer");
        main = (BrowserCanvas) Phone.waitFor(BrowserCanvas.class);
        Phone.menu(2, 4);
        DownloadSink.Manager downloads = main.downloads();
        assertEquals(1, downloads.tasks.size());
        assertEquals(DownloadSink.Manager.DONE, ((DownloadSink.Task) downloads.tasks.elementAt(0)).state);
        Phone.save("surfer-download-manager");
        Phone.menu(3);
        Phone.waitFor(Form.class);
        assertEquals(1, downloads.tasks.size());
        // Confirms the delete with the form left at its defaults: the task goes, but the file
        // stays on disk (t6 selects the other choice).
        Phone.command("OK");
        assertEquals(0, downloads.tasks.size());
        assertTrue(Files.exists(STORED));
        Phone.key(Phone.SOFT2);
    }

    @Test
    public void t3_theFileExplorerListsRootsAndFolders() throws Exception {
        // These keys open the file explorer on its list of roots.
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
        // Opens the file t1 stored, which by now holds all 6000 bytes.
        FileHandle file = new FileHandle("file:///c/slow.bin", Connector.READ_WRITE);
        assertEquals(FILE.length, file.size());
        assertEquals(Arrays.asList("c/", "e/"), Arrays.asList(file.listRoots()));
        // Opens a stream at the end of the file, so the single byte makes it 6001 bytes, as the
        // final assertion checks.
        try (OutputStream out = file.openOutputStreamAt(FILE.length)) {
            out.write(1);
        }
        file.close();
        FileHandle2 same = new FileHandle2("file:///c/", Connector.READ);
        assertEquals(Arrays.asList("slow.bin"), Arrays.asList(same.list()));
        same.close();
        assertEquals(FILE.length + 1, Files.size(STORED));
    }

    /** Selects the entry called name in the explorer's list shown. */
    private static void pick(String name) throws Exception {
        // If no entry matches, the selection stays as it was, which is what operate("", 3) in t5
        // relies on. If several match, the last one is selected.
        List list = (List) Phone.waitFor(List.class);
        for (int i = 0; i < list.size(); i++) {
            if (list.getString(i).equals(name)) {
                list.setSelectedIndex(i, true);
            }
        }
    }

    /** The explorer's Menu runs the operation of row on the entry called name in the list shown. */
    private static void operate(String name, int row) throws Exception {
        pick(name);
        // Opens the explorer menu by its label and moves down row times from its first item.
        Phone.command(by.fileExplorerLabels[2]);
        for (int i = 0; i < row; i++) {
            Phone.key(Phone.DOWN);
        }
        Phone.key(Phone.SELECT);
    }

    @Test
    public void t5_theExplorerMenuCopiesPastesRenamesShowsAndDeletes() throws Exception {
        String[] labels = by.fileExplorerLabels;
        Path copy = FILES.resolve("e/copy.bin");
        Phone.menu(2, 3);
        Phone.key(Phone.SELECT);
        // Row 3 with nothing yet copied answers with an alert; after row 2 on slow.bin, the same
        // row in e/ puts a copy of c/slow.bin there.
        operate("slow.bin", 3);
        assertEquals(labels[18], ((Alert) Phone.current()).getString());
        operate("slow.bin", 2);
        assertEquals(labels[17], ((Alert) Phone.current()).getString());
        Phone.waitFor(List.class);
        Phone.command("Return");
        Phone.key(Phone.DOWN);
        Phone.key(Phone.SELECT);
        operate("", 3);
        assertArrayEquals(Files.readAllBytes(STORED), Files.readAllBytes(FILES.resolve("e/slow.bin")));
        // Renames e/slow.bin to copy.bin. Row 3 on copy.bin then brings e/slow.bin back from the
        // same copy, so renaming it to copy.bin again clashes and keeps e/slow.bin.
        operate("slow.bin", 4);
        Phone.type("copy.bin", main.okCmd);
        assertTrue(Files.exists(copy));
        operate("copy.bin", 3);
        operate("slow.bin", 4);
        Phone.type("copy.bin", main.okCmd);
        assertEquals(labels[22], ((Alert) Phone.current()).getString());
        assertTrue(Files.exists(FILES.resolve("e/slow.bin")));

        operate("copy.bin", 5);
        Form info = (Form) Phone.waitFor(Form.class);
        Phone.save("surfer-file-property");
        // The form lists path, size in bytes and last-modified date in that order, each checked
        // against the file on disk.
        assertEquals("/e/copy.bin", ((StringItem) info.get(0)).getText());
        assertEquals(String.valueOf(Files.size(copy)), ((StringItem) info.get(1)).getText());
        assertEquals(Files.getLastModifiedTime(copy).toMillis(), ((DateField) info.get(2)).getDate().getTime());
        Phone.command("Return");
        // Row 1 asks for confirmation before deleting, and OK removes the file.
        operate("copy.bin", 1);
        Phone.waitFor(Form.class);
        Phone.command("OK");
        assertFalse(Files.exists(copy));
        Phone.command("Return");
        Phone.command("Return");
        assertTrue(Phone.current() == main);
    }

    /** Follows the link at index to a response that is no page, whose form is saved as shot. */
    private static Form follow(int index, String shot) throws Exception {
        // The link index is passed through to link, which moves the focus index + 1 times.
        PageJobs.link(main, web.url("/links.html"), index);
        Phone.key(Phone.SELECT);
        Form form = (Form) Phone.waitFor(Form.class);
        Phone.save(shot);
        return form;
    }

    /** Save target as on the link at index, into c/ as name. */
    private static void saveLink(int index, String name) throws Exception {
        PageJobs.link(main, web.url("/links.html"), index);
        Phone.menu(2, 5);
        Phone.waitFor(List.class);
        Phone.key(Phone.SELECT);
        Phone.command("Select");
        Phone.type(name, main.okCmd);
    }

    @Test
    public void t6_aDownloadWaitsForTheRunningOneAndDeleteTakesItsFileAlong() throws Exception {
        DownloadSink.Manager downloads = main.downloads();
        saveLink(0, "held.bin");
        Phone.key(Phone.SOFT2);
        saveLink(1, "small.bin");
        // Indexes 0 and 1, because t2 left the download list empty.
        DownloadSink.Task held = (DownloadSink.Task) downloads.tasks.elementAt(0), small = (DownloadSink.Task) downloads.tasks.elementAt(1);
        assertEquals(DownloadSink.Manager.RUNNING, held.state);
        // The second task waits until the held one finishes, so it only runs once HELD is
        // released.
        assertEquals(DownloadSink.Manager.WAITING, small.state);
        Phone.save("surfer-download-waiting");
        HELD.countDown();
        assertTrue(Phone.waitUntil(() -> small.state == DownloadSink.Manager.DONE));
        assertEquals(DownloadSink.Manager.DONE, held.state);

        Phone.menu(6);
        assertEquals("c/", ((List) Phone.waitFor(List.class)).getTitle());
        // A file opened there shows as any page does: the tab is no longer the manager's, and Back goes to the page before.
        pick("small.bin");
        Phone.command(List.SELECT_COMMAND);
        PageJobs.loaded();
        assertEquals("file:///c/small.bin", main.currentTab().currentPage().url);
        assertNull(main.currentTab().controller);
        Phone.key(Phone.SOFT2);
        PageJobs.loaded();
        assertEquals(web.url("/links.html"), main.currentTab().currentPage().url);
        Phone.menu(2, 4);
        Phone.menu(3);
        ((ChoiceGroup) ((Form) Phone.waitFor(Form.class)).get(1)).setSelectedIndex(0, true);
        Phone.command("OK");
        assertEquals(1, downloads.tasks.size());
        assertFalse(Files.exists(FILES.resolve("c/small.bin")));
        Phone.key(Phone.SOFT2);
    }

    @Test
    public void t7_aFileThatIsNoPageShowsTheInstallNoticeWithSave() throws Exception {
        Form form = follow(2, "surfer-download-type");
        // Opening the archive shows a notice form rather than a page, with a Save command that
        // leads to the explorer.
        assertEquals(by.uiStrings[73], ((StringItem) form.get(0)).getText());
        Phone.command("Save");
        assertEquals(by.fileExplorerLabels[0], ((List) Phone.waitFor(List.class)).getTitle());
        Phone.command("Return");
        assertTrue(Phone.current() == main);
    }

    @Test
    public void t8_anOmaDescriptorDownloadsItsObjectNotifiesAndOpensItsNextPage() throws Exception {
        Form form = follow(3, "surfer-oma");
        assertEquals(by.omaLabels[1], ((StringItem) form.get(0)).getText());
        // The descriptor's escaped name shows decoded, and its relative objectURI is shown
        // resolved against the descriptor's address.
        assertEquals("Tom & Jerry", ((StringItem) form.get(2)).getText());
        assertEquals(web.url("/app.jar"), ((StringItem) form.get(4)).getText());
        Phone.command("OK");
        Phone.waitFor(List.class);
        Phone.key(Phone.SELECT);
        Phone.command("Select");
        Phone.type("app.jar", main.okCmd);
        assertTrue(Phone.waitUntil(() -> web.last("/notify") != null));
        // The first 24 characters are exactly the method, path, separator and body of the notify
        // request, "POST /notify|900 Success".
        assertEquals("POST /notify|900 Success", web.last("/notify").substring(0, 24));
        assertArrayEquals(FILE, Files.readAllBytes(FILES.resolve("c/app.jar")));
        assertTrue(Phone.waitUntil(() -> web.url("/next.html").equals(main.currentTab().currentPage().url)));
    }

    @Test
    public void t9_namesDescriptorsAndDownloadsThatFail() throws Exception {
        assertTrue(FileAccess.isValidName("a.txt"));
        // The last name is 65 'a' characters, built by replacing the NUL characters of a fresh
        // 65-char array.
        for (String bad : new String[] { "..", "a/b", "tab\t", new String(new char[65]).replace('\0', 'a') }) {
            assertFalse(bad, FileAccess.isValidName(bad));
        }
        String[] fields = PageFetcher.descriptor("<?xml version=\"1.0\"?>\n<media>\n <name>\n  A &lt;b&gt; \n </name><objectURI>http://h/x?a=1&amp;b=2</objectURI></media>");
        // The parser returns eight fields, with the name at index 1 and the objectURI at index 4.
        // Entities are decoded, the name is trimmed, and missing elements are null.
        assertEquals(java.util.Arrays.asList(null, "A <b>", null, null, "http://h/x?a=1&b=2", null, null, null), java.util.Arrays.asList(fields));
        // A descriptor without an objectURI, with a root other than media, or with an unclosed
        // element gives null.
        assertNull(PageFetcher.descriptor("<media><name>no object</name></media>"));
        assertNull(PageFetcher.descriptor("<html><objectURI>x</objectURI></html>"));
        assertNull(PageFetcher.descriptor("<media><objectURI>unclosed"));

        // The target folder c/missing does not exist, so the task fails with error 23.
        DownloadSink.Task task = main.downloads().add(web.url("/small.bin"), "file:///c/missing/small.bin", null, null);
        assertTrue(Phone.waitUntil(() -> task.state == DownloadSink.Manager.FAILED));
        assertEquals(23, task.error);

        // An address that answers 404 leaves no file, and the name can be taken again.
        saveLink(4, "gone.bin");
        DownloadSink.Task gone = (DownloadSink.Task) main.downloads().tasks.lastElement();
        assertTrue(Phone.waitUntil(() -> gone.state == DownloadSink.Manager.FAILED));
        assertFalse(Files.exists(FILES.resolve("c/gone.bin")));
        Phone.key(Phone.SOFT2);
        saveLink(4, "gone.bin");
        // Saving the same name again is allowed and creates a new task instead of reusing the
        // failed one.
        assertTrue(main.downloads().tasks.lastElement() != gone);
    }
}
