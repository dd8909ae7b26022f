package unnamed;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import multime.FakeDisplay;

/**
 * Engine A's helpers: big-endian byte records, UTF-8 text, bit flags, item classes of a laid-out
 * page, text fitting, and the shared fonts, icons and store names.
 */
public final class Util {
    /** The page fonts. */
    public static Font normalFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    public static Font boldFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);

    public static Image logoImage = null;
    public static Image statusIcon = null, urlIcon = null, keywordIcon = null;
    public static Image foldClosedIcon = null, foldOpenIcon = null, arrowOn = null, arrowOff = null;

    /** Pages kept in a tab's history ring; PageView's ring has 7 slots. */
    public static int defaultHistorySize = 7;
    /** When the status icon was last built. */
    public static long lastIconTime = 0L;
    /** Record stores: settings and keyed records, bookmarks and history, downloads. */
    public static String[] storeNames = new String[] { "config", "favorites", "downloads" };
    public static int platform = 0;

    public static int readInt(byte[] b, int off) {
        return (b[off] << 24) | ((b[off + 1] & 0xFF) << 16) | ((b[off + 2] & 0xFF) << 8) | (b[off + 3] & 0xFF);
    }

    public static short readShort(byte[] b, int off) {
        return (short) ((b[off] << 8) | (b[off + 1] & 0xFF));
    }

    public static void writeShort(byte[] b, int off, short value) {
        b[off] = (byte) (value >> 8);
        b[off + 1] = (byte) value;
    }

    /**
     * Decodes count bytes of UTF-8 into dst and returns the number of chars. A dst too small
     * throws.
     */
    public static int decodeChars(byte[] src, int off, int count, char[] dst, int dstOff) {
        int end = off + count, n = dstOff;
        while (off < end) {
            int c = src[off++] & 0xFF;
            if (c >= 0xE0 && off + 1 < end) {
                c = ((c & 0x0F) << 12) | ((src[off] & 0x3F) << 6) | (src[off + 1] & 0x3F);
                off += 2;
            } else if (c >= 0xC0 && off < end) {
                c = ((c & 0x1F) << 6) | (src[off++] & 0x3F);
            }
            dst[n++] = (char) c;
        }
        return n - dstOff;
    }

    public static String decodeText(byte[] data) {
        if (data == null) {
            return null;
        }
        char[] chars = new char[data.length];
        return new String(chars, 0, decodeChars(data, 0, data.length, chars, 0));
    }

    public static byte[] stringToBytes(String s) {
        if (s == null) {
            return null;
        }
        byte[] out = new byte[s.length() * 3];
        int n = 0;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c > 0 && c < 0x80) {
                out[n++] = (byte) c;
            } else if (c < 0x800) {
                out[n++] = (byte) (0xC0 | (c >> 6));
                out[n++] = (byte) (0x80 | (c & 0x3F));
            } else {
                out[n++] = (byte) (0xE0 | (c >> 12));
                out[n++] = (byte) (0x80 | ((c >> 6) & 0x3F));
                out[n++] = (byte) (0x80 | (c & 0x3F));
            }
        }
        byte[] result = new byte[n];
        System.arraycopy(out, 0, result, 0, n);
        return result;
    }

    /** A short length, then the bytes; null writes length 0. */
    public static void writeBlock(DataOutputStream out, byte[] data) throws IOException {
        out.writeShort(data == null ? 0 : data.length);
        if (data != null) {
            out.write(data);
        }
    }

    /** Fills dst from src starting at off. */
    public static void copyBytes(byte[] src, int off, byte[] dst) {
        System.arraycopy(src, off, dst, 0, dst.length);
    }

    public static byte[] concat(byte[] a, byte[] b) {
        byte[] result = new byte[a.length + b.length];
        System.arraycopy(a, 0, result, 0, a.length);
        System.arraycopy(b, 0, result, a.length, b.length);
        return result;
    }

    public static boolean bytesEqual(byte[] a, byte[] b) {
        if (a == null || b == null) {
            return a == b;
        }
        if (a.length != b.length) {
            return false;
        }
        for (int i = 0; i < a.length; i++) {
            if (a[i] != b[i]) {
                return false;
            }
        }
        return true;
    }

    public static String[] split(String s, String separator) {
        Vector parts = new Vector();
        int from = 0, at;
        while ((at = s.indexOf(separator, from)) != -1) {
            parts.addElement(s.substring(from, at));
            from = at + separator.length();
        }
        parts.addElement(s.substring(from));
        String[] result = new String[parts.size()];
        parts.copyInto(result);
        return result;
    }

    public static void fillInts(int[] a, int value) {
        for (int i = 0; i < a.length; i++) {
            a[i] = value;
        }
    }

    public static void fillShorts(short[] a, short value) {
        for (int i = 0; i < a.length; i++) {
            a[i] = value;
        }
    }

    public static void fillBytes(byte[] a, byte value) {
        for (int i = 0; i < a.length; i++) {
            a[i] = value;
        }
    }

    /** Empties a page's key stack: every key -1. */
    public static void prepareStack(short[] stack) {
        fillShorts(stack, (short) -1);
    }

    public static int bit(int n) {
        return 1 << n;
    }

    public static boolean hasFlag(int flags, int mask) {
        return (flags & mask) != 0;
    }

    public static int setFlag(int flags, int mask) {
        return flags | mask;
    }

    public static int mergeFlags(int flags, int more) {
        return flags | more;
    }

    public static boolean inRect(int x, int y, int rx, int ry, int rw, int rh) {
        return x >= rx && x < rx + rw && y >= ry && y < ry + rh;
    }

    /** True when the pointer was released near where it was pressed: a tap, not a drag. */
    public static boolean isTap(int x, int y, int pressX, int pressY) {
        return Math.abs(x - pressX) <= 20 && Math.abs(y - pressY) <= 20;
    }

    /** Links, form controls but hidden ones, folded sections and list rows take the selection. */
    public static boolean isSelectable(byte code, byte param) {
        return code == 4 || code == 44 || code == -120 || code == -121 || code == 12 && param != 7;
    }

    public static boolean isTextItem(byte code, byte param) {
        return code == 0 || isLinkItem(code, param);
    }

    public static boolean isLinkItem(byte code, byte param) {
        return code == 4 && param == 0;
    }

    public static boolean isInputItem(byte code, byte param) {
        return code == 12 && (param == 0 || param == 1 || param == 18);
    }

    /**
     * Where item i lies against a view of viewHeight at the page's drawn position: 1 below it
     * (items come in page order, so drawing stops), -1 above it, 2 when it has no size, else 0.
     */
    public static int classifyItem(ScriptContext page, int i, int fontHeight, int viewHeight) {
        int top = Math.abs(page.ys[i]);
        int bottom = page.heights[i] < 0 ? -page.heights[i] + fontHeight : page.ys[i] + page.heights[i];
        if (top > page.scrollY + viewHeight) {
            return 1;
        }
        if (bottom < page.scrollY) {
            return -1;
        }
        return page.widths[i] == 0 && page.heights[i] == 0 ? 2 : 0;
    }

    /** The chars of s that fit width. */
    public static int fitTextLength(String s, int width, Font font) {
        int n = s.length();
        while (n > 0 && font.substringWidth(s, 0, n) > width) {
            n--;
        }
        return n;
    }

    /** s itself when it fits, else as much as fits with the ellipsis after it. */
    public static String fitText(String s, int width, Font font, String ellipsis) {
        if (font.stringWidth(s) <= width) {
            return s;
        }
        String tail = ellipsis == null ? "" : ellipsis;
        return concatDots(s.substring(0, fitTextLength(s, width - font.stringWidth(tail), font)), tail);
    }

    public static String concatDots(String s, String dots) {
        return s + dots;
    }

    public static String formatWith(String a, String b, String c) {
        return new StringBuffer().append(a).append(b).append(c).toString();
    }

    /** A byte count in kilobytes with one decimal, such as "12.5K". */
    public static String formatSize(int bytes) {
        return new StringBuffer().append(bytes >> 10).append('.').append((bytes & 1023) * 10 >> 10).append('K').toString();
    }

    public static boolean isBlank(String s) {
        return s == null || s.trim().length() == 0;
    }

    /** 999 keeps a locked page from being cleared. */
    public static int stateOf(ScriptContext page) {
        return page.locked ? 999 : 0;
    }

    public static void flush() {
        System.gc();
    }

    /** Darkens each colour channel by the matching channel of delta, stopping at 0. */
    public static int shade(int color, int delta) {
        int result = 0;
        for (int shift = 0; shift <= 16; shift += 8) {
            int channel = ((color >> shift) & 0xFF) - ((delta >> shift) & 0xFF);
            result |= (channel < 0 ? 0 : channel) << shift;
        }
        return result;
    }

    /** The clock of the status bar: the time as hh:mm in the small font, on a clear ground. */
    public static Image buildIcon(int kind, int state) {
        Calendar now = Calendar.getInstance();
        int minute = now.get(Calendar.MINUTE);
        String text = now.get(Calendar.HOUR_OF_DAY) + (minute < 10 ? ":0" : ":") + minute;
        Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        int w = font.stringWidth(text), h = font.getHeight();
        Image image = Image.createImage(w, h);
        Graphics g = image.getGraphics();
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, w, h);
        g.setColor(0);
        g.setFont(font);
        g.drawString(text, 0, 0, Graphics.TOP | Graphics.LEFT);
        int[] rgb = new int[w * h];
        image.getRGB(rgb, 0, w, 0, 0, w, h);
        for (int i = 0; i < rgb.length; i++) {
            rgb[i] = (rgb[i] & 0xFF) > 0x80 ? 0 : 0xFFFFFFFF;
        }
        return Image.createRGBImage(rgb, w, h, true);
    }

    /** Shows text for ms milliseconds, then next (or the screen it covered). */
    public static void showTimedAlert(FakeDisplay display, String text, Displayable next, int ms) {
        if (next != null) {
            display.setCurrent(next);
        }
        Alert alert = new Alert(null, text, null, AlertType.INFO);
        alert.setTimeout(ms);
        display.setCurrent(alert);
    }
}
