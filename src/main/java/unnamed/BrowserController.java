/*
 * Central command hub of a phone browser built on the MIDP lcdui classes. It holds the menu tree
 * as MapLink fields, and it routes menu picks, internal command links and dialog soft keys to
 * actions on the current BrowserPage. It also manages up to two open pages at once. Menu picks
 * enter through dispatchMenuItem and internal links through handleCommand. The lists and text
 * boxes it builds report back through commandAction, which tells which dialog answered by
 * comparing Command objects by identity. Most actions fill currentView.params and then call
 * submitCommand, loadPage or openAt, so that the page issues a request. Handlers dereference
 * currentView without checking it, and setupCurrentView is what creates it.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import multime.FakeDisplay;
import multime.MultiME;

/**
 * Registers itself as the listener on every list and text box it creates, so all of their commands
 * arrive in commandAction.
 */
public final class BrowserController
  implements CommandListener
{
  /**
   * Default relay host and port. The constructor replaces it when the suite defines the relay
   * property.
   */
  public String primaryServer = "relay.example:18075";

  /**
   * The constructor overwrites this from its own property, but only when the primary property is
   * present.
   */
  public String backupServer = "relay.example:18074";
  /**
   * Static, so it is shared by every instance and by every screen this class opens. Each
   * constructor call overwrites it, so the instance built last wins.
   */
  public static FakeDisplay display;
  /**
   * The page that is shown and acted on. Nearly every handler assumes it is non-null;
   * setupCurrentView creates it when it is null.
   */
  public BrowserPage currentView;
  /**
   * Released and set to null whenever confirmItem is dispatched.
   */
  private BrowserPage tempView = null;

  /**
   * Together with spareView, this holds the pair of pages open at once. After openSecondaryView it
   * holds the page that was showing before the new one was created.
   */
  public BrowserPage backView = null;

  /**
   * Null while only one page is open. openSecondaryView and closeSecondaryView test it to tell the
   * one-page state from the two-page state.
   */
  public BrowserPage spareView = null;

  /**
   * The fourth constructor argument links each item to an enclosing menu field, or to null for
   * top-level entries. Java runs field initializers in textual order, so an enclosing menu must be
   * declared above its items; otherwise the items would capture null. dispatchMenuItem compares
   * items by identity, so these instances must not be replaced.
   */
  public MapLink exitItem = new MapLink("Exit", 4, 7, null, "q");

  /**
   * Encloses preferencesItem, optionListItem and shortcutsItem.
   */
  public MapLink settingsMenu = new MapLink(fx.commonLabels[0], 4, 6, null, "s");

  public MapLink preferencesItem = new MapLink(fx.commonLabels[1], 4, 6, this.settingsMenu, null);

  public MapLink optionListItem = new MapLink(fx.commonLabels[2], 4, 24, this.settingsMenu, null);

  public MapLink shortcutsItem = new MapLink(fx.commonLabels[3], 4, 35, this.settingsMenu, null);

  public MapLink confirmItem = new MapLink("Confirm", 4, 80, null, null);

  /**
   * Encloses callItem, sendMenu, fileViewItem, backgroundItem and rotateItem, so the tree is
   * nested two levels deep under it.
   */
  public MapLink phoneMenu = new MapLink(fx.commonLabels[5], 4, 5, null, "shou");

  public MapLink callItem = new MapLink(fx.menuLabels[22], 4, 16, this.phoneMenu, null);

  /**
   * A submenu inside phoneMenu, holding the SMS, MMS and email items.
   */
  public MapLink sendMenu = new MapLink(fx.menuLabels[21], 4, 20, this.phoneMenu, null);

  public MapLink smsItem = new MapLink(fx.commonLabels[6], 4, 17, this.sendMenu, null);

  public MapLink mmsItem = new MapLink(fx.commonLabels[7], 4, 18, this.sendMenu, null);

  public MapLink emailItem = new MapLink(fx.commonLabels[8], 4, 19, this.sendMenu, null);

  public MapLink fileViewItem = new MapLink(fx.commonLabels[9], 4, 21, this.phoneMenu, null);

  public MapLink backgroundItem = new MapLink(fx.commonLabels[10], 4, 32, this.phoneMenu, null);

  public MapLink rotateItem = new MapLink(fx.commonLabels[11], 4, 17, this.phoneMenu, null);

  /**
   * Encloses copyMenu, clipboardItem, pageInfoItem, clearMenu, downloadMenu, saveToItem,
   * savePageItem, zoomItem and findItem.
   */
  public MapLink toolsMenu = new MapLink(fx.commonLabels[12], 4, 3, null, "t");

  /**
   * Its six items map to copyCurrentField fields 0 to 5, in the same order as the entries appended
   * in showActionList.
   */
  public MapLink copyMenu = new MapLink(fx.commonLabels[13], 4, 21, this.toolsMenu, null);

  public MapLink copyTextItem = new MapLink(fx.commonLabels[14], 4, 70, this.copyMenu, null);

  public MapLink copyLinkItem = new MapLink(fx.commonLabels[15], 4, 71, this.copyMenu, null);

  public MapLink copyScreenItem = new MapLink(fx.commonLabels[16], 4, 72, this.copyMenu, null);

  public MapLink copyPageItem = new MapLink(fx.commonLabels[17], 4, 73, this.copyMenu, null);

  public MapLink copyPageUrlItem = new MapLink(fx.menuLabels[32], 4, 74, this.copyMenu, null);

  public MapLink copyImageItem = new MapLink(fx.menuLabels[35], 4, 75, this.copyMenu, null);

  public MapLink clipboardItem = new MapLink(fx.commonLabels[18], 4, 22, this.toolsMenu, null);

  public MapLink pageInfoItem = new MapLink(fx.menuLabels[31], 4, 30, this.toolsMenu, null);

  /**
   * clearAllItem runs four of the five other clear actions but not clearCookies.
   */
  public MapLink clearMenu = new MapLink(fx.commonLabels[19], 4, 23, this.toolsMenu, null);

  public MapLink clearVisitedItem = new MapLink(fx.commonLabels[20], 4, 50, this.clearMenu, null);

  public MapLink clearTrafficItem = new MapLink(fx.commonLabels[21], 4, 51, this.clearMenu, null);

  public MapLink clearCacheItem = new MapLink(fx.commonLabels[22], 4, 52, this.clearMenu, null);

  public MapLink clearInputHistoryItem = new MapLink(fx.commonLabels[23], 4, 53, this.clearMenu, null);

  public MapLink clearAllItem = new MapLink(fx.commonLabels[24], 4, 54, this.clearMenu, null);

  public MapLink clearCookiesItem = new MapLink(fx.commonLabels[25], 4, 55, this.clearMenu, null);

  /**
   * downloadManagerItem and downloadStatusItem are declared further down, but they still follow
   * this field, so the reference they capture is non-null.
   */
  public MapLink downloadMenu = new MapLink(fx.commonLabels[26], 4, 22, this.toolsMenu, null);

  public MapLink downloadItem = new MapLink(fx.commonLabels[27], 4, 60, this.downloadMenu, null);

  public MapLink saveToItem = new MapLink(fx.commonLabels[28], 4, 27, this.toolsMenu, null);

  public MapLink savePageItem = new MapLink(fx.commonLabels[29], 4, 29, this.toolsMenu, null);

  public MapLink zoomItem = new MapLink(fx.commonLabels[30], 4, 28, this.toolsMenu, null);

  public MapLink findItem = new MapLink(fx.commonLabels[31], 4, 25, this.toolsMenu, null);

  public MapLink downloadManagerItem = new MapLink(fx.commonLabels[32], 4, 61, this.downloadMenu, null);

  public MapLink downloadStatusItem = new MapLink(fx.commonLabels[33], 4, 62, this.downloadMenu, null);

  /**
   * Created on the first download-manager pick and reused afterwards, with its items reloaded on
   * each later pick.
   */
  public FileBrowser downloadManager;
  /**
   * Encloses refresh, back, forward, add-favorite, page switch, close page, top and bottom.
   */
  public MapLink navigationMenu = new MapLink(fx.commonLabels[34], 4, 2, null, "n");

  public MapLink refreshItem = new MapLink(fx.commonLabels[35], 3, 28, this.navigationMenu, null);

  public MapLink backItem = new MapLink(fx.commonLabels[36], 2, 29, this.navigationMenu, null);

  public MapLink forwardItem = new MapLink(fx.commonLabels[37], 2, 30, this.navigationMenu, null);

  public MapLink addFavoriteItem = new MapLink(fx.commonLabels[38], 4, 32, this.navigationMenu, null);

  public MapLink pageSwitchItem = new MapLink(fx.commonLabels[41], 4, 33, this.navigationMenu, null);

  public MapLink closePageItem = new MapLink(fx.commonLabels[42], 4, 34, this.navigationMenu, null);

  public MapLink topItem = new MapLink(fx.commonLabels[39], 4, 35, this.navigationMenu, null);

  public MapLink bottomItem = new MapLink(fx.commonLabels[40], 4, 36, this.navigationMenu, null);

  /**
   * Encloses start page, URL input, favorites, search, saved pages, network disk and help.
   */
  public MapLink openMenu = new MapLink(fx.commonLabels[43], 4, 1, null, "o");

  public MapLink startPageItem = new MapLink(fx.commonLabels[44], 4, 32, this.openMenu, null);

  public MapLink urlInputItem = new MapLink(fx.commonLabels[45], 4, 33, this.openMenu, null);

  public MapLink favoritesItem = new MapLink(fx.menuLabels[7], 4, 35, this.openMenu, null);

  public MapLink searchItem = new MapLink(fx.menuLabels[2], 4, 36, this.openMenu, null);

  public MapLink savedPagesItem = new MapLink(fx.commonLabels[50], 4, 42, this.openMenu, null);

  public MapLink networkDiskItem = new MapLink(fx.commonLabels[49], 4, 43, this.openMenu, null);

  public MapLink helpItem = new MapLink(fx.commonLabels[47], 4, 44, this.openMenu, null);

  /**
   * These items have no enclosing menu and are dispatched directly by identity.
   */
  public MapLink stopItem = new MapLink(fx.commonLabels[51], 4, 6, null, null);

  public MapLink selectItem = new MapLink(fx.commonLabels[52], 4, 6, null, null);

  public MapLink menuItem = new MapLink(fx.menuLabels[0], 4, 6, null, null);

  public MapLink cancelItem = new MapLink("Cancel", 4, 6, null, null);

  /**
   * Upload and download send POST requests whose params carry only a command name and, for upload,
   * the exported data.
   */
  public MapLink uploadFavoritesItem = new MapLink(fx.commonLabels[53], 4, 96, null, null);

  public MapLink downloadFavoritesItem = new MapLink(fx.commonLabels[54], 4, 95, null, null);

  /**
   * Created along with imageZoomList in showZoomList. They are set to null with it on cancel, or
   * after a confirm that sends a request.
   */
  public Command zoomConfirmCommand;
  public Command zoomCancelCommand;
  /**
   * The selected position, 0 to 4, is sent as the zoom parameter by requestFullImage.
   */
  public List imageZoomList;
  /**
   * Created once per instance, unlike the zoom, save and action commands, which are recreated
   * along with their dialogs.
   */
  private Command optionCancelCommand = new Command("Cancel", Command.CANCEL, 1);

  private Command optionConfirmCommand = new Command("Confirm", Command.OK, 1);

  /**
   * Rebuilt on every showOptionList call. Cancel and confirm both set it to null.
   */
  private List optionList;
  /**
   * Created lazily and kept between showings. A successful save or a cancel sets it to null
   * together with its two commands.
   */
  private TextBox saveNameBox;
  private Command saveConfirmCommand;
  private Command saveCancelCommand;
  /**
   * Replaced by a new Command each time showFindInput runs, so only the commands on the newest box
   * match in commandAction.
   */
  private Command textCancelCommand = new Command("Cancel", Command.CANCEL, 1);

  private Command textConfirmCommand = new Command("Confirm", Command.OK, 1);

  private TextBox textInputBox;
  /**
   * Static; loadColorPalette sets it from the current skin on every setupCurrentView call.
   */
  public static int[] colorPalette;
  private Command actionConfirmCommand;
  private Command actionCancelCommand;
  private List actionList;
  /**
   * Built once and refilled on every showing. Its final row is always a status line showing the
   * saved size.
   */
  private List savedPagesList;
  /**
   * All four saved-page commands are created once per instance and stay attached to the reused
   * list.
   */
  private Command savedPagesConfirmCommand = new Command("Confirm", Command.OK, 1);

  private Command savedPagesBackCommand = new Command("Back", Command.CANCEL, 2);

  private Command savedPagesDeleteCommand = new Command(fx.commonLabels[55], Command.OK, 2);

  private Command savedPagesDeleteAllCommand = new Command(fx.commonLabels[56], Command.OK, 3);

  /**
   * Each row holds an id string in column 0 and a name in column 1, read from
   * MapData.getNameTable. Deleting a row rebuilds the array one row shorter, and it becomes null
   * when none remain.
   */
  private String[][] savedPages;
  public String pendingUrl = "";

  public String pendingLink = "";
  public String lastUrl;
  public boolean ready = false;
  /**
   * Filled from storage by the constructor. closeBrowser writes it back and then sets the field to
   * null.
   */
  public Hashtable cacheTable = new Hashtable();

  public int cacheCount = 0;
  /**
   * Reset to 0 by the static initializer and by both static routines at the end of the class.
   */
  public static long lastGcTime;

  /**
   * Host names separated by '|' characters.
   */
  public String trustedHosts = "wap.monternet.com|wap.lt3g.com|wap.sina.com.cn|3g.sina.com|3g.qq.com|wap.qq.com|wap.tom.com";

  public CookieJar cookieJar = new CookieJar();

  public Vector history = new Vector();

  public String[] pageNames;

  public int retryCount = 0;
  public long lastActivity;

  static {
    // staticClinitSuperClone repeats these same two steps.
    MultiME.classLoaded("eh");
    lastGcTime = 0L;
  }

  /**
   * Only stores the display, loads the cache and reads the relay properties. currentView stays
   * null until setupCurrentView runs.
   */
  public BrowserController(FakeDisplay fakeDisplay)
  {
    display = fakeDisplay;
    // loadCache fills cacheTable and returns the count stored in cacheCount.
    this.cacheCount = Settings.loadCache(this.cacheTable);
    // The relay this copy uses: the suite's properties point it at a machine.
    if (fx.instance != null && fx.instance.getAppProperty("ZEPHYR-Relay") != null) {
      this.primaryServer = fx.instance.getAppProperty("ZEPHYR-Relay");
      this.backupServer = fx.instance.getAppProperty("ZEPHYR-Relay-Backup");
    }
  }

  /** After the settings changed: the views take them up again, anew when changed. */
  public final void applySettings(boolean changed) {
    // Both views are rebuilt with the given flag, but only the view current afterwards is laid out
    // again.
    applySettingsToViews(changed);
    this.currentView.relayout();
  }

  /**
   * Reapplies the settings to the current view alone, and never forces.
   */
  public final void refresh() {
    setupCurrentView(false);
  }

  /**
   * Settings.skin indexes Utils.palettes directly, so it has to stay within that array's bounds.
   */
  private void loadColorPalette() {
    colorPalette = Utils.palettes[Settings.skin];
  }

  /** Applies the settings to the current view and, if two views are open, to the other one as well. */
  public final void applySettingsToViews(boolean force) {
    setupCurrentView(force);
    // setupCurrentView only works on currentView, so the other view is swapped in for one call and
    // the original is restored afterwards.
    BrowserPage previousView = this.currentView;
    // A single open page leaves one of the two slots null, and the second setup call is then
    // skipped.
    if ((this.spareView != null) && (this.backView != null)) {
      if (this.currentView == this.backView)
        this.currentView = this.spareView;
      else {
        this.currentView = this.backView;
      }
      setupCurrentView(force);
    }
    // Restored even when no swap took place; in that case it assigns the same object back.
    this.currentView = previousView;
  }

  /**
   * Creates the page if none exists, then pushes every stored setting into it: screen mode, theme,
   * palette, back-list size, font, line spacing, key codes and history entries. It ends with menu
   * state 1. The force flag reaches only currentView.setup. The theme and palette are static, so
   * they are reloaded on every call.
   */
  public final void setupCurrentView(boolean force) {
    if (this.currentView == null) {
      this.currentView = new BrowserPage(this, Settings.fullScreen);
    }
    this.currentView.setFullScreenMode(Settings.fullScreen);
    this.currentView.applySettings();
    Utils.theme = Settings.loadTheme();
    loadColorPalette();
    // Reallocates the back list only when the count or the list size no longer matches, so
    // repeated refreshes keep the existing list.
    if ((Settings.backListSize != this.currentView.backListSize) || (this.currentView.backList == null) || (this.currentView.backList.length != Settings.backListSize)) {
      this.currentView.setBackListSize(Settings.backListSize);
    }
    // fontSize 1 gives medium, 2 gives large, and any other value gives small.
    int size = Font.SIZE_SMALL;
    if (Settings.fontSize == 1)
      size = Font.SIZE_MEDIUM;
    else if (Settings.fontSize == 2) {
      size = Font.SIZE_LARGE;
    }
    this.currentView.font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, size);
    // compactLayout 1 sets the spacing to 6. Any other value keeps the spacing the view already
    // had, so switching compact mode off does not restore an earlier value here.
    this.currentView.lineSpacing = (Settings.compactLayout == 1 ? 6 : this.currentView.lineSpacing);
    // A new KeyMapCanvas is built only to read its keyCodes array. The page keeps a reference to
    // that array, not a copy of it.
    KeyMapCanvas keyMapCanvas = new KeyMapCanvas();
    this.currentView.keyCodes = keyMapCanvas.keyCodes;
    // Font, spacing and key codes are assigned before setup, so setup runs with the new values.
    this.currentView.setup(force);
    this.currentView.busy = false;
    this.currentView.prepare();
    // History is reread from Settings on every setup. The 'hist/' links in handleCommand index the
    // array produced here.
    String historyData = Settings.readHistory();
    this.currentView.historyEntries = BookmarkRecord.parseAll(historyData);
    // showStartPage is called with true here, while activatePage passes false.
    if (this.currentView.page.isBlank())
      this.currentView.showStartPage(true);
    this.currentView.setMenuState(1);
  }

  /**
   * Used by openSecondaryView for a freshly built page. It sets the page as current, fills it with
   * the start page, redraws it, and sets it as current again.
   */
  public final void activatePage()
  {
    display.setCurrent(this.currentView);
    this.currentView.showStartPage(false);
    this.currentView.refreshDisplay();
    display.setCurrent(this.currentView);
  }

  /** Handles an internal command link; only the part after the first ':' is used. */
  public final void handleCommand(String link) {
    // A link with no ':' gives an indexOf of -1, so the whole link is used. For example,
    // 'cmd:Hist/2' becomes 'Hist/2' and then 'hist/2'.
    String command = link.substring(link.indexOf(":") + 1);
    // Lowercasing makes the matching case-insensitive, but it also lowercases any argument, such
    // as the number after 'tel/'.
    command = command.toLowerCase();
    if (command.equals("urlinput")) {
      dispatchMenuItem(this.urlInputItem, this.currentView);
    } else if ((command.equals("signup_subs")) || (command.equals("retrieve_password"))) {
      this.currentView.params = new Param[1];
      this.currentView.params[0] = new Param("command", command);
      this.currentView.submitCommand();
    } else if (command.equals("fav")) {
      dispatchMenuItem(this.favoritesItem, this.currentView);
    } else if (command.startsWith("hist/")) {
      int slash = command.indexOf("/");
      if (slash < 0) {
        return;
      }
      String entryText = command.substring(slash + 1);
      if ((entryText == null) || (entryText.length() <= 0))
        return;
      // For example, 'hist/2' reloads historyEntries[2] with every field of that record. Indexes
      // out of range and null entries are ignored.
      int index = Utils.parseInt(entryText.trim());
      if (index >= 0 && index < this.currentView.historyEntries.length && this.currentView.historyEntries[index] != null)
        this.currentView.loadPage(this.currentView.historyEntries[index].url, this.currentView.historyEntries[index].method, this.currentView.historyEntries[index].referer, this.currentView.historyEntries[index].parameters, this.currentView.historyEntries[index].postData, this.currentView.historyEntries[index].cached, this.currentView.historyEntries[index].secure, true, false, false, this.currentView.historyEntries[index].attributes, this.currentView.historyEntries[index].direct);
    }
    else if (command.startsWith("startpage")) {
      dispatchMenuItem(this.startPageItem, this.currentView);
    } else if (command.startsWith("quit")) {
      dispatchMenuItem(this.exitItem, this.currentView);
    } else if (command.startsWith("refresh")) {
      dispatchMenuItem(this.refreshItem, this.currentView);
    } else if (command.startsWith("back")) {
      dispatchMenuItem(this.backItem, this.currentView);
    } else if (command.startsWith("forward")) {
      dispatchMenuItem(this.forwardItem, this.currentView);
    } else if (command.startsWith("tel/")) {
      int slash = command.indexOf("/");
      if (slash < 0) {
        return;
      }
      // For example, 'tel/12345' passes '12345' to callNumber, after which the menu is closed.
      String number = command.substring(slash + 1);
      this.currentView.callNumber(number);
      this.currentView.setMenuState(1);
    }
    else if (command.startsWith("friend")) {
      this.currentView.openFriends();
    } else if (command.equals("mdisk")) {
      dispatchMenuItem(this.networkDiskItem, this.currentView);
    } else if (command.equals("settings")) {
      dispatchMenuItem(this.preferencesItem, this.currentView);
    }
  }

  /**
   * Resets the idle time, then compares the item by identity against two separate if-chains. The
   * second chain is always tested, but no item field appears in both chains, so at most one action
   * fires, apart from the start-5 case. An OutOfMemoryError from any branch is caught and dropped,
   * which leaves the screen as it was.
   */
  public final void dispatchMenuItem(MapLink item, Displayable source)
  {
    try {
      this.currentView.setIdleTime(0L);
      int start = item.start;
      // An item whose start is 5 is looked up by name in the page's menuLinks table to get a base
      // URL.
      if (start == 5) {
        this.currentView.setMenuState(1);
        String baseUrl = (String)this.currentView.page.menuLinks.get(item.name);
        String targetUrl;
        // A base that does not start with 'para' gets the encoded current link appended. A base
        // that does start with it gets page.url appended unencoded, so 'para=' plus page URL 'x'
        // gives 'para=x'.
        if (!baseUrl.startsWith("para"))
          targetUrl = baseUrl + Utils.encode(this.currentView.getLinkUrl());
        else
          targetUrl = baseUrl + this.currentView.page.url;
        this.currentView.openUrl(targetUrl, false);
      }
      else if (item == this.confirmItem) {
        display.setCurrent(this.currentView);
        if (this.tempView != null) this.tempView.release();
        this.tempView = null;
      } else if (item == this.menuItem) {
        // menuItem sets menu state 2 and soft keys 1. cancelItem below sets the reverse pair, menu
        // state 1 and soft keys 2.
        this.currentView.setMenuState(2);
        this.currentView.setSoftKeys(1);
      } else if (item == this.cancelItem) {
        this.currentView.setMenuState(1);
        this.currentView.setSoftKeys(2);
      } else if (item == this.selectItem) {
        // This item acts like pressing '5'.
        this.currentView.handleKey(Canvas.KEY_NUM5, -1);
      } else if (item == this.urlInputItem) {
        // The form gets the page and the shared display. menuBar.mode is then set to 2 for as long
        // as the form is up.
        UrlInputForm urlInputForm = new UrlInputForm(this.currentView, display);
        display.setCurrent(urlInputForm);
        this.currentView.menuBar.mode = 2;
      } else if (item == this.stopItem) {
        this.currentView.stopLoading();
        this.currentView.setMenuState(1);
      } else if (item == this.exitItem) {
        // After closeBrowser, both currentView and cacheTable are null. The exit call follows, and
        // the later comparisons in the second chain only compare the item, so no further work
        // runs.
        closeBrowser();
        fx.exitApp(true);
      } else if (item == this.downloadFavoritesItem) {
        downloadFavorites();
      } else if (item == this.uploadFavoritesItem) {
        uploadFavorites();
      } else if (item == this.addFavoriteItem) {
        showAddFavorite();
      } else if (item == this.favoritesItem) {
        display.setCurrent(new EntryListCanvas(this.currentView, display, fx.menuLabels[7]));
        this.currentView.setMenuState(1);
      } else if (item == this.searchItem) {
        this.currentView.search();
      } else if (item == this.refreshItem) {
        refreshPage();
      } else if (item == this.backItem) {
        this.currentView.setMenuState(1);
        this.currentView.goHistory(-1);
      } else if (item == this.forwardItem) {
        this.currentView.setMenuState(1);
        this.currentView.goHistory(1);
      } else if (item == this.preferencesItem) {
        display.setCurrent(new SettingsForm(display, this.currentView, false));
        this.currentView.setMenuState(1);
      } else if (item == this.pageSwitchItem) {
        this.currentView.setMenuState(1);
        openSecondaryView();
      } else if (item == this.closePageItem) {
        this.currentView.setMenuState(1);
        closeSecondaryView();
      }
      // The second chain starts here. It is evaluated even after a match in the first chain, and
      // it relies on the two chains sharing no items.
      if (item == this.downloadManagerItem) {
        this.currentView.setMenuState(1);
        if (this.downloadManager == null)
          this.downloadManager = new FileBrowser(display, this.currentView, this.currentView);
        else
          this.downloadManager.reloadItems();
      }
      else if (item == this.downloadStatusItem) {
        this.currentView.setMenuState(1);
        // The download form is shown only if it exists and is not already on screen.
        if ((this.currentView.downForm != null) && (!this.currentView.downForm.isShown()))
          display.setCurrent(this.currentView.downForm);
      }
      else if (item == this.downloadItem) {
        downloadLink();
      } else if (item == this.startPageItem) {
        this.currentView.setMenuState(1);
        this.currentView.showStartPage(false);
      } else if (item == this.savedPagesItem) {
        showSavedPages();
        this.currentView.setMenuState(1);
      } else if (item == this.zoomItem)
        showZoomList();
      else if (item == this.findItem)
        showFindInput();
      else if (item == this.copyTextItem)
        copyCurrentField(0);
      else if (item == this.copyLinkItem)
        copyCurrentField(1);
      else if (item == this.copyScreenItem)
        copyCurrentField(2);
      else if (item == this.copyPageItem)
        copyCurrentField(3);
      else if (item == this.copyPageUrlItem)
        copyCurrentField(4);
      else if (item == this.copyImageItem)
        copyCurrentField(5);
      else if (item == this.clipboardItem) {
        display.setCurrent(new ItemListScreen(display, this.currentView, null));
        this.currentView.setMenuState(1);
      } else if (item == this.callItem) {
        this.currentView.callNumber("");
        this.currentView.setMenuState(1);
      } else if (item == this.smsItem) {
        this.currentView.sendSms();
        this.currentView.setMenuState(1);
      } else if (item == this.fileViewItem) {
        this.currentView.setMenuState(1);
        new FileView(display, this.currentView, this.currentView, false);
      } else if (item == this.backgroundItem) {
        display.setCurrent(null);
      } else if (item == this.rotateItem)
        rotateScreen();
      else if (item == this.optionListItem)
        showOptionList();
      else if (item == this.shortcutsItem) {
        display.setCurrent(new KeyMapCanvas(display, this.currentView));
        this.currentView.setMenuState(1);
      } else if (item == this.pageInfoItem) {
        showPageInfo();
      } else if (item == this.clearVisitedItem) {
        clearVisited();
      } else if (item == this.clearTrafficItem) {
        clearTraffic();
      } else if (item == this.clearCacheItem) {
        clearCache();
      } else if (item == this.clearInputHistoryItem) {
        clearInputHistory();
      } else if (item == this.clearCookiesItem) {
        clearCookies();
      } else if (item == this.clearAllItem) {
        // Runs in order: visited pages, traffic, cache, input history.
        clearVisited();
        clearTraffic();
        clearCache();
        clearInputHistory();
      } else if (item == this.mmsItem) {
        this.currentView.sendMms();
      } else if (item == this.emailItem)
        this.currentView.sendEmail();
      else if (item == this.saveToItem) {
        saveSelection();
      } else if (item == this.savePageItem)
        showSaveNameInput();
      else if (item == this.networkDiskItem) {
        // The relay's network disk, listed into the picker; a file chosen there is opened.
        this.currentView.setMenuState(1);
        display.setCurrent(new MenuCanvas(display, this.currentView, null));
        this.currentView.listDisk();
      } else if (item == this.helpItem) {
        this.currentView.setMenuState(1);
        this.currentView.showHelp();
      } else if ((item == this.topItem) || (item == this.bottomItem)) {
        this.currentView.setMenuState(1);
        // Top scrolls to offset 0 and bottom scrolls to page.height.
        this.currentView.scrollTo(item == this.topItem ? 0 : this.currentView.page.height);
      }
    }
    catch (OutOfMemoryError error)
    {
    }
  }

  /** "Page info". */
  private void showPageInfo() {
    this.currentView.showPageInfo();
  }

  /**
   * Flips the orientation and restores the saved offsets before relaying out, so that the new
   * layout starts from them. It then scrolls back to the page's stored scroll offset and redraws.
   */
  private void rotateScreen() {
    this.currentView.rotated = (!this.currentView.rotated);
    this.currentView.offsetX = this.currentView.savedOffsetX;
    this.currentView.offsetY = this.currentView.savedOffsetY;
    this.currentView.relayout();
    this.currentView.setMenuState(1);
    this.currentView.scrollTo(this.currentView.page.scrollOffset);
    this.currentView.updateView();
  }

  private void showOptionList()
  {
    this.currentView.setMenuState(1);
    // Built fresh on every call with five entries, and preselected from the stored imageQuality.
    this.optionList = new List(fx.commonLabels[59], List.EXCLUSIVE);
    this.optionList.append(fx.commonLabels[60], null);
    this.optionList.append(fx.commonLabels[61], null);
    this.optionList.append(fx.commonLabels[62], null);
    this.optionList.append(fx.commonLabels[63], null);
    this.optionList.append(fx.commonLabels[64], null);
    // The list has five entries, so imageQuality must be 0 to 4 or setSelectedIndex throws.
    this.optionList.setSelectedIndex(Settings.imageQuality, true);
    this.optionList.addCommand(this.optionCancelCommand);
    this.optionList.addCommand(this.optionConfirmCommand);
    this.optionList.setCommandListener(this);
    display.setCurrent(this.optionList);
  }

  private void showSaveNameInput()
  {
    this.currentView.setMenuState(1);
    // The box and its commands are created only on the first call, or again after a save or cancel
    // has dropped them.
    if (this.saveNameBox == null) {
      // The text is limited to 35 characters. The same box supplies the name used by savePage.
      this.saveNameBox = new TextBox(fx.commonLabels[29], "", 35, TextField.ANY);

      this.saveConfirmCommand = new Command("Confirm", Command.OK, 1);

      this.saveCancelCommand = new Command("Cancel", Command.CANCEL, 1);

      this.saveNameBox.addCommand(this.saveConfirmCommand);
      this.saveNameBox.addCommand(this.saveCancelCommand);
      this.saveNameBox.setCommandListener(this);
    }
    display.setCurrent(this.saveNameBox);
  }

  /**
   * Closes the menu and, when no page, link or image URL exists, shows an alert and stops.
   */
  private void saveSelection() {
    this.currentView.setMenuState(1);
    String imageUrl = this.currentView.getImageUrl();
    String linkUrl = this.currentView.getLinkUrl();
    String pageUrl = this.currentView.page.url;
    if ((imageUrl == null) && (linkUrl == null) && (pageUrl == null)) {
      Utils.showAlert(display, fx.commonLabels[65], this.currentView);
      return;
    }
    this.currentView.params = new Param[5];
    this.currentView.params[0] = new Param("command", "saveto");
    int count = 1;
    if ((pageUrl != null) && (pageUrl.length() > 0))
      this.currentView.params[(count++)] = new Param("page_url", pageUrl);
    if ((linkUrl != null) && (linkUrl.length() > 0))
      this.currentView.params[(count++)] = new Param("link_url", linkUrl);
    if ((imageUrl != null) && (imageUrl.length() > 0))
      this.currentView.params[count] = new Param("img_url", imageUrl);
    // A null URL is passed, so the request is described entirely by the params built above.
    this.currentView.loadPage(null, null, null, this.currentView.params, null, false, true, true, false, false, null, false);

    display.setCurrent(this.currentView);
  }

  private void showFindInput() {
    this.currentView.setMenuState(1);
    // A new box and new commands are made on every call. This drops any text the user entered
    // before.
    this.textInputBox = new TextBox("", "", 100, TextField.ANY);

    this.textCancelCommand = new Command("Cancel", Command.CANCEL, 1);

    this.textConfirmCommand = new Command("Confirm", Command.OK, 1);

    this.textInputBox.addCommand(this.textCancelCommand);
    this.textInputBox.addCommand(this.textConfirmCommand);
    this.textInputBox.setCommandListener(this);
    display.setCurrent(this.textInputBox);
  }

  private void showZoomList() {
    this.currentView.setMenuState(1);
    String imageUrl;
    if ((((imageUrl = this.currentView.getImageUrl()) == null) || (imageUrl.length() == 0))) {
      return;
    }
    // Once built, the list is reused until a cancel, or a confirm that sends a request, sets it to
    // null.
    if (this.imageZoomList == null)
    {
      this.imageZoomList = new List(fx.commonLabels[30], List.EXCLUSIVE);
      // The labels are the digits 1 to 5, each followed by the same suffix. Position 0 to 4 later
      // becomes the zoom value.
      String[] zoomLabels = { "1" + fx.commonLabels[66], "2" + fx.commonLabels[66], "3" + fx.commonLabels[66], "4" + fx.commonLabels[66], "5" + fx.commonLabels[66] };

      this.imageZoomList.append(zoomLabels[0], null);
      this.imageZoomList.append(zoomLabels[1], null);
      this.imageZoomList.append(zoomLabels[2], null);
      this.imageZoomList.append(zoomLabels[3], null);
      this.imageZoomList.append(zoomLabels[4], null);
      // The second entry is preselected, so confirming without moving the selection sends zoom 1.
      this.imageZoomList.setSelectedIndex(1, true);
      this.zoomCancelCommand = new Command("Cancel", Command.CANCEL, 1);

      this.zoomConfirmCommand = new Command("Confirm", Command.OK, 1);

      this.imageZoomList.addCommand(this.zoomConfirmCommand);
      this.imageZoomList.addCommand(this.zoomCancelCommand);
      this.imageZoomList.setCommandListener(this);
    }
    display.setCurrent(this.imageZoomList);
  }

  /**
   * Prefers the image URL and falls back to the link URL. When neither is present, it shows an
   * alert and returns.
   */
  private void downloadLink() {
    String url;
    this.currentView.setMenuState(1);
    if (((url = this.currentView.getImageUrl()) == null) || (url.length() == 0))
      url = this.currentView.getLinkUrl();
    if ((url == null) || (url.length() == 0)) {
      Utils.showAlert(display, fx.commonLabels[67], this.currentView);
      return;
    }
    int hashIndex;
    // Drops the fragment: 'a/b.jpg#top' becomes 'a/b.jpg'.
    if ((hashIndex = url.indexOf('#')) != -1)
      url = url.substring(0, hashIndex);
    // Addresses with this scheme are refused with an alert.
    if (url.startsWith("nemo://")) {
      Utils.showAlert(display, fx.commonLabels[68], this.currentView);
      return;
    }
    // Download type "Bootloading the embedded browser": the phone's own browser gets the address.
    if (Settings.downloadType == 1) {
      Utils.showAlert(display, fx.parserMessages[22], this.currentView);
      try {
        this.currentView.toPhone(url);
      } catch (Exception e) {
        Utils.showAlert(display, fx.parserMessages[14], this.currentView);
      }
      return;
    }
    // For a page loaded directly, the file is fetched by a FileView given the URL and the page
    // URL. Otherwise, a download command with url and ref params goes through submitCommand.
    if (this.currentView.page.request.direct) {
      new FileView(display, this.currentView, this.currentView, true).setSource(url, this.currentView.page.url);
    } else {
      this.currentView.params = new Param[3];
      this.currentView.params[0] = new Param("command", "download");
      this.currentView.params[1] = new Param("url", url);
      this.currentView.params[2] = new Param("ref", this.currentView.page.url);
      this.currentView.setMenuState(1);
      this.currentView.submitCommand();
    }
  }

  /**
   * Closes the page being shown and keeps the other one. If backView is current, spareView
   * survives; otherwise backView survives. With fewer than two pages open it does nothing.
   */
  private void closeSecondaryView()
  {
    if ((this.spareView == null) || (this.backView == null))
      return;
    if (this.backView == this.currentView) {
      this.currentView = this.spareView;
      this.backView.stopLoading();
      this.backView.release();
      this.backView.clear(false, true);
      this.backView = null;
    } else {
      this.currentView = this.backView;
      this.spareView.stopLoading();
      this.spareView.release();
      this.spareView.clear(false, true);
    }
    // Returns to the one-page state, where spareView is null and backView equals currentView.
    this.spareView = null;
    this.backView = this.currentView;
    this.currentView.activate();
    this.currentView.setPaused(false);
    display.setCurrent(this.currentView);
    this.currentView.updateView();
  }

  /**
   * With two pages open, it switches to the one not shown. With one page, it parks the current
   * page as backView and builds a second page as spareView.
   */
  private void openSecondaryView() {
    if (this.spareView != null) {
      if (this.backView == this.currentView)
        this.currentView = this.spareView;
      else
        this.currentView = this.backView;
    }
    else
    {
      // The page being parked is given an idle time of 12000.
      this.currentView.setIdleTime(12000L);

      this.backView = this.currentView;
      // Setting currentView to null makes setupCurrentView construct a new BrowserPage instead of
      // reconfiguring the parked one.
      this.currentView = null;
      setupCurrentView(false);
      // If no page was created, the parked page is reused, and both slots then hold the same
      // object.
      if (this.currentView == null)
        this.currentView = this.backView;
      this.spareView = this.currentView;
      activatePage();
    }

    this.currentView.activate();
    this.currentView.setPaused(false);
    display.setCurrent(this.currentView);
    this.currentView.updateView();
  }

  /**
   * Checks the page's request first. When that request has no params and either no URL or a
   * home-page URL, it falls back to lastRecord and applies the same test. For example, a request
   * with null url and params but a lastRecord with a URL gives true.
   */
  private boolean hasPendingPage() {
    BookmarkRecord record;
    if ((record = this.currentView.page.request) == null)
      return false;
    if ((record.parameters == null) && ((record.url == null) || (record.isHomePage())))
      if ((record = this.currentView.lastRecord) == null)
        return false;
    if ((record.parameters == null) && ((record.url == null) || (record.isHomePage())))
      return false;

    return true;
  }

  private void refreshPage() {
    this.currentView.setMenuState(1);
    if (hasPendingPage())
    {
      BookmarkRecord record;
      // Repeats the selection made in hasPendingPage, so that the same record is used for the
      // reload.
      if ((record = this.currentView.page.request) == null || (record.parameters == null && (record.url == null || record.isHomePage())))
        record = this.currentView.lastRecord;
      // Reloads from the page's own record and keeps the scroll position through page.scrollOffset.
      if (!record.isHomePage()) {
        this.currentView.prepareReload();
        this.currentView.openAt(record.url, record.method, record.referer, record.parameters, record.postData, false, record.secure, false, false, true, this.currentView.page.scrollOffset, record.attributes, record.direct);
      }
    }
  }

  /**
   * Opens the bookmark form prefilled with the page title and URL. A page without a URL only
   * closes the menu.
   */
  private void showAddFavorite()
  {
    this.currentView.setMenuState(1);
    if (this.currentView.page.url == null || this.currentView.page.url.length() == 0)
      return;
    // The direct flag of the page's request is passed along, so the saved favorite keeps it.
    boolean direct = this.currentView.page.request.direct;
    BookmarkEditForm editForm = new BookmarkEditForm(display, fx.favoriteLabels[1], this.currentView.page.title, this.currentView.page.url, "", direct, null, this.currentView, -1);

    display.setCurrent(editForm);
  }

  private void uploadFavorites() {
    this.currentView.setMenuState(1);
    String favoriteData;
    // Exports the favorites to a single string. When that string is null or empty, an alert is
    // shown and nothing is sent.
    if ((favoriteData = Settings.exportFavorites()) == null || favoriteData.length() == 0) {
      Utils.showAlert(display, fx.commonLabels[70], this.currentView);
      return;
    }
    this.currentView.params = new Param[2];
    this.currentView.params[0] = new Param("command", "uploadFavo");

    this.currentView.params[1] = new Param("favoData", favoriteData);

    // A POST with an empty URL: the params carry the command and the exported data.
    this.currentView.openAt("", "POST", null, this.currentView.params, null, false, true, false, false, false, 1, null, false);
  }

  /**
   * Sends only the command name. The answer is handled as a normal page load.
   */
  private void downloadFavorites()
  {
    this.currentView.setMenuState(1);
    this.currentView.params = new Param[1];
    this.currentView.params[0] = new Param("command", "downloadFavo");
    this.currentView.openAt("", "POST", null, this.currentView.params, null, false, true, false, false, false, 1, null, false);
  }

  /**
   * MultiME.previewCommandAction handles the command first and can consume it. After that,
   * commands are matched by identity against the fields of each dialog. Dialogs dropped after use
   * have null command fields, so their old commands no longer match anything.
   */
  public final void commandAction(Command command, Displayable displayable)
  {
    if (MultiME.previewCommandAction(this, command, displayable)) {
      return;
    }
    // This check matters because, without it, a null command would equal any dialog command field
    // that is currently null.
    if (command == null)
      return;
    if (command == this.zoomCancelCommand) {
      display.setCurrent(this.currentView);
      this.imageZoomList = null;
      this.zoomConfirmCommand = (this.zoomCancelCommand = null);
    } else if (command == this.zoomConfirmCommand) {
      requestFullImage();
    }
    else if ((command == this.actionConfirmCommand) && (this.actionList == displayable)) {
      // The selected position 0 to 5 maps straight onto copyCurrentField, because showActionList
      // appends its entries in that order.
      copyCurrentField(this.actionList.getSelectedIndex());
      this.actionConfirmCommand = (this.actionCancelCommand = null);
      this.actionList = null;
      System.gc();
    }
    else if (command == this.actionCancelCommand) {
      display.setCurrent(this.currentView);
      this.actionConfirmCommand = (this.actionCancelCommand = null);
      this.actionList = null;
      System.gc();
    }
    else if (command == this.textConfirmCommand) {
      // A blank entry shows an alert instead of searching.
      findEnteredText();
    } else if (command == this.textCancelCommand)
      display.setCurrent(this.currentView);
    else if (command == this.optionCancelCommand) {
      display.setCurrent(this.currentView);
      this.optionList = null;
    } else if (command == this.optionConfirmCommand) {
      applyOption();
    }
    else if (command == this.saveConfirmCommand) {
      savePage();
    } else if (command == this.saveCancelCommand) {
      display.setCurrent(this.currentView);
      this.saveNameBox = null;
      this.saveConfirmCommand = (this.saveCancelCommand = null);
    }
    else if (command == this.savedPagesConfirmCommand) {
      this.currentView.setMenuState(1);
      openSavedPage();
    } else if (command == this.savedPagesBackCommand) {
      this.currentView.setMenuState(1);
      display.setCurrent(this.currentView);
    }
    else if (command == this.savedPagesDeleteAllCommand) {
      clearSavedPages();
    }
    else if (command == this.savedPagesDeleteCommand) {
      this.currentView.setMenuState(1);
      deleteSavedPage();
    }
  }

  private void copyCurrentField(int field)
  {
    String text = "";
    // Field numbers outside 0 to 5, like getters returning null or "", leave no text, and
    // copyToClipboard then shows its empty message and stops.
    switch (field) {
    case 0:
      text = this.currentView.getText();
      break;
    case 1:
      text = this.currentView.getLinkUrl();
      break;
    case 2:
      text = this.currentView.getTitle();
      break;
    case 3:
      text = this.currentView.getPageText();
      break;
    case 4:
      text = this.currentView.page.url;
      break;
    case 5:
      text = this.currentView.getImageUrl();
      break;
    }
    copyToClipboard(text, this.currentView);
    this.currentView.setMenuState(1);
  }

  private void findEnteredText()
  {
    String text;
    // Searches from position 0 for the trimmed text, then returns to the page.
    if (((text = this.textInputBox.getString().trim()) != null) && (text.length() > 0)) {
      this.currentView.findText(text, 0);
      display.setCurrent(this.currentView);
      return;
    }
    Utils.showAlert(display, fx.commonLabels[71], null);
  }

  private void savePage()
  {
    // The page writes itself into a new MapData, which is stored under the trimmed name from the
    // box.
    MapData saved = new MapData();
    this.currentView.writeTo(saved);
    String name = this.saveNameBox.getString();
    saved.save(name.trim());
    Utils.showAlert(display, fx.commonLabels[72], this.currentView);
    this.currentView.refreshDisplay();
    // The box is dropped after saving, so the next showSaveNameInput starts with an empty one.
    this.saveNameBox = null;
    this.saveConfirmCommand = (this.saveCancelCommand = null);
  }

  private void openSavedPage() {
    int selected = this.savedPagesList.getSelectedIndex();
    // the last list entry is the status line, not a saved page
    if (this.savedPagesList.size() - 1 == selected)
      return;
    int id;
    // The list position indexes savedPages directly, so both must keep one row per entry in
    // the same order. Only ids above 0 are loaded.
    if ((id = Utils.parseInt(this.savedPages[selected][0])) > 0) {
      MapData saved;
      (saved = new MapData()).load(id);
      this.currentView.readFrom(saved);
      this.currentView.updateView();
      display.setCurrent(this.currentView);
    }
  }

  private void deleteSavedPage() {
    // Picking the status line does nothing.
    int selected = this.savedPagesList.getSelectedIndex();
    if (this.savedPagesList.size() - 1 == selected)
      return;
    int id;
    if ((id = Utils.parseInt(this.savedPages[selected][0])) > 0) {
      Settings.deleteSavedPage(id);
      // The status line is updated with the new saved size, and then the selected row is removed.
      this.savedPagesList.set(this.savedPagesList.size() - 1, fx.commonLabels[73] + Settings.readSavedSize(), null);

      this.savedPagesList.delete(selected);
      // Copies every row except the selected one, so the array stays aligned with the list. For
      // example, rows a, b, c with index 1 deleted give a, c. When one row was left, the array
      // becomes null.
      if (this.savedPages.length > 1) {
        String[][] remaining = new String[this.savedPages.length - 1][2];
        int k = 0;
        for (int m = 0; m < this.savedPages.length; m++)
          if (m != selected) {
            remaining[k][0] = this.savedPages[m][0];
            remaining[k][1] = this.savedPages[m][1];
            k++;
          }
        this.savedPages = remaining;
      } else {
        this.savedPages = null;
      }
    }
  }

  private void clearSavedPages()
  {
    Settings.clearSavedPages();
    // The list now holds only the status line, which openSavedPage and deleteSavedPage skip, so the
    // null array is never indexed.
    this.savedPages = null;
    Utils.prepareList(this.savedPagesList);

    this.savedPagesList.append(fx.commonLabels[73] + Settings.readSavedSize(), null);

    System.gc();
  }

  private void showSavedPages() {
    if (this.savedPagesList == null) {
      // Built once. The confirm command is also the select command, so picking a row opens that
      // saved page.
      this.savedPagesList = new List(fx.commonLabels[74], List.IMPLICIT);
      this.savedPagesList.addCommand(this.savedPagesConfirmCommand);
      this.savedPagesList.addCommand(this.savedPagesBackCommand);
      this.savedPagesList.addCommand(this.savedPagesDeleteCommand);
      this.savedPagesList.addCommand(this.savedPagesDeleteAllCommand);
      this.savedPagesList.setCommandListener(this);
      this.savedPagesList.setSelectCommand(this.savedPagesConfirmCommand);
    }
    MapData saved = new MapData();
    // The name table is read again on every showing, and the list is refilled from it.
    this.savedPages = saved.getNameTable();
    Utils.prepareList(this.savedPagesList);
    for (int i = 0; i < this.savedPages.length; i++) {
      String name;
      if ((name = this.savedPages[i][1]) != null) {
        this.savedPagesList.append(name, null);
      }
    }
    // Appended last; the saved-page handlers rely on the status line being the final row.
    this.savedPagesList.append(fx.commonLabels[73] + saved.savedSize, null);

    display.setCurrent(this.savedPagesList);
  }

  private void requestFullImage()
  {
    String imageUrl = this.currentView.getImageUrl();
    // The selected position, 0 to 4, goes into the zoom param. Without an image URL nothing is
    // sent and the list stays on screen.
    int zoom = this.imageZoomList.getSelectedIndex();
    if ((imageUrl != null) && (imageUrl.length() > 0)) {
      this.currentView.params = new Param[3];
      this.currentView.params[0] = new Param("command", "fullimg");
      this.currentView.params[1] = new Param("url", imageUrl);
      this.currentView.params[2] = new Param("zoom", String.valueOf(zoom));
      this.currentView.submitCommand();
      display.setCurrent(this.currentView);
      // Dropping the list means the next showZoomList builds a new one with the second entry
      // preselected again.
      this.imageZoomList = null;
      this.zoomConfirmCommand = (this.zoomCancelCommand = null);
    }
  }

  private void applyOption()
  {
    // The selected position becomes imageQuality, 0 to 4, and is saved. The alert names the chosen
    // entry.
    Settings.imageQuality = this.optionList.getSelectedIndex();
    Settings.save();
    Utils.showAlert(display, fx.commonLabels[75] + this.optionList.getString(Settings.imageQuality), this.currentView);

    // showOptionList rebuilds the list and preselects the value saved here.
    this.optionList = null;
  }

  /** "Visited history": the pages visited, listed on the start page, are forgotten. */
  private void clearVisited() {
    Settings.clearHistory();
    this.currentView.forgetVisited();
    this.currentView.setMenuState(1);
  }

  /** "Traffic info": the bytes counted are set back to none. */
  private void clearTraffic()
  {
    this.currentView.traffic = 0;
    this.currentView.setMenuState(1);
  }

  /**
   * Resets and clears every page that exists. currentView is usually the same object as one of the
   * other two, so it can be cleared twice.
   */
  private void clearCache()
  {
    if (this.spareView != null) {
      this.spareView.reset();
      this.spareView.clear(true, true);
    }
    if (this.backView != null) {
      this.backView.reset();
      this.backView.clear(true, true);
    }
    // The menu is closed on the current page after every page has been cleared.
    if (this.currentView != null) {
      this.currentView.reset();
      this.currentView.clear(true, true);
    }
    this.currentView.setMenuState(1);
  }

  /** "Input history": the URLs typed into "Enter URL" are forgotten. */
  private void clearInputHistory() {
    Settings.saveTypedUrls("");
    this.currentView.setMenuState(1);
  }

  /** "Clear Cookies": the phone's cookies, and those the relay keeps for it (delck). */
  private void clearCookies() {
    this.currentView.resetCookies();
    this.currentView.params = new Param[1];
    this.currentView.params[0] = new Param("command", "delck");
    this.currentView.submitCommand();
    display.setCurrent(this.currentView);
  }

  /**
   * Clears the page, saves its state, drops its menu bar and releases it. It then stores the
   * cache, empties it, and destroys the page.
   */
  private void closeBrowser() {
    this.currentView.clear(true, true);
    this.currentView.saveState();
    this.currentView.menuBar = null;
    this.currentView.release();
    // The cache is stored before the table is emptied; in the reverse order an empty table would
    // be written.
    Settings.saveCache(this.cacheTable);
    this.cacheTable.clear();
    this.cacheTable = null;
    this.currentView.destroy();
    this.currentView = null;
  }

  /**
   * Shows the message through Utils.showTimedAlert with a timeout value of 3000, then moves to the
   * given screen.
   */
  public final void showMessage(String message, Displayable next) {
    Utils.showTimedAlert(display, message, next, 3000);
  }

  /**
   * Six entries in the order of copyCurrentField cases 0 to 5. The list is built once and dropped
   * after confirm or cancel.
   */
  public final void showActionList() {
    if (this.actionList == null) {
      this.actionList = new List(fx.commonLabels[13], List.IMPLICIT);

      this.actionConfirmCommand = new Command("Confirm", Command.OK, 1);

      this.actionCancelCommand = new Command("Cancel", Command.CANCEL, 1);

      this.actionList.addCommand(this.actionConfirmCommand);
      this.actionList.addCommand(this.actionCancelCommand);
      this.actionList.setCommandListener(this);
      this.actionList.append(fx.commonLabels[14], null);
      this.actionList.append(fx.commonLabels[15], null);
      this.actionList.append(fx.commonLabels[16], null);
      this.actionList.append(fx.commonLabels[17], null);
      this.actionList.append(fx.menuLabels[32], null);
      this.actionList.append(fx.menuLabels[35], null);
      this.actionList.setSelectedIndex(0, true);
      // Making confirm the select command means that choosing an entry copies it directly.
      this.actionList.setSelectCommand(this.actionConfirmCommand);
    }
    display.setCurrent(this.actionList);
    this.currentView.setMenuState(1);
  }

  public final void copyToClipboard(String text, Displayable next)
  {
    if ((text == null) || (text.length() == 0))
    {
      showMessage(fx.commonLabels[76], next);
      return;
    }
    try
    {
      // Each part becomes its own clipboard entry. If an exception occurs, parts added before it stay
      // and only the failure message is shown.
      String[] parts = Utils.split(text, Utils.separators);
      // The text is split on Utils.separators. For example, text holding two parts between
      // separators produces two clipboard entries.
      for (int i = 0; i < parts.length; i++)
        Settings.addClip(-1, parts[i]);
      showMessage(fx.commonLabels[77], next);
    }
    catch (Exception exception) {
      showMessage(fx.commonLabels[78], next);
    }
  }

  /**
   * Repeats the static initializer's two steps.
   */
  public static void staticClinitSuperClone() {
    MultiME.classLoaded("eh");
    lastGcTime = 0L;
  }

  public static void staticSuperCleaningRoutine()
  {
    // After this runs, display stays null until a new BrowserController assigns it, and so do the
    // screens that use it.
    display = null;
    colorPalette = null;
    lastGcTime = 0L;
  }
}
