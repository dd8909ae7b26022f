package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * The favourites manager ("favor_admin") of the start page and the bookmarks page: a folder row
 * (code -121) with the bookmarks' title and count, then a row (code -120) per bookmark, which it
 * draws. It hosts its page: FIRE on a bookmark's row opens it, and the context-menu key opens the
 * row's menu (Open, Open in background, Delete, Delete All), which runs through the canvas's
 * openScreen(-120, ...) with its dialogs; every other key and command goes on to the tab, which
 * keeps its main menu and soft keys. The bookmarks are kept in RMS ("ext:bookmark").
 */
public final class ActionSheet extends DownloadSink {
    /** The bookmarks, oldest first: MenuNode label and url; read from RMS when first needed. */
    private static Vector bookmarks = null;
    private final BrowserCanvas canvas;
    private final PopupMenu rowMenu;

    public ActionSheet(BrowserCanvas canvas, Object folder, Object entries, int kind) {
        this.canvas = canvas;
        screen = canvas.mainMenu;
        setCommands(canvas.backCommand, null);
        String[] labels = canvas.bookmarkLabels();
        rowMenu = new PopupMenu(4, (byte) -120, canvas);
        rowMenu.addNode(labels[3], (byte) 3, null);
        rowMenu.addNode(labels[31], (byte) 28, null);
        rowMenu.addNode(labels[13], (byte) 12, null);
        rowMenu.addNode(labels[14], (byte) 4, null);
    }

    /** The running app's bookmarks are read again when next needed. */
    static void reset() {
        bookmarks = null;
    }

    public static Vector bookmarks() {
        if (bookmarks == null) {
            bookmarks = new Vector();
            try {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(RecordStoreUtil.loadBookmark()));
                for (int n = in.readShort(); n > 0; n--) {
                    MenuNode entry = new MenuNode();
                    entry.label = in.readUTF();
                    entry.url = in.readUTF();
                    entry.level = 0;
                    bookmarks.addElement(entry);
                }
            } catch (Exception e) {
            }
        }
        return bookmarks;
    }

    public static void add(String title, String url) {
        MenuNode entry = new MenuNode();
        entry.label = title;
        entry.url = url;
        entry.level = 0;
        bookmarks().addElement(entry);
        save();
    }

    /** Deletes bookmark index, or all of them for -1. */
    public static void remove(int index) {
        if (index < 0) {
            bookmarks().removeAllElements();
        } else if (index < bookmarks().size()) {
            bookmarks.removeElementAt(index);
        }
        save();
    }

    private static void save() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeShort(bookmarks.size());
            for (int i = 0; i < bookmarks.size(); i++) {
                MenuNode entry = (MenuNode) bookmarks.elementAt(i);
                out.writeUTF(entry.label);
                out.writeUTF(entry.url);
            }
            RecordStoreUtil.saveBookmark(bytes.toByteArray());
        } catch (Exception e) {
        }
    }

    /** The bookmark whose row the page's selection is on, its index in endIndex; null off the rows. */
    public static MenuNode selected(ScriptContext page) {
        int at = page == null ? -1 : page.anchorIndex;
        if (at < 0 || page.codes[at] != -120) {
            return null;
        }
        int index = ((Element) page.list3.elementAt(page.refs[at])).refIndex;
        return index < bookmarks().size() ? (MenuNode) bookmarks.elementAt(index) : null;
    }

    public void build() {
        bookmarks();
    }

    /** Lays the folder row and a row per bookmark into the page where the block stands. */
    public void attach(ScriptContext page, TypesetEngine engine) {
        MenuNode folder = new MenuNode();
        folder.label = canvas.dialogs()[9] + " (" + bookmarks.size() + ")";
        folder.level = 0;
        engine.resetStyle();
        engine.addPlainItem(folder);
        for (int i = 0; i < bookmarks.size(); i++) {
            MenuNode entry = (MenuNode) bookmarks.elementAt(i);
            entry.endIndex = (short) i;
            engine.resetStyle();
            engine.addLinkItem(entry);
        }
        engine.resetStyle();
    }

    /** A bookmark's row: its title in the link colour, on the selection colour when selected. */
    public static void paintSheet(GraphicsContext g, ScriptContext page, int index, int color) {
        Element row = (Element) page.list3.elementAt(page.refs[index]);
        int x = page.xs[index], y = page.ys[index], w = page.widths[index], h = page.heights[index];
        g.setColor(index == page.anchorIndex ? color : 0xF0F4F8);
        g.fillRect(x, y, w, h);
        g.setColor(0xC4D4E8);
        g.drawLine(x, y + h - 1, x + w - 1, y + h - 1);
        g.setColor(0x1874CD);
        g.drawString(Util.fitText(row.label, w - 6, g.getFont(), ".."), x + 3, y + Element.PAD / 2, Graphics.TOP | Graphics.LEFT);
    }

    /** The folder row: its title on a band. */
    public static void paintCell(GraphicsContext g, ScriptContext page, int index, int color) {
        Element row = (Element) page.list3.elementAt(page.refs[index]);
        int x = page.xs[index], y = page.ys[index], w = page.widths[index], h = page.heights[index];
        g.setColor(index == page.anchorIndex ? color : 0xDCE6F2);
        g.fillRect(x, y, w, h);
        g.setColor(0x1B2F52);
        g.drawString(Util.fitText(row.label, w - 6, g.getFont(), ".."), x + 3, y + Element.PAD / 2, Graphics.TOP | Graphics.LEFT);
    }

    /** The row menu, at the bottom like the main menu, while the selection is on a bookmark. */
    public void openMenu(PageView tab) {
        if (selected(tab.currentPage()) != null) {
            tab.overlay = rowMenu;
            rowMenu.open(tab);
        }
    }

    /** FIRE on a bookmark opens it; other keys and commands go on to the tab. */
    public void handleCommand(int command) {
        PageView tab = canvas.currentTab();
        MenuNode row = selected(tab.currentPage());
        if (command == 8 && row != null && screen.active != 1 && (tab.overlay == null || tab.overlay.active != 1) && tab.popupState != 1) {
            canvas.load(tab, row.url, null, (byte) 0, false);
            return;
        }
        tab.executeCommand(command, 0);
    }

    public void handleCommand(MenuCommand command) {
        canvas.currentTab().executeMenuItem(command);
    }
}
