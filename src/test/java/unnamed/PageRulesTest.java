/*
 * Starts Surfer straight from its launch property and waits for its main view. It then checks the
 * browser's parsing and fetching rules, either by parsing markup directly with Parser or by
 * loading addresses served by the local Web stub into the current tab. The view and the stub are
 * static and shared by every test, so a test that leaves a popup open presses SOFT2 to close it.
 * The settings fields twiRequest and network are changed by tests and put back in finally blocks.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import javax.microedition.lcdui.Font;

import org.junit.BeforeClass;
import org.junit.Test;

/** The parser's and the fetcher's rules, in Surfer started straight from its property. */
public class PageRulesTest {
    /**
     * Created before the phone starts and kept for the whole class; tests add handlers to it and
     * read back the requests it recorded.
     */
    private static Web web;
    private static BrowserCanvas main;

    @BeforeClass
    public static void phone() throws Exception {
        web = new Web();
        Phone.start("Surfer");
        // Polls at most 100 times, 50 ms apart, so for about five seconds; if the view never
        // appears, main stays null and every test fails.
        for (int i = 0; i < 100 && by.mainView == null; i++) {
            Thread.sleep(50);
        }
        main = by.mainView;
        // PageJobs keeps its own reference to the view, which must be set before loaded() is
        // called here and in load().
        PageJobs.main = main;
        PageJobs.loaded();
    }

    /** Each text run of the page: its text, its font's style and its colour. */
    private static List<String> runs(ScriptContext page) {
        // Each entry reads text/style/colour, e.g. "both/3/0" is Font style 3, BOLD (1) plus
        // ITALIC (2), in colour 0, and "under/4/ff0000" is UNDERLINED in red.
        List<String> runs = new ArrayList<>();
        page.finishStreams();
        for (int i = 0; i < page.count; i++) {
            // && binds before ||, so a record counts when its code is 0, or when its code is 4 and
            // its param is 0.
            if (page.codes[i] == 0 || page.codes[i] == 4 && page.params[i] == 0) {
                // Code 4 records carry 4 extra leading bytes; after them both kinds share one
                // layout: colour int at 0, font index int at 8, byte length short at 12 and UTF-8
                // text from 14.
                int at = page.recordOffsets[i] + (page.codes[i] == 4 ? 4 : 0);
                Font font = (Font) page.fonts.elementAt(Util.readInt(page.outBytes, at + 8));
                runs.add(new String(page.outBytes, at + 14, Util.readShort(page.outBytes, at + 12), StandardCharsets.UTF_8) + "/"
                        + font.getStyle() + "/" + Integer.toHexString(Util.readInt(page.outBytes, at)));
            }
        }
        return runs;
    }

    private static ScriptContext load(String url, byte[] body) throws InterruptedException {
        // A non-null body is sent as a POST (the redirect test sees "POST /move|a=1"), and null as
        // a GET.
        main.load(main.currentTab(), url, body, (byte) 0, false);
        PageJobs.loaded();
        // After redirects this is the final page, not the first address.
        return main.currentTab().currentPage();
    }

    @Test
    public void entitiesWhiteSpaceAndTagsLeftOpenOrClosedTwice() throws Exception {
        ScriptContext page = new Parser(main, "http://h/", (byte) 0).parse("<p>  a &amp; b&nbsp;c &#65;&#x42; &bogus; 1&lt;2  </p>"
                + "<b>bold <i>both</b> plain</i> <font color=red>red <u>under</font> after<p>end <a href=x.html>open link");
        // Entities are decoded but the unknown &bogus; stays as written, runs of spaces shrink to
        // one and leading space is dropped; </b> also ends the <i> opened inside it and </font>
        // ends its <u>, so " plain" and " after" have style 0; the unclosed <a> still gives a run
        // in the link colour.
        assertEquals(java.util.Arrays.asList("a & b\u00a0c AB &bogus; 1<2 /0/0", "bold /1/0", "both/3/0", " plain/0/0", " /0/0",
                "red /0/ff0000", "under/4/ff0000", " after/0/0", "end /0/0", "open link/0/1874cd"), runs(page));
    }

    @Test
    public void addressesResolveAgainstTheirPage() {
        String base = "http://h:8/a/b/c.html?q=1#top";
        // The base's query and fragment are dropped for every case except "#end", which keeps the
        // query; "../" past the root stays at the root, and "//k/z" keeps only the scheme.
        String[][] cases = { { "d.html", "http://h:8/a/b/d.html" }, { "../d", "http://h:8/a/d" }, { "./", "http://h:8/a/b/" },
            { "/x/../y", "http://h:8/y" }, { "?r=2", "http://h:8/a/b/c.html?r=2" }, { "#end", "http://h:8/a/b/c.html?q=1#end" },
            { "//k/z", "http://k/z" }, { "https://s/t", "https://s/t" }, { "../../../up?a=/b", "http://h:8/up?a=/b" } };
        for (String[] c : cases) {
            assertEquals(c[0], c[1], PageFetcher.resolve(base, c[0]));
        }
        // A base with no path resolves as though its path were "/".
        assertEquals("http://h/p", PageFetcher.resolve("http://h", "p"));
    }

    @Test
    public void redirectsAreFollowedAPostBecomesAGetAndTheirCookiesCount() throws Exception {
        web.handle("/move", (ex, request) -> {
            ex.getResponseHeaders().add("Location", "done?from=post");
            ex.getResponseHeaders().add("Set-Cookie", "moved=yes");
            // A 303 with a Location relative to /move, plus a cookie that the follow-up request
            // must carry.
            Web.answer(ex, 303, "text/html", new byte[0]);
        });
        web.page("/done", "<title>Done</title>");
        ScriptContext page = load(web.url("/move"), "a=1".getBytes());
        assertEquals(web.url("/done?from=post"), page.url);
        // The first 14 characters are exactly "POST /move|a=1": method and path, then the body
        // after '|'.
        assertEquals("POST /move|a=1", web.last("/move").substring(0, 14));
        // After the 303 the request is a GET with an empty body field, carrying the cookie the
        // redirect set.
        assertTrue(web.last("/done").startsWith("GET /done?from=post||moved=yes;"));

        web.handle("/loop", (ex, request) -> {
            ex.getResponseHeaders().add("Location", "/loop");
            Web.answer(ex, 302, "text/html", new byte[0]);
        });
        int before = web.requests.size();
        load(web.url("/loop"), null);
        // The Location points back to itself: the first request plus five follows are sent, then
        // the load stops and shows a popup, closed by SOFT2.
        assertEquals(6, web.requests.size() - before);
        assertEquals(1, main.currentTab().popupState);
        Phone.key(Phone.SOFT2);
    }

    @Test
    public void twiRequestAsksOnceMoreForARequestThatGetsNoAnswerAndOffItDoesNot() throws Exception {
        AtomicInteger tries = new AtomicInteger();
        web.handle("/dropped", (ex, request) -> {
            tries.incrementAndGet();
            ex.close();
        });
        load(web.url("/dropped"), null);
        // Keeps the count with the setting on and resets it, so tries afterwards counts only the
        // load with twiRequest off.
        int on = tries.getAndSet(0);
        Phone.key(Phone.SOFT2);
        // A static setting seen by later tests, so finally restores it to true even if the load
        // throws.
        RecordStoreUtil.twiRequest = false;
        try {
            load(web.url("/dropped"), null);
        } finally {
            RecordStoreUtil.twiRequest = true;
        }
        // The second request, which the phone's HTTP layer sends twice as it does the first, is the setting's.
        assertEquals(tries.get() + 2, on);
        assertEquals(1, main.currentTab().popupState);
        Phone.key(Phone.SOFT2);
    }

    @Test
    public void theCharsetComesFromTheTypeOrTheMetaTagElseUtf8() throws Exception {
        web.serve("/latin.html", "text/html; charset=ISO-8859-1", "<title>caf\u00e9</title>".getBytes(StandardCharsets.ISO_8859_1));
        web.serve("/meta.html", "text/html", "<meta charset=\"windows-1251\"><title>\u0414\u0430</title>".getBytes("windows-1251"));
        web.serve("/plain.html", "text/html", "<title>\u4f60\u597d</title>".getBytes(StandardCharsets.UTF_8));
        // Charset from the Content-Type header, else from a meta tag, else UTF-8; titles are
        // stored encoded and read through Util.decodeText.
        assertEquals("caf\u00e9", Util.decodeText(load(web.url("/latin.html"), null).title));
        assertEquals("\u0414\u0430", Util.decodeText(load(web.url("/meta.html"), null).title));
        assertEquals("\u4f60\u597d", Util.decodeText(load(web.url("/plain.html"), null).title));
    }

    @Test
    public void theProxySettingSendsPagesAndDownloadsThroughItsGateway() throws Exception {
        web.page("/via.html", "<title>Via</title>");
        // Points the proxy setting at the stub's own port, so a host under .invalid, which DNS
        // never resolves, still reaches the stub.
        SettingsUtil.proxyAddress = "127.0.0.1:" + web.server.getAddress().getPort();
        RecordStoreUtil.network = 0;
        try {
            assertEquals("Via", Util.decodeText(load("http://far.invalid:81/via.html", null).title));
            // The stub's record ends with the far host and port, so the page went through the
            // gateway under its own address.
            assertTrue(web.last("/via.html").endsWith("|far.invalid:81"));
            // Cleared so the check after the download sees the download's request, not the page
            // load's.
            web.requests.clear();
            DownloadSink.Task download = main.downloads().add("http://far.invalid:81/via.html", "file:///c/via.html", null, null);
            assertTrue(Phone.waitUntil(() -> download.state == DownloadSink.Manager.DONE));
        } finally {
            RecordStoreUtil.network = 1;
        }
        assertTrue(web.last("/via.html").endsWith("|far.invalid:81"));
    }

    @Test
    public void aWmlDeckShowsItsCardsAndItsAnchorPostsTheVariables() throws Exception {
        web.serve("/deck.wml", "text/vnd.wap.wml", ("<?xml version=\"1.0\"?><wml><card id=\"one\" title=\"Deck\"><p>Name "
                + "<input name=\"who\" value=\"amy\"/><anchor>Send<go href=\"/wml-echo\" method=\"post\">"
                + "<postfield name=\"who\" value=\"$(who)\"/><postfield name=\"k\" value=\"v$$\"/></go></anchor></p></card>"
                + "<card id=\"two\" title=\"Two\"><p>Second</p></card></wml>").getBytes(StandardCharsets.UTF_8));
        web.page("/wml-echo", "<title>Sent</title>");
        ScriptContext page = load(web.url("/deck.wml"), null);
        assertEquals("Deck", Util.decodeText(page.title));
        assertEquals(1, page.mode);
        assertTrue(runs(page).contains("Second/0/0"));
        Phone.key(Phone.DOWN);
        Phone.key(Phone.DOWN);
        Phone.key(Phone.SELECT);
        PageJobs.loaded();
        // $(who) took the input's value "amy", and "$$" became one "$", sent form-encoded as %24.
        assertTrue(web.last("/wml-echo").startsWith("POST /wml-echo|who=amy&k=v%24|"));
    }

    @Test
    public void aRefreshOrAWmlTimerIsThePagesNote() throws Exception {
        // Refresh delays are in seconds and WML timer values in tenths of a second: content=3
        // gives 3000 ms to the page itself and value 15 gives 1500 ms; a refresh with no content,
        // a name= refresh and a timer with no target give no note.
        String[][] cases = { { "<meta http-equiv=Refresh content=3>", "[3000:http://h/a/p.html]" },
            { "<meta http-equiv=\"refresh\" content=\"0; URL='/b.html'\">", "[0:http://h/b.html]" },
            { "<meta http-equiv=refresh><meta name=refresh content=5>", "null" },
            { "<wml><card ontimer=\"next.wml\"><timer value=\"15\"/><p>Wait</p></card></wml>", "[1500:http://h/a/next.wml]" },
            { "<wml><card><onevent type=\"ontimer\"><go href=\"/go.wml\"/></onevent><timer value=\"5\"/></card></wml>",
                "[500:http://h/go.wml]" },
            { "<wml><card><timer value=\"5\"/></card></wml>", "null" } };
        for (String[] c : cases) {
            assertEquals(c[0], c[1], String.valueOf(new Parser(main, "http://h/a/p.html", (byte) 0).parse(c[0]).notes));
        }
    }

    @Test
    public void aLinkToANamedPlaceOnThePageScrollsThere() throws Exception {
        StringBuilder html = new StringBuilder("<a href=#end>Down</a>");
        for (int i = 0; i < 40; i++) {
            html.append("<br>line ").append(i);
        }
        web.page("/long.html", html.append("<p><a name=end>End</a>").toString());
        ScriptContext page = load(web.url("/long.html"), null);
        int requests = web.requests.size();
        Phone.key(Phone.DOWN);
        Phone.key(Phone.SELECT);
        // The fragment link to the same page sends no request.
        assertEquals(requests, web.requests.size());
        // The anchor lies near the bottom, so the target is clamped to the last full screen,
        // contentHeight minus viewHeight.
        assertEquals(page.contentHeight - BrowserCanvas.viewHeight, page.scrollTarget);
        assertArrayEquals(new Object[] { web.url("/long.html#end"), (byte) 0 }, main.currentTab().currentField(page));
    }
}
