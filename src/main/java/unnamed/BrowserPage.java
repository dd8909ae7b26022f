package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.lcdui.game.Sprite;

import multime.MultiME;

/**
 * ZEPHYR's page canvas. It sends each request to the relay (the settings' dispatch server or
 * BrowserController.primaryServer, or backupServer when that cannot be reached) as an HTTP POST,
 * reads the answer with MapData's reader, lays it out with TextPage and draws it under a title bar,
 * with the soft keys and the menu tree (SelectionBar) at the bottom. Images come from the relay by
 * key afterwards.
 */
public final class BrowserPage extends RotatableCanvas implements Runnable {
    /** Shadow colours of menu columns and scrollbars, dark to light. */
    public static int[] shadowColors = {0x000000, 0x555555, 0x888888, 0xBBBBBB, 0xFFFFFF};

    public BrowserController controller;
    /** The document shown. */
    public MapData page;
    /** The soft-key bar and its menu tree; mode 1 while the menu is open. */
    public SelectionBar menuBar;
    public Font font = Font.getDefaultFont();
    public boolean fullScreen;
    public int width;
    public int height;
    public int offsetX;
    public int offsetY;
    public int savedOffsetX;
    public int savedOffsetY;
    /** The widest a scrollbar may be: the screen's width. */
    public int maxScrollbarWidth;
    public int[][] keyCodes;
    /** The back/forward list: BookmarkRecords of the pages visited, backListSize of them. */
    public Object[] backList;
    public int backListSize;
    public int lineSpacing;
    /** The "Rotate screen" state: true draws the page turned a quarter. */
    public boolean rotated;
    public Param[] params;
    public BookmarkRecord lastRecord;
    public BookmarkRecord bookmark;
    public BookmarkRecord currentBookmark;
    /** The visited pages, newest first, that "x:hist/N" reopens. */
    public BookmarkRecord[] historyEntries = new BookmarkRecord[8];
    public String pageInfo;
    public String statusMessage;
    public String lastAction;
    public int progressValue;
    public int itemCount;
    public boolean busy;
    public boolean cancelled;
    public DownForm downForm;
    public DownForm optionsForm;
    public ElementList elementList;
    public MenuCanvas diskPicker;
    /** Bytes received from the relay ("Traffic account"). */
    public long traffic;

    private int focus = -1;
    private int backIndex = -1;
    /** Where the finger last was on the page (handlePress, handleDrag). */
    private int pressY;
    private int barHeight;
    private int pageMode;
    private boolean paused;
    private boolean hashPending;
    private long idleTime;
    /** The seconds of the page's timed refresh, -1 none; the refresh timer counts them. */
    private int refreshSeconds = -1;
    private String refreshUrl;
    private byte[] source;
    private TimerManager timers = new TimerManager();
    private HttpConnection connection;
    private Thread loader;
    private BookmarkRecord request;
    private int requestPosition;
    private boolean requestHistory;
    /** The relay's answers kept to show again on Back and Forward: Settings.cachePages pages at most. */
    private Hashtable cache = new Hashtable();
    private Vector cacheOrder = new Vector();
    private boolean useCache;
    private boolean requestCache;
    /** Pre-loading: the address of the next page fetched ahead, the relay's answer and its images. */
    private String preUrl;
    private byte[] preData;
    private Hashtable preImages = new Hashtable();

    static {
        MultiME.classLoaded("BrowserPage");
    }

    public BrowserPage(BrowserController controller, boolean fullScreen) {
        this.controller = controller;
        this.fullScreen = fullScreen;
        page = new MapData();
        page.initialize();
        menuBar = new SelectionBar(this, 0, 0, 0, 0);
        menuBar.setFont(font);
    }

    // ---- set-up ----

    /** Sizes, soft keys and the menu tree, anew when force is set or the size changed. */
    public final void setup(boolean force) {
        offscreen = rotated;
        // "Rotating screen": clockwise or anti-clockwise.
        rotation = Settings.rotation == 0 ? Sprite.TRANS_ROT90 : Sprite.TRANS_ROT270;
        customWidth = -1;
        customHeight = -1;
        if (offscreen) {
            // Turned, the page is drawn into an image of the screen's size turned.
            customWidth = getWidth();
            customHeight = getHeight();
        }
        if (!force && width == getWidth() && height == getHeight() && barHeight == font.getHeight() + 3) {
            return;
        }
        width = getWidth();
        height = getHeight();
        maxScrollbarWidth = width;
        barHeight = font.getHeight() + 3;
        SelectionBar bar = new SelectionBar(this, 0, height - barHeight, font.stringWidth(fx.menuLabels[0]) + 7, barHeight);
        bar.setFont(font);
        BrowserController c = controller;
        MapLink[] menu = {c.openMenu, c.startPageItem, c.urlInputItem, c.favoritesItem, c.searchItem, c.savedPagesItem,
            c.networkDiskItem, c.helpItem, c.navigationMenu, c.refreshItem, c.backItem, c.forwardItem, c.addFavoriteItem, c.topItem, c.bottomItem,
            c.pageSwitchItem, c.closePageItem,
            c.toolsMenu, c.copyMenu, c.copyTextItem, c.copyLinkItem, c.copyScreenItem, c.copyPageItem, c.copyPageUrlItem,
            c.copyImageItem, c.clipboardItem, c.pageInfoItem, c.clearMenu, c.clearVisitedItem, c.clearTrafficItem,
            c.clearCacheItem, c.clearInputHistoryItem, c.clearAllItem, c.clearCookiesItem, c.downloadMenu, c.downloadItem,
            c.downloadManagerItem, c.downloadStatusItem, c.saveToItem, c.savePageItem, c.zoomItem, c.findItem,
            c.phoneMenu, c.callItem, c.sendMenu, c.smsItem, c.mmsItem, c.emailItem, c.fileViewItem,
            c.backgroundItem, c.rotateItem, c.settingsMenu, c.preferencesItem, c.optionListItem, c.shortcutsItem,
            c.exitItem};
        for (int i = 0; i < menu.length; i++) {
            bar.addItem(menu[i]);
        }
        bar.sortItems();
        bar.mode = menuBar.mode;
        menuBar = bar;
        addPageMenu();
        setSoftKeys(bar.mode == 1 ? 1 : 2);
    }

    /** The relay's entries for this page join the menu's top level. */
    private void addPageMenu() {
        if (page.links != null) {
            for (int i = 0; i < page.links.size(); i++) {
                MapLink link = (MapLink) page.links.elementAt(i);
                if (link.start == 5) {
                    menuBar.addItem(link);
                }
            }
        }
    }

    protected final void sizeChanged(int w, int h) {
        setup(false);
        repaint();
    }

    public final void prepare() {
        focus = -1;
        scrollTo(offsetY);
    }

    public final void applySettings() {
        lineSpacing = Settings.lineSpacing;
        fullScreen = Settings.fullScreen;
        pageMode = 0;
    }

    public final void setBackListSize(int count) {
        Object[] old = backList;
        backListSize = count;
        backList = new Object[count];
        if (old != null) {
            System.arraycopy(old, 0, backList, 0, Math.min(old.length, count));
        }
        if (backIndex >= count) {
            backIndex = count - 1;
        }
    }

    public final void setMenuState(int state) {
        menuBar.selectedIndex = 0;
        menuBar.setSelected(null);
        menuBar.mode = state == 2 ? 1 : 2;
        setSoftKeys(state == 2 ? 1 : 2);
        repaint();
    }

    /** The soft keys for the menu opened (1) or closed (2). */
    public final void setSoftKeys(int state) {
        MapLink right = busy ? controller.stopItem : controller.selectItem;
        menuBar.setLabels(state == 1 ? controller.cancelItem : controller.menuItem, right);
    }

    // ---- requests ----

    public final void openUrl(String url, boolean direct) {
        loadPage(url, "GET", page.url, null, null, false, false, true, false, false, null, direct);
    }

    public final void submitCommand() {
        loadPage("", "POST", page.url, params, null, false, true, false, false, false, null, false);
    }

    /** A request from an editor (the keyword search): the page comes back to show its answer. */
    public final void sendRequest(String url, Param[] params) {
        BrowserController.display.setCurrent(this);
        loadPage(url, "POST", page.url, params, null, false, true, true, false, false, null, false);
    }

    public final void loadPage(String url, String method, String referer, Param[] params, String postData, boolean cached,
            boolean secure, boolean history, boolean background, boolean reload, Hashtable extra, boolean direct) {
        openAt(url, method, referer, params, postData, cached, secure, history, background, reload, -1, extra, direct);
    }

    /**
     * A request, answered by the relay on the loader thread; the page scrolls to position (-1 the
     * top) when the answer is shown. Only pages asked for with history join the back list. A request
     * that names no referer comes from the page shown (a page script's, which the relay acts on).
     */
    public final void openAt(String url, String method, String referer, Param[] params, String postData, boolean cached,
            boolean secure, boolean history, boolean background, boolean reload, int position, Hashtable extra, boolean direct) {
        BookmarkRecord r = new BookmarkRecord();
        r.url = url;
        r.method = method;
        r.referer = referer == null ? page.url : referer;
        r.parameters = params;
        r.postData = postData;
        r.cached = cached;
        r.secure = secure;
        r.attributes = extra;
        r.direct = direct;
        lastRecord = r;
        open(r, history, position);
    }

    private void open(BookmarkRecord r, boolean history, int position) {
        boolean fromCache = useCache;
        useCache = false;
        if (r.url != null && r.url.startsWith(Utils.homePageUrl)) {
            if (r.url.equals(Utils.homePageUrl)) {
                showStartPage(!history);
            } else if (r.url.equals(Utils.homePageUrl + "login")) {
                login(r.parameters);
            } else if (r.url.equals(Utils.homePageUrl + "help")) {
                showHelp();
            } else {
                showHistory();
            }
            return;
        }
        stopLoading();
        // A page asked for ends the countdown of a timed refresh.
        timers.stopRefresh();
        synchronized (this) {
            request = r;
            requestHistory = history;
            requestPosition = position;
            requestCache = fromCache;
            cancelled = false;
            busy = true;
            statusMessage = fx.parserMessages[9];
            setSoftKeys(2);
            loader = new Thread(this);
            loader.start();
        }
        repaint();
    }

    public final void reload() {
        BookmarkRecord r = page.request != null ? page.request : lastRecord;
        if (r != null) {
            prepareReload();
            open(r, false, offsetY);
        }
    }

    public final void prepareReload() {
        savedOffsetX = offsetX;
        savedOffsetY = offsetY;
    }

    public final void prepareLoad() {
        statusMessage = fx.parserMessages[7];
        repaint();
    }

    public final void stopLoading() {
        synchronized (this) {
            cancelled = true;
            loader = null;
            if (connection != null) {
                try {
                    connection.close();
                } catch (IOException e) {
                }
                connection = null;
            }
            if (busy) {
                busy = false;
                setSoftKeys(menuBar.mode == 1 ? 1 : 2);
            }
        }
        repaint();
    }

    /** Back from a page off the back list (a relay command's answer) shows the list's current entry. */
    public final void goHistory(int step) {
        BookmarkRecord at = backList != null && backIndex >= 0 ? (BookmarkRecord) backList[backIndex] : null;
        boolean off = at != null && (!String.valueOf(at.url).equals(String.valueOf(page.url)) || at.parameters != page.request.parameters);
        int i = backIndex + (step < 0 && off ? 0 : step);
        if (backList != null && i >= 0 && i < backList.length && backList[i] != null) {
            backIndex = i;
            useCache = true;
            open((BookmarkRecord) backList[i], false, -1);
        }
    }

    /** The loader: one request to the relay, then its images. */
    public final void run() {
        BookmarkRecord r = request;
        Thread self = Thread.currentThread();
        MapData doc;
        try {
            byte[] data = requestCache && r.url != null ? (byte[]) cache.get(r.url) : null;
            if (data == null) {
                data = r.parameters == null && preUrl != null && preUrl.equals(r.url) ? preData : fetch(r, null);
            }
            if (self != loader) {
                return;
            }
            keep(r, data);
            statusMessage = fx.parserMessages[1];
            repaint();
            doc = layout(data, null);
            // A download's answer leaves the page shown (offerFile), and the source it is laid out from.
            source = "download".equals(doc.type) ? source : data;
            Settings.importFavorites((String) doc.properties.get("favoData"));
        } catch (Exception e) {
            if (self != loader) {
                return;
            }
            doc = errorPage(e.getMessage());
        }
        synchronized (this) {
            if (self != loader) {
                return;
            }
            String url = (String) doc.properties.get("url");
            if (url != null) {
                r.url = url;
            }
            r.title = doc.title;
            show(doc, r, requestHistory && doc.type == null, requestPosition);
            statusMessage = fx.parserMessages[23];
        }
        fetchImages(doc, self);
        synchronized (this) {
            if (self != loader) {
                return;
            }
            busy = false;
            loader = null;
            setSoftKeys(menuBar.mode == 1 ? 1 : 2);
        }
        repaint();
        preload(doc);
    }

    /**
     * Pre-loading: the first link whose text is one of fx.nextPageLabels is fetched now, with its
     * images for "Text and image", so that following it shows its page at once.
     */
    private void preload(MapData doc) {
        preUrl = null;
        preData = null;
        preImages = new Hashtable();
        String url = Settings.preload > 0 && doc.type == null ? nextPageUrl(doc) : null;
        if (url == null) {
            return;
        }
        BookmarkRecord r = new BookmarkRecord();
        r.url = url;
        r.method = "GET";
        r.referer = doc.url;
        try {
            byte[] data = fetch(r, null);
            Hashtable images = new Hashtable();
            Vector keys = Settings.preload == 2 && Settings.imageQuality != 0 ? layout(data, null).pending : new Vector();
            for (int k = 0; k < keys.size(); k++) {
                byte[] image = fetch(r, (String) keys.elementAt(k));
                images.put(keys.elementAt(k), Image.createImage(image, 0, image.length));
            }
            preUrl = url;
            preData = data;
            preImages = images;
        } catch (Exception e) {
        }
    }

    /**
     * The address of the first web link of doc whose text is one of fx.nextPageLabels; null for
     * none, or once doc is no longer the page shown.
     */
    private String nextPageUrl(MapData doc) {
        for (int i = 0; page == doc && i < doc.labels.size(); i++) {
            Object label = doc.labels.elementAt(i);
            Anchor a = label instanceof Anchor ? (Anchor) label : null;
            String text = a == null || a.url == null || a.url.indexOf("://") <= 0 ? null : text(a.startIndex, a.startIndex + a.count).trim();
            for (int j = 0; text != null && j < fx.nextPageLabels.length; j++) {
                if (text.equals(fx.nextPageLabels[j])) {
                    return a.url;
                }
            }
        }
        return null;
    }

    /** The relay: the settings' Self-define Dispatch Server IP, else the one the suite names. */
    private String server() {
        return Settings.dispatchServer.length() > 0 ? Settings.dispatchServer : controller.primaryServer;
    }

    /**
     * One exchange with the relay: the request's fields as a form, or an image's key. The backup
     * relay is tried when the first cannot be reached.
     */
    private byte[] fetch(BookmarkRecord r, String imageKey) throws IOException {
        try {
            return fetch(server(), r, imageKey);
        } catch (IOException e) {
            if (controller.backupServer == null || loader != Thread.currentThread()) {
                throw e;
            }
            return fetch(controller.backupServer, r, imageKey);
        }
    }

    private byte[] fetch(String server, BookmarkRecord r, String imageKey) throws IOException {
        String host = host(r.url);
        byte[] form = imageKey == null ? form(r) : null;
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        // "Load content by session": the relay's answer comes in parts of that size, a session each.
        int part = imageKey == null ? Settings.partSize * 1024 : 0;
        long total = 0;
        int got;
        do {
            HttpConnection c = Utils.open("http://" + server + "/" + (imageKey == null ? ""
                    : "img?k=" + Utils.encode(imageKey) + "&q=" + Settings.imageQuality + (Settings.compression ? "&z=1" : "")));
            try {
                if (imageKey == null) {
                    connection = c;
                    c.setRequestMethod(HttpConnection.POST);
                    c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                    if (part > 0) {
                        c.setRequestProperty("Range", "bytes=" + all.size() + "-" + (all.size() + part - 1));
                    }
                    if (Settings.cookies) {
                        controller.cookieJar.writeCookies(host, "/", c);
                    }
                    OutputStream out = c.openOutputStream();
                    out.write(form);
                    out.close();
                    statusMessage = fx.parserMessages[all.size() > 0 ? 6 : 16];
                    repaint();
                }
                int code = c.getResponseCode();
                if (code != HttpConnection.HTTP_OK && code != HttpConnection.HTTP_PARTIAL) {
                    throw new IOException(code + " " + c.getResponseMessage());
                }
                if (imageKey == null && Settings.cookies) {
                    controller.cookieJar.readCookies(host, "/", c);
                }
                String range = code == HttpConnection.HTTP_PARTIAL ? c.getHeaderField("Content-Range") : null;
                total = range == null ? 0 : Long.parseLong(range.substring(range.indexOf('/') + 1).trim());
                InputStream in = c.openInputStream();
                byte[] data = Utils.readBytes(null, in, 4 << 20);
                in.close();
                all.write(data, 0, data.length);
                got = data.length;
                setProgress(data.length);
                // "Close traffic account" stops the count.
                if (!Settings.trafficOff) {
                    traffic += data.length;
                }
            } finally {
                c.close();
                if (connection == c) {
                    connection = null;
                }
            }
        } while (got > 0 && all.size() < total);
        return all.toByteArray();
    }

    /**
     * The request's fields as the relay reads them. Its flags: c cached, s secure, d direct, and
     * the settings only the relay acts on: n no cookies (Cookie off), j JavaScript, r Small Screen
     * Render; ua the User-Agent it sends the site.
     */
    private byte[] form(BookmarkRecord r) throws IOException {
        StringBuffer body = new StringBuffer();
        field(body, "url", r.url);
        field(body, "sn", (String) Settings.getSavedState());
        field(body, "method", r.method);
        field(body, "referer", r.referer);
        field(body, "postData", r.postData);
        field(body, "width", String.valueOf(width - Settings.scrollbarWidth - 4));
        field(body, "quality", String.valueOf(Settings.imageQuality));
        field(body, "flags", (r.cached ? "c" : "") + (r.secure ? "s" : "") + (r.direct ? "d" : "") + (Settings.cookies ? "" : "n")
                + (Settings.javaScript ? "j" : "") + (Settings.smallScreen ? "r" : ""));
        field(body, "ua", userAgent());
        for (int i = 0; r.parameters != null && i < r.parameters.length; i++) {
            if (r.parameters[i] != null) {
                field(body, "param", r.parameters[i].key + "=" + r.parameters[i].value);
            }
        }
        for (Enumeration e = r.attributes == null ? null : r.attributes.keys(); e != null && e.hasMoreElements();) {
            Object key = e.nextElement();
            field(body, "x." + key, String.valueOf(r.attributes.get(key)));
        }
        return body.toString().getBytes("UTF-8");
    }

    /**
     * The User-Agent for the settings' Browser type (Web, Wap) and UA type: none, the browser's own
     * (standard), the phone's (special 1), or the phone's with the browser's (special 2).
     */
    private static String userAgent() {
        String midp = " Profile/MIDP-2.0 Configuration/CLDC-1.1";
        String phone = System.getProperty("microedition.platform") + midp;
        String[] agents = {"", Settings.browserType == 0 ? "Mozilla/5.0 (compatible; ZEPHYR/1.0)" : "ZEPHYR/1.0" + midp, phone, phone + " ZEPHYR/1.0"};
        return agents[Settings.uaType];
    }

    /** Keeps a page that has no form data for Back and Forward, dropping the oldest beyond Settings.cachePages or the memory. */
    private void keep(BookmarkRecord r, byte[] data) {
        if (r.parameters == null && r.url != null && r.url.length() > 0 && cache.put(r.url, data) == null) {
            cacheOrder.addElement(r.url);
        }
        // "Max memory can be used": the pages give way while less than the rest of the memory is free.
        while (cacheOrder.size() > Settings.cachePages || cacheOrder.size() > 0 && Runtime.getRuntime().freeMemory() < Settings.memoryReserve) {
            cache.remove(cacheOrder.elementAt(0));
            cacheOrder.removeElementAt(0);
            System.gc();
        }
    }

    private static void field(StringBuffer body, String name, String value) {
        if (value != null) {
            body.append(body.length() > 0 ? "&" : "").append(name).append('=').append(Utils.encode(value));
        }
    }

    private static String host(String url) {
        if (url == null || url.indexOf("://") < 0) {
            return "";
        }
        String h = url.substring(url.indexOf("://") + 3);
        return h.indexOf('/') >= 0 ? h.substring(0, h.indexOf('/')) : h;
    }

    /**
     * The relay's page laid out for this screen: its elements flow through TextPage, its links and
     * boxes follow the elements they cover. Its pictures are those of images, when that is given.
     */
    private MapData layout(byte[] data, Hashtable images) throws IOException {
        MapData raw = new MapData();
        raw.initialize();
        raw.load(new ByteArrayInputStream(data));
        MapData doc = new MapData();
        TextPage text = new TextPage();
        text.init(this, doc);
        if (images != null) {
            doc.images = images;
        }
        int n = raw.items.size();
        int[] start = new int[n + 1];
        for (int i = 0; i < n; i++) {
            start[i] = doc.items.size();
            MapElement e = (MapElement) raw.items.elementAt(i);
            if (e instanceof TextItem) {
                TextItem t = (TextItem) e;
                if (e.x == 0 && i > 0) {
                    text.newLine();
                }
                // Text of the normal size takes the size the settings give ("Font size").
                Font f = t.font.getSize() == Font.SIZE_MEDIUM ? Font.getFont(t.font.getFace(), t.font.getStyle(), font.getSize()) : t.font;
                text.addText(t.getText(), f, t.flags, t.color, e.box, null);
            } else if (e instanceof ImageLabel) {
                ImageLabel im = (ImageLabel) e;
                text.addImage(im.imageKey, im.width, im.height, e.x == 0, e.box, null, im.text);
            } else if (e instanceof Divider) {
                text.appendRule(((Divider) e).stroke, e.getColor());
            } else if (e instanceof TextFieldItem) {
                text.addControl((TextFieldItem) e, raw.forms, i > 0);
            }
        }
        start[n] = doc.items.size();
        for (int i = 0; i < raw.labels.size(); i++) {
            ScreenBase label = (ScreenBase) raw.labels.elementAt(i);
            int first = Math.min(n, Math.max(0, label.getStartIndex()));
            int last = Math.min(n, first + label.getCount());
            if (label instanceof Anchor && start[last] > start[first]) {
                doc.labels.addElement(new Anchor(((Anchor) label).url, start[first], start[last] - start[first]));
            }
        }
        inPageOrder(doc.labels);
        for (int i = 0; i < raw.boxes.size(); i++) {
            Ticker box = (Ticker) raw.boxes.elementAt(i);
            int top = Integer.MAX_VALUE;
            int bottom = 0;
            for (int j = 0; j < doc.items.size(); j++) {
                MapElement e = (MapElement) doc.items.elementAt(j);
                if (e.box == box) {
                    top = Math.min(top, e.y);
                    bottom = Math.max(bottom, e.y + e.getLineHeight());
                }
            }
            if (top < bottom) {
                box.y = top - 1;
                box.setX(bottom + 1);
                if (box.getWidth() <= 0 || box.x + box.getWidth() > doc.maxLineWidth) {
                    box.setWidth(doc.maxLineWidth + 2 - box.x);
                }
                doc.boxes.addElement(box);
            }
        }
        doc.title = raw.title;
        doc.type = raw.type == null || raw.type.length() == 0 ? null : raw.type;
        doc.links = raw.links;
        doc.menuLinks = raw.menuLinks;
        doc.properties = raw.properties;
        doc.forms = raw.forms;
        return doc;
    }

    /** Links and form controls in the order of the elements they cover, as the selection keys visit them. */
    private static void inPageOrder(Vector labels) {
        for (int i = 1; i < labels.size(); i++) {
            Object label = labels.elementAt(i);
            int j = i;
            while (j > 0 && ((ScreenBase) labels.elementAt(j - 1)).getStartIndex() > ((ScreenBase) label).getStartIndex()) {
                labels.setElementAt(labels.elementAt(j - 1), j);
                j--;
            }
            labels.setElementAt(label, j);
        }
    }

    /** A page telling that the relay gave no page. */
    private MapData errorPage(String message) {
        MapData doc = new MapData();
        TextPage text = new TextPage();
        text.init(this, doc);
        doc.title = fx.dialogMessages[1];
        doc.type = Utils.specialType;
        text.appendText(fx.parserMessages[31], null, null);
        text.newLine();
        text.appendText(message == null ? "" : message, null, null);
        return doc;
    }

    /** Shows a document as the page of the record. */
    private void show(MapData doc, BookmarkRecord r, boolean history, int position) {
        if (offerFile(doc)) {
            return;
        }
        doc.url = r.url;
        doc.request = r;
        if (doc.images == null) {
            doc.images = new Hashtable();
        }
        page = doc;
        pageInfo = (String) doc.properties.get("pageInfo");
        elementList = doc.forms != null && doc.forms.size() > 0 ? (ElementList) doc.forms.elementAt(0) : null;
        focus = -1;
        offsetX = 0;
        computeHeight();
        scrollTo(position < 0 ? 0 : position);
        if (history) {
            remember(r);
        }
        String refresh = (String) doc.properties.get("refresh");
        refreshSeconds = -1;
        timers.stopRefresh();
        if (refresh != null) {
            int semi = refresh.indexOf(';');
            refreshSeconds = Utils.parseInt(semi < 0 ? refresh : refresh.substring(0, semi));
            refreshUrl = semi < 0 ? null : refresh.substring(semi + 1);
            timers.startRefresh(this);
        }
        setup(true);
        repaint();
    }

    /**
     * The relay's answer to the download command, a page of type "download": instead of it, the file
     * explorer opens to choose the folder and name the file is saved as.
     */
    private boolean offerFile(MapData doc) {
        if (!"download".equals(doc.type)) {
            return false;
        }
        new FileView(BrowserController.display, this, this, true).setSource((String) doc.properties.get("file"), doc.title,
                (String) doc.properties.get("host"), (String) doc.properties.get("name"));
        return true;
    }

    /** Adds the record to the back list after the current place, and to the visited pages. */
    private void remember(BookmarkRecord r) {
        if (backList == null) {
            setBackListSize(Settings.backListSize);
        }
        if (backIndex == backList.length - 1) {
            System.arraycopy(backList, 1, backList, 0, backList.length - 1);
            backIndex--;
        }
        backList[++backIndex] = r;
        for (int i = backIndex + 1; i < backList.length; i++) {
            backList[i] = null;
        }
        if (r.url == null || r.url.length() == 0 || r.url.startsWith(Utils.homePageUrl)) {
            return;
        }
        int at = historyEntries.length - 1;
        for (int i = 0; i < historyEntries.length; i++) {
            if (historyEntries[i] != null && r.url.equals(historyEntries[i].url)) {
                at = i;
            }
        }
        System.arraycopy(historyEntries, 0, historyEntries, 1, at);
        historyEntries[0] = r;
        saveState();
    }

    private void fetchImages(MapData doc, Thread self) {
        if (Settings.imageQuality == 0) {
            return;
        }
        for (int i = 0; i < doc.pending.size() && self == loader; i++) {
            String key = (String) doc.pending.elementAt(i);
            statusMessage = fx.parserMessages[32] + (i + 1) + "/" + doc.pending.size();
            repaint();
            try {
                Image image = (Image) preImages.get(key);
                if (image == null) {
                    byte[] data = fetch(doc.request, key);
                    image = Image.createImage(data, 0, data.length);
                }
                doc.putImage(key, image);
            } catch (Exception e) {
            }
        }
        doc.pending.removeAllElements();
    }

    // ---- local pages ----

    /**
     * The start page: the browser's own links and search box, the traffic counted, the account box
     * and the pages visited last. Pages shown before it stay on the back list unless keep is set.
     */
    public final void showStartPage(boolean keep) {
        MapData doc = new MapData();
        TextPage text = local(doc, fx.menuLabels[12]);
        link(text, fx.dialogMessages[53], "x:urlinput");
        link(text, fx.menuLabels[7], "x:fav");
        // The search box and the account box are forms of the page, as the relay's are.
        doc.forms = new Vector();
        doc.forms.addElement(new ElementList(null, null));
        ElementList account = new ElementList(Utils.homePageUrl + "login", "POST");
        doc.forms.addElement(account);
        text.appendText(fx.menuLabels[2] + ":", null, null);
        field(text, doc.forms, (ElementList) doc.forms.elementAt(0), new Control("keyword", "", true, "text"), "ext:search/keyword");
        text.newLine();
        link(text, fx.menuLabels[6], "x:mdisk");
        link(text, fx.menuLabels[9], "x:friend");
        text.appendText(fx.menuLabels[11] + ": " + traffic, null, null);
        text.appendRule(0, 0x999999);
        if (Settings.savePassword) {
            SaveData.loadUserInfo();
        }
        text.appendText(fx.menuLabels[15] + ":", null, null);
        field(text, doc.forms, account, new Control("user", UserData.accountUser, true, "text"), null);
        text.newLine();
        text.appendText(fx.menuLabels[16] + ":", null, null);
        field(text, doc.forms, account, new Control("password", UserData.accountPassword, true, "password"), null);
        text.newLine();
        field(text, doc.forms, account, new Control("", fx.menuLabels[17], false, "submit"), null);
        inline(text, " " + fx.menuLabels[18], "x:signup_subs");
        inline(text, " " + fx.menuLabels[16], "x:retrieve_password");
        text.newLine();
        listHistory(text);
        showLocal(doc, "", !keep);
    }

    /** A field of a page made here, in the form given of the page's forms, laid out as the relay's are. */
    private static void field(TextPage text, Vector forms, ElementList form, Control c, String action) {
        c.action = action;
        form.elements.addElement(c);
        text.addControl(new TextFieldItem(c, 1, 0, 16, 1, 0, null, null), forms, true);
    }

    /** The account box's Login: the pair is kept, and stored when "Login password saving" is on. */
    private void login(Param[] pair) {
        UserData.accountUser = pair[0].value;
        UserData.accountPassword = pair[1].value;
        if (Settings.savePassword) {
            SaveData.saveUserInfo();
        }
        showStartPage(true);
        if (Settings.savePassword) {
            Utils.showAlert(BrowserController.display, fx.dialogMessages[22], this);
        }
    }

    /** The pages visited last, each an "x:hist/N" link. */
    public final void showHistory() {
        MapData doc = new MapData();
        listHistory(local(doc, fx.menuLabels[10]));
        showLocal(doc, "history", true);
    }

    /** Help: the phone's shortcut keys, and a link to the connection settings. */
    public final void showHelp() {
        MapData doc = new MapData();
        TextPage text = local(doc, fx.commonLabels[47]);
        for (int i = 0; i < fx.shortcutKeys.length; i++) {
            if (fx.shortcutKeys[i][0].length() > 0) {
                text.appendText(fx.shortcutKeys[i][0] + "  " + fx.shortcutKeys[i][1], null, null);
                text.newLine();
            }
        }
        link(text, fx.menuLabels[39], "x:settings");
        showLocal(doc, "help", true);
    }

    /** A page made here: loading stops, and the text is laid out into doc under title. */
    private TextPage local(MapData doc, String title) {
        stopLoading();
        TextPage text = new TextPage();
        text.init(this, doc);
        doc.title = title;
        return text;
    }

    /** Shows a page made here as the page at Utils.homePageUrl + name. */
    private void showLocal(MapData doc, String name, boolean history) {
        BookmarkRecord r = new BookmarkRecord();
        r.url = Utils.homePageUrl + name;
        r.title = doc.title;
        show(doc, r, history, -1);
    }

    private void listHistory(TextPage text) {
        text.appendRule(0, 0x999999);
        text.appendText(fx.menuLabels[10] + ":", Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, font.getSize()), null);
        text.newLine();
        for (int i = 0; i < historyEntries.length; i++) {
            BookmarkRecord h = historyEntries[i];
            if (h != null) {
                link(text, h.title == null || h.title.length() == 0 ? h.url : h.title, "x:hist/" + i);
            }
        }
    }

    private static void link(TextPage text, String label, String url) {
        inline(text, label, url);
        text.newLine();
    }

    private static void inline(TextPage text, String label, String url) {
        Anchor anchor = new Anchor(label, url, false, false);
        text.appendText(label, null, anchor);
        text.addAnchor(anchor);
    }

    // ---- pages built by others (the file explorer) ----

    public final void resetPage() {
        stopLoading();
        MapData doc = new MapData();
        doc.initialize();
        page = doc;
        focus = -1;
        offsetX = 0;
        offsetY = 0;
    }

    /** 1: the page is made on the phone, not by the relay. */
    public final void setPageMode(int mode) {
        pageMode = mode;
    }

    /** Makes bookmark the record of the page being built, as a visited page. */
    public final void applyRecord() {
        BookmarkRecord r = bookmark != null ? bookmark : new BookmarkRecord();
        r.url = page.url;
        r.title = page.title;
        r.direct = pageMode == 1;
        page.request = r;
        remember(r);
    }

    /** The page is as large as the image it shows. */
    public final void setImageSize(int w, int h) {
        page.maxWidth = w;
        page.height = Math.max(page.height, h);
    }

    public final void flush() {
        computeHeight();
        repaint();
    }

    private void computeHeight() {
        int h = 0;
        for (int i = 0; page.items != null && i < page.items.size(); i++) {
            MapElement e = (MapElement) page.items.elementAt(i);
            h = Math.max(h, e.y + e.getLineHeight());
        }
        page.height = Math.max(page.height, h + page.margin);
    }

    /**
     * The page laid out anew for the screen. A picture the new width resizes is fetched at its new
     * size, while no other page loads.
     */
    public final void relayout() {
        setup(true);
        if (source != null && page.request != null && page.url != null && !page.url.startsWith(Utils.homePageUrl)) {
            try {
                final MapData doc = layout(source, page.images);
                show(doc, page.request, false, offsetY);
                new Thread() {
                    public void run() {
                        fetchImages(doc, null);
                        repaint();
                    }
                }.start();
            } catch (IOException e) {
            }
        } else if (page.url != null && page.url.startsWith(Utils.homePageUrl)) {
            open(page.request, false, -1);
        }
    }

    // ---- saved pages ----

    public final void writeTo(MapData saved) {
        saved.initialize();
        saved.items = page.items;
        saved.labels = page.labels;
        saved.boxes = page.boxes;
        saved.links = page.links;
        saved.properties = page.properties;
        if (page.url != null) {
            saved.properties.put("url", page.url);
        }
        saved.title = page.title;
        saved.maxLineWidth = page.maxLineWidth;
        saved.margin = page.margin;
        saved.selected = focus < 0 ? 0 : ((ScreenBase) page.labels.elementAt(focus)).getStartIndex();
    }

    /** Shows a saved page, off line. */
    public final void readFrom(MapData saved) {
        stopLoading();
        if (saved.items == null) {
            return;
        }
        if (saved.images == null) {
            saved.images = new Hashtable();
        }
        saved.pending = new Vector();
        BookmarkRecord r = new BookmarkRecord();
        r.url = (String) saved.properties.get("url");
        r.title = saved.title;
        r.direct = true;
        source = null;
        show(saved, r, true, saved.scrollOffset);
    }

    // ---- drawing ----

    public final void paintContent(Graphics g) {
        if (paused || menuBar == null) {
            return;
        }
        MapData doc = page;
        int bg = Settings.backgroundColor;
        int top = barHeight;
        int view = viewHeight();
        g.setClip(0, 0, width, height);
        g.setColor(bg);
        g.fillRect(0, 0, width, height);
        Graphics2 g2 = new Graphics2(g);
        g.translate(-offsetX, top - offsetY);
        g.setClip(offsetX, offsetY, width, view);
        for (int i = 0; doc.boxes != null && i < doc.boxes.size(); i++) {
            MapElement box = (MapElement) doc.boxes.elementAt(i);
            if (box.y < offsetY + view && box.y + box.getLineHeight() > offsetY) {
                box.draw(g2, false, bg);
            }
        }
        int first = -1;
        int end = -1;
        if (focus >= 0 && focus < doc.labels.size()) {
            ScreenBase label = (ScreenBase) doc.labels.elementAt(focus);
            first = label.getStartIndex();
            end = first + label.getCount();
        }
        for (int i = 0; doc.items != null && i < doc.items.size(); i++) {
            MapElement e = (MapElement) doc.items.elementAt(i);
            if (e.y < offsetY + view && e.y + e.getLineHeight() > offsetY) {
                e.draw(g2, i >= first && i < end, bg);
            }
        }
        for (int i = 0; doc.labels != null && i < doc.labels.size(); i++) {
            ScreenBase label = (ScreenBase) doc.labels.elementAt(i);
            int k = label.getStartIndex();
            MapElement e = k >= 0 && k < doc.items.size() ? (MapElement) doc.items.elementAt(k) : null;
            if (e != null && e.y < offsetY + view && e.y + e.getLineHeight() > offsetY) {
                label.draw(g2, doc.items, i == focus);
            }
        }
        g.translate(offsetX, offsetY - top);
        g.setClip(0, 0, width, height);
        int bar = Settings.scrollbarWidth;
        if (doc.height > view && bar > 0) {
            g.setColor(BrowserController.colorPalette[10]);
            g.fillRect(width - bar, top, bar, view);
            g.setColor(BrowserController.colorPalette[6]);
            g.fillRect(width - bar, top + view * offsetY / doc.height, bar, Math.max(4, view * view / doc.height));
        }
        Utils.drawBox(BrowserController.colorPalette[0], g, null, 0, width, 0, top);
        g.setColor(BrowserController.colorPalette[22]);
        g.setFont(font);
        short tick = timers.getRefreshTick();
        if (!busy && tick >= 0) {
            // The timed refresh counts down the seconds its timer has not yet ticked, first on the line, which the screen may cut.
            statusMessage = (refreshSeconds - tick) + " " + fx.parserMessages[refreshUrl != null ? 27 : 29];
        }
        String title = busy || tick >= 0 ? statusMessage : doc.title;
        g.drawString(title == null ? "" : title, 2, 1, Graphics.TOP | Graphics.LEFT);
        // "Taskbar hidden": the soft-key bar shows only while the menu is open.
        if (!Settings.taskbarHidden || menuBar.mode == 1) {
            Utils.drawBox(BrowserController.colorPalette[0], g, null, 0, width, height - barHeight, barHeight);
            menuBar.paint(g);
        }
    }

    private int viewHeight() {
        return height - (Settings.taskbarHidden ? 1 : 2) * barHeight;
    }

    public final void scrollTo(int y) {
        offsetY = Math.max(0, Math.min(y, page.height - viewHeight()));
        page.scrollOffset = offsetY;
        if (focus >= 0 && !visible(focus)) {
            focus = -1;
        }
    }

    private int labelY(int i) {
        ScreenBase label = (ScreenBase) page.labels.elementAt(i);
        int k = label.getStartIndex();
        return k >= 0 && k < page.items.size() ? ((MapElement) page.items.elementAt(k)).y : -1;
    }

    private boolean visible(int i) {
        int y = labelY(i);
        return y >= offsetY && y + font.getHeight() <= offsetY + viewHeight();
    }

    public final void updateView() {
        repaint();
    }

    public final void refreshDisplay() {
        repaint();
        serviceRepaints();
    }

    public final void refreshAll() {
        setup(true);
        repaint();
    }

    // ---- keys ----

    public final void onKeyPressed(int key) {
        Utils.logKey(key);
        idleTime = 0;
        if (Settings.backlight) {
            // MIDP sets only how long the light stays on: the radiance gives its seconds.
            BrowserController.display.flashBacklight(Settings.backlightLevel * 1000);
        }
        int from = offsetY;
        MapData shown = page;
        if (key == Utils.softKeyLeft) {
            controller.dispatchMenuItem(menuBar.mode == 1 ? controller.cancelItem : controller.menuItem, this);
        } else if (key == Utils.softKeyRight) {
            if (menuBar.rightLabel != null) {
                controller.dispatchMenuItem(menuBar.rightLabel, this);
            }
        } else {
            handleKey(key, -1);
        }
        smooth(from, shown);
        repaint();
    }

    public final void onKeyRepeated(int key) {
        if (key != Utils.softKeyLeft && key != Utils.softKeyRight) {
            int from = offsetY;
            MapData shown = page;
            handleKey(key, -1);
            smooth(from, shown);
            repaint();
        }
    }

    /** "Scroll smoothly": a key's scroll of the page is shown in steps from where it was. */
    private void smooth(int from, MapData shown) {
        int to = offsetY;
        for (int i = 1; Settings.smoothScroll && page == shown && to != from && i < 4; i++) {
            offsetY = from + (to - from) * i / 4;
            refreshDisplay();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
            }
        }
        offsetY = to;
    }

    /** A key on the page or in the open menu; game is the key's game action, -1 to look it up. */
    public final void handleKey(int key, int game) {
        if (game == -1) {
            try {
                game = key == KEY_NUM5 ? FIRE : getGameAction(key);
            } catch (Exception e) {
                game = 0;
            }
        }
        if (menuBar.mode == 1) {
            if (game == FIRE) {
                MapLink item = menuBar.getFocused();
                if (item != null) {
                    setMenuState(1);
                    controller.dispatchMenuItem(item, this);
                } else {
                    menuBar.select();
                }
            } else if (game == LEFT || key == KEY_NUM4) {
                menuBar.goBack();
            } else if ((game == RIGHT || key == KEY_NUM6) && menuBar.getFocused() == null) {
                menuBar.select();
            } else if (game == UP || key == KEY_NUM2) {
                menuBar.moveUp();
            } else if (game == DOWN || key == KEY_NUM8) {
                menuBar.moveDown();
            }
            repaint();
            return;
        }
        if (key == KEY_POUND && !hashPending) {
            hashPending = true;
            return;
        }
        int code = key;
        if (hashPending) {
            hashPending = false;
            code = KeyMapCanvas.labelToKeyCode("#+" + (key == KEY_STAR ? "*" : key == KEY_POUND ? "#" : KeyMapCanvas.keyCodeToLabel(key)));
        }
        for (int row = 0; key > 0 && keyCodes != null && row < keyCodes.length; row++) {
            if (keyCodes[row][0] == code) {
                shortcut(row);
                return;
            }
        }
        if (game == UP) {
            move(-1);
        } else if (game == DOWN) {
            move(1);
        } else if (game == LEFT) {
            scrollTo(offsetY - viewHeight() + font.getHeight());
        } else if (game == RIGHT) {
            scrollTo(offsetY + viewHeight() - font.getHeight());
        } else if (game == FIRE) {
            follow();
        }
    }

    /** The action of a row of the shortcut table (fx.shortcutKeys). */
    private void shortcut(int row) {
        BrowserController c = controller;
        MapLink[] items = {c.menuItem, null, null, c.pageSwitchItem, null, null, null, c.backItem, null, c.forwardItem,
            c.refreshItem, c.urlInputItem, c.startPageItem, c.favoritesItem, c.backgroundItem, c.rotateItem, c.searchItem,
            c.addFavoriteItem, c.preferencesItem, c.optionListItem, null, null, null, null, null, c.pageInfoItem, c.clearCacheItem,
            c.downloadItem, c.startPageItem};
        if (items[row] != null) {
            c.dispatchMenuItem(items[row], this);
        } else if (row == 1) {
            scrollTo(offsetY > 0 ? 0 : page.height);
        } else if (row == 2 || row == 8) {
            move(row == 2 ? -1 : 1);
        } else if (row == 4 || row == 6 || row == 23 || row == 24) {
            int step = row == 4 || row == 6 ? viewHeight() - font.getHeight() : font.getHeight();
            scrollTo(offsetY + (row == 4 || row == 23 ? -step : step));
        } else if (row == 5) {
            follow();
        } else if (row == 20) {
            c.showActionList();
        } else if (row == 22) {
            c.dispatchMenuItem(c.menuItem, this);
        }
    }

    /** Moves the focus to the next link in the direction that is on screen, else scrolls. */
    private void move(int dir) {
        Vector labels = page.labels;
        for (int i = focus + dir; labels != null && i >= 0 && i < labels.size(); i += dir) {
            if (visible(i)) {
                focus = i;
                return;
            }
            int y = labelY(i);
            if (dir > 0 ? y > offsetY + viewHeight() : y >= 0 && y < offsetY) {
                break;
            }
        }
        scrollTo(offsetY + dir * viewHeight() / 3);
    }

    private void follow() {
        if (focus >= 0 && focus < page.labels.size()) {
            ((ScreenBase) page.labels.elementAt(focus)).show(this, BrowserController.display, this, offsetY, labelY(focus), offscreen);
        }
    }

    /**
     * A tap: on the soft-key bar, where it shows, that key, in the open menu its entry, on the page the link or
     * control under it, selected and followed.
     */
    public final void handlePress(int x, int y) {
        pressY = y;
        idleTime = 0;
        if (y >= height - barHeight && (!Settings.taskbarHidden || menuBar.mode == 1)) {
            onKeyPressed(x < width / 2 ? Utils.softKeyLeft : Utils.softKeyRight);
            return;
        }
        if (menuBar.mode == 1) {
            MapLink item = menuBar.hitTest(x, y);
            if (item == null || item.name != null) {
                setMenuState(1);
            }
            if (item != null && item.name != null) {
                controller.dispatchMenuItem(item, this);
            }
            repaint();
            return;
        }
        int px = x + offsetX;
        int py = y - barHeight + offsetY;
        for (int i = 0; i < page.labels.size(); i++) {
            ScreenBase label = (ScreenBase) page.labels.elementAt(i);
            for (int k = Math.max(0, label.getStartIndex()); k < label.getStartIndex() + label.getCount() && k < page.items.size(); k++) {
                MapElement e = (MapElement) page.items.elementAt(k);
                if (e instanceof TextItem ? ((TextItem) e).isHit(px, py)
                        : px >= e.x && px < e.x + e.getWidth() && py >= e.y && py < e.y + e.getLineHeight()) {
                    focus = i;
                    repaint();
                    follow();
                    return;
                }
            }
        }
    }

    /** A drag scrolls the page with the finger. */
    public final void handleDrag(int x, int y) {
        scrollTo(offsetY + pressY - y);
        pressY = y;
        repaint();
    }

    // ---- what the page holds ----

    private Anchor focused() {
        Object label = focus >= 0 && focus < page.labels.size() ? page.labels.elementAt(focus) : null;
        return label instanceof Anchor ? (Anchor) label : null;
    }

    private ImageLabel focusedImage() {
        Anchor a = focused();
        for (int i = 0; a != null && i < a.count; i++) {
            Object e = page.items.elementAt(a.startIndex + i);
            if (e instanceof ImageLabel) {
                return (ImageLabel) e;
            }
        }
        return null;
    }

    /** The text of the focused link. */
    public final String getText() {
        Anchor a = focused();
        return a == null ? null : text(a.startIndex, a.startIndex + a.count);
    }

    public final String getLinkUrl() {
        Anchor a = focused();
        return a == null || a.url == null || a.url.startsWith("img:") ? null : a.url;
    }

    /** The text on the screen. */
    public final String getTitle() {
        int from = -1;
        int to = 0;
        for (int i = 0; page.items != null && i < page.items.size(); i++) {
            MapElement e = (MapElement) page.items.elementAt(i);
            if (e.y >= offsetY && e.y < offsetY + viewHeight()) {
                from = from < 0 ? i : from;
                to = i + 1;
            }
        }
        return from < 0 ? null : text(from, to);
    }

    private String text(int from, int to) {
        StringBuffer sb = new StringBuffer();
        int row = -1;
        for (int i = from; i < to && i < page.items.size(); i++) {
            MapElement e = (MapElement) page.items.elementAt(i);
            if (e instanceof TextItem) {
                sb.append(row >= 0 && e.y != row ? "\n" : "").append(e.getText());
                row = e.y;
            }
        }
        return sb.toString();
    }

    /** Copy "Current page": the text of the whole page. */
    public final String getPageText() {
        return page.items == null ? null : text(0, page.items.size());
    }

    public final String getImageUrl() {
        ImageLabel image = focusedImage();
        if (image == null) {
            return null;
        }
        String key = image.imageKey;
        return key.lastIndexOf('#') > 0 ? key.substring(0, key.lastIndexOf('#')) : key;
    }

    /** Finds the text on the page from the element from on, and shows it focused. */
    public final void findText(String text, int from) {
        text = text.toLowerCase();
        for (int i = Math.max(0, from); page.items != null && i < page.items.size(); i++) {
            MapElement e = (MapElement) page.items.elementAt(i);
            if (e instanceof TextItem && e.getText().toLowerCase().indexOf(text) >= 0) {
                scrollTo(e.y);
                Anchor hit = new Anchor(null, i, 1);
                page.labels.addElement(hit);
                focus = page.labels.size() - 1;
                repaint();
                return;
            }
        }
        Utils.showAlert(BrowserController.display, fx.commonLabels[76], this);
    }

    // ---- phone ----

    /** A phone number to call (x:tel/N, "Call"), in a box the user can edit first. */
    public final void callNumber(String number) {
        message(new TextBox(fx.menuLabels[20], number, 20, TextField.PHONENUMBER), fx.menuLabels[22], "tel:");
    }

    /**
     * Recommend: the friends' numbers, separated by ',', and a text appended to the message, sent
     * to them all as one SMS. A number shorter than three digits, or one that is not a number, is
     * refused.
     */
    public final void openFriends() {
        final Form form = new Form(fx.menuLabels[9]);
        final TextField numbers = new TextField(fx.menuLabels[29], "", 100, TextField.ANY);
        final TextField appended = new TextField(fx.menuLabels[30], "", 100, TextField.ANY);
        form.append(fx.menuLabels[19]);
        form.append(numbers);
        form.append(appended);
        final Command send = new Command(fx.menuLabels[21], Command.OK, 1);
        form.addCommand(send);
        form.addCommand(new Command(fx.commonLabels[36], Command.BACK, 1));
        form.setCommandListener(new CommandListener() {
            public void commandAction(Command c, Displayable d) {
                if (c != send) {
                    BrowserController.display.setCurrent(BrowserPage.this);
                    return;
                }
                String[] to = Utils.split(numbers.getString(), ",");
                StringBuffer list = new StringBuffer();
                for (int i = 0; i < to.length; i++) {
                    String n = to[i].trim();
                    int refused = n.length() < 3 ? 31 : -1;
                    for (int k = n.startsWith("+") ? 1 : 0; k < n.length() && refused < 0; k++) {
                        refused = Character.isDigit(n.charAt(k)) ? -1 : 33;
                    }
                    if (refused >= 0) {
                        Utils.showAlert(BrowserController.display, fx.dialogMessages[refused], form);
                        return;
                    }
                    list.append(i > 0 ? "," : "").append(n);
                }
                String text = appended.getString().trim();
                try {
                    if (!toPhone("sms:" + list.toString() + "?body=" + Utils.encode(fx.dialogMessages[32] + (text.length() > 0 ? " " + text : "")))) {
                        Utils.showAlert(BrowserController.display, fx.dialogMessages[2], BrowserPage.this);
                    }
                } catch (ConnectionNotFoundException e) {
                    Utils.showAlert(BrowserController.display, fx.dialogMessages[3], form);
                }
            }
        });
        BrowserController.display.setCurrent(form);
    }

    /** SMS: the page's address as a message. */
    public final void sendSms() {
        message(new TextBox(fx.menuLabels[24], page.url == null ? "" : page.url, 300, TextField.ANY), fx.menuLabels[21], "sms:?body=");
    }

    /** MMS: the page's address as a message. */
    public final void sendMms() {
        message(new TextBox(fx.menuLabels[24], page.url == null ? "" : page.url, 300, TextField.ANY), fx.menuLabels[21], "mms:?body=");
    }

    /** "Search": keywords, sent to the relay's search as the start page's search box sends them. */
    public final void search() {
        message(new TextBox(fx.dialogMessages[49], "", 100, TextField.ANY), fx.dialogMessages[44], null);
    }

    /**
     * "Page info": the page's title, address and size, the selected link, image and the file
     * linked, the traffic counted and the memory.
     */
    public final void showPageInfo() {
        Runtime rt = Runtime.getRuntime();
        Utils.showTimedAlert(BrowserController.display, fx.menuLabels[31] + "\n" + fx.menuLabels[26] + ": " + (page.title == null ? "" : page.title) + "\n"
                + fx.menuLabels[32] + ": " + (page.url == null ? "" : page.url) + "\n" + fx.menuLabels[34] + " " + known(getLinkUrl()) + "\n"
                + fx.menuLabels[25] + ": " + known(getImageUrl()) + "\n" + fx.menuLabels[27] + ": " + known(Utils.suggestName(getLinkUrl()))
                + "\n" + fx.fileMessages[22] + " " + (source == null ? 0 : source.length)
                + "\n" + fx.menuLabels[11] + ": " + traffic + "\n" + fx.menuLabels[36] + " " + rt.freeMemory() + "\n" + fx.menuLabels[37] + " "
                + rt.totalMemory(), this, Alert.FOREVER);
    }

    /** The text, or "Unknown" for none. */
    private static String known(String text) {
        return text == null || text.length() == 0 ? fx.menuLabels[33] : text;
    }

    /** Forgets the pages visited; the start page, when shown, lists none. */
    public final void forgetVisited() {
        historyEntries = new BookmarkRecord[8];
        if (page.url != null && page.url.startsWith(Utils.homePageUrl)) {
            open(page.request, false, -1);
        }
    }

    /** eMail: the page's title and address as a message. */
    public final void sendEmail() {
        String text = (page.title == null ? "" : page.title + " ") + (page.url == null ? "" : page.url);
        message(new TextBox(fx.menuLabels[24], text, 300, TextField.ANY), fx.menuLabels[21], "mailto:?body=");
    }

    /**
     * Shows the box; its command hands the text to the phone as scheme + text (with no scheme, to
     * the relay's search), Back returns.
     */
    private void message(final TextBox box, String action, final String scheme) {
        final Command send = new Command(action, Command.OK, 1);
        box.addCommand(send);
        box.addCommand(new Command(fx.commonLabels[36], Command.BACK, 1));
        box.setCommandListener(new CommandListener() {
            public void commandAction(Command c, Displayable d) {
                if (c == send && scheme == null) {
                    sendRequest("http://command/command=startpage_search_en", new Param[] {new Param("keyword", box.getString().trim())});
                } else if (c == send) {
                    try {
                        if (toPhone(scheme + (scheme.startsWith("tel") ? box.getString() : Utils.encode(box.getString())))) {
                            return;
                        }
                    } catch (Exception e) {
                        Utils.showAlert(BrowserController.display, fx.dialogMessages[3], BrowserPage.this);
                        return;
                    }
                }
                BrowserController.display.setCurrent(BrowserPage.this);
            }
        });
        BrowserController.display.setCurrent(box);
    }

    /**
     * Hands the address to the phone. Where the phone must close the app first to act on it (true),
     * the user is told so and the app exits.
     */
    public final boolean toPhone(String url) throws ConnectionNotFoundException {
        if (!fx.instance.platformRequest(url)) {
            return false;
        }
        Alert alert = new Alert(fx.dialogMessages[0], fx.menuLabels[23], null, AlertType.WARNING);
        alert.setTimeout(3000);
        alert.setCommandListener(new CommandListener() {
            public void commandAction(Command c, Displayable d) {
                controller.dispatchMenuItem(controller.exitItem, BrowserPage.this);
            }
        });
        BrowserController.display.setCurrent(alert);
        return true;
    }

    // ---- state ----

    /** A second of the refresh timer: the countdown goes on, and at zero the page goes or reloads. */
    public final void tick() {
        idleTime += 1000;
        if (refreshSeconds >= 0 && refreshSeconds <= timers.getRefreshTick()) {
            timers.stopRefresh();
            refreshSeconds = -1;
            if (refreshUrl != null) {
                openUrl(refreshUrl, false);
            } else {
                reload();
            }
            statusMessage = fx.parserMessages[refreshUrl != null ? 28 : 30];
        }
        repaint();
    }

    public final void setIdleTime(long ms) {
        idleTime = ms;
    }

    public final void setPaused(boolean paused) {
        this.paused = paused;
    }

    public final void activate() {
        paused = false;
        setup(false);
        repaint();
    }

    /** Drops what the page can fetch again: its images. */
    public final void release() {
        if (page.images != null) {
            page.images.clear();
        }
    }

    /** Forgets the back list (history) and the fetched images and page source (cache). */
    public final void clear(boolean history, boolean cache) {
        if (history && backList != null) {
            for (int i = 0; i < backList.length; i++) {
                backList[i] = null;
            }
            backIndex = -1;
        }
        if (cache) {
            release();
            source = null;
            this.cache.clear();
            cacheOrder.removeAllElements();
        }
    }

    /** Forgets the form state of the page. */
    public final void reset() {
        elementList = null;
        lastAction = null;
        itemCount = 0;
    }

    public final void destroy() {
        stopLoading();
        timers.stopRefresh();
    }

    public final void saveState() {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < historyEntries.length; i++) {
            if (historyEntries[i] != null) {
                sb.append(historyEntries[i].toString());
            }
        }
        Settings.saveHistory(sb.toString());
    }

    public final void resetCookies() {
        controller.cookieJar = new CookieJar();
    }

    /** Bytes received, added up for the status line. */
    public final void setProgress(long bytes) {
        progressValue += (int) bytes;
    }

    // ---- uploads (FileUploader) ----

    /**
     * The relay's network disk (command=mdisk), one "type|id|parent|caption" line a file or folder,
     * into the picker open for it (diskPicker); "check" tells it the list is complete.
     */
    public final void listDisk() {
        final MenuCanvas picker = diskPicker;
        new Thread() {
            public void run() {
                BookmarkRecord r = new BookmarkRecord();
                r.url = "";
                r.method = "POST";
                r.parameters = new Param[] {new Param("command", "mdisk")};
                try {
                    String[] lines = Utils.split(new String(fetch(server(), r, null), "UTF-8"), "\n");
                    for (int i = 0; i < lines.length && diskPicker == picker; i++) {
                        picker.addEntry(lines[i]);
                    }
                } catch (IOException e) {
                }
                picker.setMessage("check");
            }
        }.start();
    }

    public final void beginUpload(int blockSize) {
        busy = true;
        cancelled = false;
        statusMessage = fx.dialogMessages[27];
        setSoftKeys(2);
        repaint();
    }

    public final void setUploadState(int state) {
        busy = state == 0;
        setSoftKeys(menuBar.mode == 1 ? 1 : 2);
        repaint();
    }

    public final void showBusy() {
        busy = true;
        repaint();
    }

    public final void hideBusy() {
        busy = false;
        repaint();
    }

    public final void updateProgress() {
        statusMessage = statusMessage + " " + progressValue + "%";
        repaint();
    }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("BrowserPage");
    }

    public static void staticSuperCleaningRoutine() {
    }
}
