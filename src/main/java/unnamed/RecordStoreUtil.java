/*
 * Persists browser settings, login data and several named byte blobs in MIDP record stores, and
 * keeps the settings themselves in public static fields that the rest of the program reads and
 * changes. Records come in two layouts. Blobs saved by saveToStore begin with a UTF name, then an
 * int length and the payload. Settings, token, account and login records begin with a fixed
 * two-byte key. Each save opens the store with openStore, stops when checkStoreSpace reports low
 * space, looks up an existing record by name or key, then overwrites it or adds a new one; loads
 * repeat the lookup and decode fields in the order they were written.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.microedition.rms.RecordStoreNotOpenException;

public final class RecordStoreUtil {
   /**
    * Last text decoded by getRecomVersionText, returned again when a later load or decode throws.
    */
   public static String cachedText = "";
   /**
    * Fields from browserType to fullScreen make up the general-settings record, and the rest, from
    * fontSize on, make up the display-settings record. The exception is enableBackup, which
    * neither encoder writes.
    */
   public static byte browserType = 0;
   public static byte imageQuality = 2;
   public static byte rotation = 0;
   public static byte network = 1;
   public static byte settingSpeed = 4;
   public static byte settingSpacing = 0;
   public static byte cachePages = 1;
   public static boolean smoothScroll = true;
   public static boolean fullScreen = false;
   public static byte fontSize = 1;
   public static byte settingLanguage = 3;
   public static byte downloadType = 1;
   public static byte settingColor = 1;
   public static boolean enableSound = true;
   public static boolean enableVibrate = true;
   public static boolean twiRequest = true;
   public static boolean pageSegmentation = false;
   public static boolean enableScroll = true;
   public static boolean contentFolding = true;
   /**
    * The only int setting, so it takes four bytes in the display record while every other setting
    * takes one.
    */
   public static int backlightDelay = 300;
   public static byte preloadType = 1;
   public static boolean autoLogin = true;
   public static boolean saveLoginInfo = true;
   public static boolean enableBackup = true;
   public static byte settingExtra = 0;

   /**
    * Opens the named store, creating it if absent, with authmode 0 and writable set to false. Any
    * RecordStoreException yields null instead of propagating, and every caller checks for null
    * first.
    */
   private static final RecordStore openStore(String name) {
      RecordStore store = null;

      try {
         store = RecordStore.openRecordStore(name, true, 0, false);
      } catch (RecordStoreNotFoundException e) {
      } catch (RecordStoreFullException e) {
      } catch (RecordStoreException e) {
      }

      return store;
   }

   // 0: less than 2048 bytes free, 1: enough space, 2: store not open
   public static final int checkStoreSpace(RecordStore store) {
      int sizeAvailable = 0;

      try {
         // getSizeAvailable gives the bytes the store may still grow by. For example, 1500 free
         // bytes returns 0 and 4096 returns 1.
         sizeAvailable = store.getSizeAvailable();
      } catch (RecordStoreNotOpenException e) {
         return 2;
      }

      // Save paths refuse only on 0, and the running app shows its tip of low storage. A closed
      // store (2) lets them go on to the write, which then fails inside its own try.
      if (sizeAvailable < 2048) {
         BrowserCanvas.lowStorage();
         return 0;
      }
      return 1;
   }

   // finds the record whose leading UTF string equals the given name
   public static final int findRecordByName(RecordStore store, String name) {
      if (store != null && name != null) {
         try {
            RecordEnumeration records = store.enumerateRecords(null, null, false);
            int count = records.numRecords();
            // Counts visits instead of asking the enumeration for more, so exactly numRecords ids
            // are read; with 3 records it visits index 1, 2 and 3, then returns -1 at 4.
            int index = 1;

            while (true) {
               if (index > count) {
                  return -1;
               }

               int recordId = records.nextRecordId();
               byte[] record = store.getRecord(recordId);
               ByteArrayInputStream byteStream = new ByteArrayInputStream(record);
               DataInputStream dataStream = new DataInputStream(byteStream);

               try {
                  // A record whose UTF read fails has its exception printed and the loop moves on,
                  // so one unreadable record does not end the search.
                  if (name.equals(dataStream.readUTF())) {
                     return recordId;
                  }
               } catch (Exception e) {
                  e.printStackTrace();
               } finally {
                  try {
                     dataStream.close();
                     byteStream.close();
                  } catch (Exception e) {
                  }
               }

               ++index;
            }
         } catch (Exception e) {
            return -1;
         }
      } else {
         return -1;
      }
   }

   // finds the record that starts with the given key bytes
   public static final int findRecordByContent(RecordStore store, byte[] key) {
      if (store != null && key != null) {
         try {
            RecordEnumeration records = store.enumerateRecords(null, null, false);
            int count = records.numRecords();

            for(int index = 1; index <= count; ++index) {
               int recordId = records.nextRecordId();
               byte[] record = store.getRecord(recordId);
               byte[] prefix = new byte[key.length];
               System.arraycopy(record, 0, prefix, 0, prefix.length);
               if (Util.bytesEqual(prefix, key)) {
                  return recordId;
               }
            }

            return -1;
         } catch (Exception e) {
            return -1;
         }
      } else {
         return -1;
      }
   }

   public static final byte[] readRecord(RecordStore store, int recordId) throws Exception {
      return store.getRecord(recordId);
   }

   public static final void addRecord(RecordStore store, byte[] data) throws Exception {
      store.addRecord(data, 0, data.length);
   }

   /**
    * setRecord replaces the whole record at recordId with data; callers pass ids found by the two
    * find methods.
    */
   public static final void writeRecord(RecordStore store, byte[] data, int recordId) throws Exception {
      store.setRecord(recordId, data, 0, data.length);
   }

   /**
    * Writes recordName as a UTF string, then the payload length as a four-byte int, then the
    * payload, so a 10-byte payload named ext:history becomes a 2+11+4+10 = 27-byte record. Returns
    * true only when the overwrite or add succeeds. A missing store, low space or a write exception
    * give false.
    */
   public static final boolean saveToStore(byte[] data, String storeName, String recordName) {
      RecordStore store = openStore(storeName);
      if (store == null) {
         return false;
      } else if (checkStoreSpace(store) == 0) {
         return false;
      } else {
         // Looked up before encoding so that an existing blob with this name is replaced rather
         // than a second one added.
         int recordId = findRecordByName(store, recordName);
         ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
         DataOutputStream dataStream = new DataOutputStream(byteStream);
         boolean saved = false;

         try {
            dataStream.writeUTF(recordName);
            dataStream.writeInt(data.length);
            dataStream.write(data, 0, data.length);
            byte[] record = byteStream.toByteArray();
            if (recordId != -1) {
               writeRecord(store, record, recordId);
            } else {
               addRecord(store, record);
            }

            saved = true;
         } catch (Exception e) {
         } finally {
            try {
               dataStream.close();
               byteStream.close();
            } catch (Exception e) {
            }
         }

         return saved;
      }
   }

   /**
    * Reverses saveToStore by skipping the name, reading the int length and filling a buffer of
    * that size. Returns null when the store or the named record is missing, or when decoding
    * throws before the buffer is made.
    */
   public static final byte[] loadFromStore(String storeName, String recordName) {
      RecordStore store = openStore(storeName);
      if (store == null) {
         return null;
      } else {
         int recordId = findRecordByName(store, recordName);
         if (recordId == -1) {
            return null;
         } else {
            byte[] data = null;
            ByteArrayInputStream byteStream = null;
            DataInputStream dataStream = null;

            try {
               byte[] record = readRecord(store, recordId);
               byteStream = new ByteArrayInputStream(record);
               dataStream = new DataInputStream(byteStream);
               // The name was already matched by findRecordByName, so this read only moves past it
               // to the length.
               dataStream.readUTF();
               int length = dataStream.readInt();
               data = new byte[length];
               dataStream.read(data);
            } catch (Exception e) {
            } finally {
               try {
                  if (dataStream != null) {
                     dataStream.close();
                  }

                  if (byteStream != null) {
                     byteStream.close();
                  }
               } catch (Exception e) {
               }
            }

            return data;
         }
      }
   }

   /**
    * Bookmark, recommendation version and history share Util.storeNames[1], each under its own
    * record name.
    */
   public static final boolean saveBookmark(byte[] data) {
      return saveToStore(data, Util.storeNames[1], "ext:bookmark");
   }

   public static final byte[] loadBookmark() {
      return loadFromStore(Util.storeNames[1], "ext:bookmark");
   }

   public static final boolean saveRecomVersion(byte[] data) {
      return saveToStore(data, Util.storeNames[1], "ext:uc_recom_ver");
   }

   public static final byte[] loadRecomVersion() {
      return loadFromStore(Util.storeNames[1], "ext:uc_recom_ver");
   }

   public static final boolean saveHistory(byte[] data) {
      return saveToStore(data, Util.storeNames[1], "ext:history");
   }

   public static final byte[] loadHistory() {
      return loadFromStore(Util.storeNames[1], "ext:history");
   }

   /**
    * Download data and cd data share Util.storeNames[2], separate from the blobs in storeNames[1]
    * and the keyed records in storeNames[0].
    */
   public static final boolean saveDownloadSys(byte[] data) {
      return saveToStore(data, Util.storeNames[2], "ext:download_sys");
   }

   public static final byte[] loadDownloadSys() {
      return loadFromStore(Util.storeNames[2], "ext:download_sys");
   }

   public static final boolean saveCdData(byte[] data) {
      return saveToStore(data, Util.storeNames[2], "ext:cd_data");
   }

   public static final byte[] loadCdData() {
      return loadFromStore(Util.storeNames[2], "ext:cd_data");
   }

   /**
    * Overwrites the record starting with the display key, or adds one. Returns true only when that
    * write succeeds, and false on a missing store, low space or a write exception.
    */
   public static final boolean saveDisplaySettings() {
      RecordStore store = openStore(Util.storeNames[0]);
      if (store == null) {
         return false;
      } else if (checkStoreSpace(store) == 0) {
         return false;
      } else {
         // Differs from the general-settings key only in its second byte, which is all that keeps
         // the two records apart in the same store.
         byte[] key = new byte[]{-64, 101};
         int recordId = findRecordByContent(store, key);
         byte[] record = encodeDisplaySettings(key);
         boolean saved = false;

         try {
            if (recordId != -1) {
               writeRecord(store, record, recordId);
            } else {
               addRecord(store, record);
            }

            saved = true;
         } catch (Exception e) {
         }

         return saved;
      }
   }

   /**
    * Same flow as saveDisplaySettings, with the general key and encodeGeneralSettings.
    */
   public static final boolean saveGeneralSettings() {
      RecordStore store = openStore(Util.storeNames[0]);
      if (store == null) {
         return false;
      } else if (checkStoreSpace(store) == 0) {
         return false;
      } else {
         byte[] key = new byte[]{-64, 100};
         int recordId = findRecordByContent(store, key);
         byte[] record = encodeGeneralSettings(key);
         boolean saved = false;

         try {
            if (recordId != -1) {
               writeRecord(store, record, recordId);
            } else {
               addRecord(store, record);
            }

            saved = true;
         } catch (Exception e) {
         }

         return saved;
      }
   }

   /**
    * Returns false and leaves every field as it is when the store or record is missing. Fields are
    * read in the exact order encodeGeneralSettings writes them. If the record ends early, fields
    * read before the exception keep their new values, later ones are untouched, and false is
    * returned.
    */
   public static final boolean loadGeneralSettings() {
      RecordStore store = openStore(Util.storeNames[0]);
      if (store == null) {
         return false;
      } else {
         byte[] key = new byte[]{-64, 100};
         int recordId = findRecordByContent(store, key);
         if (recordId == -1) {
            return false;
         } else {
            boolean loaded = false;

            try {
               byte[] record = readRecord(store, recordId);
               ByteArrayInputStream byteStream = new ByteArrayInputStream(record);
               DataInputStream dataStream = new DataInputStream(byteStream);
               // skip the key prefix
               dataStream.read(key, 0, key.length);
               browserType = dataStream.readByte();
               imageQuality = dataStream.readByte();
               rotation = dataStream.readByte();
               network = dataStream.readByte();
               settingSpeed = dataStream.readByte();
               settingSpacing = dataStream.readByte();
               cachePages = dataStream.readByte();
               smoothScroll = dataStream.readBoolean();
               fullScreen = dataStream.readBoolean();
               loaded = true;
               dataStream.close();
               byteStream.close();
            } catch (Exception e) {
            }

            return loaded;
         }
      }
   }

   /**
    * Mirrors loadGeneralSettings for the display key and the field order of encodeDisplaySettings,
    * with the same partial-update behaviour when a read throws.
    */
   public static final boolean loadDisplaySettings() {
      RecordStore store = openStore(Util.storeNames[0]);
      if (store == null) {
         return false;
      } else {
         byte[] key = new byte[]{-64, 101};
         int recordId = findRecordByContent(store, key);
         if (recordId == -1) {
            return false;
         } else {
            boolean loaded = false;

            try {
               byte[] record = readRecord(store, recordId);
               ByteArrayInputStream byteStream = new ByteArrayInputStream(record);
               DataInputStream dataStream = new DataInputStream(byteStream);
               // skip the key prefix
               dataStream.read(key, 0, key.length);
               fontSize = dataStream.readByte();
               downloadType = dataStream.readByte();
               preloadType = dataStream.readByte();
               // Four bytes, matching writeInt in encodeDisplaySettings; reading it as a byte
               // would shift every later field.
               backlightDelay = dataStream.readInt();
               enableSound = dataStream.readBoolean();
               enableVibrate = dataStream.readBoolean();
               twiRequest = dataStream.readBoolean();
               pageSegmentation = dataStream.readBoolean();
               enableScroll = dataStream.readBoolean();
               contentFolding = dataStream.readBoolean();
               autoLogin = dataStream.readBoolean();
               saveLoginInfo = dataStream.readBoolean();
               settingLanguage = dataStream.readByte();
               settingColor = dataStream.readByte();
               settingExtra = dataStream.readByte();
               loaded = true;
               dataStream.close();
               byteStream.close();
            } catch (Exception e) {
            }

            return loaded;
         }
      }
   }

   /**
    * Produces the key followed by seven bytes and two booleans, so with a two-byte key the record
    * is 2 + 7 + 2 = 11 bytes. Returns null for a null key or when writing throws.
    */
   public static final byte[] encodeGeneralSettings(byte[] key) {
      if (key == null) {
         return null;
      } else {
         ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
         DataOutputStream dataStream = new DataOutputStream(byteStream);
         byte[] encoded = null;

         try {
            dataStream.write(key, 0, key.length);
            dataStream.writeByte(browserType);
            dataStream.writeByte(imageQuality);
            dataStream.writeByte(rotation);
            dataStream.writeByte(network);
            dataStream.writeByte(settingSpeed);
            dataStream.writeByte(settingSpacing);
            dataStream.writeByte(cachePages);
            dataStream.writeBoolean(smoothScroll);
            dataStream.writeBoolean(fullScreen);
            encoded = byteStream.toByteArray();
         } catch (Exception e) {
         } finally {
            try {
               dataStream.close();
               byteStream.close();
            } catch (Exception e) {
            }

         }

         return encoded;
      }
   }

   /**
    * Produces the key, three bytes, a four-byte int, eight booleans and three more bytes: 2 + 3 +
    * 4 + 8 + 3 = 20 bytes with a two-byte key. Returns null for a null key or on a write
    * exception.
    */
   public static final byte[] encodeDisplaySettings(byte[] key) {
      if (key == null) {
         return null;
      } else {
         ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
         DataOutputStream dataStream = new DataOutputStream(byteStream);
         byte[] encoded = null;

         try {
            dataStream.write(key, 0, key.length);
            dataStream.writeByte(fontSize);
            dataStream.writeByte(downloadType);
            dataStream.writeByte(preloadType);
            dataStream.writeInt(backlightDelay);
            dataStream.writeBoolean(enableSound);
            dataStream.writeBoolean(enableVibrate);
            dataStream.writeBoolean(twiRequest);
            dataStream.writeBoolean(pageSegmentation);
            dataStream.writeBoolean(enableScroll);
            dataStream.writeBoolean(contentFolding);
            dataStream.writeBoolean(autoLogin);
            dataStream.writeBoolean(saveLoginInfo);
            dataStream.writeByte(settingLanguage);
            dataStream.writeByte(settingColor);
            dataStream.writeByte(settingExtra);
            encoded = byteStream.toByteArray();
         } catch (Exception e) {
         } finally {
            try {
               dataStream.close();
               byteStream.close();
            } catch (Exception e) {
            }

         }

         return encoded;
      }
   }

   /**
    * Stores the token's bytes in the platform default encoding behind its own key. A null token
    * throws NullPointerException before anything is opened.
    */
   public static final void saveToken(String token) {
      byte[] key = new byte[]{-64, 122};
      byte[] data = token.getBytes();
      saveRecordByKey(data, key);
   }

   /**
    * Decodes with the platform default encoding to match saveToken. Returns null when the record
    * is missing or readRecordByKey returns null.
    */
   public static final String loadToken() {
      byte[] key = new byte[]{-64, 122};
      byte[] data = readRecordByKey(key);
      return data == null ? null : new String(data);
   }

   /**
    * Encodes user and password as two UTF strings behind their key. If encoding throws, for
    * example on a null field, data stays empty and a record holding only the key is still saved.
    */
   public static final void saveAccount() {
      String accountUser = UserData.accountUser;
      String accountPassword = UserData.accountPassword;
      byte[] key = new byte[]{-64, 120};
      byte[] data = new byte[0];
      ByteArrayOutputStream byteStream = null;
      DataOutputStream dataStream = null;

      try {
         byteStream = new ByteArrayOutputStream();
         dataStream = new DataOutputStream(byteStream);
         dataStream.writeUTF(accountUser);
         dataStream.writeUTF(accountPassword);
         data = byteStream.toByteArray();
         dataStream.close();
         byteStream.close();
      } catch (Exception e) {
         try {
            dataStream.close();
            byteStream.close();
         } catch (Exception e2) {
         }
      }

      saveRecordByKey(data, key);
   }

   /**
    * Reads the two UTF strings back into UserData and returns the user name. If decoding fails
    * after the user is read, that user stays assigned, and the return value is whatever
    * UserData.accountUser then holds.
    */
   public static final String loadAccount() {
      byte[] key = new byte[]{-64, 120};
      byte[] data = readRecordByKey(key);
      ByteArrayInputStream byteStream = null;
      DataInputStream dataStream = null;
      if (data == null) {
         return null;
      } else {
         try {
            byteStream = new ByteArrayInputStream(data);
            dataStream = new DataInputStream(byteStream);
            UserData.accountUser = dataStream.readUTF();
            UserData.accountPassword = dataStream.readUTF();
            byteStream.close();
            dataStream.close();
         } catch (Exception e) {
            try {
               byteStream.close();
               dataStream.close();
            } catch (Exception e2) {
            }
         }

         return UserData.accountUser;
      }
   }

   /**
    * Assigns the in-memory pair first, so it changes even when the save is refused for a missing
    * store or low space.
    */
   public static final void saveLoginPair(String loginUser, String loginPassword) {
      UserData.loginUser = loginUser;
      UserData.loginPassword = loginPassword;
      byte[] key = new byte[]{-64, 121};
      // Stored as user, '$', password, so "bob" and "pw" become "bob$pw". restoreLoginPair splits
      // at the first such character, so the password may hold one.
      String joined = loginUser + '$' + loginPassword;
      byte[] data = Util.stringToBytes(joined);
      saveRecordByKey(data, key);
   }

   public static final void restoreLoginPair() {
      // Runs only while autoLogin is set. Otherwise the in-memory login pair is left untouched.
      if (autoLogin) {
         byte[] key = new byte[]{-64, 121};
         byte[] data = readRecordByKey(key);
         if (data == null) {
            return;
         }

         try {
            String joined = Util.decodeText(data);
            // With no '$' present indexOf gives -1, substring throws, and the catch leaves both
            // fields unchanged.
            int separator = joined.indexOf('$');
            UserData.loginUser = joined.substring(0, separator);
            UserData.loginPassword = joined.substring(separator + 1);
         } catch (Exception e) {
         }

      }
   }

   /**
    * Returns the decoded recommendation version, or the previously cached text when loading or
    * decoding throws.
    */
   public static final String getRecomVersionText() {
      try {
         byte[] data = loadRecomVersion();
         cachedText = Util.decodeText(data);
      } catch (Exception e) {
      }

      return cachedText;
   }

   /**
    * Looks in Util.storeNames[0] for the record starting with key and returns its bytes after the
    * prefix. It also returns null when fewer than 2048 bytes are free, because checkStoreSpace is
    * asked before the lookup.
    */
   public static final byte[] readRecordByKey(byte[] key) {
      RecordStore store = openStore(Util.storeNames[0]);
      if (store == null) {
         return null;
      } else if (checkStoreSpace(store) == 0) {
         return null;
      } else {
         int recordId = findRecordByContent(store, key);
         return readRecordData(store, recordId);
      }
   }

   /**
    * Stores key followed by data through Util.concat, replacing the first record that starts with
    * key or adding one. A missing store, low space or a write error end it with nothing reported
    * to the caller.
    */
   public static final void saveRecordByKey(byte[] data, byte[] key) {
      RecordStore store = openStore(Util.storeNames[0]);
      if (store == null) {
         return;
      } else if (checkStoreSpace(store) == 0) {
         return;
      } else {
         int recordId = findRecordByContent(store, key);
         byte[] record = Util.concat(key, data);
         writeOrAdd(record, store, recordId);
      }
   }

   /**
    * A recordId of -1 from the find methods means no match, so a new record is added. Any
    * exception from either write is swallowed.
    */
   public static final void writeOrAdd(byte[] data, RecordStore store, int recordId) {
      try {
         if (recordId != -1) {
            writeRecord(store, data, recordId);
            return;
         }

         addRecord(store, data);
      } catch (Exception e) {
      }

   }

   /**
    * Returns null for recordId -1 or when reading throws. For example, a 5-byte record yields its
    * last 3 bytes.
    */
   public static final byte[] readRecordData(RecordStore store, int recordId) {
      try {
         if (recordId != -1) {
            byte[] record = readRecord(store, recordId);
            // strip the two-byte key prefix
            byte[] data = new byte[record.length - 2];
            System.arraycopy(record, 2, data, 0, data.length);
            return data;
         }
      } catch (Exception e) {
      }

      return null;
   }

   /**
    * Resets the fields first, so the general and display records are overwritten with defaults,
    * not with the values in use before the call.
    */
   public static final void saveAllSettings() {
      resetDefaults();
      saveGeneralSettings();
      saveDisplaySettings();
   }

   /**
    * Restores the field defaults and clears the in-memory account user and password. It writes
    * nothing to storage itself.
    */
   public static final void resetDefaults() {
      UserData.accountUser = "";
      UserData.accountPassword = "";
      browserType = 0;
      imageQuality = 2;
      rotation = 0;
      network = 1;
      settingSpeed = 4;
      settingSpacing = 0;
      cachePages = 1;
      smoothScroll = true;
      fullScreen = false;
      fontSize = 1;
      downloadType = 1;
      enableSound = true;
      enableVibrate = true;
      twiRequest = true;
      pageSegmentation = false;
      enableScroll = true;
      contentFolding = true;
      backlightDelay = 300;
      preloadType = 1;
      autoLogin = true;
      saveLoginInfo = true;
      enableBackup = true;
      settingLanguage = 3;
      settingColor = 1;
   }
}
