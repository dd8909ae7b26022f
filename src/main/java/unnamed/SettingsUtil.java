package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

import multime.FakeMIDlet;
import multime.MultiME;

/**
 * Start-up settings of Surfer and SKYLARK: the stored settings and flags, the splash logo and
 * the default font, and the stored key map. The settings screen shows and saves the settings that
 * RecordStoreUtil keeps, with the proxy address, user agent and scroll bar width kept here.
 */
public final class SettingsUtil {
    private static final byte[] KEY_MAP_KEY = new byte[] { -64, 124 };
    private static final byte[] EXTRA_KEY = new byte[] { -64, 125 };
    /** The proxy as host:port; pages go through it while the Network setting is WAP Proxy. */
    public static String proxyAddress = "";
    /** The User-Agent the user set; empty sends the app's own (BrowserCanvas.userAgent). */
    public static String userAgent = "";
    /** The width of a page's scroll bar in pixels. */
    public static int scrollbarWidth = 6;
    /** The MultiME name of the running app, whose resources come first. */
    private static String owner = "by";

    public static void init(FakeMIDlet app) {
        String name = app.getClass().getName();
        owner = name.substring(name.lastIndexOf('.') + 1);
        RecordStoreUtil.loadGeneralSettings();
        RecordStoreUtil.loadDisplaySettings();
        loadExtra();
        RecordStoreUtil.restoreLoginPair();
        Util.logoImage = loadImage("i.png");
        Util.foldClosedIcon = loadImage("fold_closed.png");
        Util.foldOpenIcon = loadImage("fold_open.png");
        Element.checkOnIcon = loadImage("check_on.png");
        Element.checkOffIcon = loadImage("check_off.png");
        Element.radioOnIcon = loadImage("radio_on.png");
        Element.radioOffIcon = loadImage("radio_off.png");
    }

    /** Whether pages go through the proxy: the Network setting is WAP Proxy and an address is set. */
    public static boolean useProxy() {
        return RecordStoreUtil.network == 0 && proxyAddress.length() > 0;
    }

    private static void loadExtra() {
        byte[] data = RecordStoreUtil.readRecordByKey(EXTRA_KEY);
        if (data == null) {
            return;
        }
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            proxyAddress = in.readUTF();
            userAgent = in.readUTF();
            scrollbarWidth = in.readByte();
        } catch (Exception e) {
        }
    }

    private static void saveExtra() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeUTF(proxyAddress);
            out.writeUTF(userAgent);
            out.writeByte(scrollbarWidth);
            RecordStoreUtil.saveRecordByKey(bytes.toByteArray(), EXTRA_KEY);
        } catch (Exception e) {
        }
    }

    /**
     * The settings screen, titled labels[24], with the app's settingsLabels: font size, image
     * quality, network and proxy, cache pages, download type, pre-load, the on/off settings (page
     * segmentation, smooth scroll, full screen, content folding, auto-login, Twi-Request, save login
     * info), user agent, scroll bar width, rotation, browser type (the app's own User-Agent or the
     * typed one) and the backlight delay in milliseconds, each showing its current value.
     */
    public static Form settingsForm(String[] labels) {
        Form form = new Form(labels[24]);
        form.append(choice(labels, 0, new int[] { 1, 2, 3 }, RecordStoreUtil.fontSize));
        form.append(choice(labels, 4, new int[] { 5, 6, 7, 8, 9 }, RecordStoreUtil.imageQuality));
        form.append(choice(labels, 10, new int[] { 11, 12 }, RecordStoreUtil.network));
        form.append(new TextField(labels[11], proxyAddress, 64, TextField.ANY));
        form.append(new TextField(labels[13], String.valueOf(RecordStoreUtil.cachePages), 2, TextField.NUMERIC));
        form.append(choice(labels, 15, new int[] { 16, 17 }, RecordStoreUtil.downloadType));
        form.append(choice(labels, 18, labels[21].length() > 0 ? new int[] { 19, 20, 21 } : new int[] { 19, 20 },
                RecordStoreUtil.preloadType));
        ChoiceGroup flags = new ChoiceGroup(null, Choice.MULTIPLE, new String[] { labels[14], labels[22], labels[23], labels[34], labels[28],
            labels[26], labels[27] }, null);
        flags.setSelectedFlags(new boolean[] { RecordStoreUtil.pageSegmentation, RecordStoreUtil.smoothScroll, RecordStoreUtil.fullScreen,
            RecordStoreUtil.contentFolding, RecordStoreUtil.autoLogin, RecordStoreUtil.twiRequest, RecordStoreUtil.saveLoginInfo });
        form.append(flags);
        form.append(new TextField(labels[30], userAgent, 128, TextField.ANY));
        form.append(new TextField(labels[43], String.valueOf(scrollbarWidth), 2, TextField.NUMERIC));
        form.append(choice(labels, 40, new int[] { 44, 41, 42 }, RecordStoreUtil.rotation));
        form.append(choice(labels, 29, new int[] { 32, 37 }, RecordStoreUtil.browserType));
        form.append(new TextField(labels[39], String.valueOf(RecordStoreUtil.backlightDelay), 6, TextField.NUMERIC));
        return form;
    }

    private static ChoiceGroup choice(String[] labels, int title, int[] options, int selected) {
        String[] names = new String[options.length];
        for (int i = 0; i < options.length; i++) {
            names[i] = labels[options[i]];
        }
        ChoiceGroup group = new ChoiceGroup(labels[title], Choice.POPUP, names, null);
        group.setSelectedIndex(selected >= 0 && selected < names.length ? selected : 0, true);
        return group;
    }

    /** Takes the values of a settingsForm and stores them. */
    public static void saveForm(Form form) {
        RecordStoreUtil.fontSize = (byte) ((ChoiceGroup) form.get(0)).getSelectedIndex();
        RecordStoreUtil.imageQuality = (byte) ((ChoiceGroup) form.get(1)).getSelectedIndex();
        RecordStoreUtil.network = (byte) ((ChoiceGroup) form.get(2)).getSelectedIndex();
        proxyAddress = ((TextField) form.get(3)).getString().trim();
        RecordStoreUtil.cachePages = (byte) number((TextField) form.get(4), RecordStoreUtil.cachePages);
        RecordStoreUtil.downloadType = (byte) ((ChoiceGroup) form.get(5)).getSelectedIndex();
        RecordStoreUtil.preloadType = (byte) ((ChoiceGroup) form.get(6)).getSelectedIndex();
        boolean[] flags = new boolean[7];
        ((ChoiceGroup) form.get(7)).getSelectedFlags(flags);
        RecordStoreUtil.pageSegmentation = flags[0];
        RecordStoreUtil.smoothScroll = flags[1];
        RecordStoreUtil.fullScreen = flags[2];
        RecordStoreUtil.contentFolding = flags[3];
        RecordStoreUtil.autoLogin = flags[4];
        RecordStoreUtil.twiRequest = flags[5];
        RecordStoreUtil.saveLoginInfo = flags[6];
        userAgent = ((TextField) form.get(8)).getString().trim();
        scrollbarWidth = number((TextField) form.get(9), scrollbarWidth);
        RecordStoreUtil.rotation = (byte) ((ChoiceGroup) form.get(10)).getSelectedIndex();
        RecordStoreUtil.browserType = (byte) ((ChoiceGroup) form.get(11)).getSelectedIndex();
        RecordStoreUtil.backlightDelay = number((TextField) form.get(12), RecordStoreUtil.backlightDelay);
        if (!RecordStoreUtil.saveLoginInfo) {
            // Save Login Info off: the stored login pair goes.
            RecordStoreUtil.saveLoginPair("", "");
        }
        saveAll();
    }

    /** Stores every setting: both RecordStoreUtil records and this class's own. */
    public static void saveAll() {
        RecordStoreUtil.saveGeneralSettings();
        RecordStoreUtil.saveDisplaySettings();
        saveExtra();
    }

    private static int number(TextField field, int old) {
        try {
            return Integer.parseInt(field.getString());
        } catch (Exception e) {
            return old;
        }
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
    public static byte[] loadKeyMap() {
        return RecordStoreUtil.readRecordByKey(KEY_MAP_KEY);
    }

    public static void saveKeyMap(byte[] keyMap) {
        RecordStoreUtil.saveRecordByKey(keyMap, KEY_MAP_KEY);
    }
}
