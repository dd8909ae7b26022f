/*
 * Keeps the browser's settings and stored data in MIDP record stores opened through MultiME, and
 * mirrors the setting values in public static fields. The "cfg" store is read once into an
 * in-memory map of key to {value, record id}; get serves reads from that map, and put writes the
 * record and then updates the map. Favourites, clipboard texts and downloads are tagged records in
 * "ent", saved pages are raw records in "pg", and the page cache is a single "cache" key in "cfg".
 * Call load (or reload) after start-up to replace the defaults with the saved values, and save to
 * write them back.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreFullException;

import multime.MultiME;

/**
 * ZEPHYR's settings and stores, kept in RMS. The "cfg" store holds one record per key (the
 * setting values, the start-up state, the key map, the histories); "ent" holds the
 * favourites, clipboard texts and downloads, each record tagged with its kind so that one record
 * id names one entry; "pg" holds the saved pages and "cache" the page cache table.
 */
public final class Settings {
    public static int partSize;
    public static int backgroundColor;
    public static int compactLayout;
    public static int lineSpacing;
    public static int hourOffset;
    public static int trafficLimit;
    public static int cachePages;
    public static int backListSize;
    public static int imageQuality;
    public static int padding;
    public static int browserType;
    public static int skin;
    public static int scrollbarWidth;
    public static int rotation;
    public static int preload;
    public static int fontSize;
    public static int uaType;
    public static short downloadType;
    public static long memoryReserve;
    public static boolean autoHttp;
    public static boolean cookies;
    public static boolean taskbarHidden;
    public static boolean savePassword;
    public static boolean javaScript;
    public static boolean fullScreen;
    public static boolean smallScreen;
    public static boolean smoothScroll;
    public static boolean signatureEnabled;
    public static boolean compression;
    public static String signatureText;
    /** Type connect to network: 0 cmwap (through the WAP gateway), 1 cmnet (directly). */
    public static int networkType;
    /** Self-define Dispatch Server IP: the relay used instead of ZEPHYR-Relay's; "" keeps that. */
    public static String dispatchServer;
    public static boolean trafficOff;
    public static boolean backlight;
    /** Backlight radiance, 1 to 100. */
    public static int backlightLevel;

    /**
     * Each "ent" record starts with one of these bytes, so entries(kind) can pick out one kind
     * from the shared store.
     */
    private static final byte FAVORITE = 1, CLIP = 2, DOWNLOAD = 3;
    /**
     * Lazily built cache of the "cfg" store: key to Object[]{String value, Integer recordId}; null
     * means it must be read again.
     */
    private static Hashtable config;

    static {
        MultiME.classLoaded("Settings");
        // The fields hold usable defaults before load is ever called, so a first run without a
        // "values" record still works.
        resetDefaults();
    }

    /**
     * Sets the fields only and stores nothing; save must be called to make them persistent.
     */
    public static void resetDefaults() {
        partSize = 0;
        backgroundColor = 0xffffff;
        compactLayout = 0;
        lineSpacing = 0;
        hourOffset = 0;
        trafficLimit = 300;
        cachePages = 5;
        backListSize = 10;
        imageQuality = 3;
        padding = 1;
        browserType = 0;
        skin = 0;
        scrollbarWidth = 4;
        rotation = 0;
        preload = 1;
        fontSize = 1;
        uaType = 1;
        downloadType = 0;
        memoryReserve = 8000L;
        autoHttp = true;
        cookies = true;
        taskbarHidden = false;
        savePassword = true;
        javaScript = true;
        fullScreen = false;
        smallScreen = false;
        smoothScroll = false;
        signatureEnabled = false;
        compression = false;
        signatureText = "";
        networkType = 1;
        dispatchServer = "";
        trafficOff = false;
        backlight = false;
        backlightLevel = 50;
    }

    /**
     * Defaults that depend on the phone: a scrollbar wide enough for a finger on big screens.
     */
    public static void applyDefaults() {
        // Only raises the width: a scrollbarWidth of 0 or 1 becomes 2, and 2 or more is kept.
        if (scrollbarWidth < 2) {
            scrollbarWidth = 2;
        }
    }

    /** Reads every setting; a missing or unreadable record keeps the values there are. */
    public static void load() {
        // Dropping the cache forces config() to read "cfg" again, so the values come from the
        // store and not from memory.
        config = null;
        String values = get("values");
        if (values == null) {
            return;
        }
        // Fields 0 to 20 are the numbers in the same order save writes them, field 21 is the
        // 12-character flag string, field 22 the dispatch server and field 23 the signature.
        String[] v = Utils.split(values, "|");
        // Any runtime failure stops parsing at the bad field: fields already assigned keep their
        // new values and the rest keep their current ones.
        try {
            int i = 0;
            partSize = Utils.parseInt(v[i++]);
            backgroundColor = Utils.parseInt(v[i++]);
            compactLayout = Utils.parseInt(v[i++]);
            lineSpacing = Utils.parseInt(v[i++]);
            hourOffset = Utils.parseInt(v[i++]);
            trafficLimit = Utils.parseInt(v[i++]);
            cachePages = Utils.parseInt(v[i++]);
            backListSize = Utils.parseInt(v[i++]);
            imageQuality = Utils.parseInt(v[i++]);
            padding = Utils.parseInt(v[i++]);
            browserType = Utils.parseInt(v[i++]);
            skin = Utils.parseInt(v[i++]);
            scrollbarWidth = Utils.parseInt(v[i++]);
            rotation = Utils.parseInt(v[i++]);
            preload = Utils.parseInt(v[i++]);
            fontSize = Utils.parseInt(v[i++]);
            uaType = Utils.parseInt(v[i++]);
            downloadType = (short) Utils.parseInt(v[i++]);
            memoryReserve = Long.parseLong(v[i++]);
            networkType = Utils.parseInt(v[i++]);
            backlightLevel = Utils.parseInt(v[i++]);
            // Each flag character is '1' for true; its position must match the order of the
            // boolean array in save.
            String flags = v[i++];
            autoHttp = flags.charAt(0) == '1';
            cookies = flags.charAt(1) == '1';
            taskbarHidden = flags.charAt(2) == '1';
            savePassword = flags.charAt(3) == '1';
            javaScript = flags.charAt(4) == '1';
            fullScreen = flags.charAt(5) == '1';
            smallScreen = flags.charAt(6) == '1';
            smoothScroll = flags.charAt(7) == '1';
            signatureEnabled = flags.charAt(8) == '1';
            compression = flags.charAt(9) == '1';
            trafficOff = flags.charAt(10) == '1';
            backlight = flags.charAt(11) == '1';
            dispatchServer = v[i++];
            // A record without a 24th field leaves the signature empty.
            signatureText = i < v.length ? v[i] : "";
        } catch (RuntimeException e) {
        }
    }

    public static void reload() {
        load();
    }

    public static void save() {
        // The order of this array sets each flag's character position, which load reads back with
        // charAt.
        boolean[] b = {autoHttp, cookies, taskbarHidden, savePassword, javaScript, fullScreen, smallScreen, smoothScroll, signatureEnabled, compression,
                trafficOff, backlight};
        StringBuffer flags = new StringBuffer();
        for (int i = 0; i < b.length; i++) {
            flags.append(b[i] ? '1' : '0');
        }
        // Widened to long so that memoryReserve fits with the int settings; this order must match
        // the order load reads in.
        long[] n = {partSize, backgroundColor, compactLayout, lineSpacing, hourOffset, trafficLimit, cachePages, backListSize, imageQuality, padding,
                browserType, skin, scrollbarWidth, rotation, preload, fontSize, uaType, downloadType, memoryReserve,
                networkType, backlightLevel};
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < n.length; i++) {
            sb.append(n[i]).append('|');
        }
        // With defaults the record reads
        // "0|16777215|0|0|0|300|5|10|3|1|0|0|4|0|1|1|1|0|8000|1|50|110110000000||", where the last
        // two fields are the empty dispatch server and the empty signature.
        sb.append(flags.toString()).append('|').append(dispatchServer).append('|');
        put("values", sb.append(signatureText == null ? "" : signatureText).toString());
    }

    /** The start-up state LoadTask writes on the first run; null until then. */
    public static Object getSavedState() {
        // Returns the string stored under "state", or null when no such record has been read.
        return get("state");
    }

    public static void setSavedState(String state) {
        put("state", state);
    }

    public static Hashtable readValues() {
        // Returns the cache map itself rather than a copy, keyed by setting name with
        // Object[]{value, record id} values, so changes to it alter what get returns.
        return config();
    }

    public static int[] loadTheme() {
        // The modulo keeps a non-negative skin inside the palette table; for example, with 3
        // palettes a skin of 4 selects palette 1.
        return Utils.palettes[skin % Utils.palettes.length];
    }

    public static String readHistory() { return get("visited"); }
    public static void saveHistory(String data) { put("visited", data); }
    public static void clearHistory() { put("visited", ""); }
    public static String loadTypedUrls() { return get("typed"); }
    public static void saveTypedUrls(String data) { put("typed", data); }
    public static String loadKeyMap() { return get("keys"); }
    public static void saveKeyMap(String data) { put("keys", data); }

    /** Clears the clipboard: "" removes every text. */
    public static void setClipboardData(String data) {
        // Only an empty string does anything; a non-empty argument leaves the stored clips
        // unchanged.
        if (data.length() == 0) {
            removeAll(CLIP);
        }
    }

    // ---- the key/value store ----

    private static Hashtable config() {
        // The store is read only on first use after config was reset. Each record holds two
        // writeUTF strings, key then value, and its record id is kept so put can overwrite it in
        // place.
        if (config == null) {
            config = new Hashtable();
            RecordStore rs = open("cfg");
            if (rs != null) {
                try {
                    RecordEnumeration e = rs.enumerateRecords(null, null, false);
                    while (e.hasNextElement()) {
                        int id = e.nextRecordId();
                        DataInputStream in = new DataInputStream(new ByteArrayInputStream(rs.getRecord(id)));
                        // If a record cannot be read, the loop ends and the map keeps only the
                        // pairs read up to that point.
                        config.put(in.readUTF(), new Object[] {in.readUTF(), new Integer(id)});
                    }
                } catch (Exception e) {
                }
                close(rs);
            }
        }
        return config;
    }

    private static String get(String key) {
        // Served from the cache alone; a key that is absent there gives null even if some other
        // path has written it to the store.
        Object[] v = (Object[]) config().get(key);
        return v == null ? null : (String) v[0];
    }

    private static void put(String key, String value) {
        // config() is called first so that config is not null when a new key is added below.
        Object[] v = (Object[]) config().get(key);
        byte[] data = bytes(key, value);
        RecordStore rs = open("cfg");
        if (rs == null) {
            // When the store cannot be opened, neither the store nor the cache changes.
            return;
        }
        try {
            // A new key is added to the cache only after addRecord succeeds, and an existing value
            // is replaced only after setRecord succeeds, so the cache never holds unsaved values.
            if (v == null) {
                v = new Object[] {value, new Integer(rs.addRecord(data, 0, data.length))};
                config.put(key, v);
            } else {
                rs.setRecord(((Integer) v[1]).intValue(), data, 0, data.length);
                v[0] = value;
            }
        } catch (RecordStoreFullException e) {
            full();
        } catch (Exception e) {
        }
        close(rs);
    }

    /** The record store is full: the user is told to reorganise it (Optimize memory). */
    private static void full() {
        // The message is taken from the shared dialog text table and shown on the browser's
        // display.
        Utils.showAlert(BrowserController.display, fx.dialogMessages[48], null);
    }

    private static byte[] bytes(String key, String value) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeUTF(key);
            // A null value is stored as "", so after a reload get returns "" rather than null.
            out.writeUTF(value == null ? "" : value);
            return bytes.toByteArray();
        } catch (IOException e) {
            // writeUTF can throw, for example for a string whose encoded form is over 65535 bytes,
            // and in that case an empty array is returned.
            return new byte[0];
        }
    }

    private static RecordStore open(String name) {
        try {
            // true creates the store if it is missing; any failure gives null, and callers must
            // deal with that.
            return MultiME.openRecordStore(name, true, 0, false, "fx");
        } catch (Exception e) {
            return null;
        }
    }

    private static void close(RecordStore rs) {
        try {
            // Exceptions are swallowed, so passing null or an already closed store does nothing.
            rs.closeRecordStore();
        } catch (Exception e) {
        }
    }

    // ---- favourites, clipboard and downloads: tagged records of "ent" ----

    /** Stores an entry of the kind (new when id < 0) and returns its record id, or -1. */
    private static int putEntry(byte kind, int id, String[] fields) {
        RecordStore rs = open("ent");
        if (rs == null) {
            return -1;
        }
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            // Layout: the kind byte, then each field as a UTF string, with null written as "", so
            // entries can read fields until the data runs out.
            out.writeByte(kind);
            for (int i = 0; i < fields.length; i++) {
                out.writeUTF(fields[i] == null ? "" : fields[i]);
            }
            byte[] data = bytes.toByteArray();
            // A negative id adds a record and returns its new id, while an existing id is
            // overwritten in place.
            if (id < 0) {
                id = rs.addRecord(data, 0, data.length);
            } else {
                rs.setRecord(id, data, 0, data.length);
            }
        } catch (RecordStoreFullException e) {
            full();
            id = -1;
        } catch (Exception e) {
            id = -1;
        }
        close(rs);
        return id;
    }

    /** The entries of a kind in record order, each as {id, field0, field1, ...}. */
    private static Vector entries(byte kind) {
        Vector list = new Vector();
        RecordStore rs = open("ent");
        if (rs == null) {
            return list;
        }
        try {
            int next = rs.getNextRecordID();
            // Ids run from 1 up to the next id to be given out, so the rows come in ascending id
            // order.
            for (int id = 1; id < next; id++) {
                byte[] data;
                try {
                    data = rs.getRecord(id);
                } catch (Exception e) {
                    // A deleted id makes getRecord throw, and that id is skipped.
                    continue;
                }
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
                // This read and the UTF reads below are outside the inner try: a record too short
                // to read ends the whole scan through the outer catch, and the list then holds the
                // rows found so far.
                if (in.readByte() != kind) {
                    continue;
                }
                Vector fields = new Vector();
                // The record id goes first as a string, so field n of the record is found at row
                // index n + 1.
                fields.addElement(String.valueOf(id));
                while (in.available() > 0) {
                    fields.addElement(in.readUTF());
                }
                String[] row = new String[fields.size()];
                fields.copyInto(row);
                list.addElement(row);
            }
        } catch (Exception e) {
        }
        close(rs);
        return list;
    }

    private static void removeAll(byte kind) {
        // The list is taken first and each delete then opens and closes "ent" again, once for each
        // entry.
        Vector list = entries(kind);
        for (int i = 0; i < list.size(); i++) {
            removeEntry(Utils.parseInt(((String[]) list.elementAt(i))[0]));
        }
    }

    public static void removeEntry(int id) {
        RecordStore rs = open("ent");
        if (rs == null) {
            return;
        }
        try {
            rs.deleteRecord(id);
        } catch (Exception e) {
        }
        close(rs);
    }

    public static int saveFavorite(int id, String title, String url, String folder, boolean direct) {
        // Stored as {title, url, folder, direct}; direct is written as "1" or "0", and the
        // returned id is -1 on failure.
        return putEntry(FAVORITE, id, new String[] {title, url, folder, direct ? "1" : "0"});
    }

    public static PageSettings[] loadFavorites() {
        Vector list = entries(FAVORITE);
        PageSettings[] pages = new PageSettings[list.size()];
        for (int i = 0; i < pages.length; i++) {
            String[] row = (String[]) list.elementAt(i);
            pages[i] = new PageSettings();
            // Row layout {id, title, url, folder, direct}; the folder goes into note, and direct
            // is true only for "1".
            pages[i].index = Utils.parseInt(row[0]);
            pages[i].title = row[1];
            pages[i].address = row[2];
            pages[i].note = row[3];
            pages[i].direct = row[4].equals("1");
        }
        return pages;
    }

    public static void clearFavorites() {
        removeAll(FAVORITE);
    }

    /** The favourites as the relay's "favoData": "name|folder|url`" for each. */
    public static String exportFavorites() {
        PageSettings[] pages = loadFavorites();
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < pages.length; i++) {
            // For example, title "A", folder "F" and url "u" give "A|F|u`".
            sb.append(pages[i].title).append('|').append(pages[i].note).append('|').append(pages[i].address).append('`');
        }
        return sb.toString();
    }

    /** The favourites the relay gave back (downloadFavo) in place of those there are; null leaves them. */
    public static void importFavorites(String data) {
        if (data == null) {
            return;
        }
        // The existing favourites are removed before any parsing, so a non-null string with no
        // valid rows leaves none.
        clearFavorites();
        String[] rows = Utils.split(data, "`");
        for (int i = 0; i < rows.length; i++) {
            String[] f = Utils.split(rows[i], "|");
            // A piece with fewer than three parts, such as an empty piece after the last backtick,
            // is skipped. Each imported favourite is stored with direct set to false.
            if (f.length >= 3) {
                saveFavorite(-1, f[0], f[2], f[1], false);
            }
        }
    }

    public static void addClip(int id, String text) {
        // A negative id adds a new clip; any other id overwrites that record.
        putEntry(CLIP, id, new String[] {text});
    }

    public static Vector loadClips() {
        return entries(CLIP);
    }

    public static void saveDownload(HistoryEntry e) {
        // The returned id is written back, so the next save overwrites the same record; after a
        // failure it is -1 and the next save adds a new one.
        e.recordId = putEntry(DOWNLOAD, e.recordId, new String[] {e.url, e.title, e.host, e.name, e.targetUrl,
                String.valueOf(e.bytesWritten), String.valueOf(e.size)});
    }

    public static Vector loadDownloads() {
        Vector list = entries(DOWNLOAD);
        for (int i = 0; i < list.size(); i++) {
            String[] r = (String[]) list.elementAt(i);
            // r[0] is the record id, so the seven stored fields are r[1] to r[7], and the two
            // numbers are parsed from r[6] and r[7].
            list.setElementAt(new HistoryEntry(r[1], r[2], r[3], r[4], r[5], Long.parseLong(r[6]), Long.parseLong(r[7]),
                    Utils.parseInt(r[0])), i);
        }
        return list;
    }

    // ---- saved pages ----

    public static void writeRecord(byte[] data) {
        // Empty data is ignored; otherwise each call adds a new record and never overwrites one.
        if (data.length == 0) {
            return;
        }
        RecordStore rs = open("pg");
        try {
            rs.addRecord(data, 0, data.length);
        } catch (Exception e) {
        }
        close(rs);
    }

    public static byte[] readRecord(int id) {
        RecordStore rs = open("pg");
        byte[] data = null;
        try {
            // Gives null for a deleted or unknown id, or when the store cannot be opened.
            data = rs.getRecord(id);
        } catch (Exception e) {
        }
        close(rs);
        return data;
    }

    /** {id, name} of each saved page; a page record starts with its name. */
    public static String[][] readNameTable() {
        Vector rows = new Vector();
        RecordStore rs = open("pg");
        try {
            int next = rs.getNextRecordID();
            for (int id = 1; id < next; id++) {
                try {
                    DataInputStream in = new DataInputStream(new ByteArrayInputStream(rs.getRecord(id)));
                    // Only the leading writeUTF name is read; deleted or unreadable ids are
                    // skipped by the inner catch.
                    rows.addElement(new String[] {String.valueOf(id), in.readUTF()});
                } catch (Exception e) {
                }
            }
        } catch (Exception e) {
        }
        close(rs);
        String[][] table = new String[rows.size()][];
        rows.copyInto(table);
        return table;
    }

    /** Bytes the saved pages take. */
    public static int readSavedSize() {
        RecordStore rs = open("pg");
        int size = 0;
        try {
            // getSize counts the whole "pg" store in bytes, overhead included; the result stays 0
            // if the store cannot be opened.
            size = rs.getSize();
        } catch (Exception e) {
        }
        close(rs);
        return size;
    }

    public static void deleteSavedPage(int id) {
        RecordStore rs = open("pg");
        try {
            rs.deleteRecord(id);
        } catch (Exception e) {
        }
        close(rs);
    }

    public static void clearSavedPages() {
        try {
            // Removes the whole store; the next open creates it again, empty.
            MultiME.deleteRecordStore("pg", "fx");
        } catch (Exception e) {
        }
    }

    // ---- page cache ----

    /** Fills the table with the cached key/value pairs and returns how many there are. */
    public static int loadCache(Hashtable table) {
        String data = get("cache");
        // Stored in "cfg" under the key "cache" as alternating key and value pieces separated by
        // backticks.
        if (data == null || data.length() == 0) {
            return 0;
        }
        String[] v = Utils.split(data, "`");
        // i + 1 < length leaves out an odd trailing piece; for example "a`1`b`2`" puts a→1 and
        // b→2.
        for (int i = 0; i + 1 < v.length; i += 2) {
            table.put(v[i], v[i + 1]);
        }
        // The count includes any entries the table already held before this call.
        return table.size();
    }

    public static void saveCache(Hashtable table) {
        StringBuffer sb = new StringBuffer();
        for (Enumeration e = table.keys(); e.hasMoreElements();) {
            Object key = e.nextElement();
            // Each pair is written as key`value`, the layout that loadCache reads back.
            sb.append(key).append('`').append(table.get(key)).append('`');
        }
        put("cache", sb.toString());
    }

    /**
     * Reorganises the record stores: each is copied record by record into a fresh store, so the
     * space of deleted records is given back. Record ids change, so the tables are read anew.
     */
    public static void reorganize() {
        String[] names = {"cfg", "ent", "pg"};
        for (int n = 0; n < names.length; n++) {
            Vector records = new Vector();
            RecordStore rs = open(names[n]);
            try {
                RecordEnumeration e = rs.enumerateRecords(null, null, false);
                while (e.hasNextElement()) {
                    // Inserting at the front reverses the enumeration order, and the records are
                    // added back in that reversed order.
                    records.insertElementAt(e.nextRecord(), 0);
                }
                // The store is closed before the delete, because RMS will not delete a store that
                // is still open.
                close(rs);
                MultiME.deleteRecordStore(names[n], "fx");
                rs = open(names[n]);
                // The new store gives out ids from 1 again, so any record id kept elsewhere, such
                // as a download's recordId, may point to a different record afterwards.
                for (int i = 0; i < records.size(); i++) {
                    byte[] data = (byte[]) records.elementAt(i);
                    rs.addRecord(data, 0, data.length);
                }
            } catch (Exception e) {
            }
            close(rs);
        }
        // The cached "cfg" record ids are out of date, so the cache is dropped and read again on
        // next use.
        config = null;
    }

    public static void staticClinitSuperClone() {
        // Does the same as the static initializer: reports the class to MultiME and resets every
        // setting to its default.
        MultiME.classLoaded("Settings");
        resetDefaults();
    }

    public static void staticSuperCleaningRoutine() {
        // Only the cache is dropped; the setting fields keep their current values.
        config = null;
    }
}
