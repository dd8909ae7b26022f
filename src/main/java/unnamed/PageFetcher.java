package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Loads one page into a tab, on its own thread: the tab holds it as its listener while it loads,
 * and stopping the tab (clearBusy) drops the connection. A page comes over HTTP, GET or POST,
 * directly or through a WAP gateway (host:port, the target host in X-Online-Host): the proxy of the
 * settings while their Network is WAP Proxy, else the "proxy" app property. It goes with the
 * settings' User-Agent and the cookies of BrowserCanvas.cookies; redirects are followed and the
 * body is read as its charset says, counted into BrowserCanvas.totalRead and limited to its
 * Content-Length; with Twi-Request on, a page whose request gets no answer is asked for once
 * more. "ext:" addresses are the app's own pages, read from its resources, and "file:" ones the
 * phone's files. The parsed page is pushed to the tab, then its images are loaded and laid in one
 * by one. A pre-load fetches a link's page into the tab's cache instead, quietly; with Pre-Load
 * "Text" its images load when it shows. A response that is no page, a file or an OMA download
 * descriptor, goes to the canvas's download.
 */
public class PageFetcher implements Runnable {

    private final BrowserCanvas canvas;
    private final PageView tab;
    private String url;
    private byte[] body;
    private final byte type;
    private final boolean replace;
    /** Set for a pre-load while it runs: the page goes to the tab's cache, with its images when the pre-load setting says so. */
    volatile boolean preload = false;
    private volatile boolean stopped = false;
    private HttpConnection connection = null;
    private InputStream input = null;
    /** The server answered a request of this load, whatever its status. */
    private boolean answered = false;
    /** The address and type of the last response, such as "text/html; charset=utf-8". */
    private String finalUrl = null, contentType = null;
    /** The parsers of a page pre-loaded as text (Pre-Load "Text"), whose images wait until it shows. */
    private Vector waiting = null;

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
        if (preload) {
            new Thread(this).start();
            return;
        }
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

    /** The page pre-loaded as text shows in its tab: its images load now, as a page's do. */
    void loadImagesNow() {
        preload = stopped = false;
        start();
    }

    public void run() {
        String requested = url;
        try {
            if (waiting != null) {
                for (int i = 0; i < waiting.size(); i++) {
                    loadImages((Parser) waiting.elementAt(i));
                }
                return;
            }
            String text;
            byte mode = 0;
            if (url.startsWith("ext:")) {
                text = text(read(getClass().getResourceAsStream("/" + url.substring(4) + ".html"), -1, false), "UTF-8");
            } else if (url.startsWith("file:")) {
                FileAccess file = FileAccess.forPhone();
                file.open(url, Connector.READ);
                try {
                    byte[] data = read(file.openInputStream(), -1, false);
                    text = text(data, charset("", data));
                } finally {
                    file.close();
                }
                mode = (byte) (url.endsWith(".wml") ? 1 : 0);
                // A file that is no page shows its text as it is.
                if (mode == 0 && !url.endsWith(".htm") && !url.endsWith(".html") && !url.endsWith(".xhtml")) {
                    text = preformatted(text);
                }
            } else {
                byte[] data;
                try {
                    data = fetch(url, body, !preload);
                } catch (IOException e) {
                    // Twi-Request: a request that got no answer is sent once more before its error shows.
                    if (!RecordStoreUtil.twiRequest || stopped || answered) {
                        throw e;
                    }
                    close();
                    data = fetch(url, body, !preload);
                }
                url = finalUrl;
                String mime = contentType == null ? "" : contentType.toLowerCase();
                if (data == null || mime.startsWith(DESCRIPTOR)) {
                    canvas.download(tab, url, data == null ? null : text(data, charset(mime, data)));
                    return;
                }
                mode = (byte) (mime.indexOf("wml") >= 0 ? 1 : 0);
                text = text(data, charset(mime, data));
            }
            Vector parsers = new Vector();
            ScriptContext page = parse(text, mode, parsers);
            if (stopped) {
                return;
            }
            if (preload && RecordStoreUtil.preloadType != 2) {
                // Pre-Load "Text": the page's images, if it has any, are asked for once it shows (BrowserCanvas.load).
                waiting = parsers;
                for (int i = 0; i < parsers.size() && page.handler == null; i++) {
                    page.handler = ((Parser) parsers.elementAt(i)).page.imageUrls.size() > 0 ? this : null;
                }
            }
            if (preload) {
                tab.putEntry(page, requested);
            } else {
                show(page, true);
            }
            for (int i = 0; i < parsers.size() && waiting == null; i++) {
                loadImages((Parser) parsers.elementAt(i));
            }
        } catch (OutOfMemoryError e) {
            fail(null, 16);
        } catch (Exception e) {
            fail(e.getMessage() == null ? e.toString() : e.getMessage(), 2);
        } finally {
            close();
            if (!stopped && !preload) {
                tab.setMode((byte) 0);
            }
            canvas.flushRepaint();
            preload = false;
        }
    }

    /**
     * The page of text, its parsers added to parsers. With page segmentation on, a long page is
     * cut into segments: a container page (flags 1) holds a row {number, icon, segment} each, and
     * the column at its left shows and switches them.
     */
    private ScriptContext parse(String text, byte mode, Vector parsers) throws Exception {
        Vector parts = segments(RecordStoreUtil.pageSegmentation ? text : "");
        if (parts.size() < 2) {
            Parser parser = new Parser(canvas, url, mode);
            parser.parse(text);
            parsers.addElement(parser);
            return parser.page;
        }
        ScriptContext container = new ScriptContext();
        container.url = url;
        container.mode = mode;
        container.flags = 1;
        container.parts = new Vector();
        for (int i = 0; i < parts.size(); i++) {
            Parser parser = new Parser(canvas, url, mode);
            parser.page.origin = new short[] { (short) (BrowserCanvas.contentWidth - BrowserCanvas.leftColumnWidth), 0 };
            parser.page.setOffset(BrowserCanvas.leftColumnWidth, 0);
            parser.parse((String) parts.elementAt(i));
            parsers.addElement(parser);
            container.title = container.title != null ? container.title : parser.page.title;
            container.parts.addElement(new Object[] { String.valueOf(i + 1), icon(String.valueOf(i + 1)), parser.page });
        }
        for (int i = 0; i < parts.size(); i++) {
            ((ScriptContext) ((Object[]) container.parts.elementAt(i))[2]).title = container.title;
        }
        return container;
    }

    /** A segment is cut before the first block tag once it holds SEGMENT characters, but not inside a form. */
    private static final int SEGMENT = 4000;
    private static final String[] CUTS = { "<p", "<div", "<br", "<li", "<tr", "<h", "<table" };

    /** The parts of a long page's source; one part for a short page, none for an empty one. */
    static Vector segments(String text) {
        Vector parts = new Vector();
        String lower = text.toLowerCase();
        int start = 0;
        for (int from = SEGMENT; from < text.length();) {
            int cut = text.length();
            for (int k = 0; k < CUTS.length; k++) {
                int at = lower.indexOf(CUTS[k], from);
                cut = at >= 0 && at < cut ? at : cut;
            }
            if (cut == text.length()) {
                break;
            }
            int tag = lower.lastIndexOf('<', cut);
            while (tag >= 0 && !lower.startsWith("<form", tag) && !lower.startsWith("</form", tag)) {
                tag = lower.lastIndexOf('<', tag - 1);
            }
            if (tag >= 0 && lower.startsWith("<form", tag)) {
                from = cut + 1;
                continue;
            }
            parts.addElement(text.substring(start, cut));
            start = cut;
            from = cut + SEGMENT;
        }
        if (text.length() > 0) {
            parts.addElement(text.substring(start));
        }
        return parts;
    }

    /** text in a pre block. */
    private static String preformatted(String text) {
        return "<pre>" + escape(text);
    }

    /** text with its & and < written as entities. */
    private static String escape(String text) {
        StringBuffer out = new StringBuffer();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            out.append(c == '&' ? "&amp;" : c == '<' ? "&lt;" : String.valueOf(c));
        }
        return out.toString();
    }

    /** A segment's row in the column: its number. */
    private static Image icon(String number) {
        Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
        Image image = Image.createImage(Math.max(BrowserCanvas.leftColumnWidth - 4, 8), font.getHeight() + 2);
        Graphics g = image.getGraphics();
        g.setColor(0xDCE6F2);
        g.fillRect(0, 0, image.getWidth(), image.getHeight());
        g.setColor(0x1B2F52);
        g.setFont(font);
        g.drawString(number, image.getWidth() / 2, 1, Graphics.TOP | Graphics.HCENTER);
        return image;
    }

    private void fail(String detail, int code) {
        if (stopped || preload) {
            return;
        }
        tab.setMode((byte) 0);
        String[] errors = canvas.messages(true);
        if (code == 2 && errors[1].length() > 0) {
            tab.showTextPopup(new String[] { errors[1], url, detail }, 1);
        } else if (code == 2) {
            // SKYLARK has no such message: it shows its error page.
            errorPage(detail);
        } else {
            tab.showMessage(code, null);
        }
    }

    /**
     * SKYLARK's error page, in the place of the page that could not be opened: the error, its
     * code and the hints, then links that go back, load the page again, open the start page and
     * search, as those commands of the menu do.
     */
    private void errorPage(String detail) {
        String[] m = WebClient.pageErrorMessages;
        StringBuffer html = new StringBuffer("<title>").append(m[10]).append("</title><b>").append(m[0]).append("</b><br>").append(m[1])
                .append(' ').append(escape(detail)).append("<p>").append(m[5]);
        for (int i = 2; i < 5; i++) {
            html.append("<br>").append(m[i]);
        }
        byte[] actions = { 12, 14, 1, 5 };
        html.append("<p>");
        for (int i = 0; i < actions.length; i++) {
            html.append("<a href=\"").append(BrowserCanvas.COMMAND).append(actions[i]).append("\">").append(m[6 + i]).append("</a> ");
        }
        try {
            show(parse(html.toString(), (byte) 0, new Vector()), false);
        } catch (Exception e) {
        }
    }

    /** The page goes to the tab, in the place of the shown one for a reload; a page the user visited goes to the history. */
    private void show(ScriptContext page, boolean visited) {
        if (replace && tab.historyHead >= 0) {
            tab.history[tab.historyHead] = page;
        } else {
            tab.pushPage(page);
        }
        if (visited) {
            canvas.pageShown(tab, page);
        } else {
            canvas.nameTab(tab);
        }
        tab.refreshCommands();
        tab.repaint();
    }

    /** Each image of the page, once, laid out again from its box when it came without a size. */
    private void loadImages(Parser parser) {
        ScriptContext page = parser.page;
        int total = page.imageUrls.size();
        for (int i = 0; i < total && !stopped; i++) {
            String src = (String) page.imageUrls.elementAt(i);
            if (page.imageUrls.indexOf(src) < i || !src.startsWith("http")) {
                continue;
            }
            try {
                if (!preload) {
                    tab.setProgress(i + 1, total, (byte) 1);
                    tab.refresh();
                }
                byte[] data = fetch(src, null, false);
                Image image = Image.createImage(data, 0, data.length);
                short box = page.imageBoxes[i];
                boolean sized = page.widths[box] > 0 && page.heights[box] > 0;
                parser.engine.addImage(src, image);
                if (!sized && page.relayoutStart == -1) {
                    page.relayoutStart = box;
                }
                parser.engine.flushPending();
                parser.engine.updateScrollPos();
                if (!preload) {
                    tab.setProgress(i + 1, total, (byte) 2);
                    tab.updateRegion();
                }
            } catch (Exception e) {
            } finally {
                close();
            }
        }
    }

    /** The type of an OMA download descriptor. */
    static final String DESCRIPTOR = "application/vnd.oma.dd+xml";

    /**
     * The body of target, after its redirects; finalUrl and contentType are the last response's.
     * A page load (progress) stops at a response that is no page and no download descriptor,
     * a file, which gives null.
     */
    private byte[] fetch(String target, byte[] post, boolean progress) throws IOException {
        for (int hop = 0; hop < 6; hop++) {
            String host = hostOf(target);
            connection = open(canvas, target);
            connection.setRequestMethod(post == null ? HttpConnection.GET : HttpConnection.POST);
            if (post != null) {
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                OutputStream out = connection.openOutputStream();
                out.write(post);
                out.close();
            }
            int code = connection.getResponseCode();
            answered = true;
            BrowserCanvas.cookies.readCookies(domainOf(host), target, connection);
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
            contentType = connection.getType();
            String type = contentType == null ? "" : contentType.toLowerCase();
            // An application descriptor (.jad) is text, but a file to install, not a page.
            boolean page = type.length() == 0 || type.indexOf("html") >= 0 || type.indexOf("wml") >= 0
                    || type.startsWith("text/") && !type.startsWith("text/vnd.sun.j2me");
            if (preload && !page && finalUrl == null) {
                // A pre-load takes pages only, not the files a link may lead to. Its page's pictures come after the
                // page's own response, which set finalUrl.
                throw new IOException(type);
            }
            finalUrl = target;
            if (progress && !page && !type.startsWith(DESCRIPTOR)) {
                return null;
            }
            long length = connection.getLength();
            input = new CountingInputStream(connection.openInputStream());
            if (length >= 0) {
                input = new LimitedInputStream(input, length);
            }
            return read(input, length, progress);
        }
        throw new IOException(target);
    }

    /**
     * A connection to target: through the WAP gateway (the settings' proxy while their Network is
     * WAP Proxy, else the "proxy" app property) or direct, with the app's User-Agent and cookies.
     */
    static HttpConnection open(BrowserCanvas canvas, String target) throws IOException {
        String gateway = SettingsUtil.useProxy() ? SettingsUtil.proxyAddress : canvas.property("proxy");
        String host = hostOf(target);
        HttpConnection http;
        if (gateway != null && gateway.length() > 0) {
            String path = target.substring(endOf(target, target.indexOf("//") + 2, "/?#"));
            http = (HttpConnection) Connector.open("http://" + gateway + (path.startsWith("/") ? path : "/" + path));
            http.setRequestProperty("X-Online-Host", host);
        } else {
            http = (HttpConnection) Connector.open(target);
        }
        http.setRequestProperty("User-Agent", canvas.userAgent);
        BrowserCanvas.cookies.sendCookies(domainOf(host), null, http);
        return http;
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

    /**
     * The fields of an OMA download descriptor that omaLabels 2 to 9 name: type, name, size,
     * vendor, objectURI, installNotifyURI, nextURL and installParam, each the text of the first
     * element of that name, trimmed, its entities read; null for a field it lacks. null for a
     * descriptor that is no media element or names no object to download.
     */
    static String[] descriptor(String xml) {
        String[] tags = { "type", "name", "size", "vendor", "objectURI", "installNotifyURI", "nextURL", "installParam" };
        String[] fields = new String[tags.length];
        for (int i = 0; i < tags.length; i++) {
            int start = xml.indexOf("<" + tags[i] + ">");
            int end = start < 0 ? -1 : xml.indexOf("</" + tags[i] + ">", start);
            if (end > 0) {
                fields[i] = Parser.decode(xml.substring(start + tags[i].length() + 2, end).trim());
            }
        }
        return xml.indexOf("<media") < 0 || fields[4] == null || fields[4].length() == 0 ? null : fields;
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
        return encode(value, true);
    }

    /** value's UTF-8 bytes, all but letters, digits and -_.* as %XX; a space is + in a form, %20 elsewhere. */
    public static String encode(String value, boolean form) {
        StringBuffer out = new StringBuffer();
        byte[] bytes = Util.stringToBytes(value == null ? "" : value);
        for (int i = 0; i < bytes.length; i++) {
            int b = bytes[i] & 0xFF;
            if (b >= 'a' && b <= 'z' || b >= 'A' && b <= 'Z' || b >= '0' && b <= '9' || "-_.*".indexOf(b) >= 0) {
                out.append((char) b);
            } else if (b == ' ' && form) {
                out.append('+');
            } else {
                out.append('%').append("0123456789ABCDEF".charAt(b >> 4)).append("0123456789ABCDEF".charAt(b & 15));
            }
        }
        return out.toString();
    }
}
