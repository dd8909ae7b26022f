/*
 * A local HTTP server for the browser tests. page and serve give a path a fixed answer, and handle
 * gives it any Answer. Each handler records the request as one line before answering, so a test
 * can ask last what the browser sent. The builders return this so that pages can be chained
 * straight after the constructor. Requests go into a CopyOnWriteArrayList because handlers run on
 * the cached thread pool while the tests read the list.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * Test helper: a web server on 127.0.0.1 for the browsers to load pages from. It keeps each
 * request it answers as "METHOD /path?query|body|cookie|user-agent|x-online-host".
 */
final class Web {
    final HttpServer server;
    final List<String> requests = new CopyOnWriteArrayList<>();

    Web() throws IOException {
        // Port 0 takes a free port; url and the tests read it back from the bound address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** An HTML page at path, in UTF-8. */
    Web page(String path, String html) {
        return serve(path, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
    }

    Web serve(String path, String type, byte[] body) {
        // Every request under path gets status 200 with the same type and bytes.
        return handle(path, (ex, request) -> answer(ex, 200, type, body));
    }

    interface Answer {
        void answer(HttpExchange exchange, String request) throws IOException;
    }

    Web handle(String path, Answer answer) {
        // The request is recorded before the Answer runs, so it is in the list even when the
        // Answer throws.
        HttpHandler handler = ex -> {
            String request = record(ex);
            answer.answer(ex, request);
        };
        // HttpServer picks the context whose path is the longest prefix of the request path.
        server.createContext(path, handler);
        return this;
    }

    private String record(HttpExchange ex) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try (InputStream in = ex.getRequestBody()) {
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0;) {
                body.write(buffer, 0, n);
            }
        }
        // A header that is missing shows as null, e.g. "GET /ua.html||null|Tester/1.0|far.invalid"
        // for a GET with no body and no cookie.
        String request = ex.getRequestMethod() + " " + ex.getRequestURI() + "|" + body.toString("UTF-8") + "|"
                + ex.getRequestHeaders().getFirst("Cookie") + "|" + ex.getRequestHeaders().getFirst("User-Agent") + "|"
                + ex.getRequestHeaders().getFirst("X-Online-Host");
        requests.add(request);
        return request;
    }

    static void answer(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        // The length is declared up front, so exactly body.length bytes must follow; closing the
        // stream in the try ends the exchange.
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    /** The last request whose path starts with path. */
    String last(String path) {
        // Searched from the newest; splitting at the first space leaves the URI and the rest of
        // the line, which starts with the path.
        for (int i = requests.size() - 1; i >= 0; i--) {
            if (requests.get(i).split(" ", 2)[1].startsWith(path)) {
                return requests.get(i);
            }
        }
        return null;
    }
}
