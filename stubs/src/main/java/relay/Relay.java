// Stand-in for ZEPHYR's relay server (the machine fx reaches the web through): a small HTTP server
// on this machine. For each request the phone posts it fetches the real page, turns its HTML into
// the record stream MapData reads (text runs, links, images, rules, coloured boxes, the header and
// properties) laid out as a flow for the phone to wrap, and serves the page's images by key
// ("src#w,h", scaled). Cookies pass through: the phone's Cookie header goes to the site, the site's
// Set-Cookie headers come back. Start: java relay.Relay [port [pid to outlive no longer]].
package relay;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;
import org.jsoup.nodes.TextNode;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public final class Relay {
    private final HttpServer server;
    private final Map<String, BufferedImage> images = new ConcurrentHashMap<>();

    public Relay(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(java.net.InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** Arguments: the port, and the id of a process whose end ends the relay too. */
    public static void main(String[] args) throws Exception {
        Relay relay = new Relay(args.length > 0 ? Integer.parseInt(args[0]) : 18075);
        System.out.println("ZEPHYR relay on port " + relay.port() + " of this machine");
        while (args.length > 1 && new java.io.File("/proc/" + args[1]).exists()) {
            Thread.sleep(1000);
        }
        if (args.length > 1) {
            System.exit(0);
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            byte[] answer;
            String query = ex.getRequestURI().getRawQuery();
            if (ex.getRequestURI().getPath().equals("/file") && query != null) {
                file(ex, form(query));
                return;
            }
            if (ex.getRequestURI().getPath().equals("/img") && query != null) {
                answer = image(decode(query.substring(query.indexOf('=') + 1)));
                ex.getResponseHeaders().set("Content-Type", "image/png");
            } else if ("POST".equals(ex.getRequestMethod())) {
                answer = page(ex, form(new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8)));
                ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
            } else {
                answer = "ZEPHYR relay".getBytes(StandardCharsets.UTF_8);
            }
            ex.sendResponseHeaders(200, answer.length);
            ex.getResponseBody().write(answer);
        } catch (Exception e) {
            ex.sendResponseHeaders(500, -1);
        }
        ex.close();
    }

    private static Map<String, List<String>> form(String body) {
        Map<String, List<String>> fields = new ConcurrentHashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                fields.computeIfAbsent(decode(pair.substring(0, eq)), k -> new ArrayList<>()).add(decode(pair.substring(eq + 1)));
            }
        }
        return fields;
    }

    private static String one(Map<String, List<String>> fields, String name) {
        List<String> v = fields.get(name);
        return v == null || v.isEmpty() ? "" : v.get(0);
    }

    /** Fetches the page the phone asks for and answers it as a record stream. */
    private byte[] page(HttpExchange ex, Map<String, List<String>> fields) throws IOException {
        String url = one(fields, "url");
        int width = Math.max(40, Integer.parseInt(one(fields, "width").isEmpty() ? "170" : one(fields, "width")));
        StringBuilder params = new StringBuilder();
        for (String p : fields.getOrDefault("param", new ArrayList<>())) {
            int eq = p.indexOf('=');
            params.append(params.length() > 0 ? "&" : "").append(encode(p.substring(0, Math.max(0, eq))))
                  .append('=').append(encode(p.substring(eq + 1)));
        }
        if (url.isEmpty() && param(fields, "command").equals("download")) {
            return download(ex, param(fields, "url"), param(fields, "ref"), width);
        }
        if (url.isEmpty()) {
            return new Stream(width).message("ZEPHYR", "The relay has no command " + params + ".", "");
        }
        if (url.indexOf("://") < 0) {
            url = "http://" + url;
        }
        boolean post = "POST".equalsIgnoreCase(one(fields, "method"));
        String body = one(fields, "postData").isEmpty() ? params.toString() : one(fields, "postData");
        if (!post && params.length() > 0) {
            url += (url.indexOf('?') < 0 ? "?" : "&") + params;
        }
        HttpURLConnection c;
        byte[] data;
        try {
            c = (HttpURLConnection) new URL(url).openConnection();
            c.setRequestProperty("User-Agent", "ZEPHYR relay");
            String cookie = ex.getRequestHeaders().getFirst("Cookie");
            if (cookie != null) {
                c.setRequestProperty("Cookie", cookie);
            }
            if (!one(fields, "referer").isEmpty()) {
                c.setRequestProperty("Referer", one(fields, "referer"));
            }
            if (post) {
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                c.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
            }
            int code = c.getResponseCode();
            data = readAll(code >= 400 ? c.getErrorStream() : c.getInputStream());
        } catch (IOException e) {
            return new Stream(width).message("Error", "Cannot reach " + url + ": " + e, "error");
        }
        List<String> cookies = c.getHeaderFields().get("Set-Cookie");
        for (int i = 0; cookies != null && i < cookies.size() && i < 16; i++) {
            ex.getResponseHeaders().add("Set-Cookie", cookies.get(i));
        }
        String finalUrl = c.getURL().toString();
        String type = c.getContentType() == null ? "text/html" : c.getContentType();
        Stream out = new Stream(width);
        out.properties.put("url", finalUrl);
        if (type.startsWith("image/")) {
            out.image(finalUrl, true, null, null);
            return out.finish(finalUrl.substring(finalUrl.lastIndexOf('/') + 1), "");
        }
        if (!type.contains("html")) {
            out.text(new String(data, StandardCharsets.UTF_8), true);
            return out.finish(finalUrl, "");
        }
        Document doc = Jsoup.parse(new ByteArrayInputStream(data), null, finalUrl);
        Element refresh = doc.selectFirst("meta[http-equiv=refresh]");
        if (refresh != null) {
            String content = refresh.attr("content");
            int at = content.toLowerCase().indexOf("url=");
            out.properties.put("refresh", content.split(";")[0].trim() + (at < 0 ? "" : ";" + resolve(finalUrl, content.substring(at + 4).trim())));
        }
        out.walk(doc.body(), new Style());
        return out.finish(doc.title(), "");
    }

    /** The value of a parameter the phone passed (each a "param" field of key=value), or "". */
    private static String param(Map<String, List<String>> fields, String key) {
        for (String p : fields.getOrDefault("param", new ArrayList<>())) {
            if (p.startsWith(key + "=")) {
                return p.substring(key.length() + 1);
            }
        }
        return "";
    }

    /**
     * The download command: a page of type "download" naming the file (from the site's
     * Content-Disposition, else the URL's last segment), its site's host, and the address on this
     * relay the phone gets it from.
     */
    private byte[] download(HttpExchange ex, String url, String ref, int width) throws IOException {
        String name = url.replaceAll("[?#].*", "").replaceAll(".*/", "");
        long size;
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            c.setRequestProperty("User-Agent", "ZEPHYR relay");
            String cd = c.getHeaderField("Content-Disposition");
            if (cd != null && cd.contains("filename=")) {
                name = cd.substring(cd.indexOf("filename=") + 9).replace("\"", "").replaceAll(";.*", "").trim();
            }
            size = c.getContentLengthLong();
            c.disconnect();
        } catch (IOException e) {
            return new Stream(width).message("Error", "Cannot reach " + url + ": " + e, "error");
        }
        Stream out = new Stream(width);
        out.properties.put("file", "http://" + ex.getRequestHeaders().getFirst("Host") + "/file?u=" + encode(url) + "&ref=" + encode(ref));
        out.properties.put("name", name.isEmpty() ? new URL(url).getHost() : name);
        out.properties.put("host", new URL(url).getHost());
        return out.message(name, name + " (" + size + " bytes)", "download");
    }

    /**
     * The file of a download command, fetched from its site for real; the phone's Range is passed on,
     * so that a stopped download goes on where it ended.
     */
    private static void file(HttpExchange ex, Map<String, List<String>> query) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(one(query, "u")).openConnection();
        c.setRequestProperty("User-Agent", "ZEPHYR relay");
        for (String h : new String[] {"Range", "Cookie"}) {
            if (ex.getRequestHeaders().getFirst(h) != null) {
                c.setRequestProperty(h, ex.getRequestHeaders().getFirst(h));
            }
        }
        if (!one(query, "ref").isEmpty()) {
            c.setRequestProperty("Referer", one(query, "ref"));
        }
        int code = c.getResponseCode();
        long length = c.getContentLengthLong();
        InputStream in = code >= 400 ? c.getErrorStream() : c.getInputStream();
        ex.sendResponseHeaders(code, length == 0 || in == null ? -1 : Math.max(0, length));
        byte[] buf = new byte[8192];
        for (int n; in != null && (n = in.read(buf)) > 0;) {
            ex.getResponseBody().write(buf, 0, n);
        }
        ex.close();
    }

    private static String resolve(String base, String link) {
        try {
            return new URL(new URL(base), link).toString();
        } catch (IOException e) {
            return link;
        }
    }

    /** The image under key "src#w,h", scaled to w x h, as PNG. */
    private byte[] image(String key) throws IOException {
        int hash = key.lastIndexOf('#');
        String[] size = key.substring(hash + 1).split(",");
        BufferedImage src = load(key.substring(0, hash));
        int w = Integer.parseInt(size[0]);
        int h = Integer.parseInt(size[1]);
        BufferedImage scaled = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = scaled.createGraphics();
        g.drawImage(src, 0, 0, w, h, null);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(scaled, "png", out);
        return out.toByteArray();
    }

    private BufferedImage load(String src) throws IOException {
        BufferedImage img = images.get(src);
        if (img == null) {
            try (InputStream in = new URL(src).openStream()) {
                img = ImageIO.read(in);
            }
            if (img == null) {
                throw new IOException("not an image: " + src);
            }
            images.put(src, img);
        }
        return img;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (in != null) {
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0;) {
                out.write(buf, 0, n);
            }
            in.close();
        }
        return out.toByteArray();
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }

    private static String encode(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }

    /** The text style in force at a node. */
    private static final class Style implements Cloneable {
        int style;       // bold 1, italic 2, underlined 4
        int size;        // small 8, medium 0, large 16
        int color = -1;
        int box = -1;
        String link;
        int linkStart = -1;

        Style copy() {
            try {
                return (Style) clone();
            } catch (CloneNotSupportedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** The records of one page, as MapData reads them. */
    private final class Stream {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        final DataOutputStream out = new DataOutputStream(bytes);
        final Map<String, String> properties = new java.util.LinkedHashMap<>();
        final int width;
        int items;
        int boxes;
        boolean block = true;

        Stream(int width) {
            this.width = width;
        }

        byte[] message(String title, String text, String type) throws IOException {
            text(text, true);
            return finish(title, type);
        }

        void walk(Element e, Style style) throws IOException {
            String tag = e.tagName();
            if (tag.equals("script") || tag.equals("style") || tag.equals("head") || tag.equals("noscript")
                    || tag.equals("select") || tag.equals("textarea") || tag.equals("option")) {
                return;
            }
            boolean isBlock = e.isBlock() || tag.equals("br") || tag.equals("li") || tag.equals("tr");
            if (isBlock) {
                block = true;
            }
            Style s = style.copy();
            if (tag.matches("h[1-3]")) {
                s.style |= 1;
                s.size = 16;
            } else if (tag.matches("h[4-6]|b|strong|th")) {
                s.style |= 1;
            } else if (tag.equals("i") || tag.equals("em")) {
                s.style |= 2;
            } else if (tag.equals("u")) {
                s.style |= 4;
            } else if (tag.equals("small")) {
                s.size = 8;
            } else if (tag.equals("big")) {
                s.size = 16;
            }
            int color = color(e.hasAttr("color") ? e.attr("color") : css(e, "color"));
            if (color >= 0) {
                s.color = color;
            }
            int background = color(e.hasAttr("bgcolor") ? e.attr("bgcolor") : css(e, "background-color"));
            if (background < 0) {
                background = color(css(e, "background"));
            }
            if (background >= 0 && e != e.ownerDocument().body()) {
                out.writeByte(7);
                out.writeInt(0);
                out.writeInt(0);
                out.writeInt(0);
                out.writeInt(0);
                out.writeInt(background);
                s.box = boxes++;
            }
            if (tag.equals("a") && e.hasAttr("href") && !e.attr("href").startsWith("javascript:")) {
                s.link = e.absUrl("href").isEmpty() ? e.attr("href") : e.absUrl("href");
                s.linkStart = items;
            }
            if (tag.equals("hr")) {
                out.writeByte(2);
                out.writeInt(width);
                out.writeInt(0);
                out.writeInt(0);
                out.writeInt(0);
                out.writeInt(0x999999);
                items++;
                block = true;
                return;
            }
            if (tag.equals("img")) {
                image(e.absUrl("src"), block, e, s);
                return;
            }
            for (Node child : e.childNodes()) {
                if (child instanceof TextNode) {
                    String text = ((TextNode) child).text().replaceAll("\\s+", " ");
                    if (block) {
                        text = text.trim();
                    }
                    if (!text.trim().isEmpty() || !block && !text.isEmpty()) {
                        textItem(text, s);
                    }
                } else if (child instanceof Element) {
                    walk((Element) child, s);
                }
            }
            if (s.link != null && style.link == null && items > s.linkStart) {
                out.writeByte(3);
                out.writeInt(s.linkStart);
                out.writeInt(items - s.linkStart);
                out.writeUTF(s.link);
            }
            if (isBlock) {
                block = true;
            }
        }

        void text(String text, boolean asBlock) throws IOException {
            for (String line : text.split("\n")) {
                block = asBlock;
                textItem(line, new Style());
            }
        }

        void textItem(String text, Style s) throws IOException {
            out.writeByte(1);
            out.writeUTF(text);
            out.writeInt(0);
            out.writeInt(s.style);
            out.writeInt(s.size);
            out.writeInt(0);
            out.writeInt(s.link != null ? 1 : 0);
            out.writeInt(block ? 0 : 1);
            out.writeInt(0);
            out.writeInt(s.color);
            box(s);
            items++;
            block = false;
        }

        /** An image sized from its attributes or its picture, no wider than the screen. */
        void image(String src, boolean asBlock, Element e, Style s) throws IOException {
            int w = e == null ? -1 : number(e.attr("width"));
            int h = e == null ? -1 : number(e.attr("height"));
            if (w <= 0 || h <= 0) {
                try {
                    BufferedImage img = load(src);
                    w = w > 0 ? w : h > 0 ? img.getWidth() * h / img.getHeight() : img.getWidth();
                    h = h > 0 ? h : img.getHeight() * w / img.getWidth();
                } catch (IOException | RuntimeException x) {
                    w = 16;
                    h = 16;
                }
            }
            if (w > width) {
                h = h * width / w;
                w = width;
            }
            out.writeByte(8);
            out.writeUTF(src);
            out.writeInt(w);
            out.writeInt(Math.max(1, h));
            out.writeInt(asBlock ? 0 : 1);
            out.writeInt(0);
            out.writeUTF(e == null ? "" : e.attr("alt"));
            if (s != null) {
                box(s);
            }
            items++;
            block = false;
        }

        void box(Style s) throws IOException {
            if (s.box >= 0) {
                out.writeByte(9);
                out.writeInt(items);
                out.writeInt(s.box);
            }
        }

        byte[] finish(String title, String type) throws IOException {
            out.writeByte(6);
            out.writeUTF(title == null ? "" : title);
            for (int i = 0; i < 6; i++) {
                out.writeInt(0);
            }
            out.writeBoolean(false);
            out.writeUTF(type);
            for (Map.Entry<String, String> p : properties.entrySet()) {
                out.writeByte(5);
                out.writeUTF(p.getKey());
                out.writeUTF(p.getValue());
            }
            out.writeByte(-1);
            ByteArrayOutputStream all = new ByteArrayOutputStream();
            DataOutputStream head = new DataOutputStream(all);
            head.writeUTF(title == null ? "" : title);
            all.write(bytes.toByteArray());
            return all.toByteArray();
        }
    }

    private static String css(Element e, String property) {
        for (String decl : e.attr("style").split(";")) {
            int colon = decl.indexOf(':');
            if (colon > 0 && decl.substring(0, colon).trim().equalsIgnoreCase(property)) {
                return decl.substring(colon + 1).trim();
            }
        }
        return "";
    }

    private static final String[][] NAMES = {{"black", "000000"}, {"white", "ffffff"}, {"red", "ff0000"},
        {"green", "008000"}, {"blue", "0000ff"}, {"yellow", "ffff00"}, {"gray", "808080"}, {"grey", "808080"},
        {"silver", "c0c0c0"}, {"navy", "000080"}, {"orange", "ffa500"}, {"purple", "800080"}, {"maroon", "800000"}};

    /** An HTML colour (#rgb, #rrggbb or a common name) as RGB, or -1. */
    private static int color(String value) {
        value = value.trim().toLowerCase();
        for (String[] n : NAMES) {
            if (value.equals(n[0])) {
                value = "#" + n[1];
            }
        }
        if (value.matches("#[0-9a-f]{3}")) {
            value = "#" + value.charAt(1) + value.charAt(1) + value.charAt(2) + value.charAt(2) + value.charAt(3) + value.charAt(3);
        }
        return value.matches("#[0-9a-f]{6}") ? Integer.parseInt(value.substring(1), 16) : -1;
    }

    private static int number(String value) {
        try {
            return Integer.parseInt(value.trim().replace("px", ""));
        } catch (NumberFormatException e) {
            return -1;
        }
    }
}
