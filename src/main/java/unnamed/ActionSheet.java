package unnamed;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

/**
 * The bookmarks manager ("favor_admin") of the start page and the bookmarks page. The bookmarks
 * are a tree of MenuNode under "/": a folder has no url and holds bookmarks and folders. The page
 * shows one folder: a folder row (code -121) with its title and count, then a row per folder
 * (-121) and bookmark (-120) it holds, which it draws. It hosts its page: FIRE on a bookmark's row
 * opens it and on a folder's row opens the folder on the bookmarks page, where Return goes up, and
 * from "/" back. The bookmarks page's Menu (New, Manage) and the context-menu key's row menu (Open,
 * Open in background, Delete, Delete All) run through the canvas's openScreen(-120, ...) with its
 * dialogs; every other key and command goes on to the tab. The tree is kept in RMS
 * ("ext:bookmark") as the text Export writes.
 */
public final class ActionSheet extends DownloadSink implements CommandListener {
    /** Manage's rows: {label, action}; Delete and Delete All have the actions their dialogs ask for. */
    private static final byte[] MANAGE = { 8, 8, 9, 9, 10, 10, 11, 11, 13, 12, 14, 4, 15, 15, 16, 16 };
    /** The bookmarks page. */
    private static final String PAGE = "ext:bookmarks";
    /** "/", read from RMS when first needed. */
    private static MenuNode root = null;
    /** The folder the next bookmarks page shows ("/" for null), and the row it selects. */
    private static MenuNode opening = null, focus = null;
    private final BrowserCanvas canvas;
    private final String[] labels;
    private final PopupMenu rowMenu, menu;
    private final MenuCommand menuCommand, returnCommand;
    private final Command save, cancel, ok;
    /** The folder this page shows and its rows' nodes, in order. */
    private MenuNode shown = null;
    private final Vector rows = new Vector();
    /** The open form and the folder it adds to, the node it edits (null for a new one), or the node Move To moves. */
    private Form form = null;
    private MenuNode into = null, editing = null;
    private Vector folders = null;

    public ActionSheet(BrowserCanvas canvas, Object folder, Object entries, int kind) {
        this.canvas = canvas;
        labels = canvas.bookmarkLabels();
        screen = canvas.mainMenu;
        setCommands(canvas.menuCmd, null);
        menu = new PopupMenu(12, (byte) -120, canvas);
        MenuNode add = menu.addNode(labels[4], (byte) -128, null);
        menu.addNode(labels[5], (byte) 5, add);
        menu.addNode(labels[6], (byte) 6, add);
        MenuNode manage = menu.addNode(labels[7], (byte) -128, null);
        for (int i = 0; i < MANAGE.length; i += 2) {
            menu.addNode(labels[MANAGE[i]], MANAGE[i + 1], manage);
        }
        menuCommand = new MenuCommand(labels[1], (short) -1);
        returnCommand = new MenuCommand(labels[2], (short) -1);
        save = new Command(labels[21], Command.OK, 1);
        cancel = new Command(labels[2], Command.BACK, 1);
        ok = new Command(labels[24], Command.OK, 1);
        rowMenu = new PopupMenu(4, (byte) -120, canvas);
        rowMenu.addNode(labels[3], (byte) 3, null);
        rowMenu.addNode(labels[31], (byte) 28, null);
        rowMenu.addNode(labels[13], (byte) 12, null);
        rowMenu.addNode(labels[14], (byte) 4, null);
    }

    /** The running app's bookmarks are read again when next needed. */
    static void reset() {
        root = opening = null;
    }

    /** "/", which holds the bookmarks. */
    public static MenuNode root() {
        if (root == null) {
            root = new MenuNode();
            byte[] data = RecordStoreUtil.loadBookmark();
            if (data != null) {
                read(Util.decodeText(data), root);
            }
        }
        return root;
    }

    /** Adds node to the end of folder. */
    private static void append(MenuNode folder, MenuNode node) {
        MenuNode last = folder.firstChild;
        while (last != null && last.nextSibling != null) {
            last = last.nextSibling;
        }
        link(node, folder, last);
    }

    /** Puts node into folder after after, or first for null. */
    private static void link(MenuNode node, MenuNode folder, MenuNode after) {
        node.parent = folder;
        node.nextSibling = after == null ? folder.firstChild : after.nextSibling;
        if (after == null) {
            folder.firstChild = node;
        } else {
            after.nextSibling = node;
        }
    }

    /** The node before node in its folder, null for the first. */
    private static MenuNode before(MenuNode node) {
        MenuNode previous = null;
        for (MenuNode n = node.parent.firstChild; n != node; n = n.nextSibling) {
            previous = n;
        }
        return previous;
    }

    private static void unlink(MenuNode node) {
        MenuNode previous = before(node);
        if (previous == null) {
            node.parent.firstChild = node.nextSibling;
        } else {
            previous.nextSibling = node.nextSibling;
        }
        node.nextSibling = null;
    }

    /** Whether node is still in the tree: a page shown again by Back may show deleted rows. */
    private static boolean attached(MenuNode node) {
        if (node == root()) {
            return true;
        }
        for (MenuNode n = node.parent == null ? null : node.parent.firstChild; n != null; n = n.nextSibling) {
            if (n == node) {
                return attached(node.parent);
            }
        }
        return false;
    }

    /** The nodes under folder, a line each: depth in tabs, the title, and a bookmark's tab and address. */
    private static void write(StringBuffer out, MenuNode folder, String depth) {
        for (MenuNode n = folder.firstChild; n != null; n = n.nextSibling) {
            out.append(depth).append(n.label);
            if (n.url != null) {
                out.append('\t').append(n.url);
            }
            out.append('\n');
            write(out, n, depth + '\t');
        }
    }

    /** Adds under folder the nodes of text, as write gives them. */
    private static void read(String text, MenuNode folder) {
        Vector path = new Vector();
        path.addElement(folder);
        String[] lines = Util.split(text, "\n");
        for (int i = 0; i < lines.length; i++) {
            String line = lines[i].endsWith("\r") ? lines[i].substring(0, lines[i].length() - 1) : lines[i];
            int depth = 0;
            while (depth < line.length() && line.charAt(depth) == '\t') {
                depth++;
            }
            line = line.substring(depth);
            if (line.length() == 0) {
                continue;
            }
            depth = Math.min(depth, path.size() - 1);
            int tab = line.lastIndexOf('\t');
            MenuNode node = new MenuNode();
            node.label = tab < 0 ? line : line.substring(0, tab);
            node.url = tab < 0 ? null : line.substring(tab + 1);
            append((MenuNode) path.elementAt(depth), node);
            path.setSize(depth + 1);
            if (node.url == null) {
                path.addElement(node);
            }
        }
    }

    /** The bookmarks as Export writes them. */
    static String text() {
        StringBuffer out = new StringBuffer();
        write(out, root(), "");
        return out.toString();
    }

    private static void save() {
        RecordStoreUtil.saveBookmark(Util.stringToBytes(text()));
    }

    /** Export (15) writes the bookmarks into file; Import (16) adds those it holds to "/". */
    static void transfer(BrowserCanvas canvas, byte kind, String file) {
        boolean done = false;
        FileAccess access = FileAccess.forPhone();
        try {
            access.open(file, Connector.READ_WRITE);
            try {
                if (kind == 15) {
                    if (access.exists()) {
                        access.delete();
                    }
                    access.create();
                    OutputStream out = access.openOutputStream();
                    out.write(Util.stringToBytes(text()));
                    out.close();
                } else {
                    byte[] data = new byte[(int) access.size()];
                    DataInputStream in = new DataInputStream(access.openInputStream());
                    in.readFully(data);
                    in.close();
                    read(Util.decodeText(data), root());
                    save();
                }
            } finally {
                access.close();
            }
            done = true;
        } catch (Exception e) {
        }
        canvas.showMessage(canvas.dialogs()[done ? 48 : 50], canvas);
        ScriptContext page = canvas.currentTab().currentPage();
        if (kind == 16 && page.host instanceof ActionSheet) {
            ((ActionSheet) page.host).show(((ActionSheet) page.host).shown, null, page.url);
        }
    }

    /** The node whose row the page's selection is on; null off the rows. */
    private MenuNode selected() {
        int at = context == null ? -1 : context.anchorIndex, row = -2;
        if (at < 0 || context.codes[at] != -120 && context.codes[at] != -121) {
            return null;
        }
        for (int i = 0; i <= at; i++) {
            row += context.codes[i] == -120 || context.codes[i] == -121 ? 1 : 0;
        }
        MenuNode node = row < 0 ? null : (MenuNode) rows.elementAt(row);
        return node != null && attached(node) ? node : null;
    }

    public void build() {
        shown = opening != null && attached(opening) ? opening : root();
        opening = null;
    }

    /** A folder's title and how many nodes it holds. */
    private static String count(String title, MenuNode folder) {
        int count = 0;
        for (MenuNode n = folder.firstChild; n != null; n = n.nextSibling) {
            count++;
        }
        return title + " (" + count + ")";
    }

    /**
     * Lays the folder's row and a row per node it holds into the page where the block stands. The
     * bookmarks page takes the manager's Menu and Return; the start page keeps the main menu.
     */
    public void attach(ScriptContext page, TypesetEngine engine) {
        if (PAGE.equals(page.url)) {
            screen = menu;
            setCommands(menuCommand, returnCommand);
        }
        MenuNode header = new MenuNode();
        header.label = count(shown == root ? canvas.dialogs()[9] : shown.label, shown);
        header.level = 0;
        engine.endBlock();
        engine.addPlainItem(header);
        for (MenuNode n = shown.firstChild; n != null; n = n.nextSibling) {
            MenuNode row = new MenuNode();
            row.label = n.url == null ? count(n.label, n) : n.label;
            row.url = n.url;
            row.level = 1;
            engine.endBlock();
            if (n.url == null) {
                engine.addPlainItem(row);
            } else {
                engine.addLinkItem(row);
            }
            rows.addElement(n);
            if (n == focus) {
                page.anchorIndex = (short) page.index;
            }
        }
        focus = null;
        engine.endBlock();
    }

    /** Shows folder on page url, in the place of this page when it is that page, with node's row selected. */
    private void show(MenuNode folder, MenuNode node, String url) {
        opening = folder;
        focus = node;
        canvas.load(canvas.currentTab(), url, null, (byte) 0, url.equals(context.url));
    }

    /** A bookmark's row: its title in the link colour, on the selection colour when selected. */
    public static void paintBookmarkRow(GraphicsContext g, ScriptContext page, int index, int color) {
        Element row = (Element) page.elements.elementAt(page.refs[index]);
        int x = page.xs[index], y = page.ys[index], w = page.widths[index], h = page.heights[index];
        g.setColor(index == page.anchorIndex ? color : 0xF0F4F8);
        g.fillRect(x, y, w, h);
        g.setColor(0xC4D4E8);
        g.drawLine(x, y + h - 1, x + w - 1, y + h - 1);
        g.setColor(0x1874CD);
        paintLabel(g, row, x, y, w);
    }

    /** A folder's row: its title on a band. */
    public static void paintFolderRow(GraphicsContext g, ScriptContext page, int index, int color) {
        Element row = (Element) page.elements.elementAt(page.refs[index]);
        int x = page.xs[index], y = page.ys[index], w = page.widths[index], h = page.heights[index];
        g.setColor(index == page.anchorIndex ? color : 0xDCE6F2);
        g.fillRect(x, y, w, h);
        g.setColor(0x1B2F52);
        paintLabel(g, row, x, y, w);
    }

    /** A row's title, indented by its level. */
    private static void paintLabel(GraphicsContext g, Element row, int x, int y, int w) {
        int indent = 3 + row.attrs[0] * 2 * Element.PAD;
        g.drawString(Util.fitText(row.label, w - indent - 3, g.getFont(), ".."), x + indent, y + Element.PAD / 2, Graphics.TOP | Graphics.LEFT);
    }

    /** The row menu, at the bottom like the main menu, while the selection is on a row. */
    public void openMenu(PageView tab) {
        if (selected() != null) {
            tab.overlay = rowMenu;
            rowMenu.open(tab);
        }
    }

    /** FIRE on a row opens it; other keys and commands go on to the tab. */
    public void handleCommand(int command) {
        PageView tab = canvas.currentTab();
        if (command == Canvas.FIRE && selected() != null && screen.active != 1 && (tab.overlay == null || tab.overlay.active != 1) && tab.popupState != 1) {
            run(tab, (byte) 3);
            return;
        }
        tab.executeCommand(command, 0);
    }

    /** Menu opens the bookmarks' menu; Return goes up a folder, and from "/" back. */
    public void handleCommand(MenuCommand command) {
        PageView tab = canvas.currentTab();
        if (command == menuCommand) {
            menu.open(tab);
        } else if (command == returnCommand && shown != root()) {
            show(shown.parent, shown, PAGE);
        } else if (command == returnCommand) {
            canvas.dispatchCommand((byte) 12);
        } else {
            tab.executeMenuItem(command);
        }
    }

    /**
     * An action of the menus on the selected row, by the label's index: Open (3), Open in
     * background (28), New Bookmark (5) or Folder (6), Edit (8), Move Up (9), Down (10) and To
     * (11), Delete (12) and Delete All (4), which ask first, Export (15) and Import (16).
     */
    public void run(PageView tab, byte action) {
        MenuNode row = selected();
        switch (action) {
            case 3:
            case 28:
                if (row != null && row.url == null) {
                    show(row, null, PAGE);
                } else if (row != null && action == 3) {
                    canvas.load(tab, row.url, null, (byte) 0, false);
                } else if (row != null) {
                    canvas.newTab(row.url, false);
                }
                break;
            case 5:
            case 6:
                edit(shown, null, action == 6);
                break;
            case 8:
                if (row != null) {
                    edit(row.parent, row, row.url == null);
                }
                break;
            case 9:
                MenuNode previous = row == null ? null : before(row);
                if (previous != null) {
                    unlink(row);
                    link(row, row.parent, before(previous));
                    changed(row);
                }
                break;
            case 10:
                MenuNode next = row == null ? null : row.nextSibling;
                if (next != null) {
                    unlink(row);
                    link(row, row.parent, next);
                    changed(row);
                }
                break;
            case 11:
                if (row != null) {
                    editing = row;
                    folders = new Vector();
                    List list = new List(labels[11], Choice.IMPLICIT);
                    addFolders(list, root(), "", row);
                    list.addCommand(cancel);
                    list.setCommandListener(this);
                    canvas.display.setCurrent(list);
                }
                break;
            case 12:
            case 4:
                if ((row != null || action == 4) && !tab.openDialog((byte) -120, action, null)) {
                    if (action == 4) {
                        shown.firstChild = null;
                    } else {
                        unlink(row);
                    }
                    changed(null);
                }
                break;
            case 15:
            case 16:
                canvas.transferBookmarks(action);
                break;
            default:
                break;
        }
    }

    /** The tree changed: it is stored, and the page shows it with node selected. */
    private void changed(MenuNode node) {
        save();
        show(shown, node, context.url);
    }

    /** Move To's rows: folder ("/" for the root) and the folders under it, but not those of skip. */
    private void addFolders(List list, MenuNode folder, String indent, MenuNode skip) {
        folders.addElement(folder);
        list.append(folder == root ? labels[27] : indent + folder.label, null);
        for (MenuNode n = folder.firstChild; n != null; n = n.nextSibling) {
            if (n.url == null && n != skip) {
                addFolders(list, n, indent + "  ", skip);
            }
        }
    }

    /**
     * The form of a bookmark (title and address) or a folder (title), to add to folder, or filled
     * from node to edit it. Tools › Add Bookmark opens it with the shown page's title and address.
     */
    void edit(MenuNode folder, MenuNode node, boolean isFolder) {
        ScriptContext page = canvas.currentTab().currentPage();
        String title = "", url = "http://";
        if (node != null) {
            title = node.label;
            url = node.url;
        } else if (context == null) {
            title = page.title == null ? "" : Util.decodeText(page.title);
            url = page.url != null && page.url.startsWith("http") ? page.url : url;
        }
        into = folder;
        editing = node;
        form = new Form(labels[node == null ? (isFolder ? 18 : 17) : (isFolder ? 23 : 22)]);
        form.append(new TextField(labels[isFolder ? 26 : 19], title, 128, TextField.ANY));
        if (!isFolder) {
            form.append(new TextField(labels[20], url, 512, TextField.URL));
        }
        form.addCommand(save);
        form.addCommand(cancel);
        form.setCommandListener(this);
        canvas.display.setCurrent(form);
    }

    /**
     * Save checks the form: an empty title or address is refused and the form stays; in SKYLARK a
     * bookmark of the same title in the folder is overridden after its question. Move To moves
     * the node into the chosen folder.
     */
    public void commandAction(Command c, Displayable d) {
        if (c == cancel && d instanceof Alert) {
            canvas.display.setCurrent(form);
            return;
        }
        canvas.display.setCurrent(canvas);
        if (c == cancel) {
            return;
        }
        if (d instanceof List) {
            MenuNode folder = (MenuNode) folders.elementAt(((List) d).getSelectedIndex());
            unlink(editing);
            append(folder, editing);
            changed(null);
            return;
        }
        String title = ((TextField) form.get(0)).getString();
        String url = form.size() > 1 ? ((TextField) form.get(1)).getString() : null;
        MenuNode same = null;
        for (MenuNode n = into.firstChild; n != null && url != null && labels.length > 32; n = n.nextSibling) {
            same = n.url != null && n != editing && n.label.equals(title) ? n : same;
        }
        if (title.length() == 0 || url != null && url.length() == 0) {
            canvas.showMessage(labels[29], form);
            return;
        }
        if (same != null && c == save) {
            Alert question = new Alert(labels[0], labels[32], null, AlertType.CONFIRMATION);
            question.setTimeout(Alert.FOREVER);
            question.addCommand(ok);
            question.addCommand(cancel);
            question.setCommandListener(this);
            canvas.display.setCurrent(question);
            return;
        }
        if (same != null) {
            unlink(same);
        }
        if (editing == null) {
            editing = new MenuNode();
            append(into, editing);
        }
        editing.label = title;
        editing.url = url;
        save();
        if (context == null) {
            canvas.showMessage(canvas.dialogs()[48], canvas);
        } else {
            show(shown, editing, context.url);
        }
    }
}
