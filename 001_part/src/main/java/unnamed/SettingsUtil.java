package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

import multime.FakeMIDlet;
import multime.MultiME;

/**
 * Start-up settings of Surfer and SKYLARK: the stored settings and flags, the splash logo and
 * the default font, and the stored key map.
 */
public final class SettingsUtil {
    private static final byte[] KEY_MAP_KEY = new byte[] { -64, 124 };
    /** The MultiME name of the running app, whose resources come first. */
    private static String owner = "by";

    public static void init(FakeMIDlet app) {
        String name = app.getClass().getName();
        owner = name.substring(name.lastIndexOf('.') + 1);
        RecordStoreUtil.loadGeneralSettings();
        RecordStoreUtil.loadDisplaySettings();
        Util.logoImage = loadImage("i.png");
        Element.checkOnIcon = loadImage("check_on.png");
        Element.checkOffIcon = loadImage("check_off.png");
        Element.radioOnIcon = loadImage("radio_on.png");
        Element.radioOffIcon = loadImage("radio_off.png");
    }

    /** A channel id is a number. */
    public static boolean isChannelValid(String channel) {
        if (channel == null || channel.length() == 0) {
            return false;
        }
        for (int i = 0; i < channel.length(); i++) {
            if (channel.charAt(i) < '0' || channel.charAt(i) > '9') {
                return false;
            }
        }
        return true;
    }

    /** A stored flag; false until one is stored under key. */
    public static boolean loadBoolean(byte[] key) {
        byte[] data = RecordStoreUtil.readRecordByKey(key);
        return data != null && data.length > 0 && data[0] != 0;
    }

    public static Font defaultFont() {
        return Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    }

    public static Image loadImage(String name) {
        try {
            return MultiME.createImage(name, owner);
        } catch (Exception e) {
            return null;
        }
    }

    public static String concat3(String a, String b, String c) {
        return new StringBuffer().append(a).append(b).append(c).toString();
    }

    /** The stored key map, or null. */
    public static byte[] load() {
        return RecordStoreUtil.readRecordByKey(KEY_MAP_KEY);
    }

    public static void save(byte[] keyMap) {
        RecordStoreUtil.saveRecordByKey(keyMap, KEY_MAP_KEY);
    }
}
