/*
 * Holds the build and layout state of one document as sets of parallel tables. pushByte appends a
 * code to the slot tables (codes, positions, sizes, offsets, flags), which growTables resizes
 * together, and pushLine does the same for the line tables. addEntry keeps a keyed stack of int
 * arrays, pushImageBox records image boxes, and the marker methods keep markers keyed by position.
 * finishStreams copies the two output streams into byte arrays, compactArrays shrinks the slot
 * tables to count once building ends, and clearAll returns the object to an empty state while
 * keeping its setup fields.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;

/**
 * Holds parallel code tables indexed by slot (codes, params, xs, ys, widths and the rest), a
 * parallel set for lines, a keyed entry stack, position markers and two output streams. The
 * tables start null and are created by the first grow call.
 */
public final class ScriptContext {
   public String url = null;
   public String text = null;
   public boolean locked = false;
   public boolean dirty = false;
   public Object handler = null;
   public byte kind = 0;
   public Font font = null;
   public short scrollTarget = 0;
   public short scrollY = 0;
   public short offsetX = 0;
   public int contentHeight = 0;
   public short anchorIndex = -1;
   /**
    * With 1, finishStreams closes and drops the streams after copying them; with 0 it only copies.
    */
   public byte writeMode = 0;
   public int backgroundColor = BrowserCanvas.DEFAULT_COLOR;
   public int expectedSize = 0;
   public ExposedByteStream outStream = null;
   public byte[] outBytes = null;
   public ExposedByteStream auxStream = null;
   public byte[] auxBytes = null;
   /**
    * Number of used slots in the code tables; pushByte and clearAll keep index equal to count - 1,
    * the last written slot.
    */
   public short count = 0;
   public short index = -1;
   public byte[] codes = null;
   public byte[] params = null;
   public short[] xs = null;
   public short[] ys = null;
   public short[] widths = null;
   public short[] heights = null;
   public short[] savedWidths = null;
   public short[] savedHeights = null;
   public int[] recordOffsets = null;
   public short[] boxLines = null;
   public short[] refs = null;
   public short[] boxFlags = null;
   public Hashtable anchors = new Hashtable();
   public Hashtable extra = null;
   public static final int CENTERED = Util.bit(1);
   public static final int LINE_END = Util.bit(2);
   public static final int BLOCK_START = Util.bit(4);
   public static final int BLOCK_END = Util.bit(5);
   /**
    * Last used slot of entryKeys and entries, or -1 when empty.
    */
   public short topIndex = -1;
   public short[] entryKeys = new short[10];
   public Object[] entries = new Object[10];
   /**
    * The line tables follow the same pairing: top == size - 1.
    */
   public short size = 0;
   public short top = -1;
   public short[] lineYs = null;
   public int[] lineColors = null;
   public short[] lineStarts = null;
   /**
    * Next free slot in imageBoxes.
    */
   public short imageCount = 0;
   public short pendingCount = 0;
   public Vector images = null;
   public Vector imageUrls = null;
   public short[] imageBoxes = null;
   public short[] imageIndexes = null;
   public Vector elements = null;
   public Vector fonts = new Vector();
   public byte[] title = null;
   public byte mode = 0;
   public short pageMark = 0;
   public byte flags = 0;
   /**
    * int[] pairs of position and value; null after construction and after clearAll, so it must be
    * created before pushMarker or popMarker.
    */
   public Vector markers = null;
   public Vector parts = null;
   public byte selectedPart = 0;
   public short[] origin = null;
   public short[] offset = null;
   public DownloadSink host = null;
   public Vector list6 = null;
   public int lastIndex = -1;
   public short firstVisibleLine = -1;
   public short lastVisibleLine = -1;
   public short previousScrollY = 0;
   public short relayoutStart = -1;
   public ScriptContext parent = null;
   public Vector sections = new Vector();
   public Vector notes = null;

   public ScriptContext() {
   }

   /**
    * Stores the origin as shorts, so coordinates outside the short range wrap.
    */
   public ScriptContext(int x, int y) {
      this.origin = new short[]{(short)x, (short)y};
   }

   public final void setOffset(int x, int y) {
      this.offset = new short[]{(short)x, (short)y};
   }

   /**
    * hasParts, hasHost and testFlagFour read bits of flags; attachHost is the only method here
    * that sets one (2).
    */
   public final boolean hasParts() {
      return Util.hasFlag(this.flags, 1);
   }

   /**
    * Needs both the flag and a non-null host, so a host reset to null reads as absent.
    */
   public final boolean hasHost() {
      if (Util.hasFlag(this.flags, 2) && this.host != null) {
         return true;
      }
      return false;
   }

   public final boolean testFlagFour() {
      return Util.hasFlag(this.flags, 4);
   }

   public final void addNote(String note) {
      if (this.notes == null) {
         this.notes = new Vector();
      }

      this.notes.addElement(note);
   }

   /**
    * Sets the host flag and links sink back to this context; sink must not be null.
    */
   public final void attachHost(DownloadSink sink) {
      this.flags = (byte)(this.flags | 2);
      this.host = sink;
      this.host.context = this;
   }

   /**
    * In mode 1 the byte arrays become the only copy and the streams are closed; a printed
    * exception stops the remaining steps, so auxStream can stay open. In mode 0 both streams stay
    * open, and a later call refreshes the arrays. Any other mode does nothing.
    */
   public final void finishStreams() {
      if (this.writeMode == 1) {
         try {
            if (this.outStream != null) {
               this.outBytes = this.outStream.toByteArray();
               this.outStream.close();
               this.outStream = null;
            }

            if (this.auxStream != null) {
               this.auxBytes = this.auxStream.toByteArray();
               this.auxStream.close();
               this.auxStream = null;
            }
         } catch (Exception e) {
            e.printStackTrace();
         }
      } else if (this.writeMode == 0) {
         if (this.outStream != null) {
            this.outBytes = this.outStream.toByteArray();
         }

         if (this.auxStream != null) {
            this.auxBytes = this.auxStream.toByteArray();
         }
      }

   }

   /**
    * Appends to the line tables, growing them by half when full, so size 20 grows to 30. lineYs
    * must already exist.
    */
   public final void pushLine(int y) {
      if (this.size >= this.lineYs.length) {
         this.growLines(this.size + this.size / 2);
      }

      ++this.size;
      ++this.top;
      this.lineYs[this.top] = (short)y;
      // contentHeight follows the y of the last pushed line.
      this.contentHeight = y;
   }

   /**
    * Grows lineYs, lineColors and lineStarts together so one index stays valid in all three. New slots are
    * -1. Does nothing unless newSize exceeds size.
    */
   public final void growLines(int newSize) {
      if (newSize > this.size) {
         this.lineYs = resizeShorts(this.lineYs, newSize);
         this.lineColors = resizeIntsFilled(this.lineColors, newSize, -1);
         this.lineStarts = resizeShorts(this.lineStarts, newSize);
         System.gc();
      }
   }

   /**
    * Appends one code and keeps one slot spare: growth starts when count reaches length - 1, so
    * count 9 with length 10 grows every table to 13. Only codes is written; the other tables share
    * the new slot index. The tables must exist first, through a growTables call, because
    * codes.length is read.
    */
   public final void pushByte(int code) {
      if (this.count >= this.codes.length - 1) {
         this.growTables(this.count + this.count / 2);
      }

      ++this.count;
      ++this.index;
      this.codes[this.index] = (byte)code;
   }

   // copies newLength elements when copyMode is 0, otherwise the whole source
   private static final Object copyArray(Object source, int newLength, int copyMode, byte reserved) {
      Object result = null;
      int oldLength = 0;
      // Only byte, short, int and long arrays are handled; any other source returns null.
      if (source instanceof byte[]) {
         result = new byte[newLength];
         oldLength = ((byte[])source).length;
      } else if (source instanceof short[]) {
         result = new short[newLength];
         oldLength = ((short[])source).length;
      } else if (source instanceof int[]) {
         result = new int[newLength];
         oldLength = ((int[])source).length;
      } else if (source instanceof long[]) {
         result = new long[newLength];
         oldLength = ((long[])source).length;
      }

      if (result == null) {
         return result;
      } else {
         int copyLength;
         // With copyMode 0, newLength must not exceed the source length. Otherwise arraycopy
         // throws, the trace is printed and an all-zero array is returned. compactArrays only
         // shrinks to count, which fits.
         if (copyMode == 0) {
            copyLength = newLength;
         } else {
            copyLength = oldLength;
         }

         try {
            System.arraycopy(source, 0, result, 0, copyLength);
         } catch (Exception e) {
            e.printStackTrace();
         }

         return result;
      }
   }

   /**
    * Truncating copy, used by compactArrays.
    */
   public static final Object resizeArray(Object source, int newLength) {
      return copyArray(source, newLength, 0, (byte)0);
   }

   /**
    * Fills first and then copies the old contents over the start, so only the added slots keep
    * fill; newLength must be at least the source length. Example: [5, 6] grown to 4 with fill -1
    * gives [5, 6, -1, -1]. A null source gives an array holding only fill values. Fill 0 is
    * skipped because new arrays start zeroed.
    */
   public static final int[] resizeIntsFilled(int[] source, int newLength, int fill) {
      int[] result = new int[newLength];
      if (fill != 0) {
         Util.fillInts(result, fill);
      }

      if (source != null) {
         System.arraycopy(source, 0, result, 0, source.length);
      }

      return result;
   }

   public static final short[] resizeShortsFilled(short[] source, int newLength, int fill) {
      short[] result = new short[newLength];
      if (fill != 0) {
         Util.fillShorts(result, (short)fill);
      }

      if (source != null) {
         System.arraycopy(source, 0, result, 0, source.length);
      }

      return result;
   }

   public static final short[] resizeShorts(short[] source, int newLength) {
      return resizeShortsFilled(source, newLength, -1);
   }

   /**
    * Unlike the other helpers, this one fills even when fill is 0.
    */
   public static final byte[] resizeBytesFilled(byte[] source, int newLength, byte fill) {
      byte[] result;
      Util.fillBytes(result = new byte[newLength], fill);
      if (source != null) {
         System.arraycopy(source, 0, result, 0, source.length);
      }

      return result;
   }

   /**
    * New slots are null.
    */
   public static final Object[] resizeObjects(Object[] source, int newLength) {
      Object[] result = new Object[newLength];
      if (source != null) {
         System.arraycopy(source, 0, result, 0, source.length);
      }

      return result;
   }

   /**
    * Grows every code table together so one slot index stays valid in all of them. New slots are
    * -1, except in boxFlags, which gets 0. Does nothing unless newSize exceeds count.
    */
   public final void growTables(int newSize) {
      if (newSize > this.count) {
         this.codes = resizeBytesFilled(this.codes, newSize, (byte)-1);
         this.params = resizeBytesFilled(this.params, newSize, (byte)-1);
         this.xs = resizeShorts(this.xs, newSize);
         this.ys = resizeShorts(this.ys, newSize);
         this.widths = resizeShorts(this.widths, newSize);
         this.heights = resizeShorts(this.heights, newSize);
         this.savedWidths = resizeShorts(this.savedWidths, newSize);
         this.savedHeights = resizeShorts(this.savedHeights, newSize);
         this.recordOffsets = resizeIntsFilled(this.recordOffsets, newSize, -1);
         this.boxLines = resizeShorts(this.boxLines, newSize);
         this.refs = resizeShorts(this.refs, newSize);
         this.boxFlags = resizeShortsFilled(this.boxFlags, newSize, 0);
         System.gc();
      }
   }

   /**
    * Pushes key and entry as a pair and returns the new slot; a null entry stores nothing and
    * returns -1. When the last slot is in use, both arrays double together, from 10 to 20, so one
    * slot index fits both. key is cut to a short.
    */
   public final int addEntry(int key, int[] entry) {
      if (entry == null) {
         return -1;
      } else {
         if (this.topIndex == this.entryKeys.length - 1) {
            int newLength = this.entryKeys.length << 1;
            this.entryKeys = resizeShorts(this.entryKeys, newLength);
            this.entries = resizeObjects(this.entries, newLength);
         }

         this.entryKeys[++this.topIndex] = (short)key;
         this.entries[this.topIndex] = entry;
         return this.topIndex;
      }
   }

   /**
    * slot comes from addEntry; the only range check is the array's own.
    */
   public final void setEntry(int slot, int[] entry) {
      this.entries[slot] = entry;
   }

   public final int[] getEntry(int slot) {
      return (int[])this.entries[slot];
   }

   /**
    * Only imageBoxes (each image slot's box) is written, but imageIndexes is doubled with it so both keep
    * the same length. imageIndexes must exist and be non-empty, because doubling a length of 0 gives 0.
    */
   public final void pushImageBox(int box) {
      if (this.imageCount == this.imageIndexes.length) {
         this.imageIndexes = resizeShorts(this.imageIndexes, this.imageIndexes.length << 1);
         this.imageBoxes = resizeShorts(this.imageBoxes, this.imageBoxes.length << 1);
      }

      this.imageBoxes[this.imageCount++] = (short)box;
   }

   /**
    * Drops the newest marker only if its position equals index + 1, the slot the next code would
    * take; any other newest marker stays. markers must be non-null and non-empty.
    */
   public final void popMarker() {
      int position = this.index + 1;
      if (((int[])this.markers.elementAt(this.markers.size() - 1))[0] == position) {
         this.markers.removeElementAt(this.markers.size() - 1);
      }

   }

   public final void pushMarker(int[] marker) {
      this.markers.addElement(marker);
   }

   /**
    * The newest matching marker wins. With no markers or no match, the result is
    * BrowserCanvas.DEFAULT_COLOR.
    */
   public static final int findMarker(ScriptContext context, int position) {
      int fallback = BrowserCanvas.DEFAULT_COLOR;
      if (context.markers == null) {
         return fallback;
      } else {
         int markerTotal = context.markers.size();

         for(int i = markerTotal - 1; i >= 0; --i) {
            Object marker;
            // Null elements are skipped; element [1] is the value returned.
            if ((marker = context.markers.elementAt(i)) != null && ((int[])marker)[0] == position) {
               return ((int[])marker)[1];
            }
         }

         return fallback;
      }
   }

   /**
    * Same as clearAll(false), so a context in state 999 keeps its data.
    */
   public final void reset() {
      this.clearAll(false);
   }

   /**
    * Trims the vectors and cuts every slot table to count. This drops the spare slot pushByte
    * keeps, so the next pushByte grows the tables at once. Line tables, the entry stack and image
    * arrays keep their size.
    */
   public final void compactArrays() {
      if (this.markers != null) {
         this.markers.trimToSize();
      }

      if (this.fonts != null) {
         this.fonts.trimToSize();
      }

      if (this.elements != null) {
         this.elements.trimToSize();
      }

      if (this.images != null) {
         this.images.trimToSize();
      }

      if (this.imageUrls != null) {
         this.imageUrls.trimToSize();
      }

      if (this.sections != null) {
         this.sections.trimToSize();
      }

      if (this.list6 != null) {
         this.list6.trimToSize();
      }

      if (this.codes != null) {
         this.codes = (byte[])resizeArray(this.codes, this.count);
      }

      if (this.params != null) {
         this.params = (byte[])resizeArray(this.params, this.count);
      }

      if (this.xs != null) {
         this.xs = (short[])resizeArray(this.xs, this.count);
      }

      if (this.ys != null) {
         this.ys = (short[])resizeArray(this.ys, this.count);
      }

      if (this.widths != null) {
         this.widths = (short[])resizeArray(this.widths, this.count);
      }

      if (this.heights != null) {
         this.heights = (short[])resizeArray(this.heights, this.count);
      }

      if (this.savedWidths != null) {
         this.savedWidths = (short[])resizeArray(this.savedWidths, this.count);
      }

      if (this.savedHeights != null) {
         this.savedHeights = (short[])resizeArray(this.savedHeights, this.count);
      }

      if (this.recordOffsets != null) {
         this.recordOffsets = (int[])resizeArray(this.recordOffsets, this.count);
      }

      if (this.boxLines != null) {
         this.boxLines = (short[])resizeArray(this.boxLines, this.count);
      }

      if (this.refs != null) {
         this.refs = (short[])resizeArray(this.refs, this.count);
      }

      if (this.boxFlags != null) {
         this.boxFlags = (short[])resizeArray(this.boxFlags, this.count);
      }

      Util.flush();
   }

   /**
    * Skipped when Util.stateOf reports 999, unless force is set. Streams are closed and tables
    * dropped. entryKeys, entries, fonts, sections and anchors are recreated empty, because addEntry
    * and this method use entryKeys and anchors without null checks. kind, font, scrollTarget, scrollY, offsetX,
    * mode, flags, host, origin, offset, parent and parts are kept.
    */
   public final void clearAll(boolean force) {
      if (force || Util.stateOf(this) != 999) {
         this.url = null;
         this.text = null;
         this.locked = false;
         this.contentHeight = 0;
         this.anchorIndex = -1;
         this.backgroundColor = BrowserCanvas.DEFAULT_COLOR;
         this.expectedSize = 0;
         // null is assigned after close inside the try, so a stream whose close throws stays
         // referenced.
         if (this.outStream != null) {
            try {
               this.outStream.close();
               this.outStream = null;
            } catch (Exception ignored) {
            }
         }

         this.outBytes = null;
         if (this.auxStream != null) {
            try {
               this.auxStream.close();
               this.auxStream = null;
            } catch (Exception ignored) {
            }
         }

         this.auxBytes = null;
         // With the code tables null, growTables must run before the next pushByte.
         this.count = 0;
         this.index = -1;
         this.codes = null;
         this.params = null;
         this.xs = null;
         this.ys = null;
         this.widths = null;
         this.heights = null;
         this.savedWidths = null;
         this.savedHeights = null;
         this.recordOffsets = null;
         this.boxLines = null;
         this.refs = null;
         this.boxFlags = null;
         // topIndex -1 with fresh 10-slot arrays is the same empty stack the field initialisers
         // give.
         this.topIndex = -1;
         this.entryKeys = null;
         this.entryKeys = new short[10];
         this.entries = null;
         this.entries = new Object[10];
         // The line tables go back to size 0 and null, so lineYs must be recreated before the next
         // pushLine.
         this.size = 0;
         this.top = -1;
         this.lineYs = null;
         this.lineColors = null;
         this.lineStarts = null;
         this.imageCount = 0;
         this.pendingCount = 0;
         this.images = null;
         this.imageUrls = null;
         this.imageBoxes = null;
         this.imageIndexes = null;
         this.elements = null;
         this.fonts = null;
         this.fonts = new Vector();
         this.title = null;
         this.markers = null;
         this.list6 = null;
         this.writeMode = 0;
         this.sections = null;
         this.sections = new Vector();
         this.notes = null;
         this.anchors.clear();
         this.anchors = new Hashtable();
         Util.flush();
      }
   }
}
