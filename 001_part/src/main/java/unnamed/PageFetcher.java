package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Image;

/**
 * Loads one page into a tab, on its own thread: the tab holds it as its listener while it loads,
 * and stopping the tab (clearBusy) drops the connection. A page comes over HTTP, GET or POST,
 * directly or through the WAP gateway the "proxy" setting names (host:port, the target host in
 * X-Online-Host), with the settings' User-Agent and the cookies of the app's CookieStore;
 * redirects are followed and the body is read as its charset says, counted into
 * BrowserCanvas.totalRead and limited to its Content-Length. "ext:" addresses are the app's own
 * pages, read from its resources. The parsed page is pushed to the tab, then its images are
 * loaded and laid in one by one.
 */
public class PageFetcher implements Runnable {
    /** The app's cookies, sent back to the hosts that set them. */
    public static CookieStore cookies = new CookieStore();
    /** The WAP gateway (host:port); null takes the app property "proxy", empty goes direct. */
    public static String proxy = null;

    private final BrowserCanvas canvas;
    private final PageView tab;
    private String url;
    private byte[] body;
    private final byte type;
    private final boolean replace;
    private volatile boolean stopped = false;
    private HttpConnection connection = null;
    private InputStream input = null;
    /** The address and type of the last response, such as "text/html; charset=utf-8". */
    private String finalUrl = null, contentType = null;

    /** A load of url into tab, posting body when it is not null; replace takes the place of the shown page. */
    public PageFetcher(BrowserCanvas canvas, PageView tab, String url, byte[] body, byte type, boolean replace) {
        this.canvas = canvas;
        this.tab = tab;
        this.url = url;
        this.body = body;
        this.type = type;
        this.replace = replace;
    }

    public void start() {
        tab.setListener(this);
        tab.setMode((byte) 1);
        tab.statusText = canvas.messages(false)[0];
        tab.refreshIf(true);
        new Thread(this).start();
    }

    /** Loading has stopped: the fetcher lets its connection go. */
    public void clearBusy() {
        stopped = true;
        close();
    }

    public void refresh(boolean cancel, boolean repaint) {
    }

    public void onTimer() {
    }

    public void run() {
        try {
            Parser parser;
            if (url.startsWith("ext:")) {
                parser = new Parser(canvas, url, (byte) 0);
                parser.parse(text(read(getClass().getResourceAsStream("/" + url.substring(4) + ".html"), -1, false), "UTF-8"));
            } else {
                byte[] data = fetch(url, body, true);
                url = finalUrl;
                String mime = contentType == null ? "" : contentType.toLowerCase();
                parser = new Parser(canvas, url, (byte) (mime.indexOf("wml") >= 0 ? 1 : 0));
                parser.parse(text(data, charset(mime, data)));
            }
            if (stopped) {
                return;
            }
            show(parser.page);
            loadImages(parser);
        } catch (OutOfMemoryError e) {
            fail(null, 16);
        } catch (Exception e) {
            fail(e.getMessage() == null ? e.toString() : e.getMessage(), 2);
        } finally {
            close();
            if (!stopped) {
                tab.setMode((byte) 0);
            }
            canvas.flushRepaint();
        }
    }

    private void fail(String detail, int code) {
        if (stopped) {
            return;
        }
        tab.setMode((byte) 0);
        if (code == 2) {
            String[] errors = canvas.messages(true);
            String text = errors[1].length() > 0 ? errors[1] : canvas.messages(false)[7];
            tab.showTextPopup(new String[] { text, url, detail }, 1);
        } else {
            tab.showMessage(code, null);
        }
    }

    /** The page goes to the tab, in the place of the shown one for a reload. */
    private void show(ScriptContext page) {
        if (replace && tab.historyHead >= 0) {
            tab.history[tab.historyHead] = page;
        } else {
            tab.pushPage(page);
        }
        canvas.pageShown(tab, page);
        tab.refreshCommands();
        tab.repaint();
    }

    /** Each image of the page, once, laid out again from its box when it came without a size. */
    private void loadImages(Parser parser) {
        ScriptContext page = parser.page;
        int total = page.list2.size();
        for (int i = 0; i < total && !stopped; i++) {
            String src = (String) page.list2.elementAt(i);
            if (page.list2.indexOf(src) < i || !src.startsWith("http")) {
                continue;
            }
            try {
                tab.setProgress(i + 1, total, (byte) 1);
                tab.refresh();
                byte[] data = fetch(src, null, false);
                Image image = Image.createImage(data, 0, data.length);
                short box = page.seconds[i];
                boolean sized = page.widths[box] > 0 && page.heights[box] > 0;
                parser.engine.addImage(src, image);
                if (!sized && page.parentIndex == -1) {
                    page.parentIndex = box;
                }
                tab.setProgress(i + 1, total, (byte) 2);
                parser.engine.flushPending();
                parser.engine.updateScrollPos();
                tab.updateRegion();
            } catch (Exception e) {
            } finally {
                close();
            }
        }
    }

    /** The body of target, after its redirects; finalUrl and contentType are the last response's. */
    private byte[] fetch(String target, byte[] post, boolean progress) throws IOException {
        for (int hop = 0; hop < 6; hop++) {
            String gateway = proxy != null ? proxy : canvas.property("proxy");
            String host = hostOf(target);
            if (gateway != null && gateway.length() > 0) {
                String path = target.substring(endOf(target, target.indexOf("//") + 2, "/?#"));
                connection = (HttpConnection) Connector.open("http://" + gateway + (path.startsWith("/") ? path : "/" + path));
                connection.setRequestProperty("X-Online-Host", host);
            } else {
                connection = (HttpConnection) Connector.open(target);
            }
            connection.setRequestMethod(post == null ? HttpConnection.GET : HttpConnection.POST);
            connection.setRequestProperty("User-Agent", canvas.userAgent);
            cookies.sendCookies(domainOf(host), null, connection);
            if (post != null) {
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                OutputStream out = connection.openOutputStream();
                out.write(post);
                out.close();
            }
            int code = connection.getResponseCode();
            cookies.readCookies(domainOf(host), target, connection);
            String location = connection.getHeaderField("Location");
            if (code >= 300 && code < 400 && location != null) {
                target = resolve(target, location);
                if (code != 307 && code != 308) {
                    post = null;
                }
                close();
                continue;
            }
            if (code >= 400) {
                throw new IOException(code + " " + connection.getResponseMessage());
            }
            finalUrl = target;
            contentType = connection.getType();
            long length = connection.getLength();
            input = new CountingInputStream(connection.openInputStream());
            if (length >= 0) {
                input = new LimitedInputStream(input, length);
            }
            return read(input, length, progress);
        }
        throw new IOException(target);
    }

    /** All of in, with the loading progress shown when progress is set. */
    private byte[] read(InputStream in, long length, boolean progress) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        for (int n; !stopped && (n = in.read(buffer, 0, buffer.length)) > 0;) {
            out.write(buffer, 0, n);
            if (progress) {
                tab.setProgress(out.size(), (int) (length > 0 ? length : out.size() + 4096), (byte) (type == 1 ? 3 : 0));
                tab.refresh();
            }
        }
        if (stopped) {
            throw new IOException();
        }
        in.close();
        return out.toByteArray();
    }

    private void close() {
        try {
            if (input != null) {
                input.close();
            }
        } catch (IOException e) {
        }
        try {
            if (connection != null) {
                connection.close();
            }
        } catch (IOException e) {
        }
        input = null;
        connection = null;
    }

    /** The charset the type names, else the one a meta tag or XML declaration names, else UTF-8. */
    static String charset(String mime, byte[] data) {
        String name = parameter(mime, "charset=");
        if (name == null) {
            String head = new String(data, 0, Math.min(data.length, 1024)).toLowerCase();
            name = parameter(head, "charset=");
            if (name == null && head.startsWith("<?xml")) {
                name = parameter(head, "encoding=");
            }
        }
        return name == null ? "UTF-8" : name;
    }

    private static String parameter(String s, String key) {
        int at = s.indexOf(key);
        if (at < 0) {
            return null;
        }
        at += key.length();
        while (at < s.length() && (s.charAt(at) == '"' || s.charAt(at) == '\'')) {
            at++;
        }
        int end = at;
        while (end < s.length() && " \t;\"'>/?".indexOf(s.charAt(end)) < 0) {
            end++;
        }
        return end > at ? s.substring(at, end) : null;
    }

    static String text(byte[] data, String charset) throws IOException {
        try {
            return new String(data, charset);
        } catch (IOException e) {
            return new String(data, "UTF-8");
        }
    }

    /** The host and port of an http address. */
    static String hostOf(String url) {
        int start = url.indexOf("//") + 2;
        int end = start;
        while (end < url.length() && "/?#".indexOf(url.charAt(end)) < 0) {
            end++;
        }
        return url.substring(start, end);
    }

    private static String domainOf(String host) {
        int colon = host.indexOf(':');
        return colon < 0 ? host : host.substring(0, colon);
    }

    /**
     * ref read against the address base: an address with a scheme stays as it is, others take
     * base's scheme, host, path and query as far as they leave them out; "." and ".." steps of the
     * path are resolved.
     */
    public static String resolve(String base, String ref) {
        ref = ref == null ? "" : ref.trim();
        int colon = ref.indexOf(':');
        if (base == null || colon > 0 && endOf(ref, 0, "/?#") > colon) {
            return ref;
        }
        int hash = base.indexOf('#');
        base = hash < 0 ? base : base.substring(0, hash);
        if (ref.length() == 0 || ref.startsWith("#")) {
            return base + ref;
        }
        int query = endOf(base, 0, "?");
        if (ref.startsWith("?")) {
            return base.substring(0, query) + ref;
        }
        int scheme = base.indexOf("//") + 2;
        if (ref.startsWith("//")) {
            return base.substring(0, scheme - 2) + ref;
        }
        int root = endOf(base, scheme, "/?");
        String folder = base.substring(root, query);
        folder = folder.substring(0, folder.lastIndexOf('/') + 1);
        String path = ref.startsWith("/") ? ref : (folder.length() == 0 ? "/" : folder) + ref;
        int end = endOf(path, 0, "?#");
        String[] steps = Util.split(path.substring(0, end), "/");
        Vector kept = new Vector();
        for (int i = 1; i < steps.length; i++) {
            if ("..".equals(steps[i]) && kept.size() > 0) {
                kept.removeElementAt(kept.size() - 1);
            } else if (!"..".equals(steps[i]) && !".".equals(steps[i])) {
                kept.addElement(steps[i]);
            }
            if (i == steps.length - 1 && ("..".equals(steps[i]) || ".".equals(steps[i]))) {
                kept.addElement("");
            }
        }
        StringBuffer out = new StringBuffer(base.substring(0, root));
        for (int i = 0; i < kept.size(); i++) {
            out.append('/').append(kept.elementAt(i));
        }
        return (kept.size() == 0 ? out.append('/') : out).append(path.substring(end)).toString();
    }

    private static int endOf(String s, int from, String stops) {
        int end = from;
        while (end < s.length() && stops.indexOf(s.charAt(end)) < 0) {
            end++;
        }
        return end;
    }

    /** A form value in application/x-www-form-urlencoded, its text in UTF-8. */
    public static String encode(String value) {
        StringBuffer out = new StringBuffer();
        byte[] bytes = Util.stringToBytes(value == null ? "" : value);
        for (int i = 0; i < bytes.length; i++) {
            int b = bytes[i] & 0xFF;
            if (b >= 'a' && b <= 'z' || b >= 'A' && b <= 'Z' || b >= '0' && b <= '9' || "-_.*".indexOf(b) >= 0) {
                out.append((char) b);
            } else if (b == ' ') {
                out.append('+');
            } else {
                out.append('%').append("0123456789ABCDEF".charAt(b >> 4)).append("0123456789ABCDEF".charAt(b & 15));
            }
        }
        return out.toString();
    }
}
