package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.DateField;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.lcdui.game.Sprite;

import multime.FakeDisplay;
import multime.FakeMIDlet;

/**
 * The main canvas of Surfer and SKYLARK, one per running app: the tabs (PageView) with their
 * strip, the title and status bars, the menus and dialogs, and the keys, pointer and painting,
 * which go to the current tab. The layout statics follow the screen size. totalRead adds up the
 * bytes every page load delivered.
 */
public final class BrowserCanvas extends BaseCanvas implements CommandListener {
    public static int totalRead;

    public static int screenWidth, screenHeight, baseWidth;
    /** Title bar, tab strip, page view and soft-key bar, from the top. */
    public static int topBarHeight, contentTop, viewHeight, bottomBarTop;
    public static int contentX, contentWidth, iconX, defaultX;
    /** The dialog panel. */
    public static int panelX, panelTop, panelContentTop, panelWidth, maxPanelHeight;
    public static byte leftColumnWidth;
    /** The page background. */
    public static int DEFAULT_COLOR = 0xFFFFFF;
    /** 1 draws pages with the plain font only. */
    public static int FONT_SIMPLE = 0;
    /** 1 shows the tab's text in the title bar. */
    public static int displayMode = 0;
    public static final int FLAG_SOFT = 1, FLAG_HARD = 2;
    /** 0 normal bars, 1 small status font, 2 full screen with a status strip while loading. */
    public static int barStyle = 0;
    public static int platformFlags = 0;
    /** The stored flag that runs the network check at start-up. */
    public static final byte[] NIGHT_MODE_KEY = new byte[] { -64, 123 };

    /** One String[] {text} per tab, in tab order, and the shown tab. */
    public static Vector tabItems = new Vector();
    public static int tabIndex = 0;
    public static String homeUrl = "", searchKeyword = "";
    /** Visited pages: MenuNode title, url and level. */
    public static Vector history = new Vector();

    private final FakeMIDlet app;
    public FakeDisplay display;
    private final MenuView splash;
    private final Vector tabs = new Vector();

    public Font normalFont, smallFont;
    public int[] themeColors = {
        0x5A7FB5, 0x2E4C7E, 0xF0F0F0, 0x3D6AB3, 0x7FA7E0, 0x1F3A60, 0xFFFFFF, 0xFFFFFF, 0x1F3A60, 0x5A7FB5,
        0xA9C3E8, 0xFFFFFF, 0x3D6AB3, 0xDDE3EA, 0, 0x5A7FB5, 0x8FD16A, 0x5BAF2E, 0, 0x4A9A22,
        0x6BC13C, 0xE6ECF2, 0x7F9DB9, 0x5A7FB5, 0x3D6AB3, 0xB0BEC5, 0xFFFFFF, 0x2E4C7E, 0x1B2F52, 0xC9D6E8,
        0x1B2F52, 0xA9BCD6, 0, 0, 0, 0, 0, 0, 0x1B2F52, 0,
        0, 0, 0, 0, 0, 0, 0xFFFFFF };
    /** Title bar and soft-key bar backgrounds; [4] is the tab's progress bar. */
    public Image[] barImages = new Image[5];
    public byte sideBarWidth = 6;
    public int repaintFlags = 0;
    public boolean exitRequested = false;
    public String userAgent;
    public Object overlayTab = null;
    public int selectedIndex = -1;
    /** Shortcut keys: {assigned code, default code} rows. */
    public int[][] keyMapping = null;
    /** When the saved session was left; 0 when there is none. */
    public long sessionTime = 0L;
    private Vector sessionUrls = new Vector();
    private int sessionTab = 0;

    public MenuCommand menuCmd, stopCmd, editCmd, exitCmd, searchCmd, prevCmd, nextCmd, cycleCmd, homeCmd;
    public MenuCommand menuCancelCmd, dialogOkCmd, dialogCancelCmd, dialogExtraCmd;
    public MenuCommand okCmd, cancelCmd, clearCmd, helpCmd;
    /** The address box's Previous Addresses. */
    public MenuCommand historyCmd;
    public PopupMenu mainMenu, listMenu, pageMenu, bookmarkMenu;

    /**
     * The main menu: {index in the app's menu labels, action, parent row or -1}. Rows with children open a submenu;
     * -128 runs nothing and -127 is Exit.
     */
    private static final short[][] MENU = {
        { 0, -128, -1 }, { 6, 1, 0 }, { 7, 2, 0 }, { 9, 4, 0 }, { 10, 5, 0 },
        { 1, -128, -1 }, { 14, 12, 5 }, { 15, 11, 5 }, { 13, 14, 5 },
        { 2, -128, -1 }, { 23, -128, 9 }, { 24, 21, 10 }, { 25, 22, 10 }, { 28, 28, 10 }, { 27, 24, 10 },
        { 31, 13, 9 }, { 35, 30, 9 }, { 39, 44, 9 }, { 41, 45, 9 },
        { 3, -128, -1 }, { 33, 63, 19 }, { 50, 62, 19 },
        { 4, -128, -1 }, { 17, -100, 22 }, { 45, 34, 22 }, { 51, 53, 22 }, { 53, 37, 22 },
        { 5, -127, -1 }, { 42, 64, 9 }, { 43, 60, 22 }, { 44, 61, 22 }, { 26, 26, 10 },
        { 36, 30, 16 }, { 37, 31, 16 }, { 38, 32, 16 }, { 46, 46, 9 }, { 11, 67, 0 }, { 59, 68, 0 }, { 57, 65, 9 }, { 60, 102, 9 },
        { 8, 83, 0 }, { 52, 80, 10 }, { 55, 82, 10 }, { 56, 81, 10 }, { 47, 84, 9 }, { 48, 85, 16 } };
    /**
     * The context menus: {0 a link's, 1 an image link's, 2 the page's; index in the menu labels,
     * action}. Open (3) runs the selected item.
     */
    private static final short[][] CONTEXT = {
        { 0, 30, 3 }, { 0, 28, 28 }, { 0, 42, 64 }, { 0, 37, 31 },
        { 1, 30, 3 }, { 1, 28, 28 }, { 1, 57, 65 }, { 1, 42, 64 },
        { 2, 14, 12 }, { 2, 15, 11 }, { 2, 13, 14 }, { 2, 31, 13 }, { 2, 46, 46 }, { 2, 36, 30 }, { 2, 38, 32 } };

    public BrowserCanvas(FakeMIDlet app) {
        this.app = app;
        running = this;
        display = FakeDisplay.getDisplay(app);
        boolean skylark = app instanceof WebClient;
        splash = skylark ? ((WebClient) app).menuView : ((by) app).menuView;
        String[] menuLabels = skylark ? WebClient.menuItems : by.mainMenuLabels;
        String[] soft = skylark ? WebClient.softKeyLabels : by.commandLabels;
        String[] edit = skylark ? WebClient.inputLabels : by.editLabels;
        userAgent = (skylark ? WebClient.startupMessages : by.initLabels)[1].trim();
        setFullScreenMode(true);
        normalFont = SettingsUtil.defaultFont();
        smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

        menuCmd = new MenuCommand(soft[0], (short) -1);
        stopCmd = new MenuCommand(soft[1], (short) -1);
        menuCancelCmd = new MenuCommand(soft[1], (short) -128);
        nextCmd = new MenuCommand(soft[3], (short) 11);
        prevCmd = new MenuCommand(soft[4], (short) 12);
        dialogOkCmd = new MenuCommand(soft[5], (short) -1);
        dialogCancelCmd = new MenuCommand(soft[6], (short) -1);
        homeCmd = exitCmd = dialogExtraCmd = new MenuCommand(soft[7], (short) -1);
        cycleCmd = new MenuCommand(soft[8], (short) -1);
        editCmd = new MenuCommand(WebClient.dialogLabels[37], (short) -1);
        searchCmd = new MenuCommand(WebClient.dialogLabels[3], (short) -1);
        okCmd = new MenuCommand(edit[0], (short) -1, Command.OK, 1);
        cancelCmd = new MenuCommand(edit[1], (short) -1, Command.BACK, 1);
        clearCmd = new MenuCommand(edit[2], (short) -1, Command.SCREEN, 2);
        helpCmd = new MenuCommand(edit[3], (short) -1, Command.SCREEN, 3);
        historyCmd = new MenuCommand(edit[4], (short) -1, Command.SCREEN, 4);

        mainMenu = new PopupMenu(MENU.length, this);
        MenuNode[] nodes = new MenuNode[MENU.length];
        for (int i = 0; i < MENU.length; i++) {
            short[] row = MENU[i];
            // Rows whose label the app has not (History, Save Image, Context Menu in Surfer) are left out.
            if (row[0] < menuLabels.length) {
                nodes[i] = mainMenu.addNode(menuLabels[row[0]], (byte) row[1], row[2] < 0 ? null : nodes[row[2]]);
            }
        }
        pageMenu = new PopupMenu(8, (byte) 1, this);
        bookmarkMenu = new PopupMenu(8, (byte) 1, this);
        listMenu = new PopupMenu(8, (byte) 1, this);
        PopupMenu[] context = { pageMenu, bookmarkMenu, listMenu };
        for (int i = 0; i < CONTEXT.length; i++) {
            if (CONTEXT[i][1] < menuLabels.length) {
                context[CONTEXT[i][0]].addNode(menuLabels[CONTEXT[i][1]], (byte) CONTEXT[i][2], null);
            }
        }
        tabItems.removeAllElements();
        tabIndex = 0;
        layout(getWidth(), getHeight());
        if (skylark) {
            KeyMapCanvas2.reset();
        } else {
            keyMapping = new KeyBindingCanvas().keyCodes;
        }
        applySettings();
        readHistory();
        ActionSheet.reset();
    }

    /** The running app's main canvas. */
    public static BrowserCanvas mainView(FakeMIDlet app) {
        return app instanceof WebClient ? WebClient.mainScreen : by.mainView;
    }

    /** The app is past its splash: a resume brings back the main canvas. */
    public static void started(FakeMIDlet app) {
        if (app instanceof WebClient) {
            ((WebClient) app).showMenu = true;
        } else {
            ((by) app).forceStart = true;
        }
    }

    public static boolean isFullScreen() {
        return barStyle == 2;
    }

    /** A screen wide enough for a submenu to overlap its parent by a quarter only. */
    public static boolean isCompact() {
        return screenWidth >= 240;
    }

    public static boolean hasFileExplorer() {
        return System.getProperty("microedition.io.file.FileConnection.version") != null;
    }

    private void layout(int w, int h) {
        if (RecordStoreUtil.rotation != 0) {
            int turned = w;
            w = h;
            h = turned;
        }
        screenWidth = baseWidth = w;
        screenHeight = h;
        int bar = normalFont.getHeight() + 4;
        topBarHeight = bar;
        contentTop = bar + smallFont.getHeight() + 4;
        bottomBarTop = barStyle == 2 ? h : h - bar;
        viewHeight = bottomBarTop - contentTop;
        contentX = 0;
        contentWidth = w - sideBarWidth;
        iconX = defaultX = 2;
        leftColumnWidth = (byte) (w >> 3);
        panelX = w >> 4;
        panelWidth = w - (panelX << 1) - 3;
        maxPanelHeight = viewHeight * 3 / 4;
        panelTop = contentTop + ((viewHeight - maxPanelHeight) >> 1);
        panelContentTop = panelTop + smallFont.getHeight() + 4;
        barImages[0] = gradient(themeColors[0], themeColors[1], w, topBarHeight);
        barImages[1] = gradient(themeColors[27], themeColors[28], w, bar);
        barImages[4] = null;
    }

    private static Image gradient(int top, int bottom, int w, int h) {
        Image image = Image.createImage(w, h);
        new GraphicsContext(image.getGraphics()).fillGradient(top, bottom, 0, 0, w, h, 0, false);
        return image;
    }

    protected void sizeChanged(int w, int h) {
        layout(w, h);
        flushRepaint();
    }

    protected void showNotify() {
        started(app);
    }

    // ---- start-up, session and exit

    /** SKYLARK's start-up; Surfer's by.startApp takes the same steps itself. */
    public void start(boolean netCheck) {
        splash.setStatus(2);
        initialize();
        splash.setStatus(3);
        readSession();
        if ((netCheck || sessionTime == 0L) && splash.statusCode != -1) {
            tryOpen(true);
        } else {
            openSession(false);
            selectTab(99);
        }
    }

    /** Opens the first tab, with a blank page. */
    public void initialize() {
        addTab();
    }

    /** Reads the last session: when it was left, its tabs' addresses and the tab shown. */
    public void readSession() {
        byte[] data = RecordStoreUtil.loadFromStore(Util.storeNames[1], sessionName());
        if (data == null) {
            return;
        }
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            sessionTime = in.readLong();
            sessionTab = in.readByte();
            for (int n = in.readShort(); n > 0; n--) {
                sessionUrls.addElement(in.readUTF());
            }
        } catch (Exception e) {
            sessionTime = 0L;
        }
    }

    /** Opens the start page in the first tab and shows the main window. */
    public boolean tryOpen(boolean startPage) {
        showMain();
        load(currentTab(), START_PAGE, null, (byte) 0, false);
        return true;
    }

    /** Opens the last session's tabs, the first one in the tab initialize opened. */
    public void openSession(boolean unused) {
        for (int i = 0; i < sessionUrls.size(); i++) {
            if (i > 0) {
                addTab();
            }
            String url = (String) sessionUrls.elementAt(i);
            ((String[]) tabItems.elementAt(i))[0] = url;
            tabIndex = i;
            openTarget(url, null, (byte) 0);
        }
    }

    /** Shows tab index; 99 is the last session's tab, and also ends the splash. */
    public void selectTab(int index) {
        if (index == 99) {
            index = sessionTab;
            showMain();
        }
        if (index >= 0 && index < tabs.size()) {
            tabIndex = index;
            currentTab().refreshCommands();
            flushRepaint();
        }
    }

    /** Stops what runs, then saves the session: now, the tab shown and every tab's address. */
    public void close() {
        suspend();
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            Vector urls = new Vector();
            for (int i = 0; i < tabs.size(); i++) {
                ScriptContext page = ((PageView) tabs.elementAt(i)).currentPage();
                if (page != null && page.url != null) {
                    urls.addElement(page.url);
                }
            }
            out.writeLong(urls.size() == 0 ? 0L : System.currentTimeMillis());
            out.writeByte(tabIndex);
            out.writeShort(urls.size());
            for (int i = 0; i < urls.size(); i++) {
                out.writeUTF((String) urls.elementAt(i));
            }
            RecordStoreUtil.saveToStore(bytes.toByteArray(), Util.storeNames[1], sessionName());
        } catch (Exception e) {
        }
    }

    private String sessionName() {
        return app instanceof WebClient ? "ext:session_sk" : "ext:session_sf";
    }

    /** The splash hands the display over to this canvas. */
    private void showMain() {
        splash.setStatus(99);
    }

    private void exit() {
        close();
        app.notifyDestroyed();
    }

    // ---- tabs

    public PageView currentTab() {
        return tabIndex < tabs.size() ? (PageView) tabs.elementAt(tabIndex) : null;
    }

    /** A new tab with a blank page, behind the one shown; dirty, it is no page that Back goes to. */
    private PageView addTab() {
        PageView tab = new PageView(this);
        ScriptContext page = new ScriptContext();
        page.dirty = true;
        try {
            TypesetEngine engine = TypesetEngine.create(page);
            engine.setupPage(64, 1);
            engine.finishLine(false);
            engine.updateScrollPos();
        } catch (Exception e) {
        }
        tab.pushPage(page);
        tab.refreshCommands();
        tabs.addElement(tab);
        tabItems.addElement(new String[] { WebClient.dialogLabels[19] });
        return tab;
    }

    public void selectTabAt(int x, int y) {
        int width = screenWidth / (tabs.size() < 3 ? 3 : tabs.size());
        selectTab(x / width);
    }

    /** Runs the action of a menu item, a key or a soft key. */
    public void dispatchCommand(byte code) {
        PageView tab = currentTab();
        switch (code) {
            case 11:
                tab.tryNavigate((byte) 1);
                nameTab(tab);
                break;
            case 12:
                tab.tryNavigate((byte) -1);
                nameTab(tab);
                break;
            case 21:
                selectTab(tabIndex + 1 < tabs.size() ? tabIndex + 1 : 0);
                break;
            case 22:
                selectTab(tabIndex > 0 ? tabIndex - 1 : tabs.size() - 1);
                break;
            case 80:
                String[] names = new String[tabItems.size()];
                for (int i = 0; i < names.length; i++) {
                    names[i] = ((String[]) tabItems.elementAt(i))[0];
                }
                showTool(new List(menuLabels()[52], Choice.IMPLICIT, names, null), TOOL_WINDOWS, null);
                break;
            case 81:
                for (int i = tabs.size() - 1; i >= 0; i--) {
                    if (i != tabIndex) {
                        removeTab(i);
                    }
                }
                selectTab(0);
                break;
            case 82:
                // Minimize: the phone shows its own screens again while the app keeps running.
                display.setCurrent(null);
                break;
            case 1:
                load(tab, START_PAGE, null, (byte) 0, false);
                break;
            case 3:
                tab.fireCommand(FIRE);
                break;
            case 4:
                openFavorites();
                break;
            case 68:
                openHistoryPage();
                break;
            case 67:
                load(tab, "ext:login", null, (byte) 0, false);
                break;
            case 13:
                addBookmark();
                break;
            case 30:
            case 31:
            case 32:
            case 85:
                copy(tab, code);
                break;
            case 33:
                pageInformation(tab);
                break;
            case 46:
                askInput(code, menuLabels()[46], findText);
                break;
            case 83:
                askInput(code, menuLabels()[8], "");
                break;
            case 84:
                zoom(tab, false);
                break;
            case 65:
                String image = tab.readLabel(tab.currentPage(), tab.currentPage().anchorIndex);
                if (image == null) {
                    showMessage(dialogs()[34], this);
                } else {
                    saveTarget(image);
                }
                break;
            case 66:
                if (preloaded == null) {
                    showMessage(dialogs()[52], this);
                } else {
                    load(tab, preloaded, null, (byte) 0, false);
                }
                break;
            case 102:
                if (tab.currentPage().host instanceof ActionSheet) {
                    ((ActionSheet) tab.currentPage().host).openMenu(tab);
                } else {
                    tab.openMenu();
                }
                break;
            case 2:
                askInput(code, WebClient.dialogLabels[2], homeUrl.length() > 0 ? homeUrl : "http://");
                break;
            case 5:
                askInput(code, WebClient.dialogLabels[20], searchKeyword);
                break;
            case 14:
                reload(tab);
                break;
            case 24:
                closeTab();
                break;
            case 26:
                newTab(START_PAGE, true);
                break;
            case 28:
                openInBackground();
                break;
            case -127:
                openScreen(code, (byte) -128, null);
                break;
            case -100:
                settingsScreen();
                break;
            case 34:
                clearScreen();
                break;
            case 37:
                RecordStoreUtil.rotation = (byte) ((RecordStoreUtil.rotation + 1) % 3);
                RecordStoreUtil.saveGeneralSettings();
                applySettings();
                break;
            case 53:
                RecordStoreUtil.settingColor = isNight() ? 1 : nightSkin();
                RecordStoreUtil.saveDisplaySettings();
                break;
            case 60:
                display.setCurrent(app instanceof WebClient ? (Displayable) new KeyMapCanvas2(display, this)
                        : new KeyBindingCanvas(display, this));
                break;
            case 61:
                openScreen(code, (byte) -128, null);
                break;
            case 62:
                showTool(new TextBox(dialogs()[23], "", 20, TextField.PHONENUMBER), TOOL_CALL, okCmd);
                break;
            case 44:
                fileScreen("");
                break;
            case 45:
                downloads().show(tab);
                break;
            case 64:
                Object[] link = tab.currentField(tab.currentPage());
                if (link == null || link[0] == null) {
                    showMessage(dialogs()[52], this);
                } else {
                    saveTarget((String) link[0]);
                }
                break;
            case 63:
                Form sms = new Form(dialogs()[28]);
                sms.append(new TextField(dialogs()[23], "", 20, TextField.PHONENUMBER));
                sms.append(new TextField(dialogs()[24], dialogs()[27], 512, TextField.ANY));
                showTool(sms, TOOL_SMS, new Command(dialogs()[25], Command.OK, 1));
                break;
            default:
                break;
        }
        flushRepaint();
    }

    /**
     * Runs an action that may need the user's confirmation: the tab's dialog asks first and OK
     * calls this again, when openDialog lets it go ahead.
     */
    public void openScreen(byte kind, byte detail, Object data) {
        PageView tab = currentTab();
        switch (kind) {
            case -127:
                if (!tab.openDialog(kind, detail, data)) {
                    exit();
                }
                break;
            case 61:
                if (!tab.openDialog(kind, detail, data)) {
                    restoreSettings();
                }
                break;
            case 49:
                if (!tab.openDialog(kind, detail, data)) {
                    request((String) data);
                    exit();
                }
                break;
            case -119:
                if (detail != 22 || !tab.openDialog(kind, detail, data)) {
                    downloads().run(detail);
                }
                break;
            case -120:
                if (tab.currentPage().host instanceof ActionSheet) {
                    ((ActionSheet) tab.currentPage().host).run(tab, detail);
                }
                break;
            default:
                break;
        }
        flushRepaint();
    }

    /** Lays the lines out into page as a dialog's text, one paragraph each. */
    public void openPopup(ScriptContext page, String[] lines, int type) {
        page.origin = new short[] { (short) panelWidth, (short) (maxPanelHeight - (panelContentTop - panelTop)) };
        try {
            TypesetEngine engine = TypesetEngine.create(page);
            engine.setupPage(256, 1);
            engine.finishLine(false);
            for (int i = 0; i < lines.length; i++) {
                engine.writeString(lines[i]);
                engine.endBlock();
            }
            engine.updateScrollPos();
        } catch (Exception e) {
        }
    }

    /** Opens a link, or sends a form, in the shown tab; type is the page kind the target is expected to be. */
    public void openTarget(String url, ScriptContext form, byte type) {
        byte[] body = null;
        if (form != null) {
            String[] request = formRequest(form);
            if (request == null) {
                return;
            }
            url = request[0];
            body = Util.stringToBytes(request[1]);
        }
        load(currentTab(), url, body, type, false);
    }

    /**
     * A page's task: "task:sleep:<ms>:<address>", the page's timed refresh, opens the address in
     * view once ms have passed, unless view has left the page by then or the app was paused.
     */
    public void startTask(final PageView view, String task, Object data, byte kind, final ScriptContext page) {
        String note = task.substring("task:sleep:".length());
        int colon = note.indexOf(':');
        final String url = note.substring(colon + 1);
        if (timer == null) {
            timer = new Timer();
        }
        timer.schedule(new TimerTask() {
            public void run() {
                if (tabs.contains(view) && view.currentPage() == page && view.mode == 0) {
                    load(view, url, null, page.mode, url.equals(page.url));
                }
            }
        }, Long.parseLong(note.substring(0, colon)));
    }

    /** A pause: every tab stops loading and the timed refreshes are dropped; the pages shown stay. */
    public void suspend() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        for (int i = 0; i < tabs.size(); i++) {
            PageView tab = (PageView) tabs.elementAt(i);
            if (tab.mode == 1) {
                tab.setMode((byte) 0);
            }
        }
        if (preloader != null) {
            preloader.clearBusy();
        }
    }

    /** The tip that the phone's storage runs short, over what the running app shows. */
    static void lowStorage() {
        BrowserCanvas main = running;
        if (main != null) {
            main.tipEnds = System.currentTimeMillis() + 1500;
            main.showMessage(main.tip(), null);
        }
    }

    private String tip() {
        String text = dialogs()[13];
        return text.length() > 0 ? text : messages(true)[5];
    }

    /**
     * The login page's user name and password become the login pair before its form is sent; it is
     * stored only while Save Login Info is on.
     */
    public void loginWith(ScriptContext page) {
        if (RecordStoreUtil.saveLoginInfo) {
            RecordStoreUtil.saveLoginPair(control(page, "user").value, control(page, "password").value);
        } else {
            UserData.loginUser = control(page, "user").value;
            UserData.loginPassword = control(page, "password").value;
        }
    }

    /** The form control of page named name, or an empty one. */
    private static Element control(ScriptContext page, String name) {
        for (int i = 0; i < page.elements.size(); i++) {
            Element e = (Element) page.elements.elementAt(i);
            if (e.type == 12 && e.id != null && name.equals(Util.decodeText(e.id))) {
                return e;
            }
        }
        Element none = new Element((byte) 12);
        none.value = "";
        return none;
    }

    public void showSettings() {
        settingsScreen();
    }

    /** The bookmarks: the favourites manager on a page of its own. */
    public void openFavorites() {
        load(currentTab(), "ext:bookmarks", null, (byte) 0, false);
    }

    /** The visited pages, newest first, on a page of their own. */
    public void openHistoryPage() {
        load(currentTab(), "ext:history", null, (byte) 0, false);
    }

    /** The key labelled Fullscreen ("#+#"): full screen on or off. */
    public void switchFullScreen() {
        RecordStoreUtil.fullScreen = !RecordStoreUtil.fullScreen;
        RecordStoreUtil.saveGeneralSettings();
        applySettings();
    }

    /** The key labelled No image/normal ("#+*"): pages leave their images out, or get them back. */
    public void switchImages() {
        if (RecordStoreUtil.imageQuality != 0) {
            imageQuality = RecordStoreUtil.imageQuality;
            RecordStoreUtil.imageQuality = 0;
        } else {
            RecordStoreUtil.imageQuality = imageQuality;
        }
        RecordStoreUtil.saveGeneralSettings();
        showMessage(settingsLabels()[5 + RecordStoreUtil.imageQuality], this);
    }

    public Image getSelectedImage() {
        return null;
    }

    /** Takes a saved key map into use. */
    public void applyKeyMap() {
        KeyMapCanvas2.reset();
    }

    /** Shows text for a moment, then next; while the tip of low storage shows, it stays in text's place. */
    public void showMessage(String text, Displayable next) {
        Util.showTimedAlert(display, System.currentTimeMillis() < tipEnds ? tip() : text, next, 1500);
    }

    /** An edited text goes to the selected field, a choice to the selected list. */
    public void commandAction(Command c, Displayable d) {
        if (c == helpCmd) {
            TextBox box = (TextBox) d;
            if (box.size() + clipboard.length() <= box.getMaxSize()) {
                box.insert(clipboard, box.getCaretPosition());
            }
            return;
        }
        if (d == tool) {
            runTool(c);
            return;
        }
        if (c == historyCmd) {
            Vector kept = addresses();
            String[] rows = new String[kept.size()];
            kept.copyInto(rows);
            inputList(TOOL_ADDRESSES, historyCmd.getLabel(), rows);
            return;
        }
        int item = d == inputBox && boxMenu != null ? boxMenu.indexOf(c) : -1;
        if (item == 1 || item == 2 || item == 5) {
            boxCommand(item);
            return;
        }
        c = item == 0 ? okCmd : item == 3 ? clearCmd : item == 4 ? cancelCmd : c;
        if (c == okCmd && d == inputBox) {
            inputDone(inputBox.getString());
            return;
        }
        if (c == clearCmd) {
            ((TextBox) d).setString("");
            return;
        }
        if (c == okCmd || c == List.SELECT_COMMAND) {
            PageView tab = currentTab();
            if (d instanceof TextBox) {
                tab.setItemValue(((TextBox) d).getString());
            } else {
                CommandList list = (CommandList) d;
                ScriptContext page = tab.currentPage();
                Element element = (Element) page.elements.elementAt(page.refs[page.anchorIndex]);
                byte[] selected = new byte[list.listType == Choice.MULTIPLE ? list.size() : 1];
                for (int i = 0; i < list.size(); i++) {
                    if (list.isSelected(i)) {
                        if (list.listType == Choice.MULTIPLE) {
                            selected[i] = 1;
                        } else {
                            selected[0] = (byte) i;
                        }
                    }
                }
                element.selected = selected;
            }
        }
        display.setCurrent(this);
    }

    // ---- painting and input

    public void flushRepaint() {
        repaintFlags = -1;
        repaint();
    }

    public void repaintRegion(int x, int y, int w, int h) {
        if (RecordStoreUtil.rotation != 0) {
            repaint();
            return;
        }
        repaint(x, y, w, h);
    }

    public void paintScreen(GraphicsContext g) {
        PageView tab = currentTab();
        Graphics raw = g.graphics;
        raw.setClip(0, 0, screenWidth, screenHeight);
        raw.drawImage(barImages[0], 0, 0, Graphics.TOP | Graphics.LEFT);
        drawTabs(raw);
        if (tab == null) {
            return;
        }
        tab.drawTitle(g);
        raw.setClip(0, contentTop, screenWidth, viewHeight);
        raw.setColor(DEFAULT_COLOR);
        raw.fillRect(0, contentTop, screenWidth, viewHeight);
        tab.drawPage(g);
        tab.drawSelection(g);
        g.translate(0, 0);
        raw.setClip(0, contentTop, screenWidth, viewHeight);
        tab.drawSlide(g);
        raw.setClip(0, 0, screenWidth, screenHeight);
        tab.drawPageScrollBar(g);
        if (barStyle != 2) {
            raw.drawImage(barImages[1], 0, bottomBarTop, Graphics.TOP | Graphics.LEFT);
        }
        tab.drawStatusBar(g);
        tab.drawOverlayMenu(g);
        tab.drawScreenMenu(g);
        raw.setClip(0, 0, screenWidth, screenHeight);
        tab.drawPopup(g);
        g.translate(0, 0);
        repaintFlags = 0;
    }

    /** The tab strip under the title bar; the shown tab takes the page's colour. */
    private void drawTabs(Graphics g) {
        int top = topBarHeight, height = contentTop - topBarHeight;
        int width = screenWidth / (tabs.size() < 3 ? 3 : tabs.size());
        g.setColor(themeColors[29]);
        g.fillRect(0, top, screenWidth, height);
        g.setFont(smallFont);
        for (int i = 0; i < tabItems.size(); i++) {
            int x = i * width;
            g.setColor(i == tabIndex ? DEFAULT_COLOR : themeColors[31]);
            g.fillRect(x + 1, top + 2, width - 2, height - 2);
            g.setColor(themeColors[30]);
            g.drawRect(x + 1, top + 2, width - 3, height - 2);
            String text = ((String[]) tabItems.elementAt(i))[0];
            g.drawString(Util.fitText(text, width - 8, smallFont, ".."), x + 4, top + 3, Graphics.TOP | Graphics.LEFT);
        }
    }

    /** Soft keys stay themselves; other keys become their game action when they have one. */
    public void onKeyAction(int key) {
        PageView tab = currentTab();
        backlight();
        if (tab == null) {
            return;
        }
        if (key == KEY_POUND || key == KEY_STAR || key >= KEY_NUM0 && key <= KEY_NUM9) {
            key = turn(shortcut(key));
            if (key == -1020 || key == -1021) {
                // Save Image and Open Pre-Loaded Link, which only SKYLARK's key map has.
                dispatchCommand((byte) (key == -1020 ? 65 : 66));
            } else if (key != 0) {
                tab.fireCommand(key);
                flushRepaint();
            }
        } else {
            int action = key == -6 || key == -7 ? 0 : turn(getGameAction(key));
            tab.fireCommand(action != 0 ? action : key);
            flushRepaint();
        }
        preload(currentTab());
    }

    protected void pointerPressed(int x, int y) {
        backlight();
        currentTab().onPress(turnX(x, y), turnY(x, y));
        flushRepaint();
    }

    protected void pointerDragged(int x, int y) {
        currentTab().onMove(turnX(x, y), turnY(x, y));
    }

    protected void pointerReleased(int x, int y) {
        currentTab().onRelease(turnX(x, y), turnY(x, y));
        flushRepaint();
        preload(currentTab());
    }

    // ---- shortcut keys, settings and tools

    /** A '#' was pressed: the next phone key is taken together with it. */
    private boolean hashPending = false;
    /** The tool screen shown (settings, clear list, phone number, ...) and which tool it is. */
    private Displayable tool = null;
    private int toolKind = 0;
    private static final int TOOL_SETTINGS = 1, TOOL_CLEAR = 2, TOOL_CALL = 3, TOOL_SMS = 4, TOOL_FILES = 5, TOOL_NAME = 6, TOOL_CLIP = 8;
    /** Window Switch, Image Zoom at the image's own size and fitted, and the address box's lists. */
    private static final int TOOL_WINDOWS = 20, TOOL_ZOOM = 21, TOOL_FITTED = 22, TOOL_ADDRESSES = 23, TOOL_SYMBOLS = 24;
    /** The file explorer's Menu and the screens of its operations; the choice for a file that is no page; an OMA descriptor. */
    private static final int TOOL_FILE_MENU = 30, TOOL_FILE_DELETE = 31, TOOL_FILE_RENAME = 32, TOOL_FILE_INFO = 33, TOOL_TYPE = 34, TOOL_OMA = 35;
    /** What Copy took last; Paste puts it into a text box. */
    private String clipboard = "";
    /** The words Find looked for last. */
    private String findText = "";
    /** The link last pre-loaded into its tab's cache, and its fetcher. */
    private String preloaded = null;
    private PageFetcher preloader = null;
    /** The folder the file explorer shows: "" for the roots, else "root/folder/". */
    private String folder = "";
    /** The link that Save target as is saving, while it asks where to, and the name it suggests or the user typed. */
    private String saving = null, savingName = "";
    /** The file the explorer's Copy took, which Paste copies; the file or folder its Menu acts on. */
    private String copied = null, selectedFile = null;
    /** The fields of the OMA descriptor whose object is being saved: its InstallNotifyURI and NextURI go to the download. */
    private String[] descriptor = null;
    /** The bookmarks' Export (15) or Import (16) while it asks for its file, else 0. */
    private byte transfer = 0;
    private DownloadSink.Manager downloads = null;
    /** The app's own User-Agent, sent while the user has set none. */
    private String defaultAgent = null;
    /** The image quality that No image/normal brings back. */
    private byte imageQuality = 2;
    /** The frame drawn before it is turned, while the screen is rotated. */
    private Image turnedFrame = null;
    /** The night shade laid over the screen: translucent black. */
    private Image nightShade = null;
    /** The cookies of every page. */
    public static CookieStore cookies = new CookieStore();
    /** The timed refreshes of the pages, until a pause drops them. */
    private Timer timer = null;
    /** The newest app's canvas, which shows the tip of low storage, and when that tip ends. */
    private static BrowserCanvas running = null;
    private long tipEnds = 0L;

    String[] dialogs() {
        return app instanceof WebClient ? WebClient.dialogLabels : by.uiStrings;
    }

    private String[] menuLabels() {
        return app instanceof WebClient ? WebClient.menuItems : by.mainMenuLabels;
    }

    private String[] settingsLabels() {
        return app instanceof WebClient ? WebClient.settingsLabels : by.settingsLabels;
    }

    private String[] softLabels() {
        return app instanceof WebClient ? WebClient.softKeyLabels : by.commandLabels;
    }

    /**
     * The command of a phone key (digit, '*' or '#') through the app's key map: Surfer's rows of
     * {assigned, default} code, where '#' and a key is -1001 ("#+0") on to -1012 ("#+#"), or
     * SKYLARK's KeyMapCanvas2 entries. The default codes of the moving keys become their game
     * actions. 0 while '#' waits for its key, and for a key that nothing is bound to.
     */
    private int shortcut(int key) {
        if (key == KEY_POUND && !hashPending) {
            hashPending = true;
            return 0;
        }
        boolean hashed = hashPending;
        hashPending = false;
        int code = -9999;
        if (keyMapping == null) {
            code = KeyMapCanvas2.lookupEntryCode(key, hashed);
        } else {
            int assigned = hashed ? -1001 - "0123456789*#".indexOf(key) : key;
            for (int i = 0; i < keyMapping.length; i++) {
                if (keyMapping[i][0] == assigned) {
                    code = keyMapping[i][1];
                }
            }
        }
        switch (code) {
            case KEY_NUM2:
                return UP;
            case KEY_NUM8:
                return DOWN;
            case KEY_NUM4:
                return LEFT;
            case KEY_NUM6:
                return RIGHT;
            case KEY_NUM5:
                return FIRE;
            case -9999:
                return 0;
            default:
                return code;
        }
    }

    /** BackLight Delay: the backlight stays on that many milliseconds after a key or a tap. */
    private void backlight() {
        if (RecordStoreUtil.backlightDelay > 0) {
            display.flashBacklight(RecordStoreUtil.backlightDelay);
        }
    }

    /** A direction as the rotated screen shows it: rotated left, up on the keys is right on the page. */
    private static int turn(int action) {
        int[] order = { UP, RIGHT, DOWN, LEFT };
        for (int i = 0; i < 4 && RecordStoreUtil.rotation != 0; i++) {
            if (order[i] == action) {
                return order[(i + (RecordStoreUtil.rotation == 1 ? 1 : 3)) % 4];
            }
        }
        return action;
    }

    /** A point of the screen in the rotated view: its x, then its y. */
    private static int turnX(int x, int y) {
        return RecordStoreUtil.rotation == 1 ? screenWidth - 1 - y : RecordStoreUtil.rotation == 2 ? y : x;
    }

    private static int turnY(int x, int y) {
        return RecordStoreUtil.rotation == 1 ? x : RecordStoreUtil.rotation == 2 ? screenHeight - 1 - x : y;
    }

    /** The view drawn upright, or turned a quarter left or right, and shaded at night. */
    protected void paint(Graphics g) {
        int turned = RecordStoreUtil.rotation;
        Graphics target = g;
        if (turned != 0) {
            if (turnedFrame == null || turnedFrame.getWidth() != screenWidth || turnedFrame.getHeight() != screenHeight) {
                turnedFrame = Image.createImage(screenWidth, screenHeight);
            }
            target = turnedFrame.getGraphics();
        }
        super.paint(target);
        if (isNight()) {
            if (nightShade == null || nightShade.getWidth() != screenWidth || nightShade.getHeight() != screenHeight) {
                int[] shade = new int[screenWidth * screenHeight];
                Util.fillInts(shade, 0x99000000);
                nightShade = Image.createRGBImage(shade, screenWidth, screenHeight, true);
            }
            target.setClip(0, 0, screenWidth, screenHeight);
            target.drawImage(nightShade, 0, 0, Graphics.TOP | Graphics.LEFT);
        }
        if (turned != 0) {
            g.drawRegion(turnedFrame, 0, 0, screenWidth, screenHeight, turned == 1 ? Sprite.TRANS_ROT270 : Sprite.TRANS_ROT90, 0, 0,
                    Graphics.TOP | Graphics.LEFT);
        }
    }

    /** The last skin of the app is its night skin; Night/normal switches to it and back. */
    private byte nightSkin() {
        return (byte) ((app instanceof WebClient ? WebClient.skinNames : by.skinNames).length - 1);
    }

    public boolean isNight() {
        return RecordStoreUtil.settingColor == nightSkin();
    }

    /** Takes the settings into use: page font size, full screen, scroll bar width, user agent and rotation. */
    public void applySettings() {
        int size = RecordStoreUtil.fontSize == 0 ? Font.SIZE_SMALL
                : RecordStoreUtil.fontSize == 2 ? Font.SIZE_LARGE : Font.SIZE_MEDIUM;
        Util.normalFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, size);
        Util.boldFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, size);
        barStyle = RecordStoreUtil.fullScreen ? 2 : 0;
        sideBarWidth = (byte) SettingsUtil.scrollbarWidth;
        if (defaultAgent == null) {
            defaultAgent = userAgent;
        }
        // Browser Type: the app's own User-Agent (0), or the one typed in the settings (1).
        userAgent = RecordStoreUtil.browserType == 1 && SettingsUtil.userAgent.length() > 0 ? SettingsUtil.userAgent : defaultAgent;
        layout(getWidth(), getHeight());
        flushRepaint();
    }

    private void settingsScreen() {
        String[] soft = softLabels();
        showTool(SettingsUtil.settingsForm(settingsLabels()), TOOL_SETTINGS, new Command(soft[2], Command.OK, 1),
                new Command(soft[7], Command.BACK, 1));
    }

    private String[] fileLabels() {
        return app instanceof WebClient ? WebClient.fileExplorerLabels : by.fileExplorerLabels;
    }

    /** The app's download manager, with the downloads it keeps. */
    public DownloadSink.Manager downloads() {
        if (downloads == null) {
            downloads = new DownloadSink.Manager(this, app instanceof WebClient ? WebClient.downloadLabels : by.downloadLabels,
                    dialogs()[52]);
        }
        return downloads;
    }

    /**
     * The file explorer on path: the roots, or a folder's folders and files. Choosing a folder
     * opens it, a file opens in the tab, Return goes up, Menu lists the operations on an entry;
     * while Save target as asks, Select takes the folder shown.
     */
    void fileScreen(String path) {
        String[] labels = fileLabels();
        String[] names;
        try {
            FileAccess files = FileAccess.forPhone();
            if (path.length() == 0) {
                names = files.listRoots();
            } else {
                files.open("file:///" + path, Connector.READ);
                names = files.list();
                files.close();
            }
        } catch (Exception e) {
            names = new String[0];
        }
        folder = path;
        List list = new List(path.length() == 0 ? labels[0] : path, Choice.IMPLICIT, names, null);
        if (saving != null && path.length() > 0) {
            list.addCommand(new Command(labels[21], Command.OK, 1));
        } else if (saving == null) {
            list.addCommand(new Command(labels[2], Command.SCREEN, 2));
        }
        showTool(list, TOOL_FILES, null, new Command(labels[1], Command.BACK, 1));
    }

    /**
     * The explorer's commands: Return goes up (from the roots it ends Save target as, or brings
     * SKYLARK's save form back), Menu lists the operations on the selected entry, Select takes
     * the folder shown for the file being saved, and choosing an entry opens it.
     */
    private void fileCommand(Command c, List list) {
        String[] labels = fileLabels();
        if (c.getCommandType() == Command.BACK) {
            if (folder.length() > 0) {
                fileScreen(folder.substring(0, folder.lastIndexOf('/', folder.length() - 2) + 1));
            } else if (saving != null && saveForm()) {
                nameScreen();
            } else {
                saving = null;
                transfer = 0;
            }
        } else if (c == List.SELECT_COMMAND) {
            if (list.size() > 0) {
                openFile(list.getString(list.getSelectedIndex()));
            }
        } else if (c.getCommandType() == Command.SCREEN) {
            selectedFile = list.size() > 0 ? list.getString(list.getSelectedIndex()) : null;
            showTool(new List(labels[8], Choice.IMPLICIT, new String[] { labels[3], labels[4], labels[5], labels[6], labels[7], labels[9] }, null),
                    TOOL_FILE_MENU, null, new Command(labels[1], Command.BACK, 1));
        } else {
            nameScreen();
        }
    }

    /** A folder of the explorer opens in it, a file in the tab; while a file is being saved, a file only lists its folder again. */
    private void openFile(String name) {
        if (name.endsWith("/")) {
            fileScreen(folder + name);
        } else if (saving == null) {
            if (downloads != null && downloads.view == currentTab()) {
                // The download manager's File Explorer: the file takes the tab back from the manager.
                downloads.leave();
            }
            openTarget("file:///" + folder + name, null, (byte) 0);
        } else {
            fileScreen(folder);
        }
    }

    /**
     * An operation of the explorer's Menu on the chosen entry, by its row (Open, Delete, Copy,
     * Paste, Rename, Property), or the OK of the screen that Delete or Rename showed (its tool
     * kind, with that screen as d); -1 is Return. Paste copies into the folder shown, Rename
     * refuses a name that is taken, and whatever fails shows the explorer's failure label. The
     * folder is listed again afterwards.
     */
    private void fileOperation(int step, Displayable d) {
        String[] labels = fileLabels();
        String name = selectedFile == null ? "" : selectedFile.endsWith("/") ? selectedFile.substring(0, selectedFile.length() - 1) : selectedFile;
        String url = "file:///" + folder + name, message = null;
        FileAccess file = FileAccess.forPhone();
        try {
            if (selectedFile == null && step != 3 && step != -1) {
                throw new IOException();
            }
            switch (step) {
                case 0:
                    openFile(selectedFile);
                    return;
                case 1:
                    Form ask = new Form(labels[4]);
                    ask.append(dialogs()[49]);
                    ask.append(new StringItem(null, selectedFile));
                    showTool(ask, TOOL_FILE_DELETE, okCmd);
                    return;
                case TOOL_FILE_DELETE:
                    file.open(url, Connector.READ_WRITE);
                    file.delete();
                    break;
                case 2:
                    copied = url;
                    message = labels[17];
                    break;
                case 3:
                    if (copied == null) {
                        message = labels[18];
                    } else {
                        copyFile(copied, "file:///" + folder + FileHandle.baseName(copied));
                    }
                    break;
                case 4:
                    showTool(new TextBox(labels[16], name, 64, TextField.ANY), TOOL_FILE_RENAME, okCmd);
                    return;
                case TOOL_FILE_RENAME:
                    String to = ((TextBox) d).getString();
                    file.open("file:///" + folder + to, Connector.READ);
                    boolean taken = file.exists();
                    file.close();
                    if (taken || !FileAccess.isValidName(to)) {
                        throw new IOException(to);
                    }
                    file.open(url, Connector.READ_WRITE);
                    file.rename(to);
                    break;
                case 5:
                    file.open(url, Connector.READ);
                    Form info = new Form(labels[9]);
                    info.append(new StringItem(labels[10], "/" + folder + selectedFile));
                    if (!file.isDirectory()) {
                        info.append(new StringItem(labels[11], String.valueOf(file.size())));
                    }
                    DateField time = new DateField(labels[12], DateField.DATE_TIME);
                    time.setDate(new Date(file.lastModified()));
                    info.append(time);
                    ChoiceGroup flags = new ChoiceGroup(null, Choice.MULTIPLE, new String[] { labels[13], labels[14], labels[15] }, null);
                    flags.setSelectedFlags(new boolean[] { file.canRead(), file.canWrite(), file.isHidden() });
                    info.append(flags);
                    showTool(info, TOOL_FILE_INFO, null, new Command(labels[1], Command.BACK, 1));
                    return;
                default:
                    break;
            }
        } catch (Exception e) {
            message = labels[22];
        } finally {
            try {
                file.close();
            } catch (Exception e) {
            }
        }
        fileScreen(folder);
        if (message != null) {
            showMessage(message, tool);
        }
    }

    /** Copies the file at from into a new file at to; where to is taken already, nothing is copied and it throws. */
    static void copyFile(String from, String to) throws Exception {
        FileAccess source = FileAccess.forPhone(), target = FileAccess.forPhone();
        InputStream in = null;
        OutputStream out = null;
        try {
            source.open(from, Connector.READ);
            target.open(to, Connector.READ_WRITE);
            if (target.exists()) {
                throw new IOException(to);
            }
            in = source.openInputStream();
            target.create();
            out = target.openOutputStream();
            byte[] buffer = new byte[1024];
            for (int n; (n = in.read(buffer)) > 0;) {
                out.write(buffer, 0, n);
            }
        } finally {
            if (in != null) {
                in.close();
            }
            if (out != null) {
                out.close();
            }
            source.close();
            target.close();
        }
    }

    /** What Clear empties: cache, previous addresses, history, traffic meter and cookies. */
    private void clearScreen() {
        String[] d = dialogs();
        List list = new List(menuLabels()[45], Choice.MULTIPLE, new String[] { d[63], d[64], d[65], d[66], d[67] }, null);
        list.addCommand(cancelCmd);
        showTool(list, TOOL_CLEAR, okCmd);
    }

    /** Shows a tool screen with its OK command; a command of type BACK on it returns here. */
    private void showTool(Displayable d, int kind, Command ok) {
        showTool(d, kind, ok, cancelCmd);
    }

    private void showTool(Displayable d, int kind, Command ok, Command back) {
        d.addCommand(back);
        if (ok != null) {
            d.addCommand(ok);
        }
        d.setCommandListener(this);
        tool = d;
        toolKind = kind;
        display.setCurrent(d);
    }

    private void runTool(Command c) {
        Displayable d = tool;
        tool = null;
        display.setCurrent(this);
        if (toolKind == TOOL_FILES) {
            fileCommand(c, (List) d);
            return;
        }
        if (toolKind >= TOOL_FILE_MENU && toolKind <= TOOL_FILE_INFO) {
            fileOperation(c.getCommandType() == Command.BACK ? -1 : toolKind == TOOL_FILE_MENU ? ((List) d).getSelectedIndex() : toolKind, d);
            return;
        }
        if (toolKind == TOOL_ADDRESSES || toolKind == TOOL_SYMBOLS) {
            // The chosen address takes the box's place, a symbol goes in at the caret.
            List list = (List) d;
            if (c == List.SELECT_COMMAND && list.size() > 0) {
                String row = list.getString(list.getSelectedIndex());
                if (toolKind == TOOL_ADDRESSES) {
                    inputBox.setString(row);
                } else {
                    inputBox.insert(row, inputBox.getCaretPosition());
                }
            }
            display.setCurrent(inputBox);
            return;
        }
        if (c.getCommandType() == Command.BACK) {
            saving = null;
            transfer = 0;
            return;
        }
        switch (toolKind) {
            case TOOL_SETTINGS:
                SettingsUtil.saveForm((Form) d);
                applySettings();
                showMessage(settingsLabels()[25], this);
                break;
            case TOOL_CLEAR:
                boolean[] chosen = new boolean[5];
                ((List) d).getSelectedFlags(chosen);
                clearStores(chosen);
                showMessage(dialogs()[68], this);
                break;
            case TOOL_CALL:
                request("tel:" + ((TextBox) d).getString());
                break;
            case TOOL_NAME:
                savingName = d instanceof Form ? ((TextField) ((Form) d).get(0)).getString() : ((TextBox) d).getString();
                if (transfer != 0) {
                    ActionSheet.transfer(this, transfer, "file:///" + folder + savingName);
                    transfer = 0;
                    saving = null;
                } else if (c.getCommandType() == Command.SCREEN) {
                    fileScreen("");
                } else {
                    saveAs(d);
                }
                break;
            case TOOL_TYPE:
                int choice = ((Form) d).size() > 2 ? ((ChoiceGroup) ((Form) d).get(1)).getSelectedIndex() : c.getCommandType() == Command.SCREEN ? 2 : -1;
                if (choice == -1) {
                    request(saving);
                    exit();
                } else if (choice < 2) {
                    currentTab().openDialog((byte) 49, (byte) 0, saving);
                } else if (choice == 2) {
                    saveFile(saving);
                }
                break;
            case TOOL_OMA:
                String[] fields = descriptor;
                saveFile(fields[4]);
                descriptor = fields;
                break;
            case TOOL_SMS:
                Form sms = (Form) d;
                request("sms:" + ((TextField) sms.get(0)).getString() + "?body=" + PageFetcher.encode(((TextField) sms.get(1)).getString(), false));
                break;
            case TOOL_CLIP:
                clipboard = ((TextBox) d).getString();
                break;
            case TOOL_WINDOWS:
                selectTab(((List) d).getSelectedIndex());
                break;
            case TOOL_ZOOM:
            case TOOL_FITTED:
                zoom(currentTab(), toolKind == TOOL_ZOOM);
                break;
            default:
                break;
        }
    }

    /** Empties the chosen of: every tab's page cache, the previous addresses, the history, the traffic meter, the cookies. */
    public void clearStores(boolean[] chosen) {
        if (chosen[0]) {
            for (int i = 0; i < tabs.size(); i++) {
                ((PageView) tabs.elementAt(i)).entries.clear();
            }
        }
        if (chosen[1]) {
            addresses = new Vector();
            saveAddresses();
        }
        if (chosen[2]) {
            history.removeAllElements();
            RecordStoreUtil.saveHistory(new byte[0]);
        }
        if (chosen[3]) {
            totalRead = 0;
        }
        if (chosen[4]) {
            cookies.clear();
        }
    }

    /** Hands a phone service (tel:, sms:) or a file to the phone. */
    private void request(String url) {
        try {
            app.platformRequest(url);
        } catch (Exception e) {
            showMessage(dialogs()[50], this);
        }
    }

    /** Save target as: the phone's browser fetches url when the download type says so, else the user says where to save it. */
    private void saveTarget(String url) {
        if (RecordStoreUtil.downloadType == 0) {
            request(url);
        } else {
            saveFile(url);
        }
    }

    /** The name a file at url is saved under: its address's last segment, without the query. */
    private static String fileName(String url) {
        String name = FileHandle.baseName(url);
        return name.indexOf('?') < 0 ? name : name.substring(0, name.indexOf('?'));
    }

    /** Asks where to save url, under the name its address ends in: SKYLARK's form, Surfer's explorer, whose Select asks for the name. */
    void saveFile(String url) {
        saving = url;
        descriptor = null;
        savingName = fileName(url);
        if (saveForm()) {
            nameScreen();
        } else {
            fileScreen("");
        }
    }

    /** SKYLARK's labels hold a form of a saved file's name and folder; the bookmarks' Export and Import ask for a name only. */
    private boolean saveForm() {
        return transfer == 0 && fileLabels().length > 34;
    }

    /** SKYLARK's form of the file's name and folder, whose Path picks the folder in the explorer; else a box of the name. */
    private void nameScreen() {
        String[] labels = fileLabels();
        if (saveForm()) {
            Form form = new Form(labels[23]);
            form.append(new TextField(labels[24], savingName, 128, TextField.ANY));
            form.append(new StringItem(labels[26], folder.length() > 0 ? "/" + folder : labels[27]));
            form.addCommand(new Command(labels[26], Command.SCREEN, 2));
            showTool(form, TOOL_NAME, new Command(labels[28], Command.OK, 1));
        } else {
            showTool(new TextBox(labels[16], savingName, 128, TextField.ANY), TOOL_NAME, okCmd);
        }
    }

    /**
     * The download starts into the file of the name typed in the folder chosen, once the file is
     * created there; the name screen d stays, with what was wrong, until then.
     */
    private void saveAs(Displayable d) {
        String refused = saveRefusal(savingName);
        if (refused != null) {
            tool = d;
            toolKind = TOOL_NAME;
            showMessage(refused, d);
            return;
        }
        downloads().add(saving, "file:///" + folder + savingName, descriptor == null ? null : descriptor[5], descriptor == null ? null : descriptor[6]);
        saving = null;
        downloads().show(currentTab());
    }

    /**
     * Why the file can't be saved as name in the folder chosen, or null once it is created there.
     * SKYLARK's labels tell which check failed (no folder, a name too long or with signs a file
     * can't have, a file of that name, a failed write); Surfer shows its explorer's failure label.
     */
    private String saveRefusal(String name) {
        String[] labels = fileLabels();
        boolean own = labels.length > 34;
        if (folder.length() == 0 || !FileAccess.isValidName(name)) {
            return !own ? labels[22] : folder.length() == 0 ? labels[27] : labels[29] + "\n" + labels[30];
        }
        FileAccess file = FileAccess.forPhone();
        try {
            file.open("file:///" + folder + name, Connector.READ_WRITE);
            if (file.exists()) {
                return own ? labels[31] : labels[22];
            }
            file.create();
            return null;
        } catch (Exception e) {
            return own ? labels[32] + "\n" + labels[33] + "\n" + labels[34] : labels[22];
        } finally {
            try {
                file.close();
            } catch (Exception e) {
            }
        }
    }

    /**
     * A response that is no page: an OMA download descriptor (its text), or a file (null). The
     * descriptor's fields show with the question whether to download its object. A file goes to
     * the phone's browser after the install notice when the Download Type is the built-in
     * browser; else SKYLARK offers Install, Open, Save and Cancel with what each does, and Surfer
     * its notice with OK, Save and Cancel.
     */
    void download(PageView tab, String url, String text) {
        String[] d = dialogs(), soft = softLabels();
        if (text != null) {
            String[] oma = app instanceof WebClient ? WebClient.omaLabels : by.omaLabels;
            String[] fields = PageFetcher.descriptor(text);
            if (fields == null) {
                showMessage(oma[10], this);
                return;
            }
            Form form = new Form(oma[0]);
            form.append(oma[1]);
            for (int i = 0; i < fields.length; i++) {
                fields[i] = fields[i] != null && i >= 4 && i <= 6 ? PageFetcher.resolve(url, fields[i]) : fields[i];
                if (fields[i] != null) {
                    form.append(new StringItem(oma[2 + i], fields[i]));
                }
            }
            descriptor = fields;
            showTool(form, TOOL_OMA, okCmd);
        } else if (RecordStoreUtil.downloadType == 0) {
            tab.openDialog((byte) 49, (byte) 0, url);
        } else {
            saving = url;
            String name = fileName(url);
            Form form = new Form(d[29]);
            if (d.length > 91) {
                boolean install = name.endsWith(".jar") || name.endsWith(".jad");
                form.append(new StringItem(d[77], name));
                form.append(new ChoiceGroup(null, Choice.EXCLUSIVE, new String[] { d[78] + d[install ? 90 : 91], d[79], d[80] + d[install ? 91 : 90],
                    d[81] }, null));
                form.append(new StringItem(d[85], d[78] + d[82] + "\n" + d[79] + d[83] + "\n" + d[80] + d[84]));
            } else {
                form.append(new StringItem(name, d[73]));
                form.addCommand(new Command(soft[2], Command.SCREEN, 2));
            }
            showTool(form, TOOL_TYPE, new Command(soft[5], Command.OK, 1), new Command(soft[6], Command.BACK, 1));
        }
    }

    String[] bookmarkLabels() {
        return app instanceof WebClient ? WebClient.bookmarkLabels : by.bookmarkLabels;
    }

    /** Add Bookmark: the shown page's title and address, which the user may change, go to "/" through the bookmarks' form. */
    private void addBookmark() {
        new ActionSheet(this, null, null, 4).edit(ActionSheet.root(), null, false);
    }

    /** The bookmarks' Export (15) and Import (16): the file explorer's folder choice, then the file's name, which saving suggests. */
    void transferBookmarks(byte kind) {
        transfer = kind;
        savingName = saving = bookmarkLabels()[0] + ".txt";
        fileScreen("");
    }

    /**
     * Copy: the selected text (30), the selected link's address (31), the text on the screen (32)
     * or the whole page's (85) goes to the clipboard, which shows it; OK keeps it as the user left it.
     */
    private void copy(PageView tab, byte kind) {
        ScriptContext page = tab.currentPage();
        Object[] link = kind == 31 ? tab.currentField(page) : null;
        String text = kind == 30 ? tab.currentText(page) : kind == 32 ? tab.collectText(page) : kind == 85 ? tab.collectText(page, 0, page.count - 1)
                : link == null ? null : (String) link[0];
        if (text == null || text.length() == 0) {
            showMessage(dialogs()[33], this);
            return;
        }
        clipboard = text;
        showTool(new TextBox(dialogs()[35], text, Math.max(text.length(), 512), TextField.ANY), TOOL_CLIP, okCmd);
    }

    /**
     * Image Zoom: the selected image alone, at its own size or fitted to the screen, with the
     * command for the other size and Return.
     */
    private void zoom(PageView tab, boolean fit) {
        ScriptContext page = tab.currentPage();
        int slot = page.imageUrls == null ? -1 : page.imageUrls.indexOf(tab.readLabel(page, page.anchorIndex));
        int at = slot < 0 ? -1 : page.imageIndexes[slot];
        if (at < 0 || at >= page.images.size()) {
            showMessage(dialogs()[34], this);
            return;
        }
        Image image = (Image) page.images.elementAt(at);
        Form form = new Form(menuLabels()[47]);
        if (fit) {
            int w = form.getWidth(), h = image.getHeight() * form.getWidth() / image.getWidth();
            if (h > form.getHeight()) {
                h = form.getHeight();
                w = image.getWidth() * h / image.getHeight();
            }
            image = Utils.scaleImage(image, w, h);
        }
        form.append(new ImageItem(null, image, ImageItem.LAYOUT_CENTER, null));
        // Surfer's labels stop before Fit to Screen.
        showTool(form, fit ? TOOL_FITTED : TOOL_ZOOM, new Command(fit ? dialogs()[75] : WebClient.dialogLabels[76], Command.SCREEN, 1),
                new Command(dialogs()[40], Command.BACK, 1));
    }

    /** Page information: the shown page's title, address, images and items, its selected link, and the memory. */
    private void pageInformation(PageView tab) {
        ScriptContext page = tab.currentPage();
        String[] d = dialogs();
        Object[] link = tab.currentField(page);
        Runtime memory = Runtime.getRuntime();
        Vector lines = new Vector();
        lines.addElement(d[42]);
        lines.addElement(d[56] + ": " + (page.title == null ? "" : Util.decodeText(page.title)));
        lines.addElement(d[43] + ": " + page.url);
        lines.addElement(d[57] + ": " + (page.imageUrls == null ? 0 : page.imageUrls.size()));
        lines.addElement(d[58] + ": " + page.count);
        if (link != null && link[0] != null) {
            lines.addElement(d[44] + ": " + link[0]);
        }
        lines.addElement(d[59] + ": " + (memory.totalMemory() >> 10) + "K");
        lines.addElement(d[60] + ": " + (memory.freeMemory() >> 10) + "K");
        String[] text = new String[lines.size()];
        lines.copyInto(text);
        tab.showTextPopup(text, 1);
    }

    /** Restore: every setting back to its default, stored. */
    private void restoreSettings() {
        RecordStoreUtil.saveAllSettings();
        SettingsUtil.proxyAddress = "";
        SettingsUtil.userAgent = "";
        SettingsUtil.scrollbarWidth = 6;
        SettingsUtil.saveAll();
        applySettings();
        showMessage(dialogs()[48], this);
    }

    // ---- pages: loading, forms and tabs

    /** The start page, read from the app's resources. */
    public static final String START_PAGE = "ext:start_page";
    /** An address that runs the action its number names, as the error page's links do. */
    static final String COMMAND = "http://command/command=";
    /** The start page's search form: caught here and sent to the search engine that the "search-engine" property names. */
    private static final String SEARCH_ACTION = COMMAND + "startpage_search";
    private TextBox inputBox = null;
    private byte inputKind = 0;

    /** An app property, such as the proxy or the search engine. */
    public String property(String key) {
        return app.getAppProperty(key);
    }

    /** The running app's loading messages, or its error messages. */
    public String[] messages(boolean errors) {
        boolean skylark = app instanceof WebClient;
        return errors ? (skylark ? WebClient.errorMessages : by.errorMessages) : (skylark ? WebClient.loadingMessages : by.progressMessages);
    }

    /**
     * Loads url into tab, in the place of its shown page for a reload, posting body when it is not
     * null. An address of a named place on the shown page only scrolls there.
     */
    public void load(PageView tab, String url, byte[] body, byte type, boolean replace) {
        if (url == null || tab == null) {
            return;
        }
        ScriptContext page = tab.currentPage();
        if (url.startsWith(SEARCH_ACTION)) {
            url = property("search-engine") + PageFetcher.encode(searchKeyword);
        } else if (url.startsWith(COMMAND)) {
            dispatchCommand(Byte.parseByte(url.substring(COMMAND.length())));
            return;
        }
        url = PageFetcher.resolve(page == null ? null : page.url, url);
        int hash = url.indexOf('#');
        if (hash > 0 && body == null && !replace && page != null && page.url != null
                && url.substring(0, hash).equals(PageFetcher.resolve(page.url, "")) && scrollTo(page, url.substring(hash + 1))) {
            return;
        }
        ScriptContext cached = body == null && !replace ? tab.takeEntry(url) : null;
        if (cached != null) {
            // A pre-loaded page shows at once.
            tab.setMode((byte) 0);
            tab.setListener(null);
            tab.pushPage(cached);
            pageShown(tab, cached);
            tab.refreshCommands();
            flushRepaint();
            if (cached.handler != null) {
                ((PageFetcher) cached.handler).loadImagesNow();
            }
        } else if (url.startsWith("http") || url.startsWith("ext:") || url.startsWith("file:")) {
            new PageFetcher(this, tab, url, body, type, replace).start();
        }
    }

    /** An address without its named place. */
    private static String document(String url) {
        return url.indexOf('#') < 0 ? url : url.substring(0, url.indexOf('#'));
    }

    /** With pre-load on, the link the selection rests on is fetched into its tab's cache while the page is read. */
    private void preload(PageView tab) {
        ScriptContext page = tab == null ? null : tab.currentPage();
        if (RecordStoreUtil.preloadType == 0 || RecordStoreUtil.cachePages == 0 || page == null || tab.mode != 0 || page.anchorIndex < 0
                || page.codes[page.anchorIndex] != 4) {
            return;
        }
        Object[] link = tab.currentField(page);
        String url = link == null ? null : (String) link[0];
        for (int i = 0; i < tab.history.length && url != null; i++) {
            // A page of the tab's history comes back through Back and Forward, and a place on it needs no page.
            url = tab.history[i] != null && tab.history[i].url != null && document(url).equals(document(tab.history[i].url)) ? null : url;
        }
        if (url != null && url.startsWith("http") && !tab.entries.containsKey(url) && !url.equals(preloaded)) {
            preloaded = url;
            preloader = new PageFetcher(this, tab, url, null, ((Byte) link[1]).byteValue(), false);
            preloader.preload = true;
            preloader.start();
        }
    }

    private void reload(PageView tab) {
        ScriptContext page = tab.currentPage();
        if (page != null && page.url != null) {
            load(tab, page.url, null, page.mode, true);
        }
    }

    private boolean scrollTo(ScriptContext page, String name) {
        Integer y = (Integer) page.anchors.get(name);
        if (y != null) {
            page.scrollTarget = (short) Math.max(0, Math.min(y.intValue(), page.contentHeight - viewHeight));
            flushRepaint();
        }
        return y != null;
    }

    /** The tab strip names a tab after the title of its shown page, else its address. */
    void nameTab(PageView tab) {
        ScriptContext page = tab.currentPage();
        int at = tabs.indexOf(tab);
        if (at >= 0 && page.url != null) {
            ((String[]) tabItems.elementAt(at))[0] = page.title != null ? Util.decodeText(page.title)
                    : page.url.startsWith("ext:") ? userAgent : page.url;
        }
    }

    /**
     * A loaded page: its tab shows its title, its timed refresh is set, the history keeps it and a
     * named place in its address is scrolled to.
     */
    void pageShown(PageView tab, ScriptContext page) {
        String title = page.title == null ? null : Util.decodeText(page.title);
        nameTab(tab);
        tab.showTaskHint(tab.currentPage());
        int hash = page.url.indexOf('#');
        if (hash >= 0) {
            scrollTo(page, page.url.substring(hash + 1));
        }
        if (page.url.startsWith("http")) {
            for (int i = history.size() - 1; i >= 0; i--) {
                if (page.url.equals(((MenuNode) history.elementAt(i)).url)) {
                    history.removeElementAt(i);
                }
            }
            MenuNode entry = new MenuNode();
            entry.label = title != null ? title : page.url;
            entry.url = page.url;
            entry.level = page.mode;
            history.addElement(entry);
            if (history.size() > 10) {
                history.removeElementAt(0);
            }
            saveHistory();
        }
        if ("ext:login".equals(page.url)) {
            String[] pair = { "user", UserData.loginUser, "password", UserData.loginPassword };
            for (int i = 0; i < 4; i += 2) {
                Element e = control(page, pair[i]);
                e.value = pair[i + 1];
                e.valueBytes = Util.stringToBytes(pair[i + 1]);
            }
        }
    }

    /** Stores the history: the title, address and type of each page. */
    private static void saveHistory() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeShort(history.size());
            for (int i = 0; i < history.size(); i++) {
                MenuNode entry = (MenuNode) history.elementAt(i);
                out.writeUTF(entry.label);
                out.writeUTF(entry.url);
                out.writeByte(entry.level);
            }
            RecordStoreUtil.saveHistory(bytes.toByteArray());
        } catch (Exception e) {
        }
    }

    /** The stored history; none after Clear stored an empty one. */
    private static void readHistory() {
        history.removeAllElements();
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(RecordStoreUtil.loadHistory()));
            for (int n = in.readShort(); n > 0; n--) {
                MenuNode entry = new MenuNode();
                entry.label = in.readUTF();
                entry.url = in.readUTF();
                entry.level = in.readByte();
                history.addElement(entry);
            }
        } catch (Exception e) {
        }
    }

    /** Asks for an address (kind 2), search words (kind 5) or the words to find on the page (kind 46). */
    private void askInput(byte kind, String title, String text) {
        inputBox = new TextBox(title, text, 512, kind == 2 ? TextField.URL : TextField.ANY);
        inputKind = kind;
        if (kind == 2 && app instanceof WebClient) {
            // SKYLARK's address box has a menu of its own.
            boxMenu = new Vector();
            for (int i = 0; i < WebClient.contextMenuLabels.length; i++) {
                boxMenu.addElement(new Command(WebClient.contextMenuLabels[i], i == 0 ? Command.OK : i == 4 ? Command.BACK : Command.SCREEN, i + 1));
                inputBox.addCommand((Command) boxMenu.elementAt(i));
            }
        } else {
            inputBox.addCommand(okCmd);
            inputBox.addCommand(cancelCmd);
            inputBox.addCommand(clearCmd);
        }
        inputBox.addCommand(helpCmd);
        if (kind == 2) {
            inputBox.addCommand(historyCmd);
        }
        inputBox.setCommandListener(this);
        display.setCurrent(inputBox);
    }

    /**
     * SKYLARK's address-box menu, contextMenuLabels: Go to, Clear and Return are the box's OK,
     * Clear and Cancel; Open in new window, Insert symbol and Delete (the last character) run
     * here.
     */
    private Vector boxMenu = null;
    /** The symbols an address uses, for Insert symbol. */
    private static final String[] URL_SYMBOLS = { ".", "/", ":", "-", "_", "~", "?", "&", "=", "%", "#", "@", "+", "," };

    private void boxCommand(int index) {
        if (index == 1) {
            display.setCurrent(this);
            newTab(typedAddress(inputBox.getString()), true);
        } else if (index == 2) {
            inputList(TOOL_SYMBOLS, WebClient.contextMenuLabels[2], URL_SYMBOLS);
        } else if (inputBox.size() > 0) {
            inputBox.delete(inputBox.size() - 1, 1);
        }
    }

    /** A list for the box shown: the row chosen goes into it. */
    private void inputList(int kind, String title, String[] rows) {
        showTool(new List(title, Choice.IMPLICIT, rows, null), kind, null);
    }

    /** The addresses typed in the address box, newest first, as the store keeps them. */
    private Vector addresses = null;

    private Vector addresses() {
        if (addresses == null) {
            addresses = new Vector();
            byte[] kept = RecordStoreUtil.loadFromStore(Util.storeNames[1], "ext:input_history");
            String[] rows = kept == null || kept.length == 0 ? new String[0] : Util.split(Util.decodeText(kept), "\n");
            for (int i = 0; i < rows.length; i++) {
                addresses.addElement(rows[i]);
            }
        }
        return addresses;
    }

    /** Keeps the addresses, at most 10, one a line. */
    private void saveAddresses() {
        StringBuffer rows = new StringBuffer();
        for (int i = 0; i < addresses.size(); i++) {
            rows.append(i > 0 ? "\n" : "").append(addresses.elementAt(i));
        }
        RecordStoreUtil.saveToStore(Util.stringToBytes(rows.toString()), Util.storeNames[1], "ext:input_history");
    }

    /** An address typed in the address box, kept first among the previous ones; http:// goes before one with no scheme. */
    private String typedAddress(String text) {
        homeUrl = text;
        addresses().removeElement(text);
        addresses.insertElementAt(text, 0);
        if (addresses.size() > 10) {
            addresses.removeElementAt(10);
        }
        saveAddresses();
        return text.indexOf("://") > 0 || text.startsWith("ext:") ? text : "http://" + text;
    }

    private void inputDone(String text) {
        if (inputKind == 83 && Util.isBlank(text)) {
            // Quick Search takes no empty box.
            showMessage(dialogs()[20], inputBox);
            return;
        }
        display.setCurrent(this);
        inputBox = null;
        if (inputKind == 46) {
            findText = text;
            PageView tab = currentTab();
            int before = tab.currentPage().anchorIndex;
            tab.findNext(text);
            if (tab.currentPage().anchorIndex == before) {
                showMessage(dialogs()[52], this);
            }
        } else if (inputKind == 2) {
            load(currentTab(), typedAddress(text), null, (byte) 0, false);
        } else {
            searchKeyword = text;
            load(currentTab(), SEARCH_ACTION, null, (byte) 0, false);
        }
    }

    /**
     * What a form sends when its control at the page's selection fires: {address, body}. GET puts
     * the fields into the address's query, POST into the body; a button is sent only when it
     * was pressed.
     */
    private String[] formRequest(ScriptContext page) {
        Element pressed = (Element) page.elements.elementAt(page.refs[page.anchorIndex]);
        int form = pressed.refIndex;
        if (form < 0) {
            return null;
        }
        StringBuffer query = new StringBuffer();
        for (int i = form + 1; i < page.elements.size(); i++) {
            Element e = (Element) page.elements.elementAt(i);
            String name = e.type == 12 && e.refIndex == form && e.id != null ? Util.decodeText(e.id) : null;
            if (name == null) {
                continue;
            }
            if (e.subtype == 14) {
                for (int j = 0; j < e.choices.size(); j++) {
                    if (e.attrs[0] == 1 ? e.selected[j] == 1 : e.selected[0] == j) {
                        field(query, name, Util.decodeText((byte[]) ((Object[]) e.choices.elementAt(j))[1]));
                    }
                }
            } else if (e.subtype == 8 && e == pressed) {
                field(query, name + ".x", "0");
                field(query, name + ".y", "0");
            } else if (e.subtype == 0 || e.subtype == 1 || e.subtype == 18 || e.subtype == 7 || (e.subtype == 2 || e.subtype == 3) && e.checked
                    || (e.subtype == 4 || e.subtype == 28) && e == pressed) {
                field(query, name, e.subtype == 7 ? variables(page, e.value) : e.value);
            }
        }
        Element block = (Element) page.elements.elementAt(form);
        String action = variables(page, Util.decodeText((byte[]) block.items.elementAt(0)));
        if (block.attrs[0] == 1) {
            return new String[] { action, query.toString() };
        }
        int q = action.indexOf('?');
        return new String[] { (q < 0 ? action : action.substring(0, q)) + "?" + query, null };
    }

    private static void field(StringBuffer query, String name, String value) {
        query.append(query.length() > 0 ? "&" : "").append(PageFetcher.encode(name)).append('=').append(PageFetcher.encode(value));
    }

    /** s with each WML variable, $(name) or $name, given the value of the page's control of that name; $$ is a $. */
    private static String variables(ScriptContext page, String s) {
        if (s == null || s.indexOf('$') < 0) {
            return s;
        }
        StringBuffer out = new StringBuffer();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c != '$' || i + 1 == s.length() || s.charAt(i + 1) == '$') {
                out.append(c);
                i += c == '$' && i + 1 < s.length() ? 1 : 0;
                continue;
            }
            boolean paren = s.charAt(i + 1) == '(';
            int end = i + (paren ? 2 : 1);
            while (end < s.length() && (paren ? s.charAt(end) != ')' : (s.charAt(end) | 0x20) >= 'a' && (s.charAt(end) | 0x20) <= 'z'
                    || s.charAt(end) >= '0' && s.charAt(end) <= '9' || s.charAt(end) == '_')) {
                end++;
            }
            String name = s.substring(i + (paren ? 2 : 1), end);
            name = name.indexOf(':') < 0 ? name : name.substring(0, name.indexOf(':'));
            for (int k = 0; k < page.elements.size(); k++) {
                Element e = (Element) page.elements.elementAt(k);
                if (e.type == 12 && e.subtype != 7 && e.id != null && name.equals(Util.decodeText(e.id))) {
                    out.append(e.subtype == 14 ? Util.decodeText((byte[]) ((Object[]) e.choices.elementAt(e.selected[0]))[1]) : e.value);
                }
            }
            i = paren ? end : end - 1;
        }
        return out.toString();
    }

    /** The windows the tab strip holds: a further one is refused. */
    private static final int MAX_TABS = 5;

    /** A new tab loading url, shown at once or opened behind the shown one; none past MAX_TABS. */
    void newTab(String url, boolean shown) {
        if (tabs.size() >= MAX_TABS) {
            showMessage(dialogs()[72] + MAX_TABS, this);
            return;
        }
        PageView tab = addTab();
        if (shown) {
            selectTab(tabs.size() - 1);
        }
        load(tab, url, null, (byte) 0, false);
    }

    /** The selected link opens in a new tab behind the shown one; with none selected, the start page does. */
    private void openInBackground() {
        ScriptContext page = currentTab().currentPage();
        Object[] link = page.anchorIndex >= 0 ? currentTab().currentField(page) : null;
        newTab(link != null && link[0] != null ? (String) link[0] : START_PAGE, false);
    }

    /** Closes the shown tab; the last one goes back to the start page instead. */
    private void closeTab() {
        PageView tab = currentTab();
        if (tabs.size() == 1) {
            load(tab, START_PAGE, null, (byte) 0, false);
            return;
        }
        removeTab(tabIndex);
        selectTab(Math.min(tabIndex, tabs.size() - 1));
    }

    /** Takes tab i out; it only stops loading, as it may still be running the key that closes it. */
    private void removeTab(int i) {
        ((PageView) tabs.elementAt(i)).setListener(null);
        tabs.removeElementAt(i);
        tabItems.removeElementAt(i);
    }
}
