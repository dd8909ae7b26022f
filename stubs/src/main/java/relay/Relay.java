// Stand-in for ZEPHYR's relay server (the machine fx reaches the web through): a small HTTP server
// on this machine. For each request the phone posts it fetches the real page, turns its HTML into
// the record stream MapData reads (text runs, links, images, rules, coloured boxes, the header and
// properties) laid out as a flow for the phone to wrap, and serves the page's images by key
// ("src#w,h", scaled, in the colours of the phone's image quality). The sites' cookies stay here, one
// jar per phone (the "sn" the phone sends). Forms come as controls; a submit goes to the site, a file in it as
// multipart: one the phone uploaded here in chunks (/upload), or one of the network disk, a folder
// on this machine (-Drelay.disk, default .home/netdisk), whose files it also shows the phone
// (mdisk://<path>). A picture outside a link gets an "img:" anchor. Page scripts the phone reports
// (clientAction) are judged from their page's source; a keyword search goes to -Drelay.search. The phone's
// commands are done here: favourites kept (uploadFavo/downloadFavo), the item chosen saved to the
// network disk (saveto), an image zoomed (fullimg), its cookies cleared (delck), an account made or
// told again (signup_subs, retrieve_password); a phone's favourites and account lie under
// <user.home>/relay/<sn>/. The phone's settings that only the relay acts on come with each request:
// its flags (n no cookies, j JavaScript, r small screen render), the User-Agent to send (ua), images
// as JPEG (z=1, compression) and an answer taken in parts (Range, "Load content by session").
// Start: java relay.Relay [port [pid to outlive no longer]].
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
    /** The network disk. */
    final File disk = new File(System.getProperty("relay.disk", ".home/netdisk"));
    /** The serial this relay gives the phone for its uploads, the chunks still coming and the files stored, by "sn:session". */
    private final String serial = Long.toString(System.currentTimeMillis(), 36);
    private final Map<String, ByteArrayOutputStream> chunks = new ConcurrentHashMap<>();
    private final Map<String, Map.Entry<String, byte[]>> uploads = new ConcurrentHashMap<>();
    /** The pages served, by address: a page script the phone reports acts on the one it comes from. */
    private final Map<String, Document> served = new ConcurrentHashMap<>();
    /** Answers the phone takes a part a session ("Load content by session"), by its request, until the last part. */
    private final Map<String, byte[]> parts = new ConcurrentHashMap<>();

    public Relay(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(java.net.InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        // Requests are answered side by side: a download's two sessions come at once.
        server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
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
            int code = 200;
            String query = ex.getRequestURI().getRawQuery();
            if (ex.getRequestURI().getPath().equals("/file") && query != null) {
                file(ex, form(query));
                return;
            }
            if (ex.getRequestURI().getPath().equals("/img") && query != null) {
                boolean jpeg = query.contains("&z=1");
                answer = image(decode(query.replaceAll("^k=|&.*$", "")), query.matches(".*&q=\\d.*") ? query.charAt(query.indexOf("&q=") + 3) - '0' : 3, jpeg);
                ex.getResponseHeaders().set("Content-Type", jpeg ? "image/jpeg" : "image/png");
            } else if (ex.getRequestURI().getPath().equals("/upload") && query != null) {
                answer = upload(ex, query);
            } else if ("POST".equals(ex.getRequestMethod())) {
                String body = new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8);
                String range = ex.getRequestHeaders().getFirst("Range");
                answer = range != null && !range.startsWith("bytes=0-") ? parts.remove(body) : null;
                if (answer == null) {
                    answer = page(ex, form(body));
                }
                ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
                if (range != null) {
                    // The part of the answer the phone's session asks for; the rest waits for the next.
                    String[] at = range.replaceAll("[^0-9-]", "").split("-");
                    int from = Integer.parseInt(at[0]);
                    int to = Math.min(answer.length, at.length > 1 ? Integer.parseInt(at[1]) + 1 : answer.length);
                    if (to < answer.length) {
                        parts.put(body, answer);
                    }
                    ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (to - 1) + "/" + answer.length);
                    answer = java.util.Arrays.copyOfRange(answer, from, to);
                    code = 206;
                }
            } else {
                answer = "ZEPHYR relay".getBytes(StandardCharsets.UTF_8);
            }
            ex.sendResponseHeaders(code, answer.length);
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
        fields = script(fields);
        String url = one(fields, "url");
        int width = Math.max(40, Integer.parseInt(one(fields, "width").isEmpty() ? "170" : one(fields, "width")));
        StringBuilder params = new StringBuilder();
        for (String p : fields.getOrDefault("param", new ArrayList<>())) {
            int eq = p.indexOf('=');
            params.append(params.length() > 0 ? "&" : "").append(encode(p.substring(0, Math.max(0, eq))))
                  .append('=').append(encode(p.substring(eq + 1)));
        }
        if (url.isEmpty() && "mdisk".equals(value(fields, "command"))) {
            return diskList();
        }
        String sn = one(fields, "sn").isEmpty() ? ex.getRemoteAddress().getAddress().getHostAddress() : one(fields, "sn");
        if (url.isEmpty() && "download".equals(value(fields, "command"))) {
            return download(ex, value(fields, "url"), value(fields, "ref"), width, sn, fields);
        }
        byte[] done = url.isEmpty() && value(fields, "command") != null ? command(value(fields, "command"), fields, sn, new Stream(width)) : null;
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
        String flags = one(fields, "flags");
        boolean cookies = !flags.contains("n");
        String body = one(fields, "postData").isEmpty() ? params.toString() : one(fields, "postData");
        if (!post && params.length() > 0) {
            url += (url.indexOf('?') < 0 ? "?" : "&") + params;
        }
        String boundary = files(fields) ? "----relay" + System.nanoTime() : null;
        HttpURLConnection c = null;
        byte[] data = null;
        java.net.CookieManager jar = jar(sn);
        try {
            // A file of the network disk (mdisk://<its path there>) is read from the disk.
            URL target = url.startsWith("mdisk://") ? null : new URL(url);
            if (target == null) {
                data = Files.readAllBytes(new File(disk, url.substring(8)).toPath());
            }
            // Redirects are followed here, so that the cookies each answer sets are kept and sent on.
            for (int hop = 0; target != null; hop++) {
                c = (HttpURLConnection) target.openConnection();
                c.setInstanceFollowRedirects(false);
                c.setRequestProperty("User-Agent", agent(fields));
                if (cookies) {
                    cookies(jar, target, c);
                }
                if (!one(fields, "referer").isEmpty()) {
                    c.setRequestProperty("Referer", one(fields, "referer"));
                }
                if (post) {
                    c.setDoOutput(true);
                    c.setRequestProperty("Content-Type", boundary == null ? "application/x-www-form-urlencoded" : "multipart/form-data; boundary=" + boundary);
                    c.getOutputStream().write(boundary == null ? body.getBytes(StandardCharsets.UTF_8) : multipart(fields, boundary));
                }
                int code = c.getResponseCode();
                if (cookies) {
                    jar.put(target.toURI(), c.getHeaderFields());
                }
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
        String finalUrl = c == null ? url : c.getURL().toString();
        String type = c == null ? String.valueOf(java.net.URLConnection.guessContentTypeFromName(url))
                : c.getContentType() == null ? "text/html" : c.getContentType();
        Stream out = new Stream(width);
        out.quality = one(fields, "quality").isEmpty() ? 3 : Integer.parseInt(one(fields, "quality"));
        out.scripts = flags.contains("j");
        out.smallScreen = flags.contains("r");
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
        served.put(finalUrl, doc);
        Element refresh = doc.selectFirst("meta[http-equiv=refresh]");
        if (refresh != null) {
            String content = refresh.attr("content");
            int at = content.toLowerCase().indexOf("url=");
            out.properties.put("refresh", content.split(";")[0].trim() + (at < 0 ? "" : ";" + resolve(finalUrl, content.substring(at + 4).trim())));
        }
        out.walk(doc.body(), new Style());
        if (out.files) {
            String host = ex.getRequestHeaders().getFirst("Host");
            out.properties.put("pageInfo", "x|" + serial + "|" + (host == null ? "localhost" : host.replaceAll(":\\d+$", "")) + "," + port() + ",/upload");
        }
        return out.finish(doc.title(), "");
    }

    /** The value of the phone's field param "name=value", or null. */
    private static String value(Map<String, List<String>> fields, String name) {
        for (String p : fields.getOrDefault("param", new ArrayList<>())) {
            if (p.startsWith(name + "=")) {
                return p.substring(name.length() + 1);
            }
        }
        return null;
    }

    /**
     * What a page script does, as far as this stand-in can tell from its source without running it.
     * A request with clientAction=<name>.<event> acts on the element of the page it comes from (its
     * referer) that the name names (its name, id, or "c" and its place): a script that submits sends
     * the form the phone sent; one that sets the location opens that address; any other shows the
     * page again. The keyword search of http://command/command=startpage_search_en goes to the engine
     * relay.search names.
     */
    private Map<String, List<String>> script(Map<String, List<String>> fields) {
        List<String> params = fields.getOrDefault("param", new ArrayList<>());
        String url = one(fields, "url");
        String target = null;
        if (url.startsWith("http://command/")) {
            target = System.getProperty("relay.search", "https://html.duckduckgo.com/html/?q=") + encode(String.valueOf(value(fields, "keyword")));
        }
        String action = value(fields, "clientAction");
        Document doc = served.get(one(fields, "referer"));
        if (action != null && doc != null) {
            params.removeIf(p -> p.startsWith("clientAction="));
            String name = action.substring(0, Math.max(0, action.lastIndexOf('.')));
            Element e = null;
            for (Element x : doc.getAllElements()) {
                if (e == null && (name.equals(x.attr("name")) || name.equals(x.id()) || name.equals("c" + x.siblingIndex() + x.tagName()))) {
                    e = x;
                }
            }
            String code = e == null ? "" : e.attr("onclick") + e.attr("onchange") + e.attr("onblur");
            java.util.regex.Matcher go = java.util.regex.Pattern.compile("location(?:\\.href)?\\s*=\\s*['\"]([^'\"]+)").matcher(code);
            if (go.find()) {
                target = resolve(doc.location(), go.group(1));
            } else if (!code.contains("submit") || url.isEmpty()) {
                target = doc.location();
            }
        }
        if (target != null) {
            params.clear();
            fields.put("url", new ArrayList<>(java.util.Collections.singletonList(target)));
            fields.put("method", new ArrayList<>(java.util.Collections.singletonList("GET")));
        }
        return fields;
    }

    /** Whether the form names a file: one uploaded (file|upload://sn:session:n) or one of the disk (file|mdisk://id). */
    private static boolean files(Map<String, List<String>> fields) {
        for (String p : fields.getOrDefault("param", new ArrayList<>())) {
            if (p.contains("=file|")) {
                return true;
            }
        }
        return false;
    }

    /** The phone's form as multipart/form-data, each file it names as a file part. */
    private byte[] multipart(Map<String, List<String>> fields, String boundary) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (String p : fields.getOrDefault("param", new ArrayList<>())) {
            int eq = Math.max(0, p.indexOf('='));
            String value = p.substring(eq + 1);
            Map.Entry<String, byte[]> file = null;
            if (value.startsWith("file|upload://")) {
                file = uploads.get(value.substring(14, value.lastIndexOf(':')));
            } else if (value.startsWith("file|mdisk://")) {
                File f = new File(disk, value.substring(13));
                file = new java.util.AbstractMap.SimpleEntry<>(f.getName(), Files.readAllBytes(f.toPath()));
            }
            out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + p.substring(0, eq) + "\""
                    + (file == null ? "" : "; filename=\"" + file.getKey() + "\"\r\nContent-Type: application/octet-stream") + "\r\n\r\n")
                    .getBytes(StandardCharsets.UTF_8));
            out.write(file == null ? value.getBytes(StandardCharsets.UTF_8) : file.getValue());
            out.write("\r\n".getBytes(StandardCharsets.UTF_8));
        }
        out.write(("--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
        return out.toByteArray();
    }

    /**
     * One chunk of the phone's upload (FileUploader): sn, session, boundary, seq and end in the
     * query. The chunks of a file, joined, are the boundary line, a header (its length, 1, "filename"
     * and the file's name, as writeShort/writeByte/writeUTF), the data and the boundary line again.
     * At the last the file is stored; upload_rst says 1 (taken) or 0 (not of that form).
     */
    private byte[] upload(HttpExchange ex, String query) throws IOException {
        Map<String, List<String>> q = form(query);
        String key = one(q, "sn") + ":" + one(q, "session");
        ByteArrayOutputStream joined = chunks.computeIfAbsent(key, k -> new ByteArrayOutputStream());
        joined.write(readAll(ex.getRequestBody()));
        boolean ok = true;
        if ("1".equals(one(q, "end"))) {
            chunks.remove(key);
            byte[] all = joined.toByteArray();
            byte[] mark = ("\r\n" + one(q, "boundary") + "\r\n").getBytes(StandardCharsets.ISO_8859_1);
            int n = mark.length;
            ok = all.length >= 2 * n + 2 && java.util.Arrays.equals(java.util.Arrays.copyOf(all, n), mark)
                    && java.util.Arrays.equals(java.util.Arrays.copyOfRange(all, all.length - n, all.length), mark);
            if (ok) {
                java.io.DataInputStream in = new java.io.DataInputStream(new ByteArrayInputStream(all, n, all.length - n));
                int head = in.readUnsignedShort();
                ok = in.readByte() == 1 && in.readUTF().equals("filename");
                uploads.put(key, new java.util.AbstractMap.SimpleEntry<>(in.readUTF(), java.util.Arrays.copyOfRange(all, n + head, all.length - n)));
            }
        }
        ex.getResponseHeaders().set("upload_rst", ok ? "1" : "0");
        return new byte[0];
    }

    /** The network disk, a line a file or folder: type (0 folder, 1 file)|id (its path in the disk)|parent folder|name. */
    private byte[] diskList() {
        StringBuilder lines = new StringBuilder();
        list(disk, "", "", lines);
        return lines.toString().getBytes(StandardCharsets.UTF_8);
    }

    private static void list(File dir, String path, String parent, StringBuilder lines) {
        File[] files = dir.listFiles();
        java.util.Arrays.sort(files == null ? new File[0] : files);
        for (int i = 0; files != null && i < files.length; i++) {
            File f = files[i];
            lines.append(f.isDirectory() ? 0 : 1).append('|').append(path).append(f.getName()).append('|').append(parent).append('|')
                 .append(f.getName()).append('\n');
            if (f.isDirectory()) {
                list(f, path + f.getName() + "/", f.getName(), lines);
            }
        }
    }

    /**
     * The download command: a page of type "download" naming the file (from the site's
     * Content-Disposition, else the URL's last segment), its site's host, and the address on this
     * relay the phone gets it from, which names the phone's flags and User-Agent too.
     */
    private byte[] download(HttpExchange ex, String url, String ref, int width, String sn, Map<String, List<String>> fields) throws IOException {
        String name = url.replaceAll("[?#].*", "").replaceAll(".*/", "");
        long size;
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            c.setRequestProperty("User-Agent", agent(fields));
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
        out.properties.put("file", "http://" + ex.getRequestHeaders().getFirst("Host") + "/file?u=" + encode(url) + "&ref=" + encode(ref == null ? "" : ref)
                + "&sn=" + encode(sn) + "&flags=" + encode(one(fields, "flags")) + "&ua=" + encode(agent(fields)));
        out.properties.put("name", name.isEmpty() ? new URL(url).getHost() : name);
        out.properties.put("host", new URL(url).getHost());
        return out.message(name, name + " (" + size + " bytes)", "download");
    }

    /**
     * The file of a download command, fetched from its site for real with the phone's cookies (none
     * with Cookie off) and User-Agent; the phone's Range is passed on, so that a stopped download goes
     * on where it ended.
     */
    private void file(HttpExchange ex, Map<String, List<String>> query) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(one(query, "u")).openConnection();
        c.setRequestProperty("User-Agent", agent(query));
        if (ex.getRequestHeaders().getFirst("Range") != null) {
            c.setRequestProperty("Range", ex.getRequestHeaders().getFirst("Range"));
        }
        try {
            if (!one(query, "flags").contains("n")) {
                cookies(jar(one(query, "sn")), c.getURL(), c);
            }
        } catch (java.net.URISyntaxException e) {
            throw new IOException(e);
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

    /** The phone's Browser type and UA type: its ua field, empty for none. */
    private static String agent(Map<String, List<String>> fields) {
        return fields.containsKey("ua") ? one(fields, "ua") : "ZEPHYR relay";
    }

    /** The cookie jar of the phone. */
    private java.net.CookieManager jar(String sn) {
        return jars.computeIfAbsent(sn, k -> new java.net.CookieManager(null, java.net.CookiePolicy.ACCEPT_ALL));
    }

    /** The jar's cookies for the address, on the connection. */
    private static void cookies(java.net.CookieManager jar, URL target, HttpURLConnection c) throws IOException, java.net.URISyntaxException {
        List<String> cookies = jar.get(target.toURI(), new java.util.HashMap<>()).get("Cookie");
        if (cookies != null && !cookies.isEmpty()) {
            c.setRequestProperty("Cookie", String.join("; ", cookies));
        }
    }

    /** The phone's command done here, answered as a page; null for a command this relay has not. */
    private byte[] command(String command, Map<String, List<String>> fields, String sn, Stream out) throws IOException {
        File dir = new File(new File(System.getProperty("user.home"), "relay"), sn.replaceAll("[^A-Za-z0-9._-]", "_"));
        File favorites = new File(dir, "favorites");
        File account = new File(dir, "account");
        dir.mkdirs();
        if (command.equals("uploadFavo")) {
            String data = String.valueOf(value(fields, "favoData"));
            Files.write(favorites.toPath(), data.getBytes(StandardCharsets.UTF_8));
            return out.message("Upload", data.split("`").length + " favorites kept for this phone.", "");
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
            String url = value(fields, "img_url") != null ? value(fields, "img_url")
                    : value(fields, "link_url") != null ? value(fields, "link_url") : String.valueOf(value(fields, "page_url"));
            String name = url.replaceAll("[?#].*$", "").replaceAll("^.*/", "");
            name = name.isEmpty() ? "index.html" : name;
            for (int i = 2; new File(disk, name).exists(); i++) {
                name = name.replaceAll("^(\\d+-)?", i + "-");
            }
            try (InputStream in = new URL(url).openStream()) {
                disk.mkdirs();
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
            String url = String.valueOf(value(fields, "url"));
            out.zoom = 1 + Integer.parseInt(String.valueOf(value(fields, "zoom")));
            out.image(url, true, null, null);
            out.properties.put("url", url);
            return out.finish(url.substring(url.lastIndexOf('/') + 1), "");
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
     * The image under key "src#w,h", scaled to w x h, as PNG (JPEG for a phone that uses
     * compression): in 3 bits a colour for the thumbnail and low image quality (1, 2), in all 8 for
     * normal and high (3, 4).
     */
    private byte[] image(String key, int quality, boolean jpeg) throws IOException {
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
        if (jpeg) {
            // Use Compression: JPEG, which has no transparency.
            BufferedImage rgb = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
            rgb.createGraphics().drawImage(scaled, 0, 0, java.awt.Color.WHITE, null);
            scaled = rgb;
        }
        ImageIO.write(scaled, jpeg ? "jpg" : "png", out);
        return out.toByteArray();
    }

    private BufferedImage load(String src) throws IOException {
        BufferedImage img = images.get(src);
        if (img == null) {
            try (InputStream in = src.startsWith("mdisk://") ? Files.newInputStream(new File(disk, src.substring(8)).toPath()) : new URL(src).openStream()) {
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
        int form = -1;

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
        int forms;
        boolean files;
        boolean block = true;
        /** The phone's JavaScript: page scripts get hooks; without it a noscript's content shows. */
        boolean scripts = true;
        /** Small Screen Render: a table's cells each take a row of their own, not side by side. */
        boolean smallScreen;

        Stream(int width) {
            this.width = width;
        }

        byte[] message(String title, String text, String type) throws IOException {
            text(text, true);
            if (type.equals("error")) {
                text("Search:", true);
                control("text", "keyword", "", true, "ext:search/keyword", 16, 1, new Style());
                control("button", "", "Enter URL", false, "ext:input/url", 0, 1, new Style());
            }
            return finish(title, type);
        }

        void walk(Element e, Style style) throws IOException {
            if (control(e, style)) {
                return;
            }
            String tag = e.tagName();
            if (tag.equals("script") || tag.equals("style") || tag.equals("head") || tag.equals("noscript") && scripts
                    || tag.equals("select") || tag.equals("textarea") || tag.equals("option")) {
                return;
            }
            // A table's cells lie side by side, or with Small Screen Render each on a row of its own.
            boolean cell = tag.matches("td|th");
            boolean isBlock = e.isBlock() && !cell || tag.equals("br") || tag.equals("li") || tag.equals("tr") || cell && smallScreen;
            if (isBlock) {
                block = true;
            } else if (cell && e.elementSiblingIndex() > 0) {
                textItem(" ", style);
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
            if (tag.equals("form")) {
                String action = e.absUrl("action");
                out.writeByte(10);
                out.writeUTF(action.isEmpty() ? e.ownerDocument().location() : action);
                out.writeUTF(e.attr("method").equalsIgnoreCase("post") ? "POST" : "GET");
                s.form = forms++;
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
                anchor(s.linkStart, items - s.linkStart, s.link);
            }
            if (isBlock) {
                block = true;
            }
        }

        /**
         * A form control (input, select, textarea, button) as MapData reads it (11), a select's
         * options after it (12); a select's value is the name of the control whose value a choice
         * opens ("" none). A control with a script gets a name for it, and its form a hook
         * (a clientAction control) that sends "<name>.click", or ".blur" for text. A file input is
         * two controls of its name: a local file and one of the network disk.
         */
        boolean control(Element e, Style s) throws IOException {
            String tag = e.tagName();
            String kind = tag.equals("input") || tag.equals("button") ? e.attr("type").toLowerCase()
                    : tag.equals("select") ? (e.hasAttr("multiple") ? "select-multiple" : "select") : tag.equals("textarea") ? tag : null;
            if (kind == null || kind.equals("reset") || kind.equals("image")) {
                return kind != null;
            }
            if (kind.isEmpty()) {
                kind = tag.equals("button") ? "submit" : "text";
            }
            boolean text = !kind.matches("submit|button|checkbox|radio|select.*|file|hidden");
            String value = tag.equals("textarea") ? e.wholeText() : tag.equals("button") ? e.text()
                    : kind.equals("submit") && !e.hasAttr("value") ? "Submit" : e.attr("value");
            if (kind.equals("checkbox") || kind.equals("radio")) {
                value = e.hasAttr("value") ? value : "on";
            }
            String action = "";
            // A select whose change goes to the chosen value (a jump menu) names itself as the
            // control holding the address to open, its options' values made whole addresses.
            boolean jump = scripts && tag.equals("select") && e.attr("onchange").matches("(?s).*location.*value.*");
            if (jump) {
                value = e.attr("name");
            } else if (scripts && !(e.attr("onclick") + e.attr("onchange") + e.attr("onblur")).trim().isEmpty()) {
                action = !e.attr("name").isEmpty() ? e.attr("name") : !e.id().isEmpty() ? e.id() : "c" + e.siblingIndex() + tag;
                control("clientAction", "clientAction", action + (text ? ".blur" : ".click"), false, "", 0, 0, s);
            }
            boolean on = kind.equals("checkbox") || kind.equals("radio") ? e.hasAttr("checked") : !kind.matches("submit|button");
            int size = number(e.attr(tag.equals("textarea") ? "cols" : "size"));
            int lines = tag.equals("textarea") ? Math.max(2, number(e.attr("rows"))) : 1;
            control(kind, e.attr("name"), value, on, action, size > 0 ? size : 20, lines, s);
            for (Element o : e.select("option")) {
                out.writeByte(12);
                out.writeUTF(o.text());
                out.writeUTF(jump ? o.absUrl("value") : o.hasAttr("value") ? o.attr("value") : o.text());
                out.writeBoolean(o.hasAttr("selected"));
            }
            if (kind.equals("file")) {
                files = true;
                control("mdisk", e.attr("name"), "", true, "", 0, 1, s);
            }
            return true;
        }

        void control(String kind, String name, String value, boolean on, String action, int size, int lines, Style s) throws IOException {
            out.writeByte(11);
            out.writeUTF(kind);
            out.writeUTF(name);
            out.writeUTF(value);
            out.writeBoolean(on);
            out.writeUTF(action);
            out.writeInt(block ? 0 : 1);
            out.writeInt(size);
            out.writeInt(lines);
            out.writeInt(s.form);
            if (!kind.equals("hidden") && !kind.equals("clientAction")) {
                box(s);
                items++;
                block = false;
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
            anchor(at, 1, url);
        }

        /** A link (3): the count items from start lead to url. */
        void anchor(int start, int count, String url) throws IOException {
            out.writeByte(3);
            out.writeInt(start);
            out.writeInt(count);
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

        /**
         * An image sized from its attributes or its picture, no wider than the screen; one outside a
         * link gets an anchor of its own to "img:" and its address, so that the phone selects it.
         */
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
            if (s == null || s.link == null) {
                anchor(items - 1, 1, "img:" + src);
            }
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
