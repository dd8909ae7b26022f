/*
 * Persists settings and keyed data blobs in MIDP record stores, opening and deleting stores
 * through MultiME. In Util.storeNames[0] each record starts with a two-byte tag (0x2711 advanced
 * settings, 0x2712 general settings, 0x2713 key bindings, 0x2714 user info) followed by its
 * payload. In the other two stores each record is an envelope of UTF name, int length and data
 * bytes. Every public save or load opens its store, finds the record by linear scan, reads or
 * writes, then closes the store, so no store stays open between calls. Settings live in static
 * fields that the load methods overwrite and the encode methods read, so the field orders in each
 * encode/load pair must match.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.microedition.rms.RecordStoreNotOpenException;

import multime.MultiME;

public final class SaveData {

    static {
        MultiME.classLoaded("dl");
    }

    // General settings
    public static byte volume       = 0;
    public static byte brightness   = 3;
    public static byte language     = 0;
    public static byte difficulty   = 6;
    public static byte speed        = 0;
    public static byte fontSize     = 4;
    public static byte theme        = 0;
    public static byte keyMode      = 0;
    public static byte animation    = 1;
    public static boolean musicEnabled   = true;
    public static boolean hapticEnabled  = false;

    // Advanced settings
    public static byte playerLevel   = 0;
    public static byte scoreFormat   = 0;
    /**
     * Saved and loaded with the advanced record, but resetSettings leaves it unchanged.
     */
    private static byte startupMode = 1;
    public static byte screenSize    = 1;
    public static boolean showTimer  = true;
    public static boolean showScore  = true;
    public static boolean soundEffects = true;
    public static boolean showTips   = false;
    public static boolean showGrid   = true;
    public static boolean showNames  = true;
    
    // Additional settings
    private static int timeLimit = 300;
    public static byte sortOrder = 1;
    public static byte autoSave = 0;
    public static byte hintLevel = 0;
    /**
     * Saved as the last byte of the advanced record; resetSettings sets it back to 0.
     */
    private static byte lastMode = 0;

    // First-run / tutorial
    public static boolean firstRun      = true;
    /**
     * Persisted in the advanced record; resetSettings does not touch it, so a reset keeps the
     * tutorial position.
     */
    public static byte tutorialStep = 0;

    /**
     * Opens an RMS store, deleting it first when deleteFirst is set.
     * If opening fails, the store is deleted once and the open is retried.
     */
    private static final RecordStore openStore(String storeName, boolean deleteFirst) {
        RecordStore store = null;
        // Allows exactly one delete-and-reopen; a second failure falls through to the break and
        // returns null.
        boolean retried = false;
        try {
            if (deleteFirst) {
                MultiME.deleteRecordStore(storeName, "dl");
            }
        } catch (Exception e) {
        }
        while (true) {
            try {
                // A RecordStoreNotFoundException leaves store null and breaks at once, so a
                // missing store is never retried.
                store = MultiME.openRecordStore(storeName, true, 0, false, "dl");
            } catch (RecordStoreNotFoundException e) {
            } catch (Exception e) {
                if (!retried) {
                    retried = true;
                    closeStore(null);
                    try {
                        // Deleting here drops every record in the store, so the retry opens an
                        // empty store rather than the damaged one.
                        MultiME.deleteRecordStore(storeName, "dl");
                    } catch (Exception e2) {
                    }
                    continue;
                }
            }
            break;
        }
        return store;
    }

    /**
     * Returns 0 when fewer bytes are free than dataSize, 1 when enough are free, 2 when the store
     * is not open. Callers only test for 0, so a result of 2 lets the write go ahead.
     */
    private static int checkSpace(RecordStore store, boolean isExtData, int dataSize) {
        try {
            int available = store.getSizeAvailable();
            if (available < dataSize) {
                Util.showTimedAlert(by.mainView.display, by.errorMessages[5], null, 3000);
                return 0;
            }
            return 1;
        } catch (RecordStoreNotOpenException e) {
            return 2;
        }
    }

    /** Returns the RMS record ID for a named entry, or -1 if not found. */
    private static int findRecordId(RecordStore store, String entryId) {
        if (store == null || entryId == null) return -1;
        try {
            // No filter or comparator, so records come back in the order RMS chooses; the scan
            // visits each record once.
            RecordEnumeration e = store.enumerateRecords(null, null, false);
            int count = e.numRecords();
            for (int i = 1; i <= count; i++) {
                int id = e.nextRecordId();
                byte[] raw = store.getRecord(id);
                ByteArrayInputStream is = new ByteArrayInputStream(raw);
                DataInputStream dis = new DataInputStream(is);
                try {
                    // First match wins. A record whose start is not a readable UTF string throws
                    // here and is skipped, but any failure outside this inner try ends the scan
                    // with -1.
                    if (entryId.equals(dis.readUTF())) return id;
                } catch (Exception ex) {
                } finally {
                    try { dis.close(); is.close(); } catch (Exception ex) {}
                }
            }
        } catch (Exception e) {}
        return -1;
    }

    /** Returns the RMS record ID for a typed tag (e.g. 0x2711), or -1 if not found. */
    private static int findRecordByType(RecordStore store, short tag) {
        if (store == null) return -1;
        try {
            RecordEnumeration e = store.enumerateRecords(null, null, false);
            int count = e.numRecords();
            for (int i = 1; i <= count; i++) {
                int id = e.nextRecordId();
                byte[] raw = store.getRecord(id);
                // Compares only the first two bytes, the tag that saveRecordBytes prepends; any
                // exception, such as from a record too short to hold a tag, ends the scan with -1.
                if (Util.readShort(raw, 0) == tag) return id;
            }
        } catch (Exception e) {}
        return -1;
    }

    /**
     * Static synchronized methods all lock the SaveData class, so these calls from inside
     * saveEntry or saveRecordBytes re-enter the same lock rather than waiting.
     */
    private static synchronized void addRecord(RecordStore store, byte[] data) throws RecordStoreException {
        store.addRecord(data, 0, data.length);
    }

    private static synchronized void updateRecord(RecordStore store, byte[] data, int recordId) throws RecordStoreException {
        store.setRecord(recordId, data, 0, data.length);
    }

    private static synchronized void deleteRecord(RecordStore store, int recordId) throws RecordStoreException {
        store.deleteRecord(recordId);
    }

    /**
     * Null is a no-op and close errors are dropped, so callers can call this in any cleanup path.
     */
    private static void closeStore(RecordStore store) {
        if (store == null) return;
        try {
            store.closeRecordStore();
        } catch (Exception e) {}
    }

    /**
     * Generic saver for keyed entries (bookmarks, history, downloads, cd data, etc.).
     * Writes a small envelope: [name UTF][dataLen int][data bytes].
     */
    private static synchronized boolean saveEntry(byte[] data, String storeName, String id) {
        RecordStore rs = openStore(storeName, false);
        if (rs == null) return false;
        // Only the envelope's data length is compared with the free space.
        if (checkSpace(rs, true, data.length) == 0) {
            closeStore(rs);
            // Only bookmarks and cd data may wipe the store to make room
            boolean isExtData = id != null && ("ext:bmk".equals(id) || "ext:cd_d".equals(id));
            if (!isExtData) return false;
            // deleteFirst wipes the whole store, so history stored beside bookmarks, or downloads
            // beside cd data, are lost when room is made this way.
            rs = openStore(storeName, true);
            if (rs == null) return false;
        }
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(os);
        try {
            // Envelope size for "ext:bmk" and 100 data bytes: writeUTF gives 2 + 7 bytes, writeInt
            // 4, data 100, so the record is 113 bytes.
            dos.writeUTF(id);
            dos.writeInt(data.length);
            dos.write(data, 0, data.length);
            os.flush();
            byte[] payload = os.toByteArray();
            // Looks up an existing record with the same name so it is replaced in place; -1 makes
            // writeRecord add a new one.
            int recordId = findRecordId(rs, id);
            try {
                writeRecord(payload, rs, recordId);
            } catch (Exception e) {
                // When the update fails, the old record is deleted and the payload added as new;
                // with recordId -1 the delete throws, is ignored, and addRecord still runs in the
                // finally.
                try { deleteRecord(rs, recordId); } catch (Exception e2) {} finally { addRecord(rs, payload); }
            }
            try { dos.close(); os.close(); } catch (Exception e) {}
            closeStore(rs);
            return true;
        } catch (Throwable e) {
            try { dos.close(); os.close(); } catch (Exception e2) {}
            closeStore(rs);
            return false;
        }
    }

    /**
     * Returns null when the store cannot be opened, the name is not found, or the envelope cannot
     * be read.
     */
    private static byte[] loadEntry(String storeName, String id) {
        RecordStore rs = openStore(storeName, false);
        if (rs == null) return null;
        int recordId = findRecordId(rs, id);
        if (recordId == -1) { closeStore(rs); return null; }
        byte[] result = null;
        ByteArrayInputStream is = null;
        DataInputStream dis = null;
        try {
            byte[] raw = rs.getRecord(recordId);
            is = new ByteArrayInputStream(raw);
            dis = new DataInputStream(is);
            // Skips the stored name; findRecordId has already matched it.
            dis.readUTF();
            // A negative stored length throws NegativeArraySizeException, which is caught and
            // leaves result null.
            result = new byte[dis.readInt()];
            // On a ByteArrayInputStream one read copies up to the stored length from what remains,
            // so a short record leaves trailing zero bytes.
            dis.read(result);
        } catch (Exception e) {
        } finally {
            // The record bytes are already copied into raw, so closing the store before the
            // streams is harmless.
            closeStore(rs);
            try { if (dis != null) dis.close(); if (is != null) is.close(); } catch (Exception e) {}
        }
        return result;
    }

    /**
     * Bookmarks and history share storeNames[1], and downloads and cd data share storeNames[2].
     * Settings, key bindings and user info sit in storeNames[0], keyed by tag.
     */
    public static final boolean saveBookmarks(byte[] data) {
        return saveEntry(data, Util.storeNames[1], "ext:bmk");
    }
    public static final byte[] loadBookmarks() {
        return loadEntry(Util.storeNames[1], "ext:bmk");
    }
    public static final synchronized boolean saveHistory(byte[] data) {
        return saveEntry(data, Util.storeNames[1], "ext:his");
    }
    public static final byte[] loadHistory() {
        return loadEntry(Util.storeNames[1], "ext:his");
    }
    public static final synchronized boolean saveDownloads(byte[] data) {
        return saveEntry(data, Util.storeNames[2], "ext:dws");
    }
    public static final byte[] loadDownloads() {
        return loadEntry(Util.storeNames[2], "ext:dws");
    }
    public static final synchronized boolean saveCdData(byte[] data) {
        return saveEntry(data, Util.storeNames[2], "ext:cd_d");
    }
    public static final byte[] loadCdData() {
        return loadEntry(Util.storeNames[2], "ext:cd_d");
    }

    /**
     * Returns true unless an exception escapes saveRecordBytes, a failed write among them.
     */
    public static final boolean saveAdvancedSettings() {
        // Holds the 19-byte advanced layout without its tag; saveRecordBytes prepends 0x2711.
        byte[] data = encodeAdvancedSettings();
        try {
            saveRecordBytes(data, (short) 0x2711);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public static final synchronized boolean saveGeneralSettings() {
        byte[] data = encodeGeneralSettings();
        try {
            saveRecordBytes(data, (short) 0x2712);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public static final boolean loadGeneralSettings() {
        RecordStore rs = openStore(Util.storeNames[0], false);
        if (rs == null) return false;
        // With no tagged record the method returns false and leaves every field at its current
        // value.
        int recordId = findRecordByType(rs, (short) 0x2712);
        boolean result = false;
        DataInputStream dis = null;
        ByteArrayInputStream is = null;
        try {
            if (recordId != -1) {
                byte[] raw = rs.getRecord(recordId);
                is = new ByteArrayInputStream(raw);
                dis = new DataInputStream(is);
                dis.readShort(); // skip tag
                // Field order must match encodeGeneralSettings exactly: seven bytes, two booleans,
                // four bytes, 13 bytes after the tag and 15 in the record.
                volume     = dis.readByte();
                brightness = dis.readByte();
                language   = dis.readByte();
                speed      = dis.readByte();
                fontSize   = dis.readByte();
                keyMode    = dis.readByte();
                animation  = dis.readByte();
                musicEnabled  = dis.readBoolean();
                hapticEnabled = dis.readBoolean();
                autoSave   = dis.readByte();
                hintLevel  = dis.readByte();
                theme      = dis.readByte();
                difficulty = dis.readByte();
                result = true;
                dis.close(); is.close();
            }
        } catch (Throwable e) {
        } finally {
            closeStore(rs);
        }
        return result;
    }

    public static final boolean loadAdvancedSettings() {
        RecordStore rs = openStore(Util.storeNames[0], false);
        if (rs == null) return false;
        int recordId = findRecordByType(rs, (short) 0x2711);
        boolean result = false;
        DataInputStream dis = null;
        ByteArrayInputStream is = null;
        try {
            if (recordId != -1) {
                byte[] raw = rs.getRecord(recordId);
                is = new ByteArrayInputStream(raw);
                dis = new DataInputStream(is);
                dis.readShort(); // skip tag
                playerLevel   = dis.readByte();
                startupMode = dis.readByte();
                sortOrder     = dis.readByte();
                // Four big-endian bytes, for example 300 is stored as 00 00 01 2C.
                timeLimit = dis.readInt();
                showTimer     = dis.readBoolean();
                showScore     = dis.readBoolean();
                soundEffects  = dis.readBoolean();
                showTips      = dis.readBoolean();
                showGrid      = dis.readBoolean();
                showNames     = dis.readBoolean();
                dis.readBoolean(); // reserved
                dis.readBoolean(); // reserved
                // Order here mirrors encodeAdvancedSettings: three bytes, an int, eight booleans,
                // four bytes, 19 bytes after the tag.
                scoreFormat   = dis.readByte();
                screenSize    = dis.readByte();
                tutorialStep  = dis.readByte();
                lastMode      = dis.readByte();
                result = true;
                dis.close(); is.close();
            }
        } catch (Throwable e) {
        } finally {
            closeStore(rs);
        }
        return result;
    }

    /**
     * Writes no tag; saveRecordBytes adds it. Returns null if writing fails, which then makes
     * data.length throw in the saver.
     */
    private static byte[] encodeGeneralSettings() {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(os);
        byte[] result = null;
        try {
            dos.writeByte(volume);
            dos.writeByte(brightness);
            dos.writeByte(language);
            dos.writeByte(speed);
            dos.writeByte(fontSize);
            dos.writeByte(keyMode);
            dos.writeByte(animation);
            dos.writeBoolean(musicEnabled);
            dos.writeBoolean(hapticEnabled);
            dos.writeByte(autoSave);
            dos.writeByte(hintLevel);
            dos.writeByte(theme);
            dos.writeByte(difficulty);
            result = os.toByteArray();
        } catch (Throwable e) {} finally {
            try { dos.close(); os.close(); } catch (Exception e) {}
        }
        return result;
    }

    /**
     * firstRun is not part of this layout, so it is never persisted by these settings records.
     */
    private static byte[] encodeAdvancedSettings() {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(os);
        byte[] result = null;
        try {
            dos.writeByte(playerLevel);
            dos.writeByte(startupMode);
            dos.writeByte(sortOrder);
            dos.writeInt(timeLimit);
            dos.writeBoolean(showTimer);
            dos.writeBoolean(showScore);
            dos.writeBoolean(soundEffects);
            dos.writeBoolean(showTips);
            dos.writeBoolean(showGrid);
            dos.writeBoolean(showNames);
            dos.writeBoolean(false); // reserved
            dos.writeBoolean(false); // reserved
            dos.writeByte(scoreFormat);
            dos.writeByte(screenSize);
            dos.writeByte(tutorialStep);
            dos.writeByte(lastMode);
            result = os.toByteArray();
        } catch (Throwable e) {} finally {
            try { dos.close(); os.close(); } catch (Exception e) {}
        }
        return result;
    }

    /**
     * Storage errors are dropped; a null bindings string throws NullPointerException from
     * getBytes, which is not caught here.
     */
    public static final synchronized void saveKeyBindings(String bindings) {
        // Encoded with the platform default charset, the same one loadKeyBindings decodes with.
        try {
            saveRecordBytes(bindings.getBytes(), (short) 0x2713);
        } catch (RecordStoreException e) {
        }
    }

    public static final String loadKeyBindings() {
        // Null means no store or no 0x2713 record.
        byte[] data = loadRecordBytes((short) 0x2713);
        if (data == null) return null;
        return new String(data);
    }

    public static final void saveUserInfo() {
        // Encode two UTF strings without closing the stream until after getting bytes
        String user = UserData.accountUser;
        String password = UserData.accountPassword;
        // If either string is null, writeUTF throws and this empty array is saved, giving a record
        // that holds only the 0x2714 tag.
        byte[] data = new byte[0];
        ByteArrayOutputStream os = null;
        DataOutputStream dos = null;
        try {
            os  = new ByteArrayOutputStream();
            dos = new DataOutputStream(os);
            dos.writeUTF(user);
            dos.writeUTF(password);
            data = os.toByteArray();
            dos.close(); os.close();
        } catch (Exception e) {
            try { dos.close(); os.close(); } catch (Exception e2) {}
        }
        try {
            // Record-store failures are ignored, so callers get no signal that the login was not
            // stored.
            saveRecordBytes(data, (short) 0x2714);
        } catch (RecordStoreException e) {
        }
    }

    public static final String loadUserInfo() {
        byte[] data = loadRecordBytes((short) 0x2714);
        if (data == null) return null;
        ByteArrayInputStream is = null;
        DataInputStream dis = null;
        try {
            is = new ByteArrayInputStream(data);
            dis = new DataInputStream(is);
            // An empty payload, as saved after a failed encode, throws EOFException here and
            // leaves both fields unchanged; if only the first read succeeds, the user changes and
            // the password stays.
            UserData.accountUser = dis.readUTF();
            UserData.accountPassword = dis.readUTF();
            is.close(); dis.close();
        } catch (Exception e) {
            try { is.close(); dis.close(); } catch (Exception e2) {}
        }
        // Returns the field even when parsing failed, so a non-null result can be the value held
        // before the call.
        return UserData.accountUser;
    }

    private static byte[] loadRecordBytes(short tag) {
        RecordStore rs = openStore(Util.storeNames[0], false);
        if (rs == null) return null;
        int recordId = findRecordByType(rs, tag);
        // readRecordData handles recordId -1 itself, so no separate not-found check is needed
        // here.
        byte[] data = readRecordData(rs, recordId);
        closeStore(rs);
        return data;
    }

    private static synchronized void saveRecordBytes(byte[] data, short tag) throws RecordStoreException {
        RecordStore rs = openStore(Util.storeNames[0], false);
        // Returns silently when the store cannot be opened or space is short, so
        // saveAdvancedSettings and saveGeneralSettings still report true in those cases.
        if (rs == null) return;
        if (checkSpace(rs, true, data.length) == 0) {
            closeStore(rs);
            return;
        }
        int recordId = findRecordByType(rs, tag);
        byte[] header = new byte[2];
        // Big-endian tag, for example 0x2713 becomes bytes 0x27 and 0x13; loaders and
        // readRecordData skip these two bytes, so they must come first.
        header[0] = (byte)(tag >> 8);
        header[1] = (byte)tag;
        byte[] payload = Util.concat(header, data);
        try {
            writeRecord(payload, rs, recordId);
        } finally {
            closeStore(rs);
        }
    }

    /**
     * Uses setRecord when a record for this key exists and addRecord otherwise. A failed write
     * reaches the caller: saveEntry then deletes and adds the record instead.
     */
    private static void writeRecord(byte[] data, RecordStore rs, int recordId) throws RecordStoreException {
        if (recordId != -1) {
            updateRecord(rs, data, recordId);
        } else {
            addRecord(rs, data);
        }
    }

    private static byte[] readRecordData(RecordStore rs, int recordId) {
        try {
            if (recordId == -1) return null;
            byte[] raw = rs.getRecord(recordId);
            // A record of exactly 2 bytes yields an empty array; one shorter than 2 throws
            // NegativeArraySizeException and returns null.
            byte[] data = new byte[raw.length - 2];
            System.arraycopy(raw, 2, data, 0, data.length);
            return data;
        } catch (Exception e) {
            return null;
        }
    }

    // ========================================================================
    // RESET ALL SETTINGS TO DEFAULTS
    // ========================================================================

    public static final void resetSettings() {
        // User info
        UserData.accountUser = "";
        // Only the in-memory fields are cleared; the stored 0x2714 record stays until saveUserInfo
        // runs again.
        UserData.accountPassword = "";
        UserData.loginUser = "";
        UserData.loginPassword = "";

        // General settings
        volume      = 0;
        brightness  = 3;
        // Reset uses 1 while the static initializer and staticClinitSuperClone use 0.
        language    = 1;
        speed       = 0;
        fontSize    = 4;
        theme       = 0;
        keyMode     = 0;
        animation   = 1;
        musicEnabled  = true;
        hapticEnabled = false;

        // Advanced settings
        playerLevel   = 0;
        showTimer     = true;
        showScore     = true;
        soundEffects  = true;
        showTips      = false;
        showGrid      = true;
        showNames     = true;
        timeLimit = 300;
        sortOrder = 1;

        // firstRun is not in either settings record, so this value is not persisted by the saves
        // below.
        firstRun  = true;
        // Set to 1 only when Util.platform is 3, otherwise 0.
        scoreFormat = (byte)(Util.platform == 3 ? 1 : 0);

        screenSize = 1;
        autoSave = 0;
        hintLevel = 0;
        difficulty = 6;
        lastMode = 0;

        // Persist reset
        saveGeneralSettings();
        // startupMode and tutorialStep are not reset but are written back with their current
        // values.
        saveAdvancedSettings();
    }

    /**
     * Restores every field to its declaration default, including language 0 and scoreFormat 0
     * regardless of platform, and leaves UserData untouched.
     */
    public static void staticClinitSuperClone() {
        MultiME.classLoaded("dl");
        volume = 0;
        brightness = 3;
        language = 0;
        difficulty = 6;
        speed = 0;
        fontSize = 4;
        theme = 0;
        keyMode = 0;
        animation = 1;
        musicEnabled = true;
        hapticEnabled = false;
        playerLevel = 0;
        scoreFormat = 0;
        startupMode = 1;
        screenSize = 1;
        showTimer = true;
        showScore = true;
        soundEffects = true;
        showTips = false;
        showGrid = true;
        showNames = true;
        timeLimit = 300;
        sortOrder = 1;
        autoSave = 0;
        hintLevel = 0;
        lastMode = 0;
        firstRun = true;
        tutorialStep = 0;
    }

    /**
     * Sets every field to 0 or false, including those whose defaults are nonzero such as
     * brightness 3 and difficulty 6.
     */
    public static void staticSuperCleaningRoutine() {
        volume = 0;
        brightness = 0;
        language = 0;
        difficulty = 0;
        speed = 0;
        fontSize = 0;
        theme = 0;
        keyMode = 0;
        animation = 0;
        musicEnabled = false;
        hapticEnabled = false;
        playerLevel = 0;
        scoreFormat = 0;
        startupMode = 0;
        screenSize = 0;
        showTimer = false;
        showScore = false;
        soundEffects = false;
        showTips = false;
        showGrid = false;
        showNames = false;
        timeLimit = 0;
        sortOrder = 0;
        autoSave = 0;
        hintLevel = 0;
        lastMode = 0;
        firstRun = false;
        tutorialStep = 0;
    }
}
