package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

import multime.FakeDisplay;
import multime.MultiME;

/**
 * ZEPHYR's helpers: the skins, the soft-key codes, string and number conversions, images, the
 * bar filler and alerts.
 */
public final class Utils {
    /**
     * One row of colours per skin ("Skin" setting). 0 bars, 1 menu highlight, 2-4 page
     * background/text/rule, 5 soft-key labels, 6 scrollbar thumb, 7 selected row, 8 selected row
     * text, 9 row text, 10 scrollbar track, 11 focus, 12 focused text, 13 link, 14-17 unused
     * reserve, 18 select arrow, 19 select button, 20 check box, 21 selected menu text, 22 titles.
     */
    public static int[][] palettes = {
        {0xDCE6F5, 0x3A6EA5, 0xFFFFFF, 0x000000, 0x999999, 0x000000, 0x6688AA, 0x3A6EA5, 0xFFFFFF, 0x000000, 0xDDDDDD, 0x3A6EA5, 0xFFFFFF, 0x0000CC, 0, 0, 0, 0, 0x333333, 0xDDDDDD, 0x333333, 0xFFFFFF, 0x000000},
        {0xF5F5F5, 0x8AA4C8, 0xFFFFFF, 0x000000, 0xAAAAAA, 0x000000, 0x8899AA, 0x8AA4C8, 0x000000, 0x000000, 0xEEEEEE, 0x8AA4C8, 0x000000, 0x1A4FBF, 0, 0, 0, 0, 0x444444, 0xEEEEEE, 0x444444, 0x000000, 0x000000},
        {0xE6E0F8, 0x7B68C8, 0xFFFFFF, 0x000000, 0x9988CC, 0x000000, 0x7B68C8, 0x7B68C8, 0xFFFFFF, 0x000000, 0xE6E0F8, 0x7B68C8, 0xFFFFFF, 0x4B2FA0, 0, 0, 0, 0, 0x333333, 0xE6E0F8, 0x333333, 0xFFFFFF, 0x000000},
        {0x202020, 0x505050, 0x000000, 0xFFFFFF, 0x777777, 0xFFFFFF, 0x888888, 0x505050, 0xFFFFFF, 0xFFFFFF, 0x333333, 0x505050, 0xFFFFFF, 0x66AAFF, 0, 0, 0, 0, 0xCCCCCC, 0x444444, 0xCCCCCC, 0xFFFFFF, 0xFFFFFF},
        {0xFFE8A0, 0xE09000, 0xFFFFFF, 0x000000, 0xCC9933, 0x000000, 0xE09000, 0xE09000, 0xFFFFFF, 0x000000, 0xFFF4D0, 0xE09000, 0xFFFFFF, 0xA05000, 0, 0, 0, 0, 0x333333, 0xFFF4D0, 0x333333, 0xFFFFFF, 0x000000},
        {0xD0F4F4, 0x20A0A0, 0xFFFFFF, 0x000000, 0x66AAAA, 0x000000, 0x20A0A0, 0x20A0A0, 0xFFFFFF, 0x000000, 0xE0F8F8, 0x20A0A0, 0xFFFFFF, 0x006080, 0, 0, 0, 0, 0x333333, 0xE0F8F8, 0x333333, 0xFFFFFF, 0x000000}
    };
    public static int[] theme;
    public static Hashtable configValues;
    /** What Copy splits a text into clipboard entries by. */
    public static String separators = "\n";
    public static String homePageUrl = "startpage:";
    /** The page type of a page that the relay could not make (an error page). */
    public static String specialType = "error";
    public static int uploadChunkSize = 4096;
    public static int maxLength = 1000;
    public static Image linkImage;
    public static Image folderImage;
    public static int softKeyLeft = -6;
    public static int softKeyRight = -7;
    public static int lastKey;

    static {
        MultiME.classLoaded("Utils");
        linkImage = loadImage("/4.png");
        folderImage = loadImage("/3.png");
    }

    /** Splits at each occurrence of the separator; "a,,b" gives "a", "", "b". */
    public static String[] split(String text, String separator) {
        Vector parts = new Vector();
        int start = 0;
        int at;
        while ((at = text.indexOf(separator, start)) >= 0) {
            parts.addElement(text.substring(start, at));
            start = at + separator.length();
        }
        parts.addElement(text.substring(start));
        String[] result = new String[parts.size()];
        parts.copyInto(result);
        return result;
    }

    /** Splits a text into pieces of at most max characters. */
    public static String[] splitText(String text, int max) {
        String[] parts = new String[(text.length() + max - 1) / max > 0 ? (text.length() + max - 1) / max : 1];
        for (int i = 0; i < parts.length; i++) {
            parts[i] = text.substring(i * max, Math.min(text.length(), (i + 1) * max));
        }
        return parts;
    }

    /** The number in the text, or 0 when there is none. */
    public static int parseInt(String text) {
        try {
            return Integer.parseInt(text.trim());
        } catch (Exception e) {
            return 0;
        }
    }

    public static int toInt(String text) {
        return parseInt(text);
    }

    public static int[] sortIds(int[] ids) {
        for (int i = 1; i < ids.length; i++) {
            for (int j = i; j > 0 && ids[j - 1] > ids[j]; j--) {
                int t = ids[j];
                ids[j] = ids[j - 1];
                ids[j - 1] = t;
            }
        }
        return ids;
    }

    /** URL-encodes the UTF-8 bytes of the text. */
    public static String encode(String text) {
        if (text == null) {
            return "";
        }
        StringBuffer sb = new StringBuffer();
        byte[] bytes;
        try {
            bytes = text.getBytes("UTF-8");
        } catch (IOException e) {
            bytes = text.getBytes();
        }
        for (int i = 0; i < bytes.length; i++) {
            int b = bytes[i] & 0xFF;
            if (b >= 'a' && b <= 'z' || b >= 'A' && b <= 'Z' || b >= '0' && b <= '9' || "-_.*".indexOf(b) >= 0) {
                sb.append((char) b);
            } else if (b == ' ') {
                sb.append('+');
            } else {
                sb.append('%').append("0123456789ABCDEF".charAt(b >> 4)).append("0123456789ABCDEF".charAt(b & 15));
            }
        }
        return sb.toString();
    }

    public static String decodeText(byte[] data) throws IOException {
        return new String(data, "UTF-8");
    }

    public static String withPrefix(String prefix, String text) {
        return prefix + text;
    }

    public static String formatLabel(String a, String b, String c, String d, String e) {
        return a + "(" + b + c + d + e;
    }

    /** A file name for a URL: its last path segment without query and fragment. */
    public static String suggestName(String url) {
        if (url == null) {
            return "";
        }
        int end = url.length();
        if (url.indexOf('?') >= 0) {
            end = url.indexOf('?');
        }
        if (url.indexOf('#') >= 0 && url.indexOf('#') < end) {
            end = url.indexOf('#');
        }
        String name = url.substring(url.lastIndexOf('/', end - 1) + 1, end);
        return name.length() > 32 ? name.substring(0, 32) : name;
    }

    public static Image loadImage(String path) {
        try {
            return Image.createImage(path);
        } catch (Exception e) {
            return null;
        }
    }

    /** The image scaled to w x h by picking the nearest pixel. */
    public static Image scaleImage(Image image, int w, int h) {
        if (image == null || w <= 0 || h <= 0 || image.getWidth() == w && image.getHeight() == h) {
            return image;
        }
        int sw = image.getWidth();
        int sh = image.getHeight();
        int[] src = new int[sw * sh];
        image.getRGB(src, 0, sw, 0, 0, sw, sh);
        int[] dst = new int[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                dst[y * w + x] = src[(y * sh / h) * sw + x * sw / w];
            }
        }
        return Image.createRGBImage(dst, w, h, true);
    }

    /**
     * Fills a bar x..x+w, y..y+h with the colour, lightening it row by row, on whichever of the two
     * surfaces is given.
     */
    public static void drawBox(int color, Graphics g, Graphics2 g2, int x, int w, int y, int h) {
        for (int i = 0; i < h; i++) {
            int c = lighten(color, i * 48 / (h > 0 ? h : 1));
            if (g != null) {
                g.setColor(c);
                g.drawLine(x, y + i, x + w - 1, y + i);
            } else {
                g2.setColor(c);
                g2.drawLine(x, y + i, x + w - 1, y + i);
            }
        }
    }

    private static int lighten(int rgb, int d) {
        int r = Math.min(255, ((rgb >> 16) & 0xFF) + d);
        int g = Math.min(255, ((rgb >> 8) & 0xFF) + d);
        int b = Math.min(255, (rgb & 0xFF) + d);
        return (r << 16) | (g << 8) | b;
    }

    /** Reads the stream to its end or to max bytes, after the given first bytes. */
    public static byte[] readBytes(byte[] prefix, InputStream in, int max) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (prefix != null) {
            out.write(prefix, 0, prefix.length);
        }
        byte[] buf = new byte[1024];
        int n;
        while (out.size() < max && (n = in.read(buf, 0, Math.min(buf.length, max - out.size()))) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    public static void prepareList(List list) {
        list.deleteAll();
    }

    /** An alert for two seconds, then next; with next null the screen shown before it. */
    public static void showAlert(FakeDisplay display, String text, Displayable next) {
        showTimedAlert(display, text, next, 2000);
    }

    public static void showTimedAlert(FakeDisplay display, String text, Displayable next, int ms) {
        Alert alert = new Alert(fx.dialogMessages[0], text, null, AlertType.INFO);
        alert.setTimeout(ms);
        if (next == null) {
            next = display.getCurrent();
        }
        if (next != null && !(next instanceof Alert)) {
            display.setCurrent(next);
        }
        display.setCurrent(alert);
    }

    /** True when the URL's host is one the relay is not needed for (BrowserController.trustedHosts). */
    public static boolean isTrustedHost(String url, BrowserPage page) {
        String host = url;
        int at = host.indexOf("://");
        if (at >= 0) {
            host = host.substring(at + 3);
        }
        if (host.indexOf('/') >= 0) {
            host = host.substring(0, host.indexOf('/'));
        }
        String[] hosts = split(page.controller.trustedHosts, "|");
        for (int i = 0; i < hosts.length; i++) {
            if (hosts[i].equalsIgnoreCase(host)) {
                return true;
            }
        }
        return false;
    }

    /**
     * An HTTP connection to the URL: with the network type cmwap through the operator's WAP gateway,
     * the suite's "proxy" (host:port), the URL's host in X-Online-Host; else (cmnet) directly.
     */
    public static HttpConnection open(String url) throws IOException {
        String gateway = fx.instance == null ? null : fx.instance.getAppProperty("proxy");
        int host = url.indexOf("://") + 3;
        int path = url.indexOf('/', host) < 0 ? url.length() : url.indexOf('/', host);
        if (Settings.networkType == 0 && gateway != null && gateway.length() > 0) {
            HttpConnection c = (HttpConnection) Connector.open("http://" + gateway + (path < url.length() ? url.substring(path) : "/"));
            c.setRequestProperty("X-Online-Host", url.substring(host, path));
            return c;
        }
        return (HttpConnection) Connector.open(url);
    }

    /** True for a URL of the phone's own files, which are opened directly. */
    public static boolean isLocalFile(String url) {
        return url.startsWith("file://");
    }

    /** Stores the favourite of the id anew with these values, in the folder it is in. */
    public static void updateFavorite(int id, String title, String url, boolean direct) {
        PageSettings[] pages = Settings.loadFavorites();
        for (int i = 0; i < pages.length; i++) {
            if (pages[i].index == id) {
                Settings.saveFavorite(id, title, url, pages[i].note, direct);
            }
        }
    }

    /** Removes the favourite's record, if it is still there. */
    public static void deleteFavorite(int id) {
        Settings.removeEntry(id);
    }

    public static void logKey(int key) {
        lastKey = key;
    }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("Utils");
        linkImage = loadImage("/4.png");
        folderImage = loadImage("/3.png");
    }

    public static void staticSuperCleaningRoutine() {
        theme = null;
        configValues = null;
    }
}
