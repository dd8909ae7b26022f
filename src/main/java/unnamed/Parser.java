/*
 * Parsing is one pass: parse pulls tokens from next, which cuts the text at pos into text runs,
 * start tags, end tags and skipped markup, and hands them to write, startTag or endTag. Tags whose
 * content is not laid out as it stands read ahead with rawText, which moves pos past their end
 * tag, and select reads its options with next itself. The fields link, form, center, pre, spaced
 * and the colour stack carry state between calls; a ParseNode records which of them a tag changed,
 * and close undoes exactly those. Each form control added is passed through settle to fix its
 * starting value and check.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.Font;

/**
 * The page parser: it reads a fetched page, HTML or WML, into the layout of a ScriptContext,
 * driving TypesetEngine in the order its tables need: the page is set up first, then the title
 * and body colours, text in its fonts and colours, line breaks and coloured blocks, links with
 * their type byte, images, form controls, anchors and rules. The start page's template marks its
 * special blocks with <special key="...">. With content folding on, each heading heads a folded
 * section (code 44) up to the next heading. Every tag that changed the layout state is kept on a
 * stack of ParseNodes, so an end tag also closes what it encloses, a stray end tag is ignored and
 * what is left open is closed at the end. Images are only placed here; the fetcher adds them as
 * they arrive.
 */
public final class Parser {
    /**
     * Token codes of TokenInfo: a text run, a start tag, an end tag whose text is already the
     * lower-case name, and markup to pass over (comments, declarations, processing instructions).
     */
    private static final short TEXT = 0, START = 1, END = 2, SKIP = 3;
    /** What an open tag changed, undone when it closes. */
    private static final short FONT = 1, BLOCK = 2, COLOR = 4, LINK = 8, FORM = 16, BACK = 32, CENTER = 64, PRE = 128;
    /**
     * Padded with spaces so a lookup of " name " matches whole names only: " h " is not found in "
     * h1 ", nor " p " in " pre ".
     */
    private static final String BLOCKS = " p div li tr table ul ol dl dt dd h1 h2 h3 h4 h5 h6 center blockquote pre form card address ";
    /**
     * Entity names, matched case-sensitively; each decodes to the character at the same index of
     * ENTITY_CHARS.
     */
    private static final String[] ENTITIES = { "amp", "lt", "gt", "quot", "apos", "nbsp", "copy", "reg", "middot", "raquo",
        "laquo", "hellip", "mdash", "ndash", "bull", "euro", "times" };
    private static final String ENTITY_CHARS = "&<>\"'\u00a0\u00a9\u00ae\u00b7\u00bb\u00ab\u2026\u2014\u2013\u2022\u20ac\u00d7";
    /**
     * Colour names, each giving the RGB value at the same index of COLORS; gray and grey give the
     * same value.
     */
    private static final String[] COLOR_NAMES = { "black", "white", "red", "green", "blue", "yellow", "gray", "grey", "silver",
        "maroon", "navy", "purple", "teal", "olive", "lime", "aqua", "fuchsia", "orange" };
    private static final int[] COLORS = { 0, 0xFFFFFF, 0xFF0000, 0x008000, 0x0000FF, 0xFFFF00, 0x808080, 0x808080, 0xC0C0C0,
        0x800000, 0x000080, 0x800080, 0x008080, 0x808000, 0x00FF00, 0x00FFFF, 0xFF00FF, 0xFFA500 };

    /**
     * Used only by handleSpecial for the start page's special blocks.
     */
    private final BrowserCanvas canvas;
    public final ScriptContext page = new ScriptContext();
    public TypesetEngine engine;
    /** Links of the page are resolved against base. */
    private String base;
    /** 0 an HTML page, 1 a WML deck: the type byte of its links. */
    private final byte mode;
    /**
     * The page source and the read position in it; rawText and select move pos forward, and select
     * may set it back to a mark.
     */
    private String text;
    private int pos;
    /**
     * Open tags as ParseNodes, innermost on top.
     */
    private final Stack open = new Stack();
    /**
     * Text colours as Integers; slot 0 is the page's base colour (0 until body sets one), and
     * every COLOR node pushes one entry that close pops.
     */
    private final Stack colors = new Stack();
    /**
     * link is the index addLink gave the open a element, or -1; form is the index of the open form
     * under which controls are added, or -1; center counts enclosing centred tags, so all of them
     * must close before images stop being centred.
     */
    private int link = -1, form = -1, center = 0;
    /**
     * spaced is true when the output ends in a space or a block break, so the next white space is
     * dropped instead of written; pre keeps spaces and line breaks as they stand.
     */
    private boolean pre = false, spaced = true;
    /** The address a WML card's timer opens, or null. */
    private String timerTarget = null;
    /** With content folding on, a heading has opened a section, which the next heading or the end closes. */
    private boolean section = false;

    public Parser(BrowserCanvas canvas, String url, byte mode) {
        this.canvas = canvas;
        this.base = url;
        this.mode = mode;
        page.url = url;
        page.mode = mode;
    }

    /** Lays the whole page out; the result is page, and engine stays ready for its images. */
    public ScriptContext parse(String html) throws Exception {
        // pos is not reset here, so the text is read from where pos stands, which is 0 for a new
        // Parser.
        text = html;
        // lower serves only to count tags; layout reads the original text.
        String lower = html.toLowerCase();
        engine = TypesetEngine.create(page);
        // The first argument is at least 4096; the second counts each <img and <input in the page
        // plus 8, so 3 images and 2 inputs give 13.
        engine.setupPage(Math.max(html.length(), 4096), count(lower, "<img") + count(lower, "<input") + 8);
        engine.finishLine(false);
        // The base entry close falls back to once every colour tag is closed; body overwrites it.
        colors.push(new Integer(0));
        TokenInfo token;
        // SKIP tokens fall through all three branches and add nothing.
        while ((token = next()) != null) {
            if (token.code == TEXT) {
                write(token.text);
            } else if (token.code == START) {
                startTag(token.text);
            } else if (token.code == END) {
                endTag(token.text);
            }
        }
        // Tags still open at the end are closed innermost first, undoing fonts, colours and
        // backgrounds as their end tags would.
        while (!open.empty()) {
            close((ParseNode) open.pop());
        }
        // A section opened by the last heading is still open and is closed here.
        if (section) {
            engine.endMenu();
        }
        engine.endBlock();
        engine.updateScrollPos();
        return page;
    }

    // ---- tokens

    private TokenInfo next() {
        int length = text.length();
        if (pos >= length) {
            return null;
        }
        // Find the first '<' that begins markup, followed by a letter, '/', '!' or '?'; any other
        // '<', as in "a < b", stays part of the text run.
        int lt = pos;
        while ((lt = text.indexOf('<', lt)) >= 0 && lt + 1 < length && !isTagStart(text.charAt(lt + 1))) {
            lt++;
        }
        if (lt != pos) {
            // With no such '<', or one at the very end, the run takes the rest of the text.
            int end = lt < 0 || lt + 1 >= length ? length : lt;
            String run = text.substring(pos, end);
            pos = end;
            return new TokenInfo(this, TEXT, run);
        }
        // A comment is passed over whole up to "-->"; an unclosed one swallows the rest of the
        // page.
        if (text.startsWith("<!--", pos)) {
            int end = text.indexOf("-->", pos + 4);
            pos = end < 0 ? length : end + 3;
            return new TokenInfo(this, SKIP, null);
        }
        int end = pos + 1;
        // Scan to the first '>' outside quotes, so <a title="x>y"> ends after the closing quote;
        // an unclosed tag runs to the end of the text.
        for (char quote = 0; end < length; end++) {
            char c = text.charAt(end);
            if (quote != 0) {
                quote = c == quote ? 0 : quote;
            } else if (c == '"' || c == '\'') {
                quote = c;
            } else if (c == '>') {
                break;
            }
        }
        String tag = text.substring(pos + 1, Math.min(end, length));
        pos = end + 1;
        // An end tag's text becomes just its lower-case name, so "</B >" gives "b".
        if (tag.startsWith("/")) {
            return new TokenInfo(this, END, tagName(tag.substring(1)));
        }
        // Declarations starting "<!" and processing instructions starting "<?" are passed over.
        return new TokenInfo(this, tag.startsWith("!") || tag.startsWith("?") ? SKIP : START, tag);
    }

    private static boolean isTagStart(char c) {
        // Or'ing 0x20 folds ASCII upper case to lower, so 'A' (0x41) tests as 'a' (0x61).
        return c == '/' || c == '!' || c == '?' || (c | 0x20) >= 'a' && (c | 0x20) <= 'z';
    }

    private static String tagName(String tag) {
        int end = 0;
        // The name ends at white space, '/' or '>', so "br/" gives "br".
        while (end < tag.length() && " \t\r\n/>".indexOf(tag.charAt(end)) < 0) {
            end++;
        }
        return tag.substring(0, end).toLowerCase();
    }

    /** The tag's attributes, names in lower case and values with their entities decoded. */
    static Hashtable attributes(String tag) {
        Hashtable attrs = new Hashtable();
        // Scanning starts after the tag name; a later duplicate attribute replaces the earlier
        // value.
        int i = tagName(tag).length(), length = tag.length();
        while (i < length) {
            while (i < length && " \t\r\n/".indexOf(tag.charAt(i)) >= 0) {
                i++;
            }
            int start = i;
            while (i < length && " \t\r\n=/".indexOf(tag.charAt(i)) < 0) {
                i++;
            }
            String name = tag.substring(start, i).toLowerCase();
            while (i < length && tag.charAt(i) <= ' ') {
                i++;
            }
            // An attribute without '=' gets "" as its value, so containsKey tells that "checked"
            // or "selected" is present.
            String value = "";
            if (i < length && tag.charAt(i) == '=') {
                i++;
                while (i < length && tag.charAt(i) <= ' ') {
                    i++;
                }
                char quote = i < length ? tag.charAt(i) : ' ';
                // A quoted value runs to the matching quote, or to the end of the tag when
                // unclosed; an unquoted one runs to the next white space or control character.
                if (quote == '"' || quote == '\'') {
                    int end = tag.indexOf(quote, i + 1);
                    end = end < 0 ? length : end;
                    value = tag.substring(i + 1, end);
                    i = end + 1;
                } else {
                    start = i;
                    while (i < length && tag.charAt(i) > ' ') {
                        i++;
                    }
                    value = tag.substring(start, i);
                }
            }
            // An empty name, as from a stray "=", is dropped after its value is read.
            if (name.length() > 0) {
                attrs.put(name, decode(value));
            }
        }
        return attrs;
    }

    /** The text up to the end tag of name, which is skipped. */
    private String rawText(String name) {
        int end = pos;
        // The end tag is found case-insensitively; without one the rest of the page is taken and
        // pos moves to the end.
        while (end < text.length() && !text.regionMatches(true, end, "</" + name, 0, name.length() + 2)) {
            end++;
        }
        String raw = text.substring(pos, end);
        int gt = text.indexOf('>', end);
        // pos moves past the '>' of the end tag, so the main loop never sees it as a token.
        pos = gt < 0 ? text.length() : gt + 1;
        return raw;
    }

    /** The text of markup: its tags left out, its character references decoded. */
    private static String plain(String markup) {
        StringBuffer out = new StringBuffer();
        boolean tag = false;
        for (int i = 0; i < markup.length(); i++) {
            char c = markup.charAt(i);
            // tag turns on at '<' and stays on through the next '>'; a '>' outside a tag is
            // dropped too.
            tag = c == '<' || tag && c != '>';
            if (!tag && c != '>') {
                // Control characters, newlines included, become spaces before decoding and
                // trimming.
                out.append(c < ' ' ? ' ' : c);
            }
        }
        return decode(out.toString()).trim();
    }

    /** Decodes the named and numeric character references; an unknown one stays as it is. */
    static String decode(String s) {
        // Text without '&' is returned as the same string.
        int amp = s.indexOf('&');
        if (amp < 0) {
            return s;
        }
        StringBuffer out = new StringBuffer(s.substring(0, amp));
        for (int i = amp; i < s.length(); i++) {
            char c = s.charAt(i);
            // A reference counts only when its ';' lies 2 to 9 characters after '&', so "&amp;"
            // (';' at 4) is read and a '&' with no ';' near it is kept.
            int semi = c == '&' ? s.indexOf(';', i) : -1;
            if (semi > i + 1 && semi < i + 10) {
                String name = s.substring(i + 1, semi);
                int value = -1;
                try {
                    if (name.charAt(0) == '#') {
                        // "&#65;" is read in base 10 and "&#x41;" in base 16; "&#;" fails to parse
                        // and stays as text.
                        boolean hex = name.length() > 1 && (name.charAt(1) | 0x20) == 'x';
                        value = Integer.parseInt(name.substring(hex ? 2 : 1), hex ? 16 : 10);
                    } else {
                        for (int k = 0; k < ENTITIES.length; k++) {
                            if (ENTITIES[k].equals(name)) {
                                value = ENTITY_CHARS.charAt(k);
                            }
                        }
                    }
                } catch (NumberFormatException e) {
                }
                // On a match the scan jumps past ';'; otherwise only the '&' is copied and the
                // scan goes on from the next character.
                if (value >= 0) {
                    out.append((char) value);
                    i = semi;
                    continue;
                }
            }
            out.append(c);
        }
        return out.toString();
    }

    // ---- layout

    /** A text run: entities decoded and, outside pre, white space collapsed. */
    private void write(String run) {
        run = decode(run);
        StringBuffer out = new StringBuffer();
        for (int i = 0; i < run.length(); i++) {
            char c = run.charAt(i);
            // In pre each newline ends a block and carriage returns are dropped, so "a\r\nb"
            // becomes two lines.
            if (pre && c == '\r') {
                continue;
            } else if (pre && c == '\n') {
                flushText(out);
                engine.endBlock();
            } else if (!pre && (c == ' ' || c == '\t' || c == '\r' || c == '\n')) {
                // Outside pre a run of white space becomes one space, or none after a block break
                // or an earlier space; spaced carries across runs and tags, so "a <b> b" writes
                // one space.
                if (!spaced) {
                    out.append(' ');
                }
                spaced = true;
            } else {
                out.append(c);
                spaced = false;
            }
        }
        flushText(out);
    }

    /**
     * Text inside an open link is written as linked text for that link's index, other text as
     * plain bytes; the buffer is then emptied for the next piece.
     */
    private void flushText(StringBuffer out) {
        if (out.length() > 0) {
            byte[] bytes = Util.stringToBytes(out.toString());
            if (link >= 0) {
                engine.writeLinkedText(bytes, link);
            } else {
                engine.writeBytes(bytes);
            }
            out.setLength(0);
        }
    }

    /**
     * After a block break, leading white space of the next text is dropped.
     */
    private void block() {
        engine.endBlock();
        spaced = true;
    }

    private void startTag(String tag) throws Exception {
        String name = tagName(tag);
        Hashtable attrs = attributes(tag);
        // The anchor name is the id, or the name when there is no id; form controls are left out
        // because their name is the field name.
        String id = (String) attrs.get(attrs.containsKey("id") ? "id" : "name");
        if (id != null && !"input".equals(name) && !"select".equals(name) && !"textarea".equals(name)) {
            engine.recordAnchor(id);
        }
        // Only h1 to h6 qualify. The heading's text up to its end tag is taken with tags stripped,
        // so the heading is never pushed on the open stack and gets no bold font; a new heading
        // first closes the section before it.
        if (RecordStoreUtil.contentFolding && name.length() == 2 && name.charAt(0) == 'h' && name.charAt(1) >= '1' && name.charAt(1) <= '6') {
            // Content folding: the heading is the header of a section, folded until FIRE opens it.
            if (section) {
                engine.endMenu();
            }
            engine.addTitledItem(plain(rawText(name)), 1);
            section = true;
            spaced = true;
            return;
        }
        if ("card".equals(name)) {
            // A WML card's timer opens its ontimer address, or the go task of its ontimer event.
            timerTarget = (String) attrs.get("ontimer");
        }
        // Block tags break the line when they start and again when they close.
        short changed = BLOCKS.indexOf(" " + name + " ") >= 0 ? BLOCK : 0;
        if (changed != 0) {
            block();
        } else if (("td".equals(name) || "th".equals(name)) && !spaced) {
            // Adjacent table cells are kept apart by one space when the text before did not end in
            // one.
            engine.writeString(" ");
            spaced = true;
        }
        // The title text is consumed here so it never reaches the body.
        if ("title".equals(name)) {
            engine.setTitle(Util.stringToBytes(decode(rawText(name)).trim()));
        } else if ("script".equals(name) || "style".equals(name)) {
            // Script and style content is skipped unread.
            rawText(name);
        } else if ("card".equals(name) && attrs.get("title") != null && page.title == null) {
            // A card's title is used only while the page has none, so the first card with a title
            // sets it.
            engine.setTitle(Util.stringToBytes((String) attrs.get("title")));
        } else if ("body".equals(name)) {
            // The body's text colour replaces the base slot of the colour stack, so closing a font
            // or link colour returns to it; absent attributes read as 0.
            engine.setColors(color(attrs, "bgcolor"), color(attrs, "link"));
            engine.markColor();
            colors.setElementAt(new Integer(color(attrs, "text")), 0);
            engine.textColor = color(attrs, "text");
        } else if ("meta".equals(name) && "refresh".equalsIgnoreCase((String) attrs.get("http-equiv")) && attrs.get("content") != null) {
            // content="<seconds>[;url=<address>]": without an address the page refreshes itself.
            String content = (String) attrs.get("content");
            // number reads the leading digits of content, so "5; url=next.html" gives 5000 ms and
            // target "next.html"; with no "url=" the target is "", resolved against base.
            int at = content.toLowerCase().indexOf("url=");
            refresh(number(attrs, "content") * 1000, at < 0 ? "" : content.substring(at + 4).trim());
        } else if ("onevent".equals(name) && "ontimer".equals(attrs.get("type"))) {
            // The onevent's content is consumed; the href of its first go task replaces
            // timerTarget, which is kept when there is no go.
            String inner = rawText(name);
            int go = indexOfIgnoreCase(inner, "<go"), gt = go < 0 ? -1 : inner.indexOf('>', go);
            timerTarget = go < 0 ? timerTarget : (String) attributes(inner.substring(go + 1, gt < 0 ? inner.length() : gt)).get("href");
        } else if ("timer".equals(name) && timerTarget != null) {
            // The value counts tenths of a second.
            refresh(number(attrs, "value") * 100, timerTarget);
        } else if ("base".equals(name) && attrs.get("href") != null) {
            // Only links, forms and images that come after the base tag are resolved against the
            // new base.
            base = PageFetcher.resolve(base, (String) attrs.get("href"));
        } else if ("br".equals(name)) {
            block();
        } else if ("hr".equals(name)) {
            // The rule gets a line of its own: the text before it is ended, then the break after
            // it resets spaced.
            engine.endBlock();
            engine.addSeparator();
            block();
        } else if ("li".equals(name)) {
            // li is also a block tag, so the bullet starts a fresh line.
            engine.writeString("\u2022 ");
        } else if ("b".equals(name) || "strong".equals(name) || "th".equals(name) || name.length() == 2 && name.charAt(0) == 'h'
                && Character.isDigit(name.charAt(1))) {
            // With content folding off, headings are only set in bold; each font push is undone by
            // close through the FONT flag.
            engine.pushFont(Font.STYLE_BOLD);
            changed |= FONT;
        } else if ("i".equals(name) || "em".equals(name) || "cite".equals(name)) {
            engine.pushFont(Font.STYLE_ITALIC);
            changed |= FONT;
        } else if ("u".equals(name) || "ins".equals(name)) {
            engine.pushFont(Font.STYLE_UNDERLINED);
            changed |= FONT;
        } else if ("font".equals(name) && attrs.get("color") != null) {
            // A font without a color attribute changes no text colour.
            pushColor(color(attrs, "color"));
            changed |= COLOR;
        } else if ("a".equals(name) && attrs.get("href") != null) {
            // The link's type byte is mode and its address is resolved against the current base;
            // an a without href only records its anchor above.
            link = engine.addLink(-1, false, false, mode, Util.stringToBytes(PageFetcher.resolve(base, (String) attrs.get("href"))));
            // Link text takes the link colour unless a font inside the link sets another.
            pushColor(0);
            changed |= LINK | COLOR;
        } else if ("anchor".equals(name) || "do".equals(name)) {
            // The element's content and end tag are consumed when it holds a go task.
            wmlTask(name, attrs);
        } else if ("img".equals(name)) {
            image(attrs, false);
        } else if ("form".equals(name)) {
            String action = (String) attrs.get("action");
            // A form without action is resolved from ""; method post gives 1 and any other 0.
            // Controls added while the form is open belong to it.
            form = engine.addForm(Util.stringToBytes(PageFetcher.resolve(base, action == null ? "" : action)), null, null,
                    (byte) ("post".equalsIgnoreCase((String) attrs.get("method")) ? 1 : 0), (byte) 0);
            changed |= FORM;
        } else if ("input".equals(name)) {
            input(attrs);
        } else if ("button".equals(name)) {
            // The button's inner text is its label, or its value attribute when the text is empty;
            // reset takes type 5, any other button 28.
            String label = decode(rawText(name)).trim();
            control(attrs, "reset".equals(attrs.get("type")) ? 5 : 28, label.length() > 0 ? label : (String) attrs.get("value"));
        } else if ("textarea".equals(name)) {
            // The count before the call lets settle find the textarea just added; its content is
            // decoded but its white space is kept.
            int before = page.elements.size();
            byte[] value = Util.stringToBytes(decode(rawText(name)));
            engine.addFormField(bytes(attrs, "name"), value, value, number(attrs, "rows"), number(attrs, "cols"), 0, 18, form, 0, false, false, false);
            settle(before);
        } else if ("select".equals(name)) {
            select(attrs);
        } else if ("special".equals(name)) {
            engine.handleSpecial((String) attrs.get("key"), canvas);
            spaced = true;
        } else if ("pre".equals(name)) {
            pre = true;
            changed |= PRE;
        }
        // Centring comes from a center tag or any tag with align="center"; it counts up here and
        // down when the tag closes.
        if ("center".equals(name) || "center".equalsIgnoreCase((String) attrs.get("align"))) {
            center++;
            changed |= CENTER;
        }
        // Any tag but body with a non-zero bgcolor gets a background block; a bgcolor reading as
        // 0, the value color gives when absent, pushes none.
        int background = color(attrs, "bgcolor");
        if (background > 0 && !"body".equals(name)) {
            engine.pushBlock(background, true);
            changed |= BACK;
        }
        // A self-closed tag such as <div/> is not kept open; it already broke the line but gets no
        // second break.
        if (changed != 0 && !tag.endsWith("/")) {
            open.push(new ParseNode(this, name, changed));
        }
    }

    /** Closes name and every tag still open inside it; an end tag with no open tag is ignored. */
    private void endTag(String name) {
        // The search runs from the innermost tag: with p, b and i open, "</b>" closes i and b and
        // leaves p open.
        for (int i = open.size() - 1; i >= 0; i--) {
            if (((ParseNode) open.elementAt(i)).text.equals(name)) {
                while (open.size() > i) {
                    close((ParseNode) open.pop());
                }
                return;
            }
        }
    }

    private void close(ParseNode node) {
        // Each flag the node carries is undone; the block break comes before the background block
        // is popped.
        if ((node.code & FONT) != 0) {
            engine.popFont();
        }
        if ((node.code & COLOR) != 0) {
            // peek then gives the colour of the enclosing colour tag, or the base slot.
            colors.pop();
            engine.textColor = ((Integer) colors.peek()).intValue();
        }
        if ((node.code & LINK) != 0) {
            link = -1;
        }
        if ((node.code & FORM) != 0) {
            form = -1;
        }
        if ((node.code & CENTER) != 0) {
            center--;
        }
        if ((node.code & PRE) != 0) {
            pre = false;
        }
        if ((node.code & BLOCK) != 0) {
            block();
        }
        if ((node.code & BACK) != 0) {
            engine.popBlock(true);
        }
    }

    private void pushColor(int rgb) {
        colors.push(new Integer(rgb));
        engine.textColor = rgb;
    }

    /**
     * The page's timed refresh, kept as its note "<ms>:<address>": the address, read against the
     * page's, opens in its tab once ms have passed.
     */
    private void refresh(int ms, String target) {
        // Quotes around the address are removed by dropping its first and last characters, so
        // "'x.html'" gives x.html.
        if (target.length() > 1 && (target.charAt(0) == '"' || target.charAt(0) == '\'')) {
            target = target.substring(1, target.length() - 1);
        }
        // A 5-second refresh to page.html gives the note 5000, a ':' and page.html resolved
        // against base.
        page.addNote(ms + ":" + PageFetcher.resolve(base, target));
    }

    /** An image at its given size, or at size 0 to be laid out again when it arrives. */
    private void image(Hashtable attrs, boolean input) {
        // An img without src adds nothing.
        String src = (String) attrs.get("src");
        if (src == null) {
            return;
        }
        byte[] url = Util.stringToBytes(PageFetcher.resolve(base, src));
        int width = number(attrs, "width"), height = number(attrs, "height");
        // If either dimension is missing or 0, both are sent as 0.
        if (width == 0 || height == 0) {
            width = height = 0;
        }
        // An image input becomes a file field of the current form; a plain image is centred when a
        // centring tag is open and linked when inside a link.
        if (input) {
            int before = page.elements.size();
            engine.addFileField(form, bytes(attrs, "name"), bytes(attrs, "value"), url, null, width, height, false);
            settle(before);
        } else {
            engine.addImageBox(url, width, height, center > 0, link, bytes(attrs, "alt"));
        }
        spaced = false;
    }

    private void input(Hashtable attrs) {
        // A missing type reads as text; types are compared in lower case.
        String type = attrs.get("type") == null ? "text" : ((String) attrs.get("type")).toLowerCase();
        byte[] name = bytes(attrs, "name");
        String value = (String) attrs.get("value");
        int before = page.elements.size();
        if ("checkbox".equals(type) || "radio".equals(type)) {
            // A checkbox or radio without value sends "on"; radio takes type 3 and checkbox 2, and
            // checked sets its starting state.
            byte[] bytes = Util.stringToBytes(value == null ? "on" : value);
            engine.addInputField(name, bytes, form, false, "radio".equals(type) ? 3 : 2, bytes, attrs.containsKey("checked"), false);
        } else if ("submit".equals(type) || "reset".equals(type)) {
            // Buttons return at once because control settles them itself.
            control(attrs, "reset".equals(type) ? 5 : 4, value);
            return;
        } else if ("hidden".equals(type)) {
            engine.addHiddenField(name, bytes(attrs, "value"), form, bytes(attrs, "value"));
        } else if ("image".equals(type)) {
            image(attrs, true);
            return;
        } else if (!"button".equals(type) && !"file".equals(type)) {
            // Any type other than button and file becomes a one-row text field, 1 for password and
            // 0 otherwise; button and file add nothing, so settle then finds no new element.
            byte[] bytes = Util.stringToBytes(value == null ? "" : value);
            engine.addFormField(name, bytes, bytes, 1, number(attrs, "size"), number(attrs, "maxlength"), "password".equals(type) ? 1 : 0,
                    form, 0, false, false, false);
        }
        settle(before);
        spaced = false;
    }

    /** A submit or reset button; one without a value shows and sends its label. */
    private void control(Hashtable attrs, int type, String label) {
        int before = page.elements.size();
        // The label serves both as what is shown and what is sent.
        engine.addButton(bytes(attrs, "name"), Util.stringToBytes(label), form, type, null, Util.stringToBytes(label));
        settle(before);
        spaced = false;
    }

    /**
     * The control just added starts with its value and its default check: a text shows what its
     * bytes hold, a button its label, and reset brings back both.
     */
    private void settle(int before) {
        // Nothing is done when no element was added; a control with no value bytes takes its label
        // bytes, and defaultValue keeps the checked state for reset.
        if (page.elements.size() > before) {
            Element element = (Element) page.elements.lastElement();
            if (element.valueBytes == null) {
                element.valueBytes = element.labelBytes;
            }
            element.value = Util.decodeText(element.valueBytes);
            element.defaultValue = element.checked;
        }
    }

    /** A select list with its options, read up to the end of the list or the first tag that is no option. */
    private void select(Hashtable attrs) {
        // multiple="false" counts as not multiple; any other value, or none, as multiple.
        boolean multiple = attrs.containsKey("multiple") && !"false".equals(attrs.get("multiple"));
        Vector rows = new Vector();
        int chosen = -1, width = 0;
        Hashtable option = null;
        StringBuffer label = new StringBuffer();
        while (true) {
            int mark = pos;
            TokenInfo token = next();
            // Text tokens collect, decoded, into the label of the current option.
            if (token != null && token.code == TEXT) {
                label.append(decode(token.text));
                continue;
            }
            // Any other token ends the pending option: its value defaults to its label, and chosen
            // keeps the first selected one.
            if (option != null) {
                String text = label.toString().trim();
                String value = (String) option.get("value");
                if (option.containsKey("selected") && chosen < 0) {
                    chosen = rows.size();
                }
                rows.addElement(TypesetEngine.choiceRow(text, value == null ? text : value, option.containsKey("selected")));
                // width is the pixel width of the widest label in the normal font.
                width = Math.max(width, Util.normalFont.stringWidth(text));
                option = null;
            }
            // Comments and other skipped markup give "" and are passed over, as are optgroup tags
            // and end tags of option.
            String tag = token == null || token.code == SKIP ? "" : token.code == START ? tagName(token.text) : token.text;
            if (token != null && token.code == START && "option".equals(tag)) {
                option = attributes(token.text);
                label.setLength(0);
            } else if (token == null || !"".equals(tag) && !"optgroup".equals(tag) && !(token.code == END && "option".equals(tag))) {
                // Any other tag ends the list and, unless it is </select>, pos goes back to mark
                // so the main loop reads it; "<select><option>A<option selected>B</select>" gives
                // rows A and B with chosen 1.
                if (token != null && !(token.code == END && "select".equals(tag))) {
                    pos = mark;
                }
                break;
            }
        }
        // chosen stays -1 when no option is selected.
        engine.addChoice(bytes(attrs, "name"), null, multiple, false, form, number(attrs, "size"), (byte) chosen, rows, width);
        spaced = false;
    }

    /**
     * A WML anchor or do element: its go task becomes a link, or, when it posts fields or reads
     * variables, a form of hidden fields sent by a button with the element's label.
     */
    private void wmlTask(String name, Hashtable attrs) {
        // Reading the inner content consumes it; without a go task pos goes back so the content is
        // laid out as normal text.
        int start = pos;
        String inner = rawText(name);
        int go = indexOfIgnoreCase(inner, "<go");
        String label = (String) attrs.get("label");
        if (go < 0) {
            pos = start;
            return;
        }
        int gt = inner.indexOf('>', go);
        Hashtable task = attributes(inner.substring(go + 1, gt < 0 ? inner.length() : gt));
        // Without a label attribute, the text before the go tag is the label.
        if (label == null) {
            label = decode(inner.substring(0, go)).trim();
        }
        String href = PageFetcher.resolve(base, (String) task.get("href"));
        // A go with no postfield and no '$' in its address becomes a plain link, shown by its
        // label or, when that is empty, its address.
        if (indexOfIgnoreCase(inner, "<postfield") < 0 && href.indexOf('$') < 0) {
            int target = engine.addLink(-1, false, false, mode, Util.stringToBytes(href));
            engine.writeLinkedText(Util.stringToBytes(label.length() > 0 ? label : href), target);
            spaced = false;
            return;
        }
        // form is restored after the hidden-field form is built, so an enclosing form still
        // receives later controls.
        int saved = form;
        form = engine.addForm(Util.stringToBytes(href), null, null, (byte) ("post".equalsIgnoreCase((String) task.get("method")) ? 1 : 0), (byte) 0);
        // Each postfield whose tag has a closing '>' becomes a hidden field; each search starts
        // one past the previous match.
        for (int at = 0; (at = indexOfIgnoreCase(inner, "<postfield", at + 1)) >= 0 && inner.indexOf('>', at) > 0;) {
            Hashtable field = attributes(inner.substring(at + 1, inner.indexOf('>', at)));
            engine.addHiddenField(bytes(field, "name"), bytes(field, "value"), form, bytes(field, "value"));
            settle(page.elements.size() - 1);
        }
        // The button has no name; its label is the element's label, or "OK".
        control(new Hashtable(), 4, label.length() > 0 ? label : "OK");
        form = saved;
    }

    // ---- attribute values

    private static int indexOfIgnoreCase(String s, String part) {
        return indexOfIgnoreCase(s, part, 0);
    }

    /**
     * Case-insensitive search; -1 when part does not occur at or after from.
     */
    private static int indexOfIgnoreCase(String s, String part, int from) {
        for (int i = from; i + part.length() <= s.length(); i++) {
            if (s.regionMatches(true, i, part, 0, part.length())) {
                return i;
            }
        }
        return -1;
    }

    private static int count(String s, String part) {
        int n = 0;
        // Overlapping matches count too; parse passes the lower-cased page so "<IMG" is counted.
        for (int at = s.indexOf(part); at >= 0; at = s.indexOf(part, at + 1)) {
            n++;
        }
        return n;
    }

    private static byte[] bytes(Hashtable attrs, String name) {
        return Util.stringToBytes((String) attrs.get(name));
    }

    private static int number(Hashtable attrs, String name) {
        try {
            // Only the leading digits count: "100%" and "12px" give 100 and 12; a missing
            // attribute or no leading digit gives 0.
            String value = ((String) attrs.get(name)).trim();
            int end = 0;
            while (end < value.length() && Character.isDigit(value.charAt(end))) {
                end++;
            }
            return Integer.parseInt(value.substring(0, end));
        } catch (Exception e) {
            return 0;
        }
    }

    /** A colour as #rrggbb, #rgb, rrggbb or one of the basic names; 0 when absent or unreadable. */
    static int color(Hashtable attrs, String name) {
        String value = (String) attrs.get(name);
        if (value == null) {
            return 0;
        }
        value = value.trim().toLowerCase();
        // Names are tried first, so "red" gives 0xFF0000 before any hex reading.
        for (int i = 0; i < COLOR_NAMES.length; i++) {
            if (COLOR_NAMES[i].equals(value)) {
                return COLORS[i];
            }
        }
        if (value.startsWith("#")) {
            value = value.substring(1);
        }
        // Three-digit forms double each digit: "#f80" becomes "ff8800", 0xFF8800.
        if (value.length() == 3) {
            value = new StringBuffer().append(value.charAt(0)).append(value.charAt(0)).append(value.charAt(1))
                    .append(value.charAt(1)).append(value.charAt(2)).append(value.charAt(2)).toString();
        }
        try {
            // Only the low 24 bits are kept; a value that is not hex, or too long to parse, gives
            // 0.
            return Integer.parseInt(value, 16) & 0xFFFFFF;
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
