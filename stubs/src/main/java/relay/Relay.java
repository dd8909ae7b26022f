// Stand-in for ZEPHYR's relay server (the machine fx reaches the web through): a small HTTP server
// on this machine. For each request the phone posts it fetches the real page, turns its HTML into
// the record stream MapData reads (text runs, links, images, rules, coloured boxes, the header and
// properties) laid out as a flow for the phone to wrap, and serves the page's images by key
// ("src#w,h", scaled, in the colours of the phone's image quality). The sites' cookies stay here, one
// jar per phone (the "sn" the phone sends). The phone's commands are done here too: favourites
// kept (uploadFavo/downloadFavo), pages and images saved to the phone's network disk (saveto), a
// zoomed image (fullimg), its cookies cleared (delck), an account made or told again (signup_subs,
// retrieve_password), and a search of the pages served. What is kept lies under
// <user.home>/relay/<sn>/. Start: java relay.Relay [port [pid to outlive no longer]].
package relay;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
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
    private final Map<String, java.net.CookieManager> jars = new ConcurrentHashMap<>();
    /** The pages served, newest last, each {title, text}: what the search looks through. */
    private final Map<String, String[]> served = java.util.Collections.synchronizedMap(new java.util.LinkedHashMap<String, String[]>() {
        protected boolean removeEldestEntry(Map.Entry<String, String[]> eldest) {
            return size() > 500;
        }
    });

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
            if (ex.getRequestURI().getPath().equals("/img") && query != null) {
                answer = image(decode(query.replaceAll("^k=|&.*$", "")), query.matches(".*&q=\\d.*") ? query.charAt(query.indexOf("&q=") + 3) - '0' : 3);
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
        String sn = one(fields, "sn").isEmpty() ? ex.getRemoteAddress().getAddress().getHostAddress() : one(fields, "sn");
        Map<String, String> p = new java.util.HashMap<>();
        for (String pair : fields.getOrDefault("param", new ArrayList<>())) {
            p.put(pair.substring(0, Math.max(0, pair.indexOf('='))), pair.substring(pair.indexOf('=') + 1));
        }
        String command = url.startsWith("http://command/") ? url.substring(url.indexOf("command=") + 8) : p.getOrDefault("command", "");
        byte[] done = command.isEmpty() ? null : command(command, p, sn, new Stream(width));
        if (done != null) {
            return done;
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
        java.net.CookieManager jar = jars.computeIfAbsent(sn, k -> new java.net.CookieManager(null, java.net.CookiePolicy.ACCEPT_ALL));
        try {
            URL target = new URL(url);
            // Redirects are followed here, so that the cookies each answer sets are kept and sent on.
            for (int hop = 0;; hop++) {
                c = (HttpURLConnection) target.openConnection();
                c.setInstanceFollowRedirects(false);
                c.setRequestProperty("User-Agent", "ZEPHYR relay");
                List<String> cookies = jar.get(target.toURI(), new java.util.HashMap<>()).get("Cookie");
                if (cookies != null && !cookies.isEmpty()) {
                    c.setRequestProperty("Cookie", String.join("; ", cookies));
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
                jar.put(target.toURI(), c.getHeaderFields());
                if (code / 100 != 3 || c.getHeaderField("Location") == null || hop == 5) {
                    data = readAll(code >= 400 ? c.getErrorStream() : c.getInputStream());
                    break;
                }
                target = new URL(target, c.getHeaderField("Location"));
                post = false;
            }
        } catch (IOException | java.net.URISyntaxException e) {
            return new Stream(width).message("Error", "Cannot reach " + url + ": " + e, "error");
        }
        String finalUrl = c.getURL().toString();
        String type = c.getContentType() == null ? "text/html" : c.getContentType();
        Stream out = new Stream(width);
        out.quality = one(fields, "quality").isEmpty() ? 3 : Integer.parseInt(one(fields, "quality"));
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
        served.put(finalUrl, new String[] {doc.title(), doc.text()});
        return out.finish(doc.title(), "");
    }

    /** The phone's command done here, answered as a page; null for a command this relay has not. */
    private byte[] command(String command, Map<String, String> p, String sn, Stream out) throws IOException {
        File dir = new File(new File(System.getProperty("user.home"), "relay"), sn.replaceAll("[^A-Za-z0-9._-]", "_"));
        File favorites = new File(dir, "favorites");
        File account = new File(dir, "account");
        dir.mkdirs();
        if (command.equals("uploadFavo")) {
            String data = p.getOrDefault("favoData", "");
            Files.write(favorites.toPath(), data.getBytes(StandardCharsets.UTF_8));
            out.text(data.split("`").length + " favorites kept for this phone.", true);
            return out.finish("Upload", "");
        } else if (command.equals("downloadFavo")) {
            if (!favorites.exists()) {
                return out.message("Download", "No favorites kept for this phone.", "");
            }
            String data = new String(Files.readAllBytes(favorites.toPath()), StandardCharsets.UTF_8);
            out.properties.put("favoData", data);
            for (String row : data.split("`")) {
                String[] f = (row + "|||").split("\\|", -1);
                if (f[2].isEmpty()) {
                    out.text("[" + f[0] + "]", true);
                } else {
                    out.link(f[0], f[2]);
                }
            }
            return out.finish("Download", "");
        } else if (command.equals("delck")) {
            java.net.CookieManager jar = jars.remove(sn);
            return out.message("Cookies", (jar == null ? 0 : jar.getCookieStore().getCookies().size()) + " cookies of this phone cleared.", "");
        } else if (command.equals("signup_subs") || command.equals("retrieve_password")) {
            if (!account.exists() && command.equals("signup_subs")) {
                String[] others = dir.getParentFile().list((d, name) -> new File(new File(d, name), "account").exists());
                String password = String.format("%06d", new java.security.SecureRandom().nextInt(1000000));
                Files.write(account.toPath(), ("user" + (others.length + 1) + "\n" + password).getBytes(StandardCharsets.UTF_8));
            }
            if (!account.exists()) {
                return out.message("Account", "This phone has no account yet.", "");
            }
            String[] a = new String(Files.readAllBytes(account.toPath()), StandardCharsets.UTF_8).split("\n");
            return out.message("Account", "User: " + a[0] + "\nPassword: " + a[1], "");
        } else if (command.equals("saveto")) {
            String url = p.getOrDefault("img_url", p.getOrDefault("link_url", p.getOrDefault("page_url", "")));
            File disk = new File(dir, "disk");
            disk.mkdirs();
            String name = url.replaceAll("[?#].*$", "").replaceAll("^.*/", "");
            name = name.isEmpty() ? "index.html" : name;
            for (int i = 2; new File(disk, name).exists(); i++) {
                name = name.replaceAll("^(\\d+-)?", i + "-");
            }
            try (InputStream in = new URL(url).openStream()) {
                Files.write(new File(disk, name).toPath(), readAll(in));
            } catch (IOException e) {
                return out.message("Error", "Cannot reach " + url + ": " + e, "error");
            }
            out.text("Saved to the network disk: " + name, true);
            for (File f : disk.listFiles()) {
                out.text(f.getName() + " " + f.length(), true);
            }
            return out.finish("Network disk", "");
        } else if (command.equals("fullimg")) {
            String url = p.getOrDefault("url", "");
            out.zoom = 1 + Integer.parseInt(p.getOrDefault("zoom", "0"));
            out.image(url, true, null, null);
            out.properties.put("url", url);
            return out.finish(url.substring(url.lastIndexOf('/') + 1), "");
        } else if (command.equals("startpage_search_en")) {
            String keyword = p.getOrDefault("keyword", "").toLowerCase();
            synchronized (served) {
                for (Map.Entry<String, String[]> page : served.entrySet()) {
                    if (!keyword.isEmpty() && (page.getValue()[0] + " " + page.getValue()[1]).toLowerCase().contains(keyword)) {
                        out.link(page.getValue()[0].isEmpty() ? page.getKey() : page.getValue()[0], page.getKey());
                    }
                }
            }
            if (out.items == 0) {
                out.text("Nothing found for " + keyword + ".", true);
            }
            return out.finish("Search: " + keyword, "");
        }
        return null;
    }

    private static String resolve(String base, String link) {
        try {
            return new URL(new URL(base), link).toString();
        } catch (IOException e) {
            return link;
        }
    }

    /**
     * The image under key "src#w,h", scaled to w x h, as PNG: in 3 bits a colour for the thumbnail
     * and low image quality (1, 2), in all 8 for normal and high (3, 4).
     */
    private byte[] image(String key, int quality) throws IOException {
        int hash = key.lastIndexOf('#');
        String[] size = key.substring(hash + 1).split(",");
        BufferedImage src = load(key.substring(0, hash));
        int w = Integer.parseInt(size[0]);
        int h = Integer.parseInt(size[1]);
        BufferedImage scaled = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = scaled.createGraphics();
        g.drawImage(src, 0, 0, w, h, null);
        g.dispose();
        int mask = quality < 3 ? 0xFFE0E0E0 : -1;
        for (int y = 0; y < h && mask != -1; y++) {
            for (int x = 0; x < w; x++) {
                scaled.setRGB(x, y, scaled.getRGB(x, y) & mask);
            }
        }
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
        int quality = 3;
        /** How many times its own size an image is drawn (fullimg), within the width. */
        int zoom = 1;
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

        /** A line that is a link. */
        void link(String text, String url) throws IOException {
            Style s = new Style();
            s.link = url;
            int at = items;
            block = true;
            textItem(text, s);
            out.writeByte(3);
            out.writeInt(at);
            out.writeInt(1);
            out.writeUTF(url);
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
                    w = w > 0 ? w : h > 0 ? img.getWidth() * h / img.getHeight() : img.getWidth() * zoom;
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
            if (quality == 1) {
                w = Math.max(1, w / 3);
                h = Math.max(1, h / 3);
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
