package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

import multime.MultiME;

/**
 * Lays content out into a page document: text, images and rules flow in rows as wide as the page,
 * text breaking at spaces onto new rows. Each row starts at x 0, which is also how MapData tells a
 * row's first element when it saves the page.
 */
public final class TextPage {
    private BrowserPage page;
    private MapData doc;
    private int x;
    private int y;
    private int rowHeight;
    private int maxWidth;
    /** The page's controls by name, where a select finds the control whose value it opens. */
    private TagList tags = new TagList();

    static {
        MultiME.classLoaded("TextPage");
    }

    public final void init(BrowserPage page, MapData doc) {
        this.page = page;
        this.doc = doc;
        if (doc.items == null) {
            doc.initialize();
        }
        maxWidth = page.width - Settings.scrollbarWidth - 4;
        doc.maxLineWidth = maxWidth;
        doc.margin = 2;
        x = 0;
        y = doc.margin;
        rowHeight = 0;
    }

    /** Plain text in the page's font, or a link's text when an anchor is given. */
    public final void appendText(String text, Font font, Anchor anchor) {
        addText(text, font, anchor != null ? 1 : 0, -1, null, anchor);
    }

    /**
     * Text with flags (bit 0 link) and a colour (-1 the default). Each "\n" ends a row.
     */
    public final void addText(String text, Font font, int flags, int color, Ticker box, Anchor anchor) {
        if (font == null) {
            font = page.font;
        }
        int first = doc.items.size();
        int start = 0;
        while (start <= text.length()) {
            int nl = text.indexOf('\n', start);
            String line = text.substring(start, nl < 0 ? text.length() : nl);
            while (line.length() > 0) {
                int n = fit(line, font, maxWidth - x);
                if (n == 0 && x > 0) {
                    newLine();
                    continue;
                }
                if (n == 0) {
                    n = 1;
                }
                String piece = line.substring(0, n);
                line = line.substring(n);
                if (x == 0) {
                    piece = trimStart(piece);
                }
                if (piece.length() > 0) {
                    TextItem item = new TextItem(piece, x, y, font, flags, color);
                    item.setBox(box);
                    place(item, font.stringWidth(piece), item.getLineHeight());
                }
                if (line.length() > 0 && x > 0) {
                    newLine();
                }
            }
            if (nl < 0) {
                break;
            }
            newLine();
            start = nl + 1;
        }
        cover(anchor, first);
    }

    /** How many characters of the line fit the width, broken after a space where one is. */
    private static int fit(String line, Font font, int width) {
        if (font.stringWidth(line) <= width) {
            return line.length();
        }
        int n = 0;
        while (n < line.length() && font.substringWidth(line, 0, n + 1) <= width) {
            n++;
        }
        int space = line.lastIndexOf(' ', n);
        return space > 0 && n < line.length() ? space + 1 : n;
    }

    private static String trimStart(String s) {
        int i = 0;
        while (i < s.length() && s.charAt(i) == ' ') {
            i++;
        }
        return s.substring(i);
    }

    /**
     * An image of w x h (scaled down to the page's width) whose picture is stored under
     * "src#w,h"; it is fetched later unless it is already there.
     */
    public final void appendImage(String src, int w, int h, boolean block, Anchor anchor, String alt) {
        addImage(src, w, h, block, null, anchor, alt);
    }

    public final void addImage(String src, int w, int h, boolean block, Ticker box, Anchor anchor, String alt) {
        if (w > maxWidth && w > 0) {
            h = h * maxWidth / w;
            w = maxWidth;
        }
        if (block || x + w > maxWidth) {
            newLine();
        }
        String key = src + "#" + w + "," + h;
        int first = doc.items.size();
        ImageLabel image = new ImageLabel(doc.images, key, x, y, w, h, alt);
        image.setBox(box);
        place(image, w, h + 1);
        if (doc.images.get(key) == null && !src.startsWith("file:")) {
            doc.pending.addElement(key);
        }
        cover(anchor, first);
    }

    /** The picture of a local image appended with src, scaled as appendImage scaled it. */
    public final void putImage(String src, Image img) {
        int w = img.getWidth();
        int h = img.getHeight();
        if (w > maxWidth) {
            h = h * maxWidth / w;
            w = maxWidth;
        }
        doc.putImage(src + "#" + w + "," + h, Utils.scaleImage(img, w, h));
    }

    /** A horizontal rule across the page. */
    public final void appendRule(int stroke, int color) {
        newLine();
        Divider rule = new Divider(0, y + 2, maxWidth, stroke, color);
        doc.items.addElement(rule);
        y += 5;
    }

    private void place(MapElement e, int w, int h) {
        doc.items.addElement(e);
        x += w;
        if (h > rowHeight) {
            rowHeight = h;
        }
    }

    /** Ends the row, leaving the page's line spacing; an empty row advances by half a line. */
    public final void newLine() {
        y += x == 0 && rowHeight == 0 ? page.font.getHeight() / 2 : rowHeight + page.lineSpacing;
        x = 0;
        rowHeight = 0;
    }

    /** Extends the anchor over the elements added from index first on. */
    private void cover(Anchor anchor, int first) {
        if (anchor == null || doc.items.size() == first) {
            return;
        }
        if (anchor.startIndex < 0) {
            anchor.startIndex = first;
        }
        anchor.count = doc.items.size() - anchor.startIndex;
    }

    public final void addAnchor(Anchor anchor) {
        if (anchor.startIndex >= 0) {
            doc.labels.addElement(anchor);
        }
    }

    /**
     * A form control of the relay's page (raw: its field as read, sized in characters and lines;
     * forms: the page's forms after the controls outside any). Its field is laid out here: a framed
     * box for text and selects, a square for a check box or radio button, a row ending in a button
     * for a file. Its handler joins the page's labels, where the selection keys reach it.
     */
    public final void addControl(TextFieldItem raw, Vector forms, boolean notFirst) {
        Control c = raw.source;
        ElementList form = null;
        for (int i = 1; i < forms.size(); i++) {
            if (((ElementList) forms.elementAt(i)).elements.contains(c)) {
                form = (ElementList) forms.elementAt(i);
            }
        }
        ElementList hooks = form != null ? form : (ElementList) forms.elementAt(0);
        Font font = page.font;
        String action = c.action;
        boolean text = !(c instanceof OptionGroup || c instanceof CheckableEntry || c instanceof CheckBox || c instanceof AliasedEntry);
        boolean button = "submit".equals(c.type) || "button".equals(c.type);
        int h = font.getHeight();
        int w;
        if (c instanceof OptionGroup) {
            w = 0;
            for (int i = 0; i < ((OptionGroup) c).options.size(); i++) {
                w = Math.max(w, font.stringWidth(((Option) ((OptionGroup) c).options.elementAt(i)).text));
            }
            w += h + 6;
        } else if (c instanceof CheckableEntry) {
            h -= 4;
            w = h;
        } else if (c instanceof CheckBox) {
            w = 12;
        } else if (c instanceof AliasedEntry) {
            w = font.stringWidth(fx.dialogMessages[30]);
        } else if (button) {
            w = font.stringWidth(c.getValue()) + 6;
        } else {
            w = Math.max(1, raw.width) * font.charWidth('x') + 4;
            h = Math.max(1, raw.height) * h + 1;
        }
        w = Math.min(w, maxWidth - 4);
        if (raw.x == 0 && notFirst || c instanceof AliasedEntry || x + w + 4 > maxWidth) {
            newLine();
        }
        if (c instanceof AliasedEntry) {
            x = maxWidth - w - 4;
        }
        if (text || c instanceof OptionGroup) {
            doc.items.addElement(new Ticker(x, y, w + 2, h + 2, 0x999999));
        }
        int index = doc.items.size();
        TextFieldItem field = new TextFieldItem(c, x + 1, y + 1, w, h, "password".equals(c.type) ? TextField.PASSWORD : TextField.ANY,
                text ? font : null, null);
        field.box = raw.box;
        place(field, w + 5, h + 3);
        ScreenBase handler;
        tags.addEntry(c);
        if (c instanceof OptionGroup) {
            handler = new FolderListScreen((OptionGroup) c, index, font, action != null, form, action, ((OptionGroup) c).linkKey != null ? tags : null);
        } else if (c instanceof AliasedEntry) {
            handler = new FileSelector((AliasedEntry) c);
            handler.setStartIndex(index);
            if ("mdisk".equals(c.type)) {
                ((AliasedEntry) c).label = fx.dialogMessages[25];
            }
        } else if (!text) {
            handler = new ItemCommand(form, c, index, action != null, action, false);
        } else {
            Control click = button ? (action == null ? c : hooks.find(action + ".click")) : null;
            Control blur = button ? null : hooks.find(action + ".blur");
            int mode = "number".equals(c.type) ? TextField.NUMERIC : "email".equals(c.type) ? TextField.EMAILADDR
                    : "url".equals(c.type) ? TextField.URL : "tel".equals(c.type) ? TextField.PHONENUMBER : TextField.ANY;
            handler = new TextInputScreen(c, index, 0, mode, click, blur, form, button, blur != null, action == null ? c.getName() : action,
                    "password".equals(c.type));
        }
        if (c instanceof AliasedEntry) {
            newLine();
        }
        doc.labels.addElement(handler);
    }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("TextPage");
    }

    public static void staticSuperCleaningRoutine() {
    }
}
