/*
 * Runs the phone app against a local HttpServer on an ephemeral port. "/" serves files from
 * src/test/resources/zephyr or, at /echo, an HTML page listing what a form sent, and "/up" records
 * each upload chunk's query and body. start wipes and rebuilds the phone home and a netdisk
 * folder, writes the upload files, sets relay system properties, then starts a relay.Relay and the
 * phone and waits for a BrowserPage with a url. Tests drive the UI by keys and commands, reach
 * controls through select and read answers through pageText. All tests share one phone session, so
 * each navigates to its own page first.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEDeviceDisplay;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/** ZEPHYR's page forms through the stand-in relay: a form served on this machine filled and sent. */
public class ZephyrFormTest {
    static String site;
    /**
     * Content of upload.bin; its first 4000 bytes are edge.bin, so tests compare sizes and hashes
     * against this array.
     */
    static byte[] upload = new byte[5000];
    /**
     * Raw queries of requests to /up, in arrival order; the handler appends to this list and
     * chunkBodies under the chunks lock, so index i of each belongs to the same request.
     */
    static final java.util.List<String> chunks = new ArrayList<>();
    static final java.util.List<byte[]> chunkBodies = new ArrayList<>();

    @BeforeClass
    public static void start() throws Exception {
        // Port 0 lets the system pick a free port, read back into site once the server has
        // started.
        HttpServer web = HttpServer.create(new java.net.InetSocketAddress(java.net.InetAddress.getLoopbackAddress(), 0), 0);
        web.createContext("/", ex -> {
            // Any path except /echo is read from the resources folder under the same path, and
            // every answer is labelled text/html.
            byte[] body = ex.getRequestURI().getPath().equals("/echo") ? echo(ex)
                    : Files.readAllBytes(new File("src/test/resources/zephyr" + ex.getRequestURI().getPath()).toPath());
            ex.getResponseHeaders().set("Content-Type", "text/html");
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        web.createContext("/up", ex -> {
            synchronized (chunks) {
                chunks.add(ex.getRequestURI().getRawQuery());
                chunkBodies.add(readAll(ex.getRequestBody()));
            }
            // Each chunk gets an empty reply (length -1) that carries the header upload_rst set to
            // 1.
            ex.getResponseHeaders().set("upload_rst", "1");
            ex.sendResponseHeaders(200, -1);
            ex.close();
        });
        web.start();
        site = "http://localhost:" + web.getAddress().getPort();
        // The ZEPHYR home and the netdisk folder are deleted before being rebuilt, so each run
        // starts from the same files.
        File home = new File(Phone.HOME + "ZEPHYR");
        ZephyrStartTest.deleteTree(home);
        File disk = new File(Phone.HOME + "netdisk");
        ZephyrStartTest.deleteTree(disk);
        new File(disk, "notes").mkdirs();
        Files.write(new File(disk, "hello.txt").toPath(), "hello from the disk".getBytes(StandardCharsets.UTF_8));
        Files.write(new File(disk, "notes/todo.txt").toPath(), "todo".getBytes(StandardCharsets.UTF_8));
        File root = new File(home, ".microemulator/filesystem/c");
        root.mkdirs();
        // Fills upload with a fixed pattern; for example i=300 gives 2100+1=2101, stored as the
        // byte 53.
        for (int i = 0; i < upload.length; i++) {
            upload[i] = (byte) (i * 7 + i / 251);
        }
        Files.write(new File(root, "upload.bin").toPath(), upload);
        // edge.bin is the first 4000 bytes, and the upload test expects it to arrive as exactly
        // two chunks.
        Files.write(new File(root, "edge.bin").toPath(), Arrays.copyOf(upload, 4000));
        // relay.disk points at the netdisk folder and relay.search at /echo with q=, so the search
        // test sees its words as q=... on the echo page.
        System.setProperty("relay.disk", disk.getPath());
        System.setProperty("relay.search", site + "/echo?q=");
        relay.Relay relay = new relay.Relay(0);
        // The relay's own port is handed to the phone in the ZEPHYR-Relay setting.
        Phone.start("ZEPHYR", "ZEPHYR-Relay: localhost:" + relay.port());
        Phone.waitFor(BrowserPage.class);
        assertTrue(Phone.waitUntil(() -> page().page.url != null));
    }

    /** The web site's answer to a form: a line "name=value" a field, "name=file:size:hash" a file. */
    static byte[] echo(HttpExchange ex) throws IOException {
        // String.valueOf turns a missing header into "null", which falls through to the
        // url-encoded branch.
        String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        String data = new String(readAll(ex.getRequestBody()), StandardCharsets.ISO_8859_1);
        StringBuilder html = new StringBuilder("<html><head><title>Received</title></head><body>");
        if (type.startsWith("multipart/form-data")) {
            // The boundary is the text after "boundary=" (9 characters), and splitting on "--"
            // plus it gives one piece for each part.
            for (String part : data.split(Pattern.quote("--" + type.substring(type.indexOf("boundary=") + 9)))) {
                int head = part.indexOf("\r\n\r\n");
                Matcher m = Pattern.compile("name=\"([^\"]*)\"(; filename=\"([^\"]*)\")?").matcher(part);
                if (head > 0 && m.find()) {
                    // The value runs from after the blank line to two characters before the
                    // piece's end, dropping the CRLF ahead of the next boundary.
                    String value = part.substring(head + 4, part.length() - 2);
                    byte[] bytes = value.getBytes(StandardCharsets.ISO_8859_1);
                    // A file part shows filename:length:hash; the body was read as ISO-8859-1, so
                    // turning it back into bytes restores the bytes that were sent.
                    html.append("<p>").append(m.group(1)).append('=')
                        .append(m.group(3) == null ? value : m.group(3) + ":" + bytes.length + ":" + Arrays.hashCode(bytes)).append(";</p>");
                }
            }
        } else {
            // GET takes the raw query from the URL and other methods the body; each &-separated
            // pair is URL-decoded and written as <p>pair;</p>.
            String query = ex.getRequestMethod().equals("GET") ? ex.getRequestURI().getRawQuery() : data;
            for (String pair : String.valueOf(query).split("&")) {
                html.append("<p>").append(URLDecoder.decode(pair, "UTF-8")).append(";</p>");
            }
        }
        return html.append("</body></html>").toString().getBytes(StandardCharsets.UTF_8);
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        // Reads until read returns 0 or -1.
        for (int n; (n = in.read(buf)) > 0;) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    static BrowserPage page() {
        return (BrowserPage) Phone.current();
    }

    static String pageText() {
        StringBuilder sb = new StringBuilder();
        for (Object e : page().page.items) {
            if (e instanceof TextItem) {
                sb.append(((TextItem) e).getText()).append('\n');
            }
        }
        return sb.toString();
    }

    /** Moves the selection down, as the user does, to the nth control named name, and opens it. */
    static void select(String name, int nth) throws Exception {
        // focus is private in BrowserPage and is read by reflection to learn which label is
        // selected.
        java.lang.reflect.Field focus = BrowserPage.class.getDeclaredField("focus");
        focus.setAccessible(true);
        int target = -1;
        // Each label's start index points into items; the post-decrement counts nth down, so the
        // nth TextFieldItem with that source name gives the target label.
        for (int i = 0; i < page().page.labels.size() && target < 0; i++) {
            Object e = page().page.items.elementAt(((ScreenBase) page().page.labels.elementAt(i)).getStartIndex());
            if (e instanceof TextFieldItem && name.equals(((TextFieldItem) e).source.getName()) && nth-- == 0) {
                target = i;
            }
        }
        // Presses DOWN at most 60 times; if no control matched, target stays -1 and the assertion
        // after the loop fails.
        for (int i = 0; i < 60 && focus.getInt(page()) != target; i++) {
            Phone.key(Phone.DOWN);
        }
        assertEquals(target, focus.getInt(page()));
        Phone.key(Phone.SELECT);
    }

    static void open(String path, String title) throws Exception {
        // After ZephyrBrowseTest.menu(0, 1), the address goes into the first item of the
        // UrlInputForm; the wait ends only on a non-busy BrowserPage with the given title.
        ZephyrBrowseTest.menu(0, 1);
        ((TextField) ((UrlInputForm) Phone.waitFor(UrlInputForm.class)).get(0)).setString(site + path);
        Phone.command("Confirm");
        assertTrue(Phone.waitUntil(() -> Phone.current() instanceof BrowserPage && !page().busy && title.equals(page().page.title)));
    }

    static void type(String text) throws Exception {
        ((TextBox) Phone.waitFor(TextBox.class)).setString(text);
        Phone.command("Confirm");
        Phone.waitFor(BrowserPage.class);
    }

    @Test
    public void fillsAFormUploadsAFileAndShowsTheSitesAnswer() throws Exception {
        open("/form.html", "Form");
        Phone.save("zephyr-form");
        TextFieldItem name = null;
        for (Object e : page().page.items) {
            name = e instanceof TextFieldItem && "user".equals(((TextFieldItem) e).source.getName()) ? (TextFieldItem) e : name;
        }
        // Converts the field's y into display coordinates: paintable top plus one font line, 3
        // pixels and the item's y.
        int top = ((J2SEDeviceDisplay) DeviceFactory.getDevice().getDeviceDisplay()).getDisplayPaintable().y + page().font.getHeight() + 3 + name.y;
        // The field's inside must show drawing, while the strip right of it and the row below must
        // not, so a long value stays clipped to the field.
        assertTrue("a value longer than its field is drawn in it", Phone.shows(0, name.x + 1, top + 1, name.width - 1, name.height - 1));
        assertFalse("cut to its width", Phone.shows(0, name.x + name.width + 1, top, 40, name.height + 2)
                || Phone.shows(0, name.x, top + name.height + 1, name.width, 1));

        select("user", 0);
        type("Ann");
        select("pw", 0);
        // Masking with PASSWORD checks that the pw editor carries that flag, whatever other
        // constraints it has.
        assertEquals(TextField.PASSWORD, ((TextBox) Phone.waitFor(TextBox.class)).getConstraints() & TextField.PASSWORD);
        type("secret");
        // DOWN then SELECT picks colour's second option, expected later as colour=g.
        select("colour", 0);
        Phone.waitFor(List.class);
        Phone.key(Phone.DOWN);
        Phone.key(Phone.SELECT);
        Phone.waitFor(BrowserPage.class);
        select("fruit", 0);
        Phone.waitFor(List.class);
        // The list shows its last row highlighted.
        Phone.key(Phone.SELECT);
        // After the last row (Plum) is toggled, two UPs reach the first row (Apple), which is
        // toggled too; Pear stays off, as the answer checks.
        Phone.key(Phone.UP);
        Phone.key(Phone.UP);
        Phone.key(Phone.SELECT);
        Phone.command("Confirm");
        Phone.waitFor(BrowserPage.class);
        // news is toggled on and the second size control is chosen, giving news=yes and size=l.
        select("news", 0);
        select("size", 1);

        select("doc", 0);
        Phone.waitFor(FileView.class);
        // The pauses let the file listing appear; the keys must land on upload.bin, as the answer
        // checks.
        Thread.sleep(500);
        Phone.key(Phone.SELECT);
        Thread.sleep(500);
        Phone.key(Phone.DOWN);
        Phone.key(Phone.SELECT);
        assertTrue(Phone.waitFor(BrowserPage.class) instanceof BrowserPage);
        // The second disk control opens a menu whose highlighted entry is taken after a pause; the
        // answer expects hello.txt.
        select("disk", 1);
        Phone.waitFor(MenuCanvas.class);
        Thread.sleep(1000);
        Phone.key(Phone.SELECT);
        Phone.waitFor(BrowserPage.class);
        Phone.save("zephyr-form-filled");

        select("go", 0);
        assertTrue(Phone.waitUntil(() -> !page().busy && "Received".equals(page().page.title)));
        Phone.save("zephyr-form-answer");
        String text = pageText().replace("\n", "");
        byte[] disk = "hello from the disk".getBytes(StandardCharsets.UTF_8);
        // Each expected line is matched with echo's trailing ';', so for example size=l cannot
        // match a longer value; file entries carry name, length and hash.
        for (String line : new String[] {"user=Ann", "pw=secret", "colour=g", "fruit=Apple", "fruit=Plum", "news=yes", "size=l", "h=1", "go=Send",
            "doc=upload.bin:" + upload.length + ":" + Arrays.hashCode(upload), "disk=hello.txt:" + disk.length + ":" + Arrays.hashCode(disk)}) {
            assertTrue(line + " in " + text, text.contains(line + ";"));
        }
        assertFalse(text.contains("size=s;"));
        assertFalse(text.contains("fruit=Pear;"));
    }

    /** Opens the control named name of the script page (a select: picks its second option) and gives the site's answer. */
    static String script(String name) throws Exception {
        open("/script.html", "Script");
        select(name, 0);
        // jump needs no list, while other names open a List and choose its second row.
        if (!name.equals("jump")) {
            Phone.waitFor(List.class);
            Phone.key(Phone.DOWN);
            Phone.key(Phone.SELECT);
        }
        assertTrue(Phone.waitUntil(() -> Phone.current() instanceof BrowserPage && !page().busy && "Received".equals(page().page.title)));
        return pageText().trim();
    }

    @Test
    public void pageScriptsAndTheSearchBoxReachTheRelay() throws Exception {
        assertEquals("via=script;", script("jump"));
        assertEquals("s=2;", script("s"));
        assertEquals("via=menu;", script("j"));

        // Nothing is expected to answer at localhost port 1, so the page shown is titled Error and
        // holds the search box.
        page().openUrl("http://localhost:1/", false);
        assertTrue(Phone.waitUntil(() -> !page().busy && "Error".equals(page().page.title)));
        Phone.save("zephyr-search-box");
        select("keyword", 0);
        assertEquals(fx.dialogMessages[49], ((TextBox) Phone.waitFor(TextBox.class)).getTitle());
        type("zephyr forms");
        assertTrue(Phone.waitUntil(() -> !page().busy && "Received".equals(page().page.title)));
        // The search went through relay.search to echo, which shows the typed words decoded as q.
        assertEquals("q=zephyr forms;", pageText().trim());
    }

    /** FileUploader's chunks as an upload server sees them (C 6), for a file just longer than the first chunk holds. */
    @Test
    public void uploadsAFileInChunksOfTheServersFormat() throws Exception {
        BrowserPage page = page();
        // pageInfo names SN1 and the server's host, port and /up path; the port is the text after
        // site's last colon.
        page.pageInfo = "x|SN1|localhost," + site.substring(site.lastIndexOf(':') + 1) + ",/up";
        FileUploader uploader = new FileUploader(page);
        uploader.addFile("file:///c/edge.bin");
        String key = uploader.getUploadKey();
        uploader.startUpload(site + "/echo", "POST", null, new Param[] {new Param("f", key)}, null, null);
        // The page before shows "Received" too, so the wait is for this upload's answer.
        assertTrue(Phone.waitUntil(() -> !page().busy && "Received".equals(page().page.title)
                && pageText().replace("\n", "").equals("f=" + key + ";")));
        String session = key.substring("file|upload://SN1:".length(), key.lastIndexOf(':'));
        byte[] mark = "\r\n-----Ajzlizbchdz\r\n".getBytes(StandardCharsets.ISO_8859_1);
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        // seq counts from 0 and end is 1 only on the second chunk; each body must fit
        // Utils.uploadChunkSize.
        assertEquals(2, chunks.size());
        for (int i = 0; i < chunks.size(); i++) {
            assertEquals("sn=SN1&session=" + session + "&boundary=-----Ajzlizbchdz&seq=" + i + "&end=" + (i == 1 ? 1 : 0), chunks.get(i));
            assertTrue(chunkBodies.get(i).length <= Utils.uploadChunkSize);
            all.write(chunkBodies.get(i));
        }
        // Joined, the bodies begin and end with the boundary mark, with a header and the file
        // bytes between them.
        byte[] sent = all.toByteArray();
        assertTrue(Arrays.equals(mark, Arrays.copyOf(sent, mark.length)));
        assertTrue(Arrays.equals(mark, Arrays.copyOfRange(sent, sent.length - mark.length, sent.length)));
        java.io.DataInputStream head = new java.io.DataInputStream(new java.io.ByteArrayInputStream(sent, mark.length, 64));
        // The header is an unsigned short length, a byte 1 and two modified-UTF strings; 2+1+10+10
        // counts the short, the byte, and each 8-character string with its 2-byte length.
        int length = head.readUnsignedShort();
        assertEquals(1, head.readByte());
        assertEquals("filename", head.readUTF());
        assertEquals("edge.bin", head.readUTF());
        assertEquals(2 + 1 + 10 + 10, length);
        // The file bytes start after the mark plus the header length, which includes its own
        // short, and stop before the closing mark; they must equal edge.bin's 4000 bytes.
        assertTrue(Arrays.equals(Arrays.copyOf(upload, 4000), Arrays.copyOfRange(sent, mark.length + length, sent.length - mark.length)));
    }
}
