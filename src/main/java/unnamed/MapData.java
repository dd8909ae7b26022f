package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

import multime.MultiME;

/**
 * Page layout document. Holds the laid out items, boxes, labels, links and
 * properties of a page and reads and writes them as a stored record.
 */
public final class MapData {

    static {
        MultiME.classLoaded("ed");
        initialized = false;
    }

    /**
     * Filled by load and written by save as type-7 records of x, y, width, height and color.
     */
    public Vector boxes;
    public Vector items;      // MapElement vector
    public Vector labels;     // ScreenBase vector
    public Vector forms;
    public Vector links;      // MapLink vector
    public Hashtable properties;
    public Hashtable images;
    public Hashtable indexes;
    public BookmarkRecord request;
    public int scrollOffset;
    public int padding;
    public int extent;
    public int count;
    public int cursor;
    public int selected;
    public int maxWidth;
    public boolean locked;
    public boolean changed;
    public String type;
    public String title;
    public String note;
    public Vector pending;
    public Vector resourceNames;
    public Hashtable imageCache;
    public int savedSize;
    /**
     * Number of labels written by the last buildBytes run.
     */
    private int writeCount;
    /**
     * Row width limit that buildBytes uses when it lays the items out.
     */
    public int maxLineWidth;
    public int margin;
    public int height;
    /** The address of the page shown; null while no page is. */
    public String url;
    /** The relay's menu entries for this page: name to base URL (links of start 5). */
    public Hashtable menuLinks;
    public static InputStream sourceStream;
    public static boolean initialized;

    /**
     * Must run before putImage or any use of the collections, since release and clearContents
     * leave them null.
     */
    public final void initialize() {
        boxes = new Vector();
        items = new Vector();
        labels = new Vector();
        links = new Vector();
        properties = new Hashtable();
        forms = new Vector();
        indexes = new Hashtable();
        images = new Hashtable();
        cursor = 0;
        selected = 0;
        padding = 0;
        scrollOffset = 0;
        locked = false;
        title = null;
        pending = new Vector();
        resourceNames = new Vector();
        imageCache = new Hashtable();
        menuLinks = new Hashtable();
    }

    public final boolean isBlank() {
        return url == null;
    }

    /**
     * Unlike clearContents, this also drops pending, resourceNames and imageCache and resets count
     * and locked. It keeps title, type, request and note.
     */
    public final void release() {
        if (items != null) {
            items.removeAllElements();
            items = null;
        }
        if (boxes != null) {
            boxes.removeAllElements();
            boxes = null;
        }
        if (labels != null) {
            labels.removeAllElements();
            labels = null;
        }
        if (forms != null) {
            forms.removeAllElements();
            forms = null;
        }
        if (links != null) {
            links.removeAllElements();
            links = null;
        }
        if (properties != null) {
            properties.clear();
            properties = null;
        }
        if (indexes != null) {
            indexes.clear();
            indexes = null;
        }
        if (images != null) {
            images.clear();
            images = null;
        }
        count = 0;
        locked = false;
        if (pending != null) {
            pending.removeAllElements();
        }
        pending = null;
        if (resourceNames != null) {
            resourceNames.removeAllElements();
        }
        resourceNames = null;
        if (imageCache != null) {
            imageCache.clear();
        }
        imageCache = null;
    }

    public final void trimLists() {
        if (boxes != null) {
            boxes.trimToSize();
        }
        if (labels != null) {
            labels.trimToSize();
        }
        if (items != null) {
            items.trimToSize();
        }
    }

    // Returns true when a resource name ending with the given suffix is
    // known to this document.
    public final boolean hasResource(String suffix) {
        // A null or empty list reports false. Matching is by suffix, so any name that ends with
        // the key counts.
        if (resourceNames != null && !resourceNames.isEmpty()) {
            for (int i = 0; i < resourceNames.size(); i++) {
                if (((String) resourceNames.elementAt(i)).endsWith(suffix)) {
                    return true;
                }
            }
            return false;
        }
        return false;
    }

    // Resource names have the form id#...; collects the ids.
    public final int[] getResourceIds() {
        // Needs a non-null resourceNames, and every name must contain '#'. For "12#a" the id is
        // 12; with no '#', substring(0, -1) throws StringIndexOutOfBoundsException.
        Enumeration enumeration = resourceNames.elements();
        int[] ids = new int[resourceNames.size()];
        int i = 0;
        while (enumeration.hasMoreElements()) {
            String str;
            int hashIndex = (str = (String) enumeration.nextElement()).indexOf("#");
            ids[i++] = Utils.toInt(str.substring(0, hashIndex));
        }
        return Utils.sortIds(ids);
    }

    public final void putImage(String key, Image image) {
        // Keys that match a resource name go to imageCache, created on demand. All other keys go
        // to images, which must be non-null here.
        if (resourceNames != null && hasResource(key)) {
            if (imageCache == null) {
                imageCache = new Hashtable();
            }
            imageCache.put(key, image);
            return;
        }
        images.put(key, image);
    }

    public final boolean hasSpecialType() {
        if (type != null && type.equals(Utils.specialType)) {
            return true;
        }
        return false;
    }

    /**
     * Empties each collection before dropping the reference, so any other holder of the same
     * object also sees it empty.
     */
    public final void clearContents() {
        if (items != null) {
            items.removeAllElements();
        }
        if (labels != null) {
            labels.removeAllElements();
        }
        if (forms != null) {
            forms.removeAllElements();
        }
        if (boxes != null) {
            boxes.removeAllElements();
        }
        if (links != null) {
            links.removeAllElements();
        }
        if (properties != null) {
            properties.clear();
        }
        if (indexes != null) {
            indexes.clear();
        }
        if (images != null) {
            images.clear();
        }
        items = null;
        labels = null;
        forms = null;
        boxes = null;
        links = null;
        images = null;
        indexes = null;
        properties = null;
    }

    public final void reset() {
        // Also forgets request, type, note and title, while pending, resourceNames and imageCache
        // are kept.
        clearContents();
        request = null;
        type = null;
        note = null;
        title = null;
    }

    public final String[][] getNameTable() {
        String[][] table = Settings.readNameTable();
        savedSize = Settings.readSavedSize();
        return table;
    }

    // Read map data stored at the given index and restore the contents
    public final void load(int index) {
        byte[] bytes = Settings.readRecord(index);
        // Any read failure, including a truncated record, is swallowed. The fields keep whatever
        // was read up to that point.
        try {
            DataInputStream stream = new DataInputStream(
                    new ByteArrayInputStream(bytes));
            readFrom(stream);
            stream.close();
        } catch (Exception e) {
            // Ignore
        }
    }

    /**
     * Reads a page as the relay sends it: the same records a saved page holds, plus images (8), the
     * box an element lies in (9), forms (10), their controls (11) and a select's options (12).
     */
    public final void load(InputStream in) throws IOException {
        if (images == null) {
            images = new Hashtable();
        }
        menuLinks = new Hashtable();
        forms = new Vector();
        forms.addElement(new ElementList(null, null));
        readFrom(new DataInputStream(in));
    }

    // Read map elements from the given data stream
    private void readFrom(DataInputStream stream) throws IOException {
        // Only these five collections are replaced. Forms, indexes and images keep their previous
        // contents.
        items = new Vector();
        links = new Vector();
        labels = new Vector();
        properties = new Hashtable();
        boxes = new Vector();

        stream.readUTF(); // Name, not used here
        byte recordType;
        while (true) {
            // Each record starts with a type byte; -1 ends the data
            if ((recordType = stream.readByte()) == 1) {
                readTextItem(stream);
            } else if (recordType == 2) {
                readRule(stream);
            } else if (recordType == 3) {
                readLabel(stream);
            } else if (recordType == 4) {
                readLink(stream);
            } else if (recordType == 5) {
                readProperty(stream);
            } else if (recordType == 6) {
                readHeader(stream);
            } else if (recordType == 7) {
                readBox(stream);
            } else if (recordType == 8) {
                readImage(stream);
            } else if (recordType == 9) {
                ((MapElement) items.elementAt(stream.readInt())).box = (Ticker) boxes.elementAt(stream.readInt());
            } else if (recordType == 10) {
                forms.addElement(new ElementList(stream.readUTF(), stream.readUTF()));
            } else if (recordType == 11) {
                readControl(stream);
            } else if (recordType == 12) {
                ((OptionGroup) ((TextFieldItem) items.lastElement()).source).options
                        .addElement(new Option(stream.readUTF(), stream.readUTF(), stream.readBoolean()));
            }
            // Unknown type bytes consume no data, so the next byte is read as another type. Data
            // that ends without -1 throws EOFException, which load ignores.
            if (recordType == -1) {
                break;
            }
        }
    }

    /**
     * A form control (11): its kind (an input type, "select", "select-multiple", "mdisk" for a
     * network-disk file, "clientAction" for a script hook), name, value (of a select, the name of
     * the control whose value a choice opens, its linkKey, or ""), whether a submit sends it,
     * the page script its click or change runs ("" none), then where it starts (0 a row), its width
     * in characters, its lines and its form (10, in the order read; -1 none). forms holds the forms
     * after the controls outside any. A control that shows is an item, a field laid out later.
     */
    private void readControl(DataInputStream stream) throws IOException {
        String kind = stream.readUTF();
        String name = stream.readUTF();
        String value = stream.readUTF();
        boolean on = stream.readBoolean();
        String action = stream.readUTF();
        int x = stream.readInt();
        int size = stream.readInt();
        int lines = stream.readInt();
        Control control;
        if (kind.equals("checkbox")) {
            control = new CheckableEntry(name, value, on, true, kind);
        } else if (kind.equals("radio")) {
            control = new CheckBox(name, value, on, name);
        } else if (kind.startsWith("select")) {
            control = new OptionGroup(name, kind.length() > 6, value.length() == 0 ? null : value);
        } else if (kind.equals("file") || kind.equals("mdisk")) {
            control = new AliasedEntry(name, kind);
        } else {
            control = new Control(name, value, on, kind);
        }
        control.action = action.length() == 0 ? null : action;
        ((ElementList) forms.elementAt(stream.readInt() + 1)).elements.addElement(control);
        if (!kind.equals("hidden") && !kind.equals("clientAction")) {
            items.addElement(new TextFieldItem(control, x, 0, size, lines, 0, null, null));
        }
    }

    private void readBox(DataInputStream stream) throws IOException {
        // Field order must match writeBoxes: x, y, width, line height, color.
        int x = stream.readInt();
        int y = stream.readInt();
        int width = stream.readInt();
        int lineHeight = stream.readInt();
        int color = stream.readInt();

        boxes.addElement(new Ticker(x, y, width, lineHeight, color));
    }

    private void writeBoxes(DataOutputStream stream) throws IOException {
        if (boxes == null || boxes.isEmpty()) {
            return;
        }
        for (int i = 0; i < boxes.size(); i++) {
            MapElement element = (MapElement) boxes.elementAt(i);
            stream.writeInt(7);
            stream.writeInt(element.x);
            stream.writeInt(element.y);
            stream.writeInt(element.getWidth());
            stream.writeInt(element.getLineHeight());
            stream.writeInt(element.getColor());
        }
    }

    private void readRule(DataInputStream stream) throws IOException {
        // Order matches writeItem for kind 2: width, then flags holding the stroke, then x, y and
        // color.
        int width = stream.readInt();
        int stroke = stream.readInt();
        int x = stream.readInt();
        int y = stream.readInt();
        items.addElement(new Divider(x, y, width, stroke, stream.readInt()));
    }

    private void readImage(DataInputStream stream) throws IOException {
        // Source, width, height, x, y, then the alternative text.
        String source = stream.readUTF();
        int width = stream.readInt();
        int height = stream.readInt();
        int x = stream.readInt();
        int y = stream.readInt();
        items.addElement(new ImageLabel(images, source, x, y, width, height, stream.readUTF()));
    }

    private void readLabel(DataInputStream stream) throws IOException {
        // startIndex is the item's position among the saved items (writtenIndex in writeLabel),
        // not its original index in items.
        int startIndex = stream.readInt();
        int itemCount = stream.readInt();
        String anchorUrl = stream.readUTF();
        labels.addElement(new Anchor(anchorUrl, startIndex, itemCount));
    }

    private void readLink(DataInputStream stream) throws IOException {
        String name = stream.readUTF();
        int start = stream.readInt();
        int end = stream.readInt();
        String target = stream.readUTF();
        // An empty target stands for null, mirroring writeLinks. The parent link is not stored, so
        // it is always null after loading.
        if (target.length() == 0) {
            target = null;
        }
        links.addElement(new MapLink(name, start, end, null, target));
        if (start == 5 && target != null && menuLinks != null) {
            menuLinks.put(name, target);
        }
    }

    private void writeLinks(DataOutputStream stream) throws IOException {
        if (links == null || links.isEmpty()) {
            return;
        }
        for (int i = 0; i < links.size(); i++) {
            MapLink link = (MapLink) links.elementAt(i);
            stream.writeByte(4);
            stream.writeUTF(link.name);
            stream.writeInt(link.start);
            stream.writeInt(link.end);
            String target = link.target;
            if (target == null) {
                target = "";
            }
            stream.writeUTF(target);
        }
    }

    private void readProperty(DataInputStream stream) throws IOException {
        String key = stream.readUTF();
        String value = stream.readUTF();
        properties.put(key, value);
    }

    private void writeProperties(DataOutputStream stream) throws IOException {
        if (properties == null) {
            return;
        }
        Enumeration enumeration = properties.keys();
        while (enumeration.hasMoreElements()) {
            String key = (String) enumeration.nextElement();
            String value = (String) properties.get(key);
            stream.writeByte(5);
            stream.writeUTF(key);
            stream.writeUTF(value);
        }
    }

    private void readHeader(DataInputStream stream) throws IOException {
        // A title or type that was null at save time comes back as "" and is not turned back into
        // null.
        this.title = stream.readUTF();
        this.maxWidth = stream.readInt();
        this.scrollOffset = stream.readInt();
        this.height = stream.readInt();
        this.padding = stream.readInt();
        this.cursor = stream.readInt();
        this.selected = stream.readInt();
        this.locked = stream.readBoolean();
        this.type = stream.readUTF();
    }

    private void writeHeader(DataOutputStream stream) throws IOException {
        stream.writeByte(6);
        String title = this.title;
        if (title == null) {
            title = "";
        }
        stream.writeUTF(title);
        stream.writeInt(this.maxWidth);
        stream.writeInt(this.scrollOffset);
        stream.writeInt(this.height);
        stream.writeInt(this.padding);
        stream.writeInt(this.cursor);
        stream.writeInt(this.selected);
        stream.writeBoolean(this.locked);
        String type = this.type;
        if (type == null) {
            type = "";
        }
        stream.writeUTF(type);
    }

    private void readTextItem(DataInputStream stream) throws IOException {
        String text = stream.readUTF();
        int face = stream.readInt();
        int style = stream.readInt();
        int size = stream.readInt();
        int breakCount = stream.readInt();
        int[] lineBreaks = null;
        // A count of 0 leaves lineBreaks null, mirroring writeItem, which writes 0 for a null
        // array.
        if (breakCount > 0) {
            lineBreaks = new int[breakCount];
            for (int i = 0; i < lineBreaks.length; i++) {
                lineBreaks[i] = stream.readInt();
            }
        }
        int flags = stream.readInt();
        int x = stream.readInt();
        int y = stream.readInt();
        int color = stream.readInt();
        TextItem textItem;
        (textItem = new TextItem(text, x, y, Font.getFont(face, style, size), flags, color))
                .lineBreaks = lineBreaks;
        items.addElement(textItem);
    }

    public final void save(String name) {
        Settings.writeRecord(buildBytes(name));
        System.gc();
    }

    // Lays the items out in rows and serialises the whole document.
    private byte[] buildBytes(String name) {
        int y;
        byte[] bytes = new byte[0];
        // With no items nothing is serialised, and save then stores an empty array.
        if (items.size() <= 0) {
            return bytes;
        }
        // A blank name falls back to a non-blank title, otherwise to "No name".
        if (name.equals("")) {
            name = "No name";
            if (title != null && !title.trim().equals("")) {
                name = title;
            }
        }
        int written = 0;
        y = 0;
        int x = 0;
        int lineHeight = 0;
        writeCount = 0;
        ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(byteStream);

        try {
            out.writeUTF(name);
            for (int i = 0; i < items.size(); i++) {
                // Give up before the heap runs out
                if (Runtime.getRuntime().freeMemory() < 8000L) {
                    // Caught at the end of this method, which then returns an empty array because
                    // bytes is only set once everything is written.
                    throw new OutOfMemoryError();
                }
                MapElement element = (MapElement) items.elementAt(i);
                // When the loop reaches the selected index, the next written element (this one or
                // a later one) takes the selection, and its row top becomes scrollOffset. Selected
                // itself is reset to 0 before the header is written.
                if (selected == i) {
                    selected = -1;
                }
                if (element instanceof TextItem || element instanceof Divider) {
                    if (selected == -1) {
                        selected = written;
                        scrollOffset = y;
                    }
                    // A new row starts when the element would overflow maxLineWidth, or when it is
                    // at x 0 or 2 with non-empty text. The first written element never wraps. For
                    // example, with maxLineWidth 100 and widths 60 then 50, the second element
                    // goes to x 0 one row down.
                    if (element.getWidth() + x > maxLineWidth && written != 0
                            || (element.x == 2 || element.x == 0) && written != 0
                                    && !element.getText().equals("")) {
                        x = 0;
                        // Row height comes from the last element placed, not from the tallest one
                        // in the row.
                        y += lineHeight;
                    }
                    int widthHint = 0;
                    Font font = null;
                    byte kind;
                    int flags;
                    if (element instanceof Divider) {
                        Divider rule = (Divider) element;
                        // Rules write their width as the hint and their stroke in the flags slot.
                        kind = 2;
                        widthHint = rule.width;
                        flags = rule.stroke;
                    } else {
                        kind = 1;
                        TextItem textItem;
                        flags = (textItem = (TextItem) element).flags;
                        font = textItem.font;
                    }
                    writeItem(out, x, y, kind, widthHint, flags, element, font, element.getColor());
                    x += element.getWidth();
                    lineHeight = element.getLineHeight();
                    // Labels are rewritten against the written index, so on reload startIndex
                    // points into the loaded items.
                    writeLabel(out, i, written);
                    ++written;
                }
            }

            // y holds the top of the last row, so a last row at 40 with margin 5 gives 50.
            this.height = y + margin * 2;
            cursor = 0;
            selected = 0;
            // Record order is the name, then each item followed by its label, then header, boxes,
            // links, properties and the -1 end byte.
            writeHeader(out);
            writeBoxes(out);
            writeLinks(out);
            writeProperties(out);
            out.writeByte(-1);
            out.flush();
            bytes = byteStream.toByteArray();
            out.close();
            byteStream.close();
        } catch (IOException | OutOfMemoryError e) {
            // Ignore
        }
        return bytes;
    }

    private void writeItem(DataOutputStream stream, int x, int y, byte kind,
            int width, int flags, MapElement element, Font font, int color) throws IOException {
        stream.writeByte(kind);
        if (kind == 1) {
            stream.writeUTF(((TextItem) element).getText());
            stream.writeInt(font.getFace());
            stream.writeInt(font.getStyle());
            stream.writeInt(font.getSize());
            int[] lineBreaks;
            // Null lineBreaks are written as count 0, which readTextItem turns back into null.
            if ((lineBreaks = ((TextItem) element).lineBreaks) != null) {
                stream.writeInt(lineBreaks.length);
                for (int i = 0; i < lineBreaks.length; i++) {
                    stream.writeInt(lineBreaks[i]);
                }
            } else {
                stream.writeInt(0);
            }
        } else {
            stream.writeInt(width);
        }
        stream.writeInt(flags);
        stream.writeInt(x);
        stream.writeInt(y);
        stream.writeInt(color);
    }

    // Writes the first label anchored at the given item, if any.
    private void writeLabel(DataOutputStream stream, int elementIndex, int writtenIndex) throws IOException {
        // Only the first Anchor whose startIndex matches is written, and other label types are
        // skipped.
        for (int i = 0; i < labels.size(); i++) {
            ScreenBase label;
            Anchor anchor;
            if ((label = (ScreenBase) labels.elementAt(i)) instanceof Anchor
                    && (anchor = (Anchor) label).startIndex == elementIndex) {
                stream.writeByte(3);
                stream.writeInt(writtenIndex);
                stream.writeInt(anchor.count);
                stream.writeUTF(anchor.getUrl());
                writeCount++;
                return;
            }
        }
    }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("ed");
        initialized = false;
    }

    public static void staticSuperCleaningRoutine() {
        sourceStream = null;
        initialized = false;
    }
}
