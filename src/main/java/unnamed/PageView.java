/*
 * Runs one browser view: a ring of visited pages, two soft-key commands, a modal text popup,
 * pointer and key input, and the painting of page, title, status bar, scroll bar, popup and image
 * column. Key codes, swipes and soft-key taps go through routeCommand or pressCommand. These hand
 * them to an attached controller or the page's host unless a dialog is open, and otherwise to
 * executeCommand or executeMenuItem, which move the selection, change page.scrollTarget or pass a
 * numbered command to the owner canvas. drawPage eases page.scrollY towards that target, and
 * drawPageBody paints only the visible lines and items. historyHead picks the page shown, and
 * resolvePage follows its selected part.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

public final class PageView {

    /**
     * The canvas this view draws on and reports to. It supplies commands, fonts and theme colours
     * and receives numbered commands through dispatchCommand. Repaints happen only while its
     * currentTab() returns this view. release() sets it to null, and updateRegion checks for that
     * before using it.
     */
    public BrowserCanvas owner = null;

    /**
     * Screen menu opened by the Menu command. currentScreen uses it only when the resolved page
     * has no host. Views of viewKind 1 or 2 start without one until attachController supplies the
     * controller's screen.
     */
    public PopupMenu screen = null;
    /**
     * The view's own soft-key commands. They are shown when the resolved page has no host or while
     * mode is not 0. Otherwise the host's commands are shown, and setCommands writes to the host
     * instead of these fields.
     */
    public MenuCommand leftCommand = null, rightCommand = null;

    /**
     * Context menu for the selected item, set by openItemMenu. While its active is 1 it takes
     * pointer presses before the screen menu. In executeCommand, however, the screen menu is asked
     * first, and the reference is dropped once the overlay reports active 0.
     */
    public PopupMenu overlay = null;

    /**
     * Ring buffer of visited pages. pushPage and findIndex wrap at Util.defaultHistorySize, or at
     * 3 when the view is modal. clearHistory, trimHistory and indexOf scan the whole array.
     */
    public ScriptContext[] history = null;
    /**
     * Text-keyed page cache filled by putEntry and emptied by takeEntry. release() clears it and
     * sets it to null.
     */
    public Hashtable entries = new Hashtable();

    /**
     * historyHead is the slot of the page on show and historyTail the slot of the newest page;
     * both are -1 until the first pushPage. Going back moves only historyHead, so the slots after
     * it up to historyTail hold forward pages.
     */
    public int historyHead = -1, historyTail = -1;

    /**
     * The fetcher working for this view. clearBusy is called on it when a different listener
     * replaces it, when setMode moves to a mode other than 1, and in release().
     */
    public PageFetcher listener = null;

    /**
     * viewKind selects the command set in the constructor. Any value above 0 makes the view modal
     * with a 3-slot history. Mode 1 is loading, with progress in the status bar.
     */
    public byte mode = 0, viewKind = 0;
    /**
     * Left status-bar text while mode is 1 and no popup shows. setProgress fills it, and setMode
     * clears it when loading ends.
     */
    public String statusText = null;

    /**
     * Loaded amount for the progress bar. drawStatusBar draws the bar only while this is above 0
     * and divides it by progressTotal, which starts at 1 and is reset to 1 by setMode(1).
     */
    public int progressCurrent = 0;
    public int progressTotal = 1;

    /**
     * Optional handler attached by attachController. It receives commands from routeCommand while
     * no dialog is open; pressCommand also keeps commands here while a popup shows. When it is a
     * CustomRenderer it also paints rows of code -122 and the download overlay.
     */
    public DownloadSink controller = null;

    /**
     * Before and after snapshots for the page-change slide. A non-null slideFrom means a slide is
     * running, and drawSlide clears both when it finishes.
     */
    public Image slideFrom = null, slideTo = null;
    /**
     * Horizontal shift of the slide. drawSlide moves it a quarter screen width per frame, against
     * slideDirection, until it reaches a full screen width.
     */
    public short slideOffset = 0;
    public byte slideDirection = 0;

    /**
     * Shared decode buffer for page text, created with bufferSize chars by the first drawPageBody.
     * drawText, readText and readField decode into it. When that throws, they decode again into a
     * fresh array of charCount chars.
     */
    private static char[] charBuffer = null;
    private static int bufferSize = 0x800;

    /**
     * Set by onPress when the screen menu or the overlay took the press, so onRelease ignores the
     * rest of that gesture.
     */
    private boolean menuTouched = false;
    private boolean overlayTouched = false;

    /**
     * True after a press on the scroll-bar thumb. onMove then converts finger movement into
     * content movement through the thumb geometry. Every press resets it.
     */
    private boolean dragging = false;
    /**
     * True while a press that started in the content area or the popup panel is held. onMove then
     * drags the content with the finger, and drawPage snaps to the target instead of easing.
     * Cleared on release.
     */
    private boolean tapPending = false;

    /**
     * Press position, used by onRelease for the swipe and tap tests and by onMove for the movedFar
     * test.
     */
    private int pressX = 0, pressY = 0;
    /**
     * Time of the last press. onTapList treats a release more than 400 ms later, without far
     * movement, as a long press. Being static, it is one value shared by all views.
     */
    private static long lastPressTime = 0L;
    /**
     * Pointer y at the previous onMove, so each move scrolls only by the step since then.
     */
    private int lastDragY = 0;

    /**
     * Thumb height from the most recent drawScrollBar. onMove uses it for the drag ratio, so a
     * thumb drag depends on the bar having been drawn at least once.
     */
    private int thumbSize = 0;

    /**
     * Set for one frame by scroll input. drawPage then lets the drawn position lag the target by
     * at most half a view instead of a whole view, and clears the flag after drawing.
     */
    public boolean scrolling = false;

    /**
     * Becomes true once the pointer moves more than 20 px from the press on either axis, and stays
     * true until the next press. A true value blocks the long press.
     */
    private boolean movedFar = false;

    /**
     * Target handed to owner.openScreen when the dialog's OK command is pressed. openDialogFull
     * stores it only while no dialog is open.
     */
    private byte okKind = -1, okDetail = -1;
    private Object okData = null;
    /**
     * Target handed to owner.openScreen by the dialog's extra command. It is stored together with
     * the OK target.
     */
    private byte extraKind = -1, extraDetail = -1;
    private Object extraData = null;
    /**
     * Dialog cycle: 0 idle, 1 a dialog is open, 2 OK was pressed. OK sets 2, and Cancel and extra
     * set 0. The next openDialogFull while it is 2 resets it to 0 and returns false without a
     * popup. While it is 1, commands stay in this view instead of going to the controller or host.
     */
    private byte dialogState = 0;

    /**
     * 1 while a text popup shows. The popup's page then takes arrow keys and drags, other keys
     * except the soft keys are ignored, and the popup's commands replace the page's. Dialog
     * commands set it back to 0.
     */
    public byte popupState = 0;
    private ScriptContext popupPage = null;
    /**
     * Header text for drawPopup, taking precedence over the popup page's title.
     */
    private String popupText = null;
    private MenuCommand popupLeft = null, popupRight = null;

    /**
     * Bevel colours for text fields and inputs: index 0 is the outer top and left edge, 1 the
     * inner top and left edge, and 2 the bottom and right edge.
     */
    public static final int[] borderColors = new int[] { 5197647, 15198183, 11776947 };
    /**
     * Push-button colours: 0 fill, 1 outer bottom and right edge, 2 outer top and left edge, 3
     * inner highlight, 4 inner shadow.
     */
    public static final int[] buttonColors = new int[] { 13486537, 3552822, 5197647, 16777215, 8553090 };
    /**
     * Drop-down colours used by drawDropdown: 0 arrow-button fill, 1 outline and arrow, 2 button
     * highlight, 3 button shadow, 4 field inner edge.
     */
    public static final int[] checkColors = new int[] { 13486537, 3552822, 16777215, 8553090, 8553090 };

    /**
     * Creates a view with no owner and no history array. History handling and painting need both
     * fields set before use.
     */
    public PageView() {}

    public PageView(BrowserCanvas owner) {
        this(owner, (byte) 0);
    }

    /**
     * viewKind 0 uses the main menu and its Menu key, 1 edit/exit and 2 search/exit.
     */
    public PageView(BrowserCanvas owner, byte viewKind) {
        // This constructor always allocates seven slots; modal views wrap at 3, so they use only
        // slots 0 to 2.
        this.owner = owner;
        this.viewKind = viewKind;
        this.history = new ScriptContext[7];
        switch (viewKind) {
            // History is still empty here, so setCommands finds no current page and stores the
            // commands on the view itself. With Menu on the left and no neighbours, the right
            // command stays null.
            case 0:
                this.screen = owner.mainMenu;
                setCommands(owner.menuCmd, null);
                break;
            case 1:
                setCommands(owner.editCmd, owner.exitCmd);
                break;
            // Kinds 1 and 2 keep screen null, so currentScreen finds no Menu screen unless a page
            // host or attachController supplies one.
            case 2:
                setCommands(owner.searchCmd, owner.exitCmd);
                break;
            default:
                break;
        }
    }

    /**
     * Both putEntry and takeEntry do nothing while cachePages is 0. A repeated text replaces the
     * earlier page, and takeEntry removes what it returns.
     */
    public final void putEntry(ScriptContext page, String text) {
        if (RecordStoreUtil.cachePages == 0) {
            return;
        }
        // Hashtable rejects null keys and values with NullPointerException, so both text and page
        // must be set.
        entries.put(text, page);
    }

    public final ScriptContext takeEntry(String text) {
        if (RecordStoreUtil.cachePages == 0) {
            return null;
        }
        Object obj = null;
        if ((obj = entries.get(text)) != null) {
            entries.remove(text);
            return (ScriptContext) obj;
        }
        return null;
    }

    public final void attachController(DownloadSink controller) {
        this.controller = controller;
        // The controller must be non-null; its screen becomes this view's Menu screen.
        this.screen = this.controller.screen;
    }

    /**
     * For hosted pages the host's screen wins over this view's screen. The method calls hasHost on
     * the resolved page, so a page must be on show.
     */
    private final PopupMenu currentScreen() {
        ScriptContext page = resolvePage();
        if (page.hasHost()) {
            return page.host.screen;
        }
        return screen;
    }

    public final MenuCommand getLeftCommand() {
        // popupState 1 swaps in the popup's commands, which showPopup picked by popup type.
        if (popupState != 1) {
            return getPageLeftCommand();
        }
        return popupLeft;
    }

    public final MenuCommand getRightCommand() {
        if (popupState != 1) {
            return getPageRightCommand();
        }
        return popupRight;
    }

    public final MenuCommand getPageLeftCommand() {
        // A host supplies the command only in mode 0, so during loading the view's own Stop
        // command stays on the right key.
        ScriptContext page = resolvePage();
        if (page.hasHost() && mode == 0) {
            return page.host.leftCommand;
        }
        return leftCommand;
    }

    public final MenuCommand getPageRightCommand() {
        ScriptContext page = resolvePage();
        if (page.hasHost() && mode == 0) {
            return page.host.rightCommand;
        }
        return rightCommand;
    }

    /**
     * Kinds 0 and 1 show a prefix followed by the amount in kilobytes, (current + 1) >> 10; for
     * example, current 5119 gives 5. Kinds 2 and 3 show only their message. Any other kind passes
     * a null prefix to Util.formatWith.
     */
    public final void setProgress(int current, int total, byte kind) {
        this.progressCurrent = current;
        this.progressTotal = total;
        String prefix = null;
        switch (kind) {
            case 0: prefix = WebClient.loadingMessages[2]; break;
            case 1: prefix = WebClient.loadingMessages[5]; break;
            case 2:
                prefix = WebClient.loadingMessages[4];
                this.statusText = prefix;
                break;
            case 3:
                prefix = WebClient.loadingMessages[10];
                this.statusText = prefix;
                break;
            default: break;
        }
        if (kind != 2 && kind != 3) {
            this.statusText = Util.formatWith(prefix, String.valueOf((current + 1) >> 10), " K");
        }
    }

    /**
     * Switching to the current mode does nothing. Each real change first sleeps 100 ms, ignoring
     * interruption.
     */
    public final void setMode(byte newMode) {
        if (mode == newMode) {
            return;
        }
        try {
            Thread.sleep(100L);
        } catch (Exception e) {}
        // mode is set before setCommands, so the host branch there is skipped and Stop lands on
        // the view's own right key. Progress restarts at 0 of 1.
        if (newMode == 1) {
            this.mode = newMode;
            setCommands(null, owner.stopCmd);
            this.progressCurrent = 0;
            this.progressTotal = 1;
        } else {
            // setCommands runs while mode still holds its old value, so when leaving mode 1 the
            // Menu key goes to the view's own fields rather than a host's. Only then does mode
            // change.
            setCommands(owner.menuCmd, null);
            this.mode = newMode;
            this.statusText = null;
            if (this.listener != null) {
                this.listener.clearBusy();
            }
        }
    }

    public final void refreshCommands() {
        // Rebuilds the pair from the page's current commands, so a Prev, Next or cycle command on
        // the right is chosen again for the page now shown.
        setCommands(getPageLeftCommand(), getPageRightCommand());
    }

    /**
     * Hosted pages in mode 0 get the pair on their host. Otherwise the pair is stored here. For
     * the main view with Menu on the left, an empty or navigation right key is replaced: cycle for
     * a page with parts, else Prev when a back page exists, else Next when a forward page exists.
     * If none applies, the given right command is kept.
     */
    public final void setCommands(MenuCommand leftCmd, MenuCommand rightCmd) {
        ScriptContext page = currentPage();
        if (page != null && page.hasHost() && mode == 0) {
            page.host.setCommands(leftCmd, rightCmd);
            return;
        }
        leftCommand = null;
        rightCommand = null;
        leftCommand = leftCmd;
        rightCommand = rightCmd;
        if (rightCommand == null
                || rightCommand == owner.prevCmd
                || rightCommand == owner.nextCmd
                || rightCommand == owner.cycleCmd) {
            if (viewKind == 0 && leftCmd == owner.menuCmd) {
                page = getRawPage();
                if (page != null && page.hasParts()) {
                    rightCommand = owner.cycleCmd;
                    return;
                }
                // Both neighbours are looked up, but Prev wins when there is a back page.
                // findAdjacent skips dirty pages, so a dirty neighbour gets no key.
                byte nextIndex = findAdjacent((byte) 1);
                byte prevIndex = findAdjacent((byte) -1);
                if (prevIndex != -1) {
                    rightCommand = owner.prevCmd;
                } else if (nextIndex != -1) {
                    rightCommand = owner.nextCmd;
                }
            }
        }
    }

    public final void setListener(PageFetcher listener) {
        // Passing the current listener again leaves it untouched. Only a different listener clears
        // the old one's busy state first.
        if (this.listener != null && listener != this.listener) {
            this.listener.clearBusy();
        }
        this.listener = null;
        this.listener = listener;
    }

    /**
     * Adds a page after historyHead; pushing the page already on show does nothing. Forward pages
     * after the head are reset and dropped first. Then the tail moves one slot, wrapping at the
     * history size, and any old page in that slot is reset. Example with size 5, head 1 and tail
     * 3: slots 2 and 3 are cleared, the tail becomes 2, and the page is stored there as the new
     * head.
     */
    public final void pushPage(ScriptContext page) {
        int historySize = Util.defaultHistorySize;

        if (isModal()) {
            historySize = 3;
        }
        if (historyHead >= 0 && history[historyHead] == page) {
            return;
        }
        // The do-while walks from the slot after head through tail, wrapping, and calls reset on
        // each page, so every slot in that run must hold a page.
        if (historyTail != historyHead) {
            int pos = historyHead;
            do {
                pos++;
                if (pos > historySize - 1) {
                    pos = 0;
                }
                history[pos].reset();
                history[pos] = null;
            } while (pos != historyTail);
            Util.flush();
            historyTail = historyHead;
        }
        historyTail++;
        if (historyTail > historySize - 1) {
            historyTail = 0;
        }
        // After a wrap this slot holds the oldest page, which is evicted. Example with size 3 and
        // tail 2: the tail wraps to 0 and the page there is reset.
        if (history[historyTail] != null) {
            history[historyTail].reset();
            history[historyTail] = null;
            Util.flush();
        }
        history[historyTail] = page;
        historyHead = historyTail;
    }

    /**
     * Keeps only the page on show. Every other slot is reset and emptied and tail becomes head, so
     * afterwards neither Prev nor Next has a target.
     */
    public final void trimHistory() {
        historyTail = historyHead;
        for (int i = 0; i < history.length; i++) {
            if (i != historyHead && history[i] != null) {
                history[i].reset();
                history[i] = null;
            }
        }
        Util.flush();
    }

    /**
     * Picks the two pages to animate while historyHead still names the old page. Going forward
     * slides from the current page to the next; going back slides from the previous page to the
     * current one. Any other delta pairs the page at that delta with the current page.
     */
    private final void prepareSlide(byte delta) {
        byte fromDelta = delta;
        int toDelta = 0;
        if (delta == 1) {
            fromDelta = 0;
            toDelta = 1;
        } else if (delta == -1) {
            fromDelta = -1;
            toDelta = 0;
        }
        slideFrom = null;
        slideFrom = renderPreview(fromDelta);
        slideTo = renderPreview((byte) toDelta);
        slideOffset = 0;
        slideDirection = delta;
        // updateRegion schedules the first frame; drawSlide keeps requesting frames until the
        // slide ends.
        updateRegion();
    }

    /**
     * Draws one slide frame with the two snapshots side by side, a screen width apart. Going back,
     * drawing starts one screen to the left: the current page shows, and the previous page moves
     * in from the left as slideOffset grows. Going forward, the offset shrinks so the next page
     * enters from the right.
     */
    public final void drawSlide(GraphicsContext g) {
        if (slideFrom == null) {
            return;
        }
        int x = slideOffset, y = BrowserCanvas.contentTop;
        if (slideDirection == -1) {
            x -= BrowserCanvas.screenWidth;
        }
        g.graphics.drawImage(slideFrom, x, y, Graphics.TOP | Graphics.LEFT);
        g.graphics.drawImage(slideTo, x + BrowserCanvas.screenWidth, y, Graphics.TOP | Graphics.LEFT);
        // Example with screenWidth 240: the step is 60, so frames draw at offsets 0, 60, 120 and
        // 180, negative when going forward. After the fourth frame the offset reaches 240, the
        // snapshots are dropped, and the page is painted normally again.
        slideOffset += ((BrowserCanvas.screenWidth >> 2) * slideDirection * (-1));
        if (Math.abs(slideOffset) > BrowserCanvas.screenWidth) {
            slideOffset = (short) (BrowserCanvas.screenWidth * slideDirection);
        }
        if (Math.abs(slideOffset) != BrowserCanvas.screenWidth) {
            updateRegion();
        } else {
            slideTo = null;
            slideFrom = null;
            updateRegion();
        }
    }

    /**
     * Renders a page into an off-screen image of screen width by view height, scrolled to its
     * drawn position, with its scroll bar at the image top. Direction 0 uses the page on show.
     * Other directions use findIndex with dirty pages allowed and then resolve parts. Returns null
     * when there is no page.
     */
    public final Image renderPreview(byte direction) {
        ScriptContext page = null;
        if (direction == 0) {
            page = currentPage();
        } else {
            byte index = findIndex(direction, false);
            page = resolveRedirect(history[index]);
        }
        if (page == null) {
            return null;
        }
        Image pageImage = Image.createImage(BrowserCanvas.screenWidth, BrowserCanvas.viewHeight);
        GraphicsContext pageGfx = new GraphicsContext(pageImage.getGraphics());
        pageGfx.translate(0, -page.scrollY);
        drawItems(pageGfx, page);
        drawScrollBar(pageGfx, page, 0);
        return pageImage;
    }

    public final boolean tryNavigate(byte delta) {
        // Modal views (viewKind above 0) refuse history navigation.
        if (isBusy()) {
            return false;
        }
        return switchTo(delta);
    }

    /**
     * Snapshots must be rendered while historyHead still names the old page. Then the head moves,
     * the keys are rebuilt for the new page, and the screen repaints. Returns false when
     * findAdjacent gives no target.
     */
    public final boolean switchTo(byte delta) {
        byte index = findAdjacent(delta);
        if (index == -1) {
            return false;
        }

        prepareSlide(delta);

        historyHead = index;
        refreshCommands();
        repaint();
        return true;
    }

    public final byte findAdjacent(byte delta) {
        return findIndex(delta, true);
    }

    /**
     * Returns the slot delta steps from historyHead, or -1. The early exits stop at the newest
     * page going forward. Going back, they also stop at the oldest page of a full ring, where the
     * slot behind the head is the tail. Example with size 5, head 2 and tail 1: going back would
     * reach the newest page, so -1 is returned.
     */
    public final byte findIndex(byte delta, boolean skipDirty) {
        int historySize = Util.defaultHistorySize;

        if (isModal()) {
            historySize = 3;
        }
        if (historyHead == -1 || historyTail == -1) {
            return -1;
        }
        if (historyHead == historyTail && delta == 1) {
            return -1;
        }
        if (historyHead - 1 == historyTail && delta == -1) {
            return -1;
        }
        if (historyHead == 0 && historyTail == historySize - 1 && delta == -1) {
            return -1;
        }

        int index = historyHead;
        index += delta;
        if (index > historySize - 1) {
            index = 0;
        }
        if (index < 0) {
            index = historySize - 1;
        }
        // Empty slots are not valid targets, and neither are dirty pages when skipDirty is set.
        if (history[index] == null || (skipDirty && history[index].dirty)) {
            return -1;
        }
        return (byte) index;
    }

    /**
     * Resets and empties every slot. historyHead and historyTail keep their values, so getRawPage
     * returns null until that slot is filled again.
     */
    public final void clearHistory() {
        int historySize = history.length;

        for (int i = 0; i < historySize; i++) {
            if (history[i] != null) {
                history[i].reset();
            }
            history[i] = null;
        }
        Util.flush();
    }

    /**
     * Identity search over all slots; returns the first match or -1.
     */
    public final int indexOf(ScriptContext context) {
        int historySize = history.length;

        for (int i = 0; i < historySize; i++) {
            if (history[i] == context) {
                return i;
            }
        }
        return -1;
    }

    /**
     * clearHistory runs first because it needs the array, and the listener gets clearBusy before
     * its reference is dropped. Later calls that reach owner, history or entries find them null.
     */
    public final void release() {
        clearHistory();
        owner = null;
        screen = null;
        overlay = null;
        leftCommand = null;
        rightCommand = null;
        if (listener != null) {
            listener.clearBusy();
        }
        listener = null;
        entries.clear();
        entries = null;
        history = null;
        statusText = null;
        Util.flush();
    }

    public final ScriptContext currentPage() {
        return resolvePage();
    }

    /**
     * An index of -1 or a null history makes the array access throw. The catch turns that into
     * null, so callers see no page instead of an exception.
     */
    public final ScriptContext getRawPage() {
        ScriptContext context = null;
        try {
            context = history[historyHead];
        } catch (Exception e) {
        } catch (Throwable t) {
        }
        return context;
    }

    /**
     * Returns the page to draw and act on: the raw history page, or its selected part.
     */
    public final ScriptContext resolvePage() {
        ScriptContext page = null;
        if ((page = getRawPage()) == null) {
            return null;
        }
        return resolveRedirect(page);
    }

    /**
     * A page with flags 1 and a parts table stands for the page in row[2] of the row selected by
     * selectedPart. An out-of-range selectedPart resolves to the container itself.
     */
    public final ScriptContext resolveRedirect(ScriptContext page) {
        // Only one level is resolved: a selected part is returned as it is, even if it has parts
        // of its own.
        if (page.flags != 1 || page.parts == null) {
            return page;
        }
        if (page.selectedPart < 0 || page.selectedPart >= page.parts.size()) {
            return page;
        }
        // Each parts row is an Object[]. row[1] is the image shown in the left column, and row[2]
        // is the page the row stands for.
        Object[] row = (Object[]) page.parts.elementAt(page.selectedPart);
        page = (ScriptContext) row[2];
        return page;
    }

    /**
     * Every press resets the gesture flags, so state from an unfinished gesture does not carry
     * over.
     */
    public final void onPress(int x, int y) {
        lastPressTime = System.currentTimeMillis();
        movedFar = false;
        pressX = x;
        pressY = y;
        lastDragY = y;

        dragging = false;
        tapPending = false;
        menuTouched = false;
        overlayTouched = false;

        // With a popup open, only presses inside the panel area count. They arm tapPending so
        // onMove drags the popup's content; the page and menus get nothing.
        if (popupState == 1) {
            if (Util.inRect(x, y, BrowserCanvas.panelX, BrowserCanvas.panelContentTop, BrowserCanvas.panelWidth, BrowserCanvas.maxPanelHeight)) {
                tapPending = true;
            }
            return;
        }

        PopupMenu menu;
        // The overlay menu takes the pointer before the screen menu. Either flag makes onRelease
        // ignore the rest of this gesture.
        if (overlay != null && overlay.active == 1) {
            overlayTouched = true;
            overlay.handlePointer(x, y);
            if (overlay != null) {
                repaint();
            }
            return;
        }
        if ((menu = currentScreen()) != null && menu.active == 1) {
            menuTouched = true;
            menu.handlePointer(x, y);
            if (menu != null) {
                repaint();
            }
            return;
        }
        // Inside the content band, a press right of contentWidth is on the scroll bar. Any other
        // press tries to select the item under it and arms tapPending for dragging.
        if (y > BrowserCanvas.contentTop && y < BrowserCanvas.contentTop + BrowserCanvas.viewHeight) {
            if (x > BrowserCanvas.contentWidth) {
                dragScrollbar(x, y);
            } else {
                tapCurrentItem(x, y);
                tapPending = true;
            }
            return;
        }
        // A tap on the title bar opens the history page when canAct allows.
        if (y < BrowserCanvas.topBarHeight && canAct()) {
            owner.openHistoryPage();
        }
    }

    /**
     * Ends a gesture. A popup reacts only to releases over the bottom bar, which press its soft
     * keys.
     */
    public final void onRelease(int x, int y) {
        tapPending = false;
        if (popupState == 1) {
            if (y > BrowserCanvas.bottomBarTop) {
                onTapSide(x, y);
            }
            movedFar = false;
            repaint();
            return;
        }
        if (menuTouched || overlayTouched) {
            return;
        }
        // A horizontal swipe wins over a tap: more than a sixteenth of the screen width sideways
        // with at most 40 px of vertical drift. Right swipes fire KEY_NUM7 and left swipes
        // KEY_NUM9, which executeCommand turns into owner commands 12 and 11. Example: on a 240 px
        // screen, a 20 px move right with 10 px drift fires KEY_NUM7.
        int deltaX = x - pressX, deltaY = Math.abs(y - pressY);
        byte swipe = (byte) (deltaX > 0 ? Canvas.KEY_NUM7 : Canvas.KEY_NUM9);
        int distanceX = Math.abs(deltaX);
        if (distanceX > BrowserCanvas.screenWidth >> 4 && deltaY <= 40) {
            fireCommand(swipe);
            return;
        }
        // The remaining handling happens only when Util.isTap accepts the press and current
        // positions.
        if (!Util.isTap(x, y, pressX, pressY)) {
            return;
        }
        // Taps between the title bar and the content select a tab, unless the owner shows an
        // overlay tab. Taps in the content act on items, and taps on the bottom bar press a soft
        // key.
        if (y < BrowserCanvas.contentTop) {
            if (y > BrowserCanvas.topBarHeight && owner.overlayTab == null) {
                notifyPress(x, y);
            }
        } else if (y > BrowserCanvas.contentTop && y < BrowserCanvas.contentTop + BrowserCanvas.viewHeight) {
            if (x <= BrowserCanvas.contentWidth) {
                onTapList(x, y);
            }
        } else if (y > BrowserCanvas.bottomBarTop) {
            onTapSide(x, y);
        }
        movedFar = false;
    }

    public final void onMove(int x, int y) {
        if (popupState == 1) {
            // In the popup the content follows the finger: moving the finger up by 20 px raises
            // the scroll target by 20.
            if (tapPending) {
                int deltaY = y - lastDragY;
                int scrollDirection = deltaY < 0 ? 1 : 0;
                deltaY = Math.abs(deltaY);
                int delta = deltaY * ((scrollDirection) != 0 ? 1 : -1);
                scrollByDelta(popupPage, delta);
            }
            lastDragY = y;
            repaint();
            return;
        }
        // Once set, movedFar stays true until the next press.
        movedFar = movedFar || Math.abs(x - pressX) > 20 || Math.abs(y - pressY) > 20;
        ScriptContext page = currentPage();
        // A thumb drag moves the content in the finger's direction, scaled by the content-to-track
        // ratio. A page that fits the view, or a move of 0, returns before anything changes.
        if (dragging) {
            int deltaY = y - lastDragY;
            int scrollDirection;
            if (deltaY == 0) {
                return;
            }
            if (page.contentHeight <= BrowserCanvas.viewHeight) {
                return;
            }
            scrollDirection = deltaY > 0 ? 1 : 0;
            deltaY = Math.abs(deltaY);
            int scrollValue = (BrowserCanvas.viewHeight - thumbSize);
            // Maps thumb movement onto content movement. thumbSize comes from the last
            // drawScrollBar. Example: contentHeight 1000, viewHeight 200, thumb 40. A 10 px drag moves
            // the content 10 * 800 / 160 = 50 px.
            scrollValue = (deltaY * (page.contentHeight - BrowserCanvas.viewHeight)) / scrollValue;
            int delta = scrollValue * ((scrollDirection) != 0 ? 1 : -1);
            scrollByDelta(page, delta);
            scrolling = true;
        } else if (tapPending) {
            int deltaY = y - lastDragY;
            int scrollDirection = deltaY < 0 ? 1 : 0;
            deltaY = Math.abs(deltaY);
            int delta = deltaY * ((scrollDirection) != 0 ? 1 : -1);
            scrollByDelta(page, delta);
        }
        // lastDragY is updated after each step, so the next move scrolls only by the new distance.
        updateRegion();
        lastDragY = y;
    }

    public final void notifyPress(int x, int y) {
        // Picks the tab at the tapped position through the owner.
        owner.selectTabAt(x, y);
    }

    /**
     * Handles a press on the scroll bar. A press above the thumb pages up, below it pages down,
     * and on the thumb starts a drag. Nothing happens for a page that fits the view or when the
     * owner shows no side bar.
     */
    public final void dragScrollbar(int x, int y) {
        ScriptContext page = currentPage();
        if (page.contentHeight <= BrowserCanvas.viewHeight) {
            return;
        }
        if (owner.sideBarWidth <= 0) {
            return;
        }
        int top = BrowserCanvas.contentTop;
        int viewHeight = BrowserCanvas.viewHeight;

        // Same thumb geometry as drawScrollBar, with a 10 px minimum. Example: viewHeight 200,
        // contentHeight 1000, scrolled to 400. The thumb is 40 px, starting 400 * 160 / 800 = 80 px
        // below the bar top.
        int thumbLength = BrowserCanvas.viewHeight * viewHeight / page.contentHeight;
        if (thumbLength < 10) {
            thumbLength = 10;
        }
        int thumbOffset = page.scrollY * (viewHeight - thumbLength) / (page.contentHeight - BrowserCanvas.viewHeight);
        if (y <= top + thumbOffset) {
            pageScroll(Canvas.LEFT, page);
            return;
        }
        if (y >= top + thumbOffset + thumbLength) {
            pageScroll(Canvas.RIGHT, page);
            return;
        }
        if (y >= top + thumbOffset && y < top + thumbOffset + thumbLength) {
            dragging = true;
        }
    }

    public final void tapCurrentItem(int x, int y) {
        tapItem(x, y, currentPage());
    }

    /**
     * Selects the item under a press. The screen point is turned into page coordinates: y minus
     * contentTop plus the drawn scrollY, and x minus the page's horizontal offset. Pages with flag
     * 4 ignore presses in the left column. A hit on a non-selectable item clears the selection; a
     * miss keeps it.
     */
    public final void tapItem(int x, int y, ScriptContext page) {
        if (page == null) {
            return;
        }
        if (Util.hasFlag(page.flags, 4) && x < BrowserCanvas.leftColumnWidth) {
            return;
        }
        if (page.offset != null) {
            x -= page.offset[0];
        }

        int itemIndex = findItemAt(page, x, y - BrowserCanvas.contentTop + page.scrollY);
        if (itemIndex != -1) {
            if (Util.isSelectable(page.codes[itemIndex], page.params[itemIndex])) {
                if (page.anchorIndex != itemIndex) {
                    page.anchorIndex = (short) itemIndex;
                }
            } else {
                page.anchorIndex = -1;
            }
            updateRegion();
        }
    }

    /**
     * Hit-tests the left image column, stepping rows as drawImageList does. Rows start at
     * contentTop + 2; each row with an image takes its height plus 4 px, and rows without one take
     * none. A hit selects that part and repaints. Example: 20 px images give hit bands starting at
     * contentTop + 2, + 26 and + 50.
     */
    public final void tapChoice(int x, int y, ScriptContext page) {
        byte leftColumnWidth = BrowserCanvas.leftColumnWidth;
        int viewHeight = BrowserCanvas.viewHeight;
        int contentX = BrowserCanvas.contentX, contentTop = BrowserCanvas.contentTop;
        int drawY = contentTop + 2;
        if (page.parts != null) {
            int size = page.parts.size();
            for (int i = 0; i < size && drawY <= contentTop + viewHeight; i++) {
                Object[] row = (Object[]) page.parts.elementAt(i);
                Image image;
                if (row[1] != null && (image = (Image) row[1]) != null) {
                    int imageHeight = image.getHeight();
                    if (Util.inRect(x, y, contentX, drawY, leftColumnWidth, imageHeight)) {
                        setItemIndex(page, i);
                        repaint();
                        return;
                    }
                    drawY += imageHeight + 4;
                }
            }
        }
    }

    public final void onTapList(int x, int y) {
        if (y < BrowserCanvas.contentTop || y > BrowserCanvas.contentTop + BrowserCanvas.viewHeight) {
            return;
        }
        if (x > BrowserCanvas.screenWidth - owner.sideBarWidth) {
            return;
        }

        // The container page is checked for the left column, because the resolved page is the
        // selected part.
        ScriptContext page = currentPage();
        ScriptContext rawPage = getRawPage();
        if (page == null) {
            return;
        }
        if (Util.hasFlag(rawPage.flags, 1) && x < BrowserCanvas.leftColumnWidth) {
            tapChoice(x, y, rawPage);
            return;
        }
        if (page.offset != null) {
            x -= page.offset[0];
        }
        int itemIndex = findItemAt(page, x, y - BrowserCanvas.contentTop + page.scrollY);
        // A long press is a release more than 400 ms after the press with movedFar false. It still
        // updates the selection but skips activation, and it dispatches owner command 102 whether
        // or not an item was hit. Example: a release after 500 ms with 5 px of movement is a long
        // press.
        long deltaT = System.currentTimeMillis() - lastPressTime;
        boolean longPress = (deltaT > 400L) && !movedFar;
        // The first tap on a selectable item selects it, and a second tap activates it (command
        // 8). Pages at "ext:download_sys" never activate on tap. A tap off any selectable
        // item clears the selection.
        if (itemIndex != -1) {
            if (Util.isSelectable(page.codes[itemIndex], page.params[itemIndex])) {
                if (page.anchorIndex != itemIndex) {
                    page.anchorIndex = (short) itemIndex;
                } else if (!longPress && !"ext:download_sys".equals(page.url)) {
                    fireCommand(Canvas.FIRE);
                }
            } else {
                page.anchorIndex = -1;
            }
        } else {
            page.anchorIndex = -1;
        }
        if (longPress) {
            owner.dispatchCommand((byte) 102);
        }
        updateRegion();
    }

    /**
     * Finds the first item in the visible range under a point in page coordinates, or returns -1.
     * Points below the content height miss at once.
     */
    private final int findItemAt(ScriptContext page, int x, int y) {
        if (y > page.contentHeight) {
            return -1;
        }
        short[] range = visibleRange(page);
        short start = range[2];
        short end = range[3];
        for (int index = start; index <= end; index++) {
            short itemX = page.xs[index];
            short itemY = page.ys[index];
            short itemWidth = page.widths[index];
            short itemHeight = page.heights[index];
            if (itemWidth > 0 && itemHeight > 0) {
                if (Util.inRect(x, y, itemX, itemY, itemWidth, itemHeight)) {
                    return index;
                }
            } else {
                // negative geometry marks a text run wrapped over several lines
                int lineHeight = page.font.getHeight();
                // In the negated fields, ys is the top of the first line, heights the top of the
                // last line, xs the start x on the first line, and widths the end x on the last
                // line.
                int startX = itemX * -1;
                int startY = itemY * -1;
                int endX = itemWidth * -1;
                int endY = itemHeight * -1;
                // Inside the outer band, y from startY through endY matches at any x, the
                // first-line band also checks x >= startX, and the band below endY matches only at
                // x <= endX. Example with startY 100, endY 140, lineHeight 20 and endX 80: y 120
                // hits anywhere, y 150 only at x <= 80, and y 170 misses.
                if (y <= endY + lineHeight && y >= startY) {
                    if (y >= startY - lineHeight && y <= endY) {
                        return index;
                    }
                    if (y >= startY && y <= startY + lineHeight && x >= startX) {
                        return index;
                    }
                    if (y >= endY && y <= endY + lineHeight && x <= endX) {
                        return index;
                    }
                }
            }
        }
        return -1;
    }

    public final void fireCommand(int command) {
        // Runs with stepMode 0, so up and down jump to the next selectable item in item order.
        routeCommand(command, 0);
    }

    public final void routeCommand(int command, int stepMode) {
        ScriptContext page = currentPage();
        // An open dialog (dialogState 1) keeps commands here so the dialog's keys work. Otherwise
        // the controller takes them, then the page's host.
        if (controller != null && dialogState != 1) {
            controller.handleCommand(command);
            return;
        }
        if (page != null && page.hasHost() && dialogState != 1) {
            page.host.handleCommand(command);
            return;
        }
        executeCommand(command, stepMode);
    }

    /**
     * A stepMode of 1 marks the frame as scrolling and makes moveSelection step by geometry.
     * While a popup shows, its page is the target.
     */
    public final void executeCommand(int command, int stepMode) {
        // scrolling must be set before the step, so the following drawPage uses the shorter lag.
        if (stepMode == 1) {
            scrolling = true;
        }

        // While a popup shows, movement keys act on the popup's page.
        ScriptContext page = popupState == 1 ? popupPage : currentPage();

        PopupMenu menu = null;
        // Here the screen menu is asked before the overlay, the reverse of onPress.
        if ((menu = currentScreen()) != null && menu.active == 1) {
            menu.handleCommand(command);
            if (menu != null) {
                repaint();
            }
            return;
        }
        if (overlay != null && overlay.active == 1) {
            overlay.handleCommand(command);
            // The overlay's handler may have closed it and cleared the reference. A menu that
            // reports active 0 is dropped here.
            if (overlay == null) {
                return;
            }
            if (overlay.active == 0) {
                overlay = null;
            }
            repaint();
            return;
        }
        // Only arrows and the two soft-key codes reach a popup; all other keys are ignored.
        if (popupState == 1) {
            switch (command) {
                case Canvas.UP:
                case Canvas.LEFT:
                case Canvas.RIGHT:
                case Canvas.DOWN:
                case -7:
                case -6:
                    break;
                default:
                    return;
            }
        }
        switch (command) {
            case Canvas.LEFT:
            case Canvas.RIGHT:
                int horizontalOffset = 0;
                // Pages with pageMark -9 pan sideways by an eighth of the content width instead
                // of scrolling.
                if (page.pageMark == -9) {
                    horizontalOffset = BrowserCanvas.contentWidth >> 3;
                    int horizontalDirection = (command == Canvas.LEFT) ? -1 : 1;
                    page.offsetX += (horizontalOffset * horizontalDirection);
                    updateRegion();
                } else {
                    pageScroll(command, page);
                }
                break;
            // -7 presses the right command and -6 the left one; onTapSide fires these codes for
            // bottom-bar taps.
            case -7:
                pressCommand(getRightCommand());
                break;
            case -6:
                pressCommand(getLeftCommand());
                break;
            case Canvas.UP:
            case Canvas.DOWN:
                // Up moves back through the items and down moves forward; stepMode picks plain
                // order or geometric steps.
                int direction = (command == Canvas.UP) ? -1 : 1;
                moveSelection(page, direction, stepMode);
                updateRegion();
                break;
            case Canvas.FIRE:
                activateItem(page);
                break;
            // Each code from -1019 to -1001 maps to a fixed owner command number. The exceptions
            // are -1014, -1012, -1011 and -1010, which press the left command, call owner methods,
            // or jump between top and bottom.
            case -1019:
                owner.dispatchCommand((byte) 37);
                break;
            case -1018:
                owner.dispatchCommand((byte) 53);
                break;
            // Key 7, key 9 (the swipe targets) and the star key need canAct: no modal view, no
            // loading, a clean page and no popup.
            case Canvas.KEY_NUM7:
                if (canAct()) {
                    owner.dispatchCommand((byte) 12);
                }
                break;
            case Canvas.KEY_NUM9:
                if (canAct()) {
                    owner.dispatchCommand((byte) 11);
                }
                break;
            // Key 3 is refused only in modal views; loading or a dirty page does not block it.
            case Canvas.KEY_NUM3:
                if (isBusy()) {
                    break;
                }
                owner.dispatchCommand((byte) 21);
                break;
            case Canvas.KEY_STAR:
                if (canAct()) {
                    owner.dispatchCommand((byte) 14);
                }
                break;
            case -1017:
                owner.dispatchCommand((byte) 45);
                break;
            case -1016:
                owner.dispatchCommand((byte) 34);
                break;
            case -1015:
                owner.dispatchCommand((byte) 33);
                break;
            case -1014:
                // Only acts when the left command is the owner's Menu or the controller's back command.
                if (leftCommand != owner.menuCmd && (controller == null || leftCommand != controller.backCommand)) {
                    break;
                }
                pressCommand(leftCommand);
                break;
            case -1013:
                owner.dispatchCommand((byte) -100);
                break;
            case -1012:
                if (canAct()) {
                    owner.switchFullScreen();
                }
                break;
            case -1011:
                if (canAct()) {
                    owner.switchImages();
                }
                break;
            case -1010:
                toggleTopBottom(page);
                owner.flushRepaint();
                break;
            case -1009:
                owner.dispatchCommand((byte) 30);
                break;
            case -1008:
                owner.dispatchCommand((byte) 44);
                break;
            case -1007:
                owner.dispatchCommand((byte) 24);
                break;
            case -1006:
                owner.dispatchCommand((byte) 5);
                break;
            case -1005:
                owner.dispatchCommand((byte) 13);
                break;
            case -1004:
                owner.dispatchCommand((byte) 22);
                break;
            case -1003:
                owner.dispatchCommand((byte) 4);
                break;
            case -1002:
                owner.dispatchCommand((byte) 28);
                break;
            case -1001:
                owner.dispatchCommand((byte) 2);
                break;
            // Key 0 cycles parts on pages whose testFlagFour is set. Otherwise it dispatches
            // command 1 and paints at once.
            case Canvas.KEY_NUM0:
                if (page.testFlagFour()) {
                    nextItem();
                } else {
                    owner.dispatchCommand((byte) 1);
                    updateRegion();
                    owner.serviceRepaints();
                }
                break;
            // Key 1 dispatches command 102, the same command a long press sends.
            case Canvas.KEY_NUM1:
                owner.dispatchCommand((byte) 102);
                break;
            default:
                break;
        }
    }

    /**
     * Unlike routeCommand, a showing popup also keeps the command here, so the popup's OK, Cancel
     * and extra commands reach executeMenuItem.
     */
    public final void pressCommand(MenuCommand command) {
        if (command == null) {
            return;
        }

        ScriptContext page = currentPage();
        if (controller != null && dialogState != 1 && popupState != 1) {
            controller.handleCommand(command);
            return;
        }
        if (page != null && page.hasHost() && dialogState != 1 && popupState != 1) {
            page.host.handleCommand(command);
            return;
        }
        executeMenuItem(command);
    }

    public final void executeMenuItem(MenuCommand command) {
        PopupMenu menu = currentScreen();

        // Dialog commands: OK sets dialogState 2 before opening its target, and Cancel and extra
        // return it to 0, with extra opening the second target. Each closes the popup and clears
        // the stored OK target.
        if (command == owner.dialogOkCmd || command == owner.dialogCancelCmd || command == owner.dialogExtraCmd) {
            if (command == owner.dialogOkCmd) {
                dialogState = 2;
                owner.openScreen(okKind, okDetail, okData);
            } else if (command == owner.dialogCancelCmd) {
                dialogState = 0;
            } else if (command == owner.dialogExtraCmd) {
                dialogState = 0;
                owner.openScreen(extraKind, extraDetail, extraData);
            }

            popupState = 0;
            okKind = -1;
            okDetail = -1;
            okData = null;
            repaint();
            return;
        } else if (menu != null && command == owner.menuCmd) {
            menu.open(this);
            setCommands(owner.menuCmd, owner.menuCancelCmd);
        } else if (command == owner.homeCmd) {
            owner.dispatchCommand((byte) 12);
            setCommands(owner.menuCmd, null);
        } else if (command == owner.exitCmd) {
            owner.exitRequested = true;
            owner.flushRepaint();
        } else if (command == owner.stopCmd) {
            // Stop ends loading through setMode, which also restores the Menu key.
            setMode((byte) 0);
        } else if (command == owner.editCmd) {
            owner.exitRequested = true;
            owner.openScreen((byte) 100, (byte) -128, currentPage());
            owner.flushRepaint();
        } else if (command == owner.searchCmd) {
            owner.exitRequested = true;
            owner.openScreen((byte) 101, (byte) -128, currentPage());
            owner.flushRepaint();
        } else if (command == owner.cycleCmd) {
            nextItem();
        } else if (command.priority != -1 && command.priority != -128) {
            owner.dispatchCommand((byte) command.priority);
        }
        repaint();
    }

    /**
     * Works on the container page, since parts hang on the raw history page, not on the part on
     * show.
     */
    public final void nextItem() {
        ScriptContext page = null;
        if ((page = getRawPage()) == null) {
            return;
        }
        if (!page.hasParts() || page.parts == null) {
            return;
        }
        int size = page.parts.size();
        // Adding size keeps the sum non-negative before the modulo. Example: size 4, selectedPart 3 gives
        // 8 % 4 = 0, wrapping to the first row.
        byte next = (byte) (page.selectedPart + (1 + size));
        // The sum is cast to byte, so selectedPart + size + 1 has to stay below 128 for the modulo
        // to wrap as intended.
        setItemIndex(page, (byte) (next % size));
        repaint();
    }

    public final void setItemIndex(ScriptContext page, int index) {
        if (page == null) {
            return;
        }
        // Changing selectedPart changes what resolvePage returns. The task hint and the commands are
        // therefore taken again for the newly resolved page.
        page.selectedPart = ((byte) (index));
        showTaskHint(resolvePage());
        refreshCommands();
    }

    /**
     * Starts an owner task named task:sleep: followed by the page's first note. Pages with no
     * notes start nothing. The page must be non-null.
     */
    final void showTaskHint(ScriptContext page) {
        if (page.notes == null || page.notes.size() == 0) {
            return;
        }
        String text = (String) page.notes.elementAt(0);
        owner.startTask(this, new StringBuffer().append("task:sleep:").append(text).toString(), null, (byte) 0, page);
    }

    /**
     * A dialog with no second target, so it shows OK and Cancel.
     */
    public final boolean openDialog(byte kind, byte detail, Object data) {
        return openDialogFull(kind, detail, data, (byte) -1, (byte) -1, null);
    }

    public final boolean openDialogFull(byte kind, byte detail, Object data, byte secondKind, byte secondDetail, Object secondData) {
        boolean result = false;

        // Targets are stored only while idle, so a call during an open dialog cannot replace what
        // OK will open.
        if (dialogState == 0) {
            this.okKind = kind;
            this.okDetail = detail;
            this.okData = data;

            this.extraKind = secondKind;
            this.extraDetail = secondDetail;
            this.extraData = secondData;
        }
        // A second target (secondKind >= 0) gives an OK/extra popup; otherwise it is OK/Cancel.
        int popupType = secondKind < 0 ? 0 : 2;
        // Returns true only when a new dialog was opened. With a dialog open the call does
        // nothing; after OK it resets the cycle to 0.
        if (dialogState == 0) {
            result = true;
            dialogState = 1;
            showTextPopup(dialogTexts(kind, detail), popupType);
        } else if (dialogState == 2) {
            dialogState = 0;
        }
        return result;
    }

    /**
     * Kinds -127 and 49 have their own text, kind -120 picks by detail 12 or 4, and any other kind
     * uses a default text. Kind -120 with another detail yields null.
     */
    private final String[] dialogTexts(int primary, int secondary) {
        String[] messages = null;

        switch (primary) {
            case -127:
                messages = new String[] { WebClient.dialogLabels[30] };
                break;
            case -120:
                switch (secondary) {
                    case 12:
                        messages = new String[] { WebClient.bookmarkLabels[25] };
                        break;
                    case 4:
                        messages = new String[] { WebClient.bookmarkLabels[28] };
                        break;
                    default:
                        break;
                }
                break;
            case 49:
                messages = new String[] { WebClient.dialogLabels[73] };
                break;
            default:
                messages = new String[] { WebClient.dialogLabels[49] };
                break;
        }
        return messages;
    }

    /**
     * The code is cut to a short first, so only its low 16 bits choose the prefix. Codes 2, 4, 8
     * and 16 each have their own prefix, and everything else uses the first. A given detail
     * becomes a second line in a Cancel-only popup.
     */
    public final void showMessage(int code, String detail) {
        String prefix = null;
        String[] errorMessages = WebClient.errorMessages;
        switch ((short) code) {
            case 2:
                prefix = errorMessages[1];
                break;
            case 4:
                prefix = errorMessages[2];
                break;
            case 8:
                prefix = errorMessages[3];
                break;
            case 16:
                prefix = errorMessages[4];
                break;
            default:
                prefix = errorMessages[0];
                break;
        }
        String[] messages = null;

        if (detail == null) {
            messages = new String[] { prefix };
        } else {
            messages = new String[] { prefix, detail };
        }
        showTextPopup(messages, 1);
    }

    /**
     * A popup already showing wins, and the new text is dropped. The owner fills a fresh page with
     * the text; the old popup page is then reset before the new one takes its place.
     */
    public final void showTextPopup(String[] text, int type) {
        if (popupState == 1) {
            return;
        }
        ScriptContext page = new ScriptContext();
        owner.openPopup(page, text, type);
        if (popupPage != null) {
            popupPage.reset();
            popupPage = null;
        }
        showPopup(page, type);
    }

    /**
     * Marks the page as a popup (pageMark 1023) and sizes the panel. Content shorter than a
     * quarter screen gets a quarter screen, and content shorter than half gets half. The result is
     * capped at maxPanelHeight. Example: screenHeight 320 and content 50 give an 80 px panel;
     * content 120 gives 160.
     */
    public final void showPopup(ScriptContext page, int type) {
        page.pageMark = 1023;
        popupPage = page;
        popupState = 1;

        // Pages at least maxPanelHeight tall get no origin. drawPopup then uses the full panel
        // height with a scroll indicator.
        if (page.contentHeight < BrowserCanvas.maxPanelHeight) {
            int height = page.contentHeight;
            if (page.contentHeight < BrowserCanvas.screenHeight >> 2) {
                height = BrowserCanvas.screenHeight >> 2;
            } else if (page.contentHeight < BrowserCanvas.screenHeight >> 1) {
                height = BrowserCanvas.screenHeight >> 1;
            }
            if (height > BrowserCanvas.maxPanelHeight) {
                height = BrowserCanvas.maxPanelHeight;
            }
            page.origin = new short[] { (short) BrowserCanvas.panelWidth, (short) height };
        }
        // Type 0 gives OK and Cancel, 1 only Cancel on the right, and 2 OK and the extra command.
        // Other types keep the previous popup's commands.
        switch ((byte) type) {
            case 0:
                popupLeft = owner.dialogOkCmd;
                popupRight = owner.dialogCancelCmd;
                break;
            case 1:
                popupLeft = null;
                popupRight = owner.dialogCancelCmd;
                break;
            case 2:
                popupLeft = owner.dialogOkCmd;
                popupRight = owner.dialogExtraCmd;
                break;
            default:
                break;
        }
    }

    /**
     * Actions that change the page are allowed only in the main view, outside loading, on a clean
     * page and with no popup. The method reads dirty from the current page, so a page must be on
     * show.
     */
    private final boolean canAct() {
        boolean result = true;
        if (viewKind > 0 || mode == 1 || currentPage().dirty || popupState == 1) {
            result = false;
        }
        return result;
    }

    private final boolean isBusy() {
        // Same test as isModal: only modal views count as busy.
        if (viewKind > 0) {
            return true;
        }
        return false;
    }

    public final void openMenu() {
        ScriptContext page = currentPage();

        // Only the main view opens item menus, and not on dirty or hosted pages. An open overlay
        // is dropped first, so openItemMenu opens a new one rather than closing it.
        if (viewKind != 0 || page == null || page.dirty || page.hasHost()) {
            return;
        }
        if (viewKind > 0) {
            return;
        }
        if (overlay != null) {
            overlay = null;
        }
        openItemMenu(page);
        repaint();
    }

    /**
     * Opens the context menu, or closes it when one is open. When the selected item is visible,
     * the menu is placed at that item's top-left on screen. Otherwise it is centred across the
     * content at five eighths of the screen height; a 320 px screen gives y 200. Links with param
     * 0 get the page menu, links with param 6 the bookmark menu, and everything else the list
     * menu.
     */
    public final void openItemMenu(ScriptContext page) {
        if (overlay != null) {
            overlay = null;
            return;
        }
        boolean onScreen = isOnScreen(page);
        int originX = (BrowserCanvas.contentWidth - PopupMenu.minWidth) >> 1;
        int originY = (BrowserCanvas.screenHeight >> 1) + (BrowserCanvas.screenHeight >> 3);

        if (onScreen) {
            short anchorIndex = page.anchorIndex;
            short posX = page.xs[anchorIndex];
            short posY = page.ys[anchorIndex];
            // Wrapped items store negated coordinates, so the absolute values give the first
            // line's position. y is then shifted from page to screen coordinates.
            originX = Math.abs(posX);
            originY = Math.abs(posY) - page.scrollY + BrowserCanvas.contentTop;
        }

        if (overlay != null) {
            overlay = null;
        }
        if (!onScreen) {
            overlay = owner.listMenu;
        } else {
            short anchorIndex = page.anchorIndex;
            byte code = page.codes[anchorIndex];
            byte param = page.params[anchorIndex];
            currentField(page);
            switch (code) {
                case 4:
                    if (param == 0) {
                        overlay = owner.pageMenu;
                    } else if (param == 6) {
                        overlay = owner.bookmarkMenu;
                    } else {
                        overlay = owner.listMenu;
                    }
                    break;
                default:
                    overlay = owner.listMenu;
                    break;
            }
        }
        overlay.originX = originX;
        overlay.originY = originY;
        overlay.open(this);
    }

    /**
     * True when the selected item's vertical span overlaps the view from scrollY to scrollY +
     * viewHeight: the item covers the view, or its top or bottom lies inside it. A negative height
     * marks wrapped text whose bottom is the last line's top. Example with scrollY 100 and
     * viewHeight 200: an item from 50 to 120 counts because its bottom is inside.
     */
    private final boolean isOnScreen(ScriptContext page) {
        short anchorIndex;
        if ((anchorIndex = page.anchorIndex) >= 0 && anchorIndex < page.count) {
            int top = Math.abs(page.ys[anchorIndex]);
            int bottom = page.heights[anchorIndex] < 0 ? Math.abs(page.heights[anchorIndex]) : (top + page.heights[anchorIndex]);
            short viewTop = page.scrollY;
            int viewBottom = page.scrollY + BrowserCanvas.viewHeight;
            return top <= viewTop && bottom >= viewBottom
                    || top >= viewTop && top <= viewBottom
                    || bottom >= viewTop && bottom <= viewBottom;
        }
        return false;
    }

    public final void activateItem(ScriptContext page) {
        // Nothing happens for an item scrolled out of view or when nothing is selected, since
        // isOnScreen rejects index -1.
        short anchorIndex = page.anchorIndex;
        if (!isOnScreen(page)) {
            return;
        }
        byte code = page.codes[anchorIndex];
        byte param = page.params[anchorIndex];
        // Code 4 opens a link, 44 toggles a tree entry, and 12 is a form control whose param picks
        // the action; other codes do nothing.
        switch (code) {
            case 4:
                openLink(page);
                break;
            case 44:
                toggleEntry(page);
                break;
            case 12:
                switch (param) {
                    case 6:
                        openSettings(page);
                        break;
                    case -120:
                        openInput(page);
                        break;
                    case 0:
                    case 1:
                    case 18:
                        openTextBox(page);
                        break;
                    case 14:
                        openChoiceList(page);
                        break;
                    case 2:
                        toggleSwitch(page);
                        break;
                    case 3:
                        selectRadio(page);
                        break;
                    case 4:
                    case 5:
                    case 8:
                    case 9:
                    case 28:
                        onSubmit(page);
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Draws the page title in the top bar, clipped to seven eighths of the screen width after an
     * indent of one glyph's width plus 4 px. A missing title, or one that cannot be decoded, falls
     * back to owner.userAgent. In displayMode 1 it draws the current tab's label and a fixed label
     * instead, centred vertically.
     */
    public final void drawTitle(GraphicsContext g) {
        ScriptContext page = currentPage();
        if (page == null) {
            return;
        }
        // A contentTop of 0 means there is no top bar to draw into.
        if (BrowserCanvas.contentTop == 0) {
            return;
        }
        String title = null;

        int indent = 4 + owner.normalFont.stringWidth("\u987e");
        int titleWidth = BrowserCanvas.screenWidth - (BrowserCanvas.screenWidth >> 3);

        g.graphics.setClip(indent, 0, titleWidth, BrowserCanvas.topBarHeight);
        try {
            if (page.title != null) {
                title = Util.decodeText(page.title);
            }
        } catch (Exception e) {}
        if (title == null) {
            title = owner.userAgent;
        }

        g.begin();
        g.setColor(owner.themeColors[6]);
        g.setFont(owner.normalFont);

        if (BrowserCanvas.displayMode != 1) {
            g.drawText(Util.fitText(title, titleWidth, owner.normalFont, "...."), indent, 0, titleWidth, BrowserCanvas.topBarHeight, 1, 2, false);
        } else {
            String text = new StringBuffer().append(((String[]) BrowserCanvas.tabItems.elementAt(BrowserCanvas.tabIndex))[0]).append(WebClient.dialogLabels[31]).toString();
            int x = BrowserCanvas.iconX + 4;
            int y = (BrowserCanvas.topBarHeight - g.getFont().getHeight()) / 2;
            g.graphics.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
        }
        g.end();
    }

    public final void drawScreenMenu(GraphicsContext g) {
        PopupMenu menu = null;
        if ((menu = currentScreen()) == null) {
            return;
        }
        if (menu.active != 1) {
            return;
        }
        // The clip spans the top bar and the content area, so the menu cannot paint over the
        // bottom bar.
        g.graphics.setClip(BrowserCanvas.contentX, 0, BrowserCanvas.screenWidth, BrowserCanvas.viewHeight + BrowserCanvas.contentTop);
        g.begin();
        g.setFont(owner.normalFont);
        menu.paint(g);
        g.end();
    }

    public final void drawOverlayMenu(GraphicsContext g) {
        if (overlay == null || overlay.active == 0) {
            return;
        }
        PopupMenu menu = overlay;
        if (menu.active != 1) {
            return;
        }
        g.graphics.setClip(BrowserCanvas.contentX, 0, BrowserCanvas.screenWidth, BrowserCanvas.viewHeight + BrowserCanvas.contentTop);
        g.begin();
        g.setFont(owner.normalFont);
        menu.paint(g);
        g.end();
    }

    /**
     * Frames the selected item. Links with param 0 and the custom rows of codes -120 to -122 are
     * skipped. For tree entries (code 44) only level-1 rows get the frame, since drawItem frames
     * the arrow of the others.
     */
    public final void drawSelection(GraphicsContext g) {
        ScriptContext page = currentPage();
        short index = page.anchorIndex;
        if (index == -1) {
            return;
        }

        byte code = page.codes[index];
        byte param = page.params[index];

        if (code == 4 && param == 0 || code == -120 || code == -121 || code == -122) {
            return;
        }

        g.begin();

        short x = page.xs[index], y = page.ys[index];
        short width = page.widths[index], height = page.heights[index];
        boolean highlighted = true;
        if (code == 44) {
            short reference = page.refs[index];
            MenuNode entry = (MenuNode) page.sections.elementAt(reference);
            highlighted = entry.level == 1;
        }
        if (highlighted) {
            drawFrame(g, x, y, width, height);
        }
        g.end();
    }

    /**
     * Draws three rectangles 1, 2 and 3 px outside the box in theme colours 8, 9 and 10. Example:
     * a box at 10,20 of 50 by 12 gets its first rectangle at 9,19 of 52 by 14.
     */
    private void drawFrame(GraphicsContext g, int x, int y, int w, int h) {
        int padding = 0;

        int[] colors = new int[] { owner.themeColors[8], owner.themeColors[9], owner.themeColors[10] };

        g.restoreClip();
        for (int i = 0; i < colors.length; i++) {
            padding++;
            g.setColor(colors[i]);
            g.drawRect(x - padding, y - padding, w + (padding << 1), h + (padding << 1));
        }
    }

    public final void drawPageScrollBar(GraphicsContext g) {
        // top -1 places the bar at contentTop, and null makes drawScrollBar resolve the current
        // page.
        drawScrollBar(g, null, -1);
    }

    private final void drawItems(GraphicsContext g, ScriptContext page) {
        drawPageBody(g, page, BrowserCanvas.contentX, BrowserCanvas.contentTop, BrowserCanvas.contentWidth, BrowserCanvas.viewHeight);
    }

    public final void drawStatusBar(GraphicsContext g) {
        int y = BrowserCanvas.bottomBarTop - 1;
        int width = BrowserCanvas.screenWidth;
        int barHeight = BrowserCanvas.screenHeight - BrowserCanvas.bottomBarTop;

        // barStyle 2 draws only during loading without a popup, as a thin strip of small-font
        // height along the bottom of the content area.
        if (owner.barStyle == 2) {
            if (mode != 1 || popupState != 0) {
                return;
            }
            int smallHeight = owner.smallFont.getHeight() + 2;
            y = BrowserCanvas.contentTop + BrowserCanvas.viewHeight - smallHeight;
            width = BrowserCanvas.screenWidth;
            barHeight = smallHeight;
            g.setColor(owner.themeColors[38]);
            g.graphics.fillRect(0, y, width, barHeight);
        }
        g.graphics.setClip(0, y, width, barHeight);
        g.begin();
        g.setColor(owner.themeColors[7]);
        g.setFont(owner.barStyle == 0 ? owner.normalFont : owner.smallFont);

        String left = null, right = null;

        int rightLeft = width;

        long now = System.currentTimeMillis();
        if (mode == 0) {
            // The status icon is rebuilt at most once a minute and drawn only in mode 0.
            if (now - Util.lastIconTime > 60000L) {
                Util.lastIconTime = now;
                Util.statusIcon = Util.buildIcon(0, 0);
            }
            g.drawImageArea(Util.statusIcon, 2, y, width - 2, barHeight, 2, 2, false);
        }

        MenuCommand leftCmd = getLeftCommand(), rightCmd = getRightCommand();
        if (leftCmd != null) {
            left = leftCmd.getLabel();
        }
        if (rightCmd != null) {
            right = rightCmd.getLabel();
        }
        // During loading, the status text replaces the left command's label.
        if (popupState != 1 && mode == 1 && statusText != null && statusText.length() > 0) {
            left = statusText;
        }
        // While loading, rightLeft is the width left of the right label, kept 5 px clear; the
        // progress bar fills only that part.
        if (right != null && mode == 1) {
            rightLeft -= (owner.normalFont.stringWidth(right) + 5);
        }

        int edgeDark = 3159333, edgeLight = 13948116;

        int progressHeight = barHeight;

        if (mode == 1 && progressCurrent > 0 && popupState == 0) {
            int barCap = 14343140;
            g.saveClip();
            Image image = null;
            // The gradient image is cached in barImages[4] and rebuilt only when its height
            // differs from the bar's.
            if (owner.barImages[4] != null && owner.barImages[4].getHeight() == progressHeight) {
                image = owner.barImages[4];
            } else {
                owner.barImages[4] = null;
                image = owner.barImages[4] = Image.createImage(rightLeft, progressHeight);
                GraphicsContext imageGfx = new GraphicsContext(image.getGraphics());
                int half = progressHeight >> 1;
                int rest = progressHeight - half;
                imageGfx.fillGradient(owner.themeColors[16], owner.themeColors[17], 0, 0, rightLeft, half, 0, false);
                imageGfx.fillGradient(owner.themeColors[19], owner.themeColors[20], 0, half, rightLeft, rest, 0, false);
                imageGfx.setColor(barCap);
                imageGfx.drawRect(1, 1, rightLeft - 2, progressHeight - 2);
            }
            g.setColor(16774638);
            g.graphics.fillRect(0, y, rightLeft, progressHeight);

            g.setColor(edgeDark);
            g.graphics.drawLine(0 + rightLeft, y, 0 + rightLeft, y + progressHeight);
            g.setColor(barCap);
            g.graphics.drawLine(0 + rightLeft - 1, y, 0 + rightLeft - 1, y + progressHeight);

            g.setColor(barCap);
            // Filled width is rightLeft * progressCurrent / progressTotal; for example, 200 px
            // with 30 of 120 gives 50 px. The label is drawn white over the filled part and in
            // theme colour 16 over the rest, by clipping each half.
            int barWidth = rightLeft * progressCurrent / progressTotal;
            g.graphics.setClip(0, y, barWidth, progressHeight);
            g.graphics.drawImage(image, 0, y, Graphics.TOP | Graphics.LEFT);
            if (left != null) {
                g.setColor(16777215);
                g.drawText(left, 2, y, rightLeft - 2, barHeight, 1, 2, false);
                g.setColor(owner.themeColors[16]);
                g.graphics.setClip(0 + barWidth, y, rightLeft - barWidth, progressHeight);
                g.drawTextClipped(left, 2, y, rightLeft - 2, barHeight, 1, 2, false, 1);
            }
            g.restoreClip();
            g.setColor(owner.themeColors[7]);
        } else if (left != null) {
            // Without progress, the left label may use the width not taken by the right label.
            int leftRight = width - 2;
            if (right != null) {
                leftRight -= owner.normalFont.stringWidth(right);
            }
            g.drawText(left, 2, y, leftRight, barHeight, 1, 2, false);
        }
        if (right != null) {
            g.drawText(right, 2, y, width - 4, barHeight, 3, 2, false);
        }
        g.graphics.setClip(0, y - 1, width, barHeight);
        g.setColor(edgeDark);
        g.graphics.drawLine(0, y, 0 + width, y);
        g.graphics.drawLine(0, y, 0, y + progressHeight);
        g.setColor(edgeLight);
        g.graphics.drawLine(0, y - 1, 0 + width, y - 1);
        g.end();
    }

    public final void refresh() {
        refreshIf(false);
    }

    public final void refreshIf(boolean force) {
        // Soft repaint of the strip below the content area. It runs only while loading unless
        // forced, and only for the tab on show.
        if (mode != 1 && !force) {
            return;
        }
        if (owner.currentTab() != this) {
            return;
        }
        owner.repaintFlags = Util.mergeFlags(owner.repaintFlags, BrowserCanvas.FLAG_SOFT);
        repaintRegion(BrowserCanvas.contentX, BrowserCanvas.contentTop + BrowserCanvas.viewHeight, BrowserCanvas.screenWidth, BrowserCanvas.contentTop);
    }

    public final void repaint() {
        if (owner.currentTab() != this) {
            return;
        }
        // repaintFlags -1 asks the owner to redraw everything.
        owner.repaintFlags = -1;
        owner.flushRepaint();
    }

    public final void repaintNow() {
        repaint();
        if (owner != null) {
            owner.serviceRepaints();
        }
    }

    public final void repaintRegion(int x, int y, int width, int height) {
        if (owner.currentTab() != this) {
            return;
        }
        owner.repaintRegion(x, y, width, height);
    }

    public final void updateRegion() {
        // A null owner, as after release(), returns at once. The hard repaint covers everything
        // from the bottom of the title bar to the end of the content area.
        if (owner == null) {
            return;
        }
        if (owner.currentTab() != this) {
            return;
        }
        owner.repaintFlags = Util.mergeFlags(owner.repaintFlags, BrowserCanvas.FLAG_HARD);
        repaintRegion(BrowserCanvas.contentX, BrowserCanvas.topBarHeight, BrowserCanvas.screenWidth, BrowserCanvas.viewHeight + (BrowserCanvas.contentTop - BrowserCanvas.topBarHeight));
    }

    public final void drawPopup(GraphicsContext g) {
        if (popupState != 1 || popupPage == null) {
            return;
        }
        ScriptContext page = popupPage;

        // Short popups use the height showPopup stored in origin[1]; others use the full panel.
        int panelHeight = BrowserCanvas.maxPanelHeight;
        if (page.contentHeight < BrowserCanvas.maxPanelHeight && page.origin != null) {
            panelHeight = page.origin[1];
        }

        g.graphics.setClip(BrowserCanvas.panelX, BrowserCanvas.panelTop, BrowserCanvas.panelWidth + 3, panelHeight + 3);
        // Popups do not ease: the drawn position jumps to the target each frame.
        page.scrollY = page.scrollTarget;
        g.translate(BrowserCanvas.panelX, -page.scrollY + BrowserCanvas.panelContentTop);
        drawPageBody(g, page, BrowserCanvas.panelX, BrowserCanvas.panelContentTop, BrowserCanvas.panelWidth, panelHeight);
        String text = null;
        try {
            if (popupText != null) {
                text = popupText;
            } else if (page.title != null) {
                text = Util.decodeText(page.title);
            } else {
                text = WebClient.dialogLabels[32];
            }
        } catch (Exception e) {}

        g.fillGradient(1842204, 6908265, BrowserCanvas.panelX, BrowserCanvas.panelTop, BrowserCanvas.panelWidth, BrowserCanvas.panelContentTop - BrowserCanvas.panelTop, 1, false);
        int textX = (BrowserCanvas.panelX + 4);
        g.setColor(16777215);
        g.setFont(owner.smallFont);
        g.drawText(text, textX, BrowserCanvas.panelTop, BrowserCanvas.panelWidth - 8, BrowserCanvas.panelContentTop - BrowserCanvas.panelTop, 1, 3, false);
        g.setColor(1052688);
        g.graphics.fillRect((BrowserCanvas.panelX + BrowserCanvas.panelWidth), (BrowserCanvas.panelTop + 3), 3, panelHeight);
        g.graphics.fillRect((BrowserCanvas.panelX + 3), (BrowserCanvas.panelTop + panelHeight), BrowserCanvas.panelWidth, 3);
        g.setColor(6908265);
        g.graphics.drawRect(BrowserCanvas.panelX, BrowserCanvas.panelTop, BrowserCanvas.panelWidth, panelHeight);
        g.setColor(13882323);
        g.graphics.drawRect(BrowserCanvas.panelX + 1, BrowserCanvas.panelTop + 1, BrowserCanvas.panelWidth - 2, panelHeight - 2);
        g.graphics.drawLine(BrowserCanvas.panelX + 1, BrowserCanvas.panelContentTop, BrowserCanvas.panelX + BrowserCanvas.panelWidth - 1, BrowserCanvas.panelContentTop);
        // A triangle on the right edge marks the scroll position, scrollY * track / (contentHeight
        // - track). Example: track 150, content 450 and scrollY 150 place it 75 px below the
        // content top.
        if (page.contentHeight > BrowserCanvas.maxPanelHeight) {
            int trackHeight = BrowserCanvas.maxPanelHeight - (BrowserCanvas.panelContentTop - BrowserCanvas.panelTop);
            int scrollY = page.scrollY * trackHeight / (page.contentHeight - trackHeight);
            g.setColor(6908265);
            int triX = BrowserCanvas.panelX + BrowserCanvas.panelWidth - 2;
            int triY = BrowserCanvas.panelContentTop + scrollY;
            g.graphics.fillTriangle(triX - 2, triY, triX + 1, triY + 3, triX + 1, triY - 3);
        }
    }

    public final void drawPage(GraphicsContext g) {
        ScriptContext rawPage = null;
        if ((rawPage = getRawPage()) == null) {
            return;
        }

        ScriptContext page = null;
        if ((page = resolvePage()) == null) {
            return;
        }
        // page.scrollTarget is the scroll target and page.scrollY the position actually drawn. The
        // offset is taken before the clamp below, so only its sign and size steer the step.
        // Example: viewHeight 200, not scrolling, scrollY 0, scrollTarget 500. The clamp gives 300,
        // the easing step of 50 gives 350, and later frames add 50 until the gap is 50 or less,
        // which snaps.
        int offset = page.scrollTarget - page.scrollY;
        int step = BrowserCanvas.viewHeight >> 2;
        int range = scrolling ? BrowserCanvas.viewHeight >> 1 : BrowserCanvas.viewHeight;
        if (Math.abs(page.scrollY - page.scrollTarget) > range) {
            page.scrollY = (short) (page.scrollTarget + range * (offset < 0 ? 1 : -1));
        }
        // ease the drawn position towards the scroll target
        if (!tapPending && Math.abs(offset) > step && RecordStoreUtil.smoothScroll) {
            page.scrollY += (step * (offset > 0 ? 1 : -1));
        } else {
            page.scrollY = page.scrollTarget;
        }
        // Pages with pageMark -9 are panned by offsetX, and page.offset shifts the whole page
        // sideways as well.
        int translateX = 0;

        int translateY = -page.scrollY + BrowserCanvas.contentTop;
        if (page.pageMark == -9) {
            translateX = page.offsetX * -1;
        }
        if (page.offset != null) {
            translateX += page.offset[0];
        }
        g.translate(translateX, translateY);
        // Even if the body fails, the finally block still draws the container's image column,
        // schedules another frame while easing continues, and ends the scrolling frame.
        try {
            drawItems(g, page);
        } catch (Exception e) {
            return;
        } finally {
            if (rawPage != null && rawPage.hasParts()) {
                drawImageList(g, rawPage);
            }
            if (page != null && page.scrollY != page.scrollTarget && RecordStoreUtil.smoothScroll) {
                updateRegion();
            }
            // scrolling only lasts for one frame. onMove or a command with stepMode 1 sets it again
            // for the next frame.
            scrolling = false;
        }
    }

    /**
     * Fills the area with the selection colour, paints line bands whose colour differs, then draws
     * the visible items. The visible lines are recorded with page.previousScrollY so the next
     * computeVisibleRange searches near them.
     */
    private final void drawPageBody(GraphicsContext g, ScriptContext page, int x, int y, int width, int height) {
        // finishStreams runs first because the item records are read from page.outBytes. With no
        // bytes, the area is left unpainted.
        page.finishStreams();
        if (page.outBytes == null) {
            return;
        }

        if (charBuffer == null) {
            charBuffer = new char[bufferSize];
        }

        int backgroundColor = BrowserCanvas.DEFAULT_COLOR;

        g.setColor(backgroundColor);
        g.graphics.fillRect(x, y, width, height);
        g.setColor(0);
        g.setFont(page.font != null ? page.font : owner.normalFont);
        g.setStrokeStyle(Graphics.SOLID);
        short[] range = computeVisibleRange(page, height);
        page.previousScrollY = page.scrollY;
        short start = page.firstVisibleLine = range[0];
        short end = page.lastVisibleLine = range[1];

        short itemStart = range[2];
        short itemEnd = range[3];
        g.begin();
        for (int i = start; i <= end; i++) {
            int color;
            // Only lines whose colour differs from the background are filled, since the whole area
            // already has that colour.
            if ((color = page.lineColors[i]) != backgroundColor) {
                // Line i runs from lineYs[i] to lineYs[i+1], and the last line ends at contentHeight.
                int nextY = i == page.size - 1 ? page.contentHeight : page.lineYs[i + 1];
                g.setColor(color);
                g.fillRect(0, page.lineYs[i], width, nextY - page.lineYs[i]);
            }
        }
        g.end();
        int fontHeight = g.getFont().getHeight();

        int state;
        for (int i = itemStart; i <= itemEnd; i++) {
            // Util.classifyItem decides for each item: 1 ends the loop, -1 and 2 skip the item,
            // and the rest are drawn.
            if ((state = Util.classifyItem(page, i, fontHeight, height)) == 1) {
                break;
            }
            if (state == -1 || state == 2) {
                continue;
            }
            // Each item has its own try, so an item that fails to draw is skipped and the others
            // still paint.
            try {
                byte code = page.codes[i];
                byte param = page.params[i];
                switch (code) {
                    case -122:
                        if (controller != null && controller instanceof CustomRenderer) {
                            ((CustomRenderer) controller).drawCustom(g, page, i, owner.themeColors[10]);
                        }
                        break;
                    case -121:
                        ActionSheet.paintFolderRow(g, page, i, owner.themeColors[10]);
                        break;
                    case -120:
                        ActionSheet.paintBookmarkRow(g, page, i, owner.themeColors[10]);
                        break;
                    case 0:
                        drawText(i, page, g);
                        break;
                    case 4:
                        if (param == 0) {
                            drawText(i, page, g);
                        } else if (param == 6) {
                            drawImageItem(i, page, g);
                        }
                        break;
                    case 6:
                        drawImageItem(i, page, g);
                        break;
                    case 12:
                        // Form controls with param 7 are not painted; the others look up their
                        // Element through page.refs.
                        if (param == 7) {
                            break;
                        }
                        short refIndex = page.refs[i];
                        Element element = (Element) page.elements.elementAt(refIndex);
                        switch (param) {
                            case -120:
                                drawInput(i, element, page, g);
                                break;
                            case 0:
                            case 1:
                                drawTextField(i, param, element.value, page, g);
                                break;
                            case 2:
                                drawCheckIcon(i, element.checked, page, g);
                                break;
                            case 3:
                                drawRadioIcon(i, element.checked, page, g);
                                break;
                            case 6:
                                drawButton(i, element.value, page, g);
                                break;
                            case 8:
                                drawImageItem(i, page, g);
                                break;
                            case 14:
                                drawDropdown(i, element, page, g);
                                break;
                            case 18:
                                drawWrappedText(i, param, element.value, element.attrs[0], page, g);
                                break;
                            default:
                                drawPushButton(i, param, element.value, page, g);
                                break;
                        }
                        break;
                    case 27:
                        g.begin();
                        g.setColor(0);
                        g.setStrokeStyle(Graphics.DOTTED);
                        g.drawLine(0, page.ys[i], width, page.ys[i]);
                        g.end();
                        break;
                    case 44:
                        drawItem(i, page, g);
                        break;
                    default:
                        // Items with other codes are outlined with their box.
                        g.drawRect(page.xs[i], page.ys[i], page.widths[i], page.heights[i]);
                        break;
                }
            } catch (Exception e) {}
        }
        // The download page gets the controller's overlay on top of all items.
        if ("ext:download_sys".equals(page.url) && controller != null && controller instanceof CustomRenderer) {
            ((CustomRenderer) controller).drawOverlay(g);
        }
    }

    /**
     * Draws a text item from its record in page.outBytes: an optional 4-byte prefix for param 0,
     * the colour, 4 skipped bytes, a font index, a char count and the chars. The short after the
     * chars keys page.getEntry, which gives the line-break offsets. With no entry, nothing is
     * drawn.
     */
    private final void drawText(int index, ScriptContext page, GraphicsContext g) {
        char[] buffer = charBuffer;
        try {
            int position = page.recordOffsets[index];
            if (page.params[index] == 0) {
                position += 4;
            }
            int color = Util.readInt(page.outBytes, position);
            position += 4;
            position += 4;
            int fontIndex = Util.readInt(page.outBytes, position);
            position += 4;
            boolean selected = index == page.anchorIndex;
            short charCount = Util.readShort(page.outBytes, position);
            position += 2;
            int length;
            try {
                length = Util.decodeChars(page.outBytes, position, charCount, buffer, 0);
            } catch (Exception e) {
                buffer = new char[charCount];
                length = Util.decodeChars(page.outBytes, position, charCount, buffer, 0);
            }
            int[] segments = page.getEntry(Util.readShort(page.outBytes, position + charCount));
            if (segments == null) {
                return;
            }
            Font font = g.getFont();
            int height = font.getHeight();
            Font itemFont = null;
            // A font index outside page.fonts keeps the current font; a chosen font is swapped
            // back at the end.
            if (fontIndex >= 0 && page.fonts != null && fontIndex < page.fonts.size()) {
                itemFont = (Font) page.fonts.elementAt(fontIndex);
            }
            if (itemFont != null) {
                g.setFont(itemFont);
            }
            // One segment means a plain single-line item. When selected, it gets a background in
            // theme colour 12 and text in theme colour 11.
            if (segments.length <= 1) {
                if (selected) {
                    g.setColor(owner.themeColors[12]);
                    g.fillRect(page.xs[index] - 1, page.ys[index], font.charsWidth(buffer, 0, length) + 2, height);
                    color = owner.themeColors[11];
                }
                g.setColor(color);
                g.drawString(new String(buffer, 0, length), page.xs[index], page.ys[index], Graphics.TOP | Graphics.LEFT);
            } else {
                // wrapped text: each segment starts on the next layout line
                g.setColor(color);
                int lineX = page.xs[index] * -1;
                int lineY = page.ys[index] * -1;
                // segments[0] holds the count and segments[1..] the break offsets; each piece runs
                // from the previous break to the next. The first piece starts at the negated item
                // position. Later pieces start at the side margin on the following layout lines
                // taken from boxLines.
                int line = page.boxLines[index];
                int from = 0;
                for (int i = 1; i < segments[0]; i++) {
                    line++;
                    if (selected) {
                        g.setColor(owner.themeColors[12]);
                        g.fillRect(lineX - 1, lineY, font.charsWidth(buffer, from, segments[i] - from) + 2, height);
                        g.setColor(owner.themeColors[11]);
                    }
                    g.drawString(new String(buffer, from, segments[i] - from), lineX, lineY, Graphics.TOP | Graphics.LEFT);
                    from = segments[i];
                    lineX = TypesetEngine.sideMargin;
                    lineY = page.lineYs[line];
                }
            }
            if (itemFont != null) {
                g.setFont(font);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Draws an image item. The int after the optional 4-byte link prefix indexes
     * page.imageIndexes, which points into page.images. With no image but a positive box, a filled
     * placeholder with a label is drawn instead. Zero or negative boxes draw nothing.
     */
    private final void drawImageItem(int index, ScriptContext page, GraphicsContext g) {
        g.begin();
        try {
            int position = page.recordOffsets[index];
            if (page.codes[index] == 4) {
                position += 4;
            }

            int key = Util.readInt(page.outBytes, position);

            short imageOffset = page.imageIndexes[key];
            short itemWidth = page.widths[index];
            short itemHeight = page.heights[index];

            Image image = null;
            if (imageOffset >= 0 && imageOffset < page.images.size()) {
                image = (Image) page.images.elementAt(imageOffset);
            }
            if (image != null && itemWidth > 0 && itemHeight > 0) {
                g.drawImage(image, page.xs[index], page.ys[index], Graphics.TOP | Graphics.LEFT);
            } else if (itemWidth > 0 && itemHeight > 0) {
                int rectColor = 6591981;
                int textColor = 16777215;

                String text = WebClient.dialogLabels[22];
                Font font = g.getFont();
                int textWidth = font.stringWidth(text);
                int textHeight = font.getHeight();

                g.setColor(rectColor);
                g.fillBox(page.xs[index], page.ys[index], itemWidth + 1, itemHeight + 1);
                g.drawRect(page.xs[index], page.ys[index], itemWidth, itemHeight);
                g.fillRect(page.xs[index], page.ys[index], textWidth + 2, textHeight);
                g.setColor(textColor);
                g.drawString(text, page.xs[index], page.ys[index], Graphics.TOP | Graphics.LEFT);
                g.restoreClip();
            }
        } catch (Exception e) {
            return;
        } finally {
            g.end();
        }
    }

    private final void drawCheckIcon(int index, boolean value, ScriptContext page, GraphicsContext g) {
        g.drawImage(value ? Element.checkOnIcon : Element.checkOffIcon, page.xs[index], page.ys[index], 0);
    }

    private final void drawRadioIcon(int index, boolean value, ScriptContext page, GraphicsContext g) {
        g.drawImage(value ? Element.radioOnIcon : Element.radioOffIcon, page.xs[index], page.ys[index], 0);
    }

    /**
     * Draws a text field with a white fill, the value cut to fit 10 px inside the box with ..
     * appended, and a bevel. kind 1 shows a fixed row of asterisks whatever the value's length.
     */
    private final void drawTextField(int index, int kind, String value, ScriptContext page, GraphicsContext g) {
        g.begin();
        short x1 = page.xs[index];
        short y1 = page.ys[index];
        int x2 = page.xs[index] + page.widths[index];
        int y2 = page.ys[index] + page.heights[index];

        g.setColor(16777215);
        g.fillRect(x1, y1, page.widths[index], page.heights[index]);
        if (value != null && value.length() > 0) {
            g.setColor(0);
            int length = Util.fitTextLength(value, page.widths[index] - 10, g.getFont());

            String text = null;
            if (kind != 1) {
                if (length != value.length()) {
                    text = Util.concatDots(value.substring(0, length), "..");
                } else {
                    text = value;
                }
            } else {
                text = "*********";
            }
            g.drawText(text, x1 + 5, y1, page.widths[index] - 10, page.heights[index], 1, 3);
        }
        g.setColor(borderColors[0]);
        g.drawLine(x1, y1, x1, y2);
        g.drawLine(x1, y1, x2, y1);
        g.setColor(borderColors[1]);
        g.drawLine(x1 + 1, y1 + 1, x1 + 1, y2);
        g.drawLine(x1 + 1, y1 + 1, x2, y1 + 1);
        g.setColor(borderColors[2]);
        g.drawLine(x2, y1, x2, y2);
        g.drawLine(x1, y2, x2, y2);
        g.end();
    }

    /**
     * Draws a raised button: fill, inner highlight and shadow, outer edges, then the label over
     * the whole box.
     */
    private final void drawPushButton(int index, int kind, String text, ScriptContext page, GraphicsContext g) {
        g.begin();

        g.setColor(buttonColors[0]);
        g.fillRect(page.xs[index], page.ys[index], page.widths[index], page.heights[index]);

        short x1 = page.xs[index];
        short y1 = page.ys[index];
        int x2 = page.xs[index] + page.widths[index];
        int y2 = page.ys[index] + page.heights[index];
        g.setColor(buttonColors[3]);
        g.drawLine(x1 + 1, y1 + 1, x1 + 1, y2);
        g.drawLine(x1 + 1, y1 + 1, x2, y1 + 1);
        g.setColor(buttonColors[4]);
        g.drawLine(x1 + 1, y2 - 1, x2 - 1, y2 - 1);
        g.drawLine(x2 - 1, y1 + 1, x2 - 1, y2 - 1);
        g.setColor(buttonColors[2]);
        g.drawLine(x1, y1, x1, y2);
        g.drawLine(x1, y1, x2, y1);
        g.setColor(buttonColors[1]);
        g.drawLine(x2, y1, x2, y2);
        g.drawLine(x1, y2, x2, y2);
        g.end();
        if (text != null) {
            g.setColor(3552822);
            g.drawText(text, page.xs[index], page.ys[index], page.widths[index], page.heights[index], 2, 2);
        }
    }

    /**
     * Draws a field with a button on its right. The button is as wide as its fixed label plus 4
     * px, and the field text is limited to the space left of it.
     */
    private final void drawButton(int index, String text, ScriptContext page, GraphicsContext g) {
        g.begin();
        try {
            short x1 = page.xs[index];
            short y1 = page.ys[index];
            int x2 = page.xs[index] + page.widths[index];
            int y2 = page.ys[index] + page.heights[index];
            short width = page.widths[index];
            short height = page.heights[index];

            String buttonText = WebClient.dialogLabels[51];
            int buttonWidth = g.getFont().stringWidth(buttonText) + 4;
            int buttonX = x2 - buttonWidth;
            short buttonY = y1;
            int buttonRight = buttonX + buttonWidth;
            int buttonBottom = buttonY + height;
            int fieldRight = buttonX - 1;

            g.setColor(16777215);
            g.drawRect(x1, y1, width, height);

            if (text != null) {
                g.setColor(0);
                g.drawText(text, x1 + 1, y1, fieldRight - x1 - 1, height, 1, 2);
            }

            g.setColor(borderColors[0]);
            g.drawLine(x1, y1, x1, y2);
            g.drawLine(x1, y1, fieldRight, y1);
            g.setColor(borderColors[1]);
            g.drawLine(x1 + 1, y1 + 1, x1 + 1, y2);
            g.drawLine(x1 + 1, y1 + 1, fieldRight, y1 + 1);
            g.setColor(borderColors[2]);
            g.drawLine(fieldRight, y1, fieldRight, y2);
            g.drawLine(x1, y2, fieldRight, y2);

            g.setColor(buttonColors[0]);
            g.fillRect(buttonX, buttonY, buttonWidth, height);

            g.setColor(buttonColors[3]);
            g.drawLine(buttonX + 1, buttonY + 1, buttonX + 1, buttonBottom);
            g.drawLine(buttonX + 1, buttonY + 1, buttonRight, buttonY + 1);
            g.setColor(buttonColors[4]);
            g.drawLine(buttonX + 1, buttonBottom - 1, buttonRight - 1, buttonBottom - 1);
            g.drawLine(buttonRight - 1, buttonY + 1, buttonRight - 1, buttonBottom - 1);
            g.setColor(buttonColors[2]);
            g.drawLine(buttonX, buttonY, buttonX, buttonBottom);
            g.drawLine(buttonX, buttonY, buttonRight, buttonY);
            g.setColor(buttonColors[1]);
            g.drawLine(buttonRight, buttonY, buttonRight, buttonBottom);
            g.drawLine(buttonX, buttonBottom, buttonRight, buttonBottom);
            g.drawText(buttonText, buttonX, buttonY, buttonWidth, height, 2, 2);
        } catch (Exception e) {
            return;
        } finally {
            g.end();
        }
    }

    /**
     * element.attrs[0] gives the line count. Each line holds as much of the rest as fits the width
     * and takes height / lines.
     */
    private final void drawWrappedText(int index, int kind, String value, int lines, ScriptContext page, GraphicsContext g) {
        g.begin();
        short x1 = page.xs[index];
        short y1 = page.ys[index];
        int x2 = page.xs[index] + page.widths[index];
        int y2 = page.ys[index] + page.heights[index];
        g.setColor(16777215);
        g.fillRect(x1, y1, page.widths[index], page.heights[index]);
        if (value != null && value.length() > 0) {
            g.setColor(0);
            int drawY = y1;
            // lines must be above 0. Example: a 60 px box with 3 lines gives 20 px per line.
            // Drawing stops after the last line, when the text is used up, or past the bottom.
            int lineHeight = page.heights[index] / lines;
            String remaining = value;
            for (int i = 0; i < lines && drawY <= y2; i++) {
                int drawLength = Util.fitTextLength(remaining, page.widths[index] - 5, g.getFont());
                g.drawText(remaining.substring(0, drawLength), x1 + 5, drawY, page.widths[index] - 5, lineHeight, 1, 2);
                if (drawLength == remaining.length()) {
                    break;
                }
                drawY += lineHeight;
                remaining = remaining.substring(drawLength, remaining.length());
            }
        }
        g.setColor(borderColors[0]);
        g.drawLine(x1, y1, x1, y2);
        g.drawLine(x1, y1, x2, y1);
        g.setColor(borderColors[1]);
        g.drawLine(x1 + 1, y1 + 1, x1 + 1, y2);
        g.drawLine(x1 + 1, y1 + 1, x2, y1 + 1);
        g.setColor(borderColors[2]);
        g.drawLine(x2, y1, x2, y2);
        g.drawLine(x1, y2, x2, y2);
        g.end();
    }

    /**
     * Draws the special inputs; the decoded element.id picks the content. ext:url_input shows the
     * URL icon and BrowserCanvas.homeUrl. keyword shows the selected engine's image, or the
     * keyword icon, and BrowserCanvas.searchKeyword. An icon narrows the text area by its width
     * plus 4 px, and an empty text falls back to the decoded element.attrs.
     */
    private final void drawInput(int index, Element element, ScriptContext page, GraphicsContext g) {
        g.begin();
        short x1 = page.xs[index];
        short y1 = page.ys[index];
        int x2 = page.xs[index] + page.widths[index];
        int y2 = page.ys[index] + page.heights[index];

        g.setColor(16777215);
        g.fillRect(x1, y1, page.widths[index], page.heights[index]);

        int startX = x1, width = page.widths[index];
        String title = "";
        String text = null;
        try {
            title = Util.decodeText(element.attrs);
            String hint = Util.decodeText(element.id);
            Image image = null;
            if (hint.equals("ext:url_input")) {
                image = Util.urlIcon;
                text = BrowserCanvas.homeUrl;
            } else if (hint.equals("keyword")) {
                Image selectedImage;
                image = (selectedImage = owner.getSelectedImage()) != null && owner.selectedIndex != -1 ? selectedImage : Util.keywordIcon;
                text = BrowserCanvas.searchKeyword;
            }
            if (image != null) {
                g.drawImage(image, x1 + 4, y1 + (page.heights[index] - image.getHeight() >> 1), Graphics.TOP | Graphics.LEFT);
                startX += (image.getWidth() + 4);
                width -= (image.getWidth() + 4);
            }
        } catch (Exception e) {}
        // If decoding failed, title is still the empty string, so the text falls back to that.
        if (text == null || text.length() <= 0) {
            text = title;
        }
        g.setColor(0);
        int length = Util.fitTextLength(text, width - 10, g.getFont());

        String drawnText = null;
        if (length != text.length()) {
            drawnText = Util.concatDots(text.substring(0, length), "..");
        } else {
            drawnText = text;
        }
        g.drawText(drawnText, startX + 5, y1, width - 10, page.heights[index], 1, 2);
        g.setColor(borderColors[0]);
        g.drawLine(x1, y1, x1, y2);
        g.drawLine(x1, y1, x2, y1);
        g.setColor(borderColors[1]);
        g.drawLine(x1 + 1, y1 + 1, x1 + 1, y2);
        g.drawLine(x1 + 1, y1 + 1, x2, y1 + 1);
        g.setColor(borderColors[2]);
        g.drawLine(x2, y1, x2, y2);
        g.drawLine(x1, y2, x2, y2);
        g.end();
    }

    /**
     * Only single-choice lists (attrs[0] == 0) show the chosen option's text. The last 20 px hold
     * the arrow button.
     */
    private final void drawDropdown(int index, Element element, ScriptContext page, GraphicsContext g) {
        g.begin();
        boolean selected = (index == page.anchorIndex);

        String selectedText = null;
        if (element.attrs[0] == 0 && element.selected[0] >= 0 && element.selected[0] < element.choices.size()) {
            Object[] item = (Object[]) element.choices.elementAt(element.selected[0]);
            selectedText = (String) item[0];
        }
        // A selected drop-down is filled with theme colour 9, and its text is drawn with colour -1
        // instead of 0.
        if (selected) {
            g.setColor(owner.themeColors[9]);
        } else {
            g.setColor(16777215);
        }
        g.fillRect(page.xs[index], page.ys[index], page.widths[index], page.heights[index]);

        short x1 = page.xs[index];
        short y1 = page.ys[index];
        int x2 = page.xs[index] + page.widths[index];
        int y2 = page.ys[index] + page.heights[index];
        int buttonX = x2 - 20;
        g.setColor(checkColors[4]);
        g.drawLine(x1 + 1, y1 + 1, buttonX - 1, y1 + 1);
        g.drawLine(x1 + 1, y1 + 1, x1 + 1, y2 - 1);
        g.setColor(checkColors[0]);
        g.fillRect(buttonX, y1, 20, page.heights[index]);
        g.setColor(checkColors[2]);
        g.drawLine(buttonX + 1, y1 + 1, buttonX + 1, y2);
        g.drawLine(buttonX + 1, y1 + 1, x2, y1 + 1);
        g.setColor(checkColors[3]);
        g.drawLine(buttonX + 1, y2 - 1, x2 - 1, y2 - 1);
        g.drawLine(x2 - 1, y1 + 1, x2 - 1, y2 - 1);
        g.setColor(checkColors[1]);
        g.drawRect(page.xs[index], page.ys[index], page.widths[index], page.heights[index]);
        g.drawLine(buttonX, y1, buttonX, y2);
        // The arrow is a small downward triangle centred in the 20 px button.
        int arrowX = buttonX + (x2 - buttonX >> 1);
        int arrowY = y1 + (y2 - y1 >> 1);
        g.drawArrow(arrowX, arrowY + 2, arrowX - 4, arrowY - 2, arrowX + 4, arrowY - 2);
        if (selectedText != null && selectedText.length() > 0) {
            int length = Util.fitTextLength(selectedText, buttonX - x1 - 10, g.getFont());

            String text = null;
            if (length != selectedText.length()) {
                text = Util.concatDots(selectedText.substring(0, length), "..");
            } else {
                text = selectedText;
            }
            if (selected) {
                g.setColor(-1);
            } else {
                g.setColor(0);
            }
            g.drawText(text, page.xs[index] + 5, page.ys[index], buttonX - x1 - 10, page.heights[index], 1, 2);
        }
        g.end();
    }

    /**
     * Draws a tree entry. Level-1 entries are headers with a two-tone fill, a frame, light text,
     * and a fold icon on the right chosen by action. Other levels draw an arrow icon on the left,
     * also chosen by action, and when selected a frame around that arrow.
     */
    public final void drawItem(int index, ScriptContext page, GraphicsContext g) {
        g.begin();
        try {
            short x1 = page.xs[index];
            short y1 = page.ys[index];
            short width = page.widths[index];
            short height = page.heights[index];
            boolean selected = page.anchorIndex == index;
            short reference = page.refs[index];
            MenuNode entry = (MenuNode) page.sections.elementAt(reference);

            int frameColor = owner.themeColors[22];
            int topColor = owner.themeColors[23];
            int bottomColor = owner.themeColors[24];
            int topHeight = height >> 1;
            int bottomHeight = height - topHeight;

            if (entry.level == 1) {
                g.setColor(topColor);
                g.fillRect(x1, y1, width, topHeight);
                g.setColor(bottomColor);
                g.fillRect(x1, y1 + topHeight, width, bottomHeight);
                g.setColor(frameColor);
                g.drawRect(x1, y1, width, height);
            }
            g.setColor((entry.level == 1) ? 16775930 : 0);

            Image iconImage = entry.action == 0 ? Util.foldClosedIcon : Util.foldOpenIcon;
            int imageWidth = iconImage.getWidth();
            int imageHeight = iconImage.getHeight();

            Font font = g.getFont();
            // targetWidth reserves room for the fold icon and for the width of "  .." when fitting
            // the label.
            int targetWidth = width - font.stringWidth("  ..") - imageWidth;

            int iconWidth = 0, iconHeight = 0, iconX = 0, iconY = 0;

            if (entry != null) {
                int textStart = x1;
                int textWidth = width;
                String label = null;
                if (entry.level == 1) {
                    label = entry.label;
                } else {
                    label = entry.label;
                    Image arrowImage = entry.action == 0 ? Util.arrowOn : Util.arrowOff;
                    if (arrowImage != null) {
                        iconWidth = arrowImage.getWidth();
                        iconHeight = arrowImage.getHeight();
                        iconX = textStart + 1;
                        iconY = y1 + (height - iconHeight >> 1);
                        textStart += iconWidth + 2;
                        textWidth -= iconWidth + 2;
                        g.drawImage(arrowImage, iconX, iconY, Graphics.TOP | Graphics.LEFT);
                    }
                }
                if (label != null) {
                    g.drawText(Util.fitText(label, targetWidth, font, null), textStart + 4, y1, textWidth - 8, height, 1, 2);
                }
            }
            if (entry.level == 1) {
                g.drawImage(iconImage, x1 + width - imageWidth - 4, y1 + (height - imageHeight >> 1), Graphics.TOP | Graphics.LEFT);
            }
            if (selected && entry.level != 1) {
                drawFrame(g, iconX + 1, iconY + 1, iconWidth - 2, iconHeight - 2);
            }
        } catch (Exception e) {
            return;
        } finally {
            g.end();
        }
    }

    /**
     * viewKind above 0 makes the view modal: history shrinks to three slots and page-changing
     * actions are refused.
     */
    public final boolean isModal() {
        if (viewKind > 0) {
            return true;
        }
        return false;
    }

    /**
     * Same result as isModal.
     */
    public final boolean isModalFlag() {
        return isModal();
    }

    /**
     * Searches forward through text items for the given text, with String.indexOf, so case
     * matters. It starts after the selection if that is visible, and otherwise at the first
     * visible item. It stops at the end of the page without wrapping. A match becomes the
     * selection, and the scroll target moves to its top.
     */
    public final void findNext(String text) {
        int start = 0;

        ScriptContext page = currentPage();
        short[] range = visibleRange(page);
        if (page.anchorIndex != -1 && page.anchorIndex <= range[3] && page.anchorIndex >= range[2]) {
            start = page.anchorIndex + 1;
        } else {
            start = range[2];
        }
        if (start >= page.count || start < 0) {
            return;
        }
        for (int i = start; i < page.count; i++) {
            String data;
            if ((data = readText(page, i, 0)) != null && data.indexOf(text) != -1) {
                page.anchorIndex = (short) i;
                scrollToOffset(page, Math.abs(page.ys[i]));
                return;
            }
        }
    }

    public final String collectText(ScriptContext page) {
        // Returns the text of the items in the visible range.
        short[] range = visibleRange(page);
        short start = range[2];
        short end = range[3];
        return collectText(page, start, end);
    }

    /** The text of the boxes from start to end; the text after a block's end starts a new line. */
    public final String collectText(ScriptContext page, int start, int end) {
        StringBuffer buffer = new StringBuffer();
        boolean blockEnded = false;
        for (int i = start; i <= end; i++) {
            String data;
            if ((data = readText(page, i, 0)) != null) {
                // A newline goes in only between texts, and only after a box flagged LINE_END.
                // Example: A (line end), B, C gives A\nBC.
                buffer.append(blockEnded && buffer.length() > 0 ? "\n" : "").append(data);
                blockEnded = false;
            }
            blockEnded |= Util.hasFlag(page.boxFlags[i], ScriptContext.LINE_END);
        }
        return buffer.toString();
    }

    public final String currentText(ScriptContext page) {
        // Returns the text of the selected item, or null when nothing is selected or the item is
        // not text.
        return readText(page, page.anchorIndex, 0);
    }

    /**
     * filter 0 accepts only text items, 1 only links and 2 only inputs. Other filter values accept
     * any code. Link text carries a 4-byte prefix, and 12 more bytes precede the char count.
     */
    public final String readText(ScriptContext page, int index, int filter) {
        if (index == -1) {
            return null;
        }
        char[] buffer = charBuffer;

        byte code = page.codes[index];
        byte param = page.params[index];

        if (filter == 0 && !Util.isTextItem(code, param)) {
            return null;
        }
        if (filter == 1 && !Util.isLinkItem(code, param)) {
            return null;
        }
        if (filter == 2 && !Util.isInputItem(code, param)) {
            return null;
        }
        int position = page.recordOffsets[index];
        String text = null;

        // Any failure while reading gives null rather than an exception.
        try {
            if (Util.isLinkItem(code, param)) {
                position += 4;
            }
            position += 12;
            short charCount = Util.readShort(page.outBytes, position);
            position += 2;
            int length;
            try {
                length = Util.decodeChars(page.outBytes, position, charCount, buffer, 0);
            } catch (Exception e) {
                buffer = new char[charCount];
                length = Util.decodeChars(page.outBytes, position, charCount, buffer, 0);
            }
            text = new String(buffer, 0, length);
        } catch (Exception e) {
        } catch (Throwable t) {
        }
        return text;
    }

    /**
     * For image items (code 6, or code 4 with param 6), returns the string in page.imageUrls at
     * the index stored in the record; code 4 records skip the link prefix first. Other items and
     * read failures give null.
     */
    public final String readLabel(ScriptContext page, int index) {
        if (index == -1) {
            return null;
        }

        if ((page.codes[index] == 4 && page.params[index] == 6) || page.codes[index] == 6) {
            String data = null;

            int position = page.recordOffsets[index];
            try {
                page.finishStreams();
                if (page.codes[index] == 4) {
                    position += 4;
                }
                int labelIndex = Util.readInt(page.outBytes, position);
                data = (String) page.imageUrls.elementAt(labelIndex);
            } catch (Exception e) {
            } catch (Throwable t) {
            }
            return data;
        }
        return null;
    }

    /**
     * For links (code 4), reads the target from page.auxBytes. The int at the start of the record
     * points there; 7 bytes are skipped, then come a flag byte, a char count and the chars.
     * Returns {text, Byte flag}, and on a failed read the slots stay null.
     */
    public final Object[] readField(ScriptContext page, int index) {
        if (index == -1) {
            return null;
        }

        if (page.codes[index] != 4) {
            return null;
        }

        char[] buffer = charBuffer;
        Object[] result = new Object[2];
        int position = page.recordOffsets[index];

        try {
            page.finishStreams();
            int valueOffset = Util.readInt(page.outBytes, position);
            valueOffset += 7;
            byte flags = page.auxBytes[valueOffset];
            valueOffset++;
            short charCount = Util.readShort(page.auxBytes, valueOffset);
            valueOffset += 2;
            int length;
            try {
                length = Util.decodeChars(page.auxBytes, valueOffset, charCount, buffer, 0);
            } catch (Exception e) {
                buffer = new char[charCount];
                length = Util.decodeChars(page.auxBytes, valueOffset, charCount, buffer, 0);
            }
            result[0] = new String(buffer, 0, length);
            result[1] = new Byte(flags);
        } catch (Exception e) {}
        return result;
    }

    public final Object[] currentField(ScriptContext page) {
        return readField(page, page.anchorIndex);
    }

    /**
     * Checks the selected radio button and unchecks the others of its group: elements of type 12,
     * subtype 3, with the same refIndex and equal id bytes. An already checked button changes
     * nothing and does not submit.
     */
    public final void selectRadio(ScriptContext page) {
        short reference = page.refs[page.anchorIndex];
        Element element = (Element) page.elements.elementAt(reference);

        if (element.checked) {
            return;
        }
        element.checked = true;

        int size = page.elements.size();

        for (int i = 0; i < size; i++) {
            Element childElement = (Element) page.elements.elementAt(i);

            if (childElement.type == 12 && childElement.subtype == 3 && i != reference && childElement.refIndex == element.refIndex
                    && Util.bytesEqual(element.id, childElement.id)) {
                childElement.checked = false;
            }
        }
        // Auto-submit controls open the form target at once with the page's mode.
        if (element.autoSubmit) {
            owner.openTarget(null, page, page.mode);
        }
        updateRegion();
    }

    public final void openSettings(ScriptContext page) {
        owner.showSettings();
    }

    /**
     * Stores a value into the selected element; the current page must have a selected form
     * element.
     */
    public final void setItemValue(String value) {
        ScriptContext page = currentPage();
        short anchorIndex = page.anchorIndex;
        short reference = page.refs[anchorIndex];
        Element element = (Element) page.elements.elementAt(reference);
        element.value = value;
    }

    public final void toggleSwitch(ScriptContext page) {
        short reference = page.refs[page.anchorIndex];
        Element element = (Element) page.elements.elementAt(reference);
        element.checked = !element.checked;

        short index = page.anchorIndex;
        if (element.autoSubmit) {
            owner.openTarget(null, page, page.mode);
        }
        // Only the control's box is repainted, turned from page into screen coordinates.
        repaintRegion(page.xs[index], page.ys[index] - page.scrollY + BrowserCanvas.contentTop, page.widths[index], page.heights[index]);
    }

    public final void openTextBox(ScriptContext page) {
        short reference = page.refs[page.anchorIndex];
        Element element = (Element) page.elements.elementAt(reference);
        String value = element.value;
        // MIDP TextBox rejects initial text longer than its maximum size, so the limit grows to
        // the value length plus 256. Example: 600 chars in a plain field raise the limit from 512
        // to 856. Param 18 fields start at 2048.
        int maxSize = 512;
        if (page.params[page.anchorIndex] == 18) {
            maxSize = 0x800;
        }
        if (value.length() >= maxSize) {
            maxSize = value.length() + 256;
        }
        int constraint = 0;
        if (page.params[page.anchorIndex] == 1) {
            // Param 1 fields open as MIDP password fields, matching the masked display in
            // drawTextField.
            constraint = TextField.PASSWORD;
        }

        // The owner receives the TextBox commands and decides what to do with the text.
        TextBox item = new TextBox("", value, maxSize, constraint);
        item.addCommand(owner.okCmd);
        item.addCommand(owner.cancelCmd);
        item.addCommand(owner.clearCmd);
        item.addCommand(owner.helpCmd);
        item.setCommandListener(owner);
        owner.display.setCurrent(item);
    }

    public final void openChoiceList(ScriptContext page) {
        short reference = page.refs[page.anchorIndex];
        Element element = (Element) page.elements.elementAt(reference);
        // attrs[0] == 1 means multiple choice, where selected[] holds a 0/1 flag per option.
        // Single choice uses selected[0] as the chosen index.
        boolean multiple = (element.attrs[0] == 1);
        CommandList list = null;
        if (multiple) {
            list = new CommandList(owner, null, null, Choice.MULTIPLE);
        } else {
            list = new CommandList(owner, null, null, Choice.IMPLICIT);
        }

        Vector options = element.choices;
        int size = options.size();
        for (int i = 0; i < size; i++) {
            Object[] data = (Object[]) options.elementAt(i);
            list.append((String) data[0], null);
        }
        if (!multiple) {
            // An out-of-range single selection leaves the list with its default selection.
            if (element.selected[0] >= 0 && element.selected[0] < size) {
                list.setSelectedIndex(element.selected[0], true);
            }
        } else {
            for (int i = 0; i < element.selected.length; i++) {
                if (element.selected[i] == 1) {
                    list.setSelectedIndex(i, true);
                }
            }
        }
        list.addCommand(owner.okCmd);
        list.addCommand(owner.cancelCmd);
        list.setCommandListener(owner);
        owner.display.setCurrent(list);
    }

    /**
     * Moves the selection up (-1) or down (1). stepMode 0 takes the next selectable item in item
     * order. stepMode 1 takes the selectable item on the next row past the selection's edge whose
     * x is nearest, with anything within 5 px counting as exact. A target at least partly visible
     * is selected; otherwise the view only scrolls a quarter of its height, 50 px for a 200 px
     * view.
     */
    public final void moveSelection(ScriptContext page, int delta, int stepMode) {
        int index = page.anchorIndex;
        int visited = 0;
        // visited starts at 0, so the selected item itself is passed over. With no selection, the
        // search starts at item 0 and may take it.
        if (index == -1) {
            index = 0;
            visited = 1;
        }
        int top = Math.abs(page.ys[index]);
        int bottom = page.ys[index] > 0 ? page.ys[index] + page.heights[index] : Math.abs(page.heights[index]);
        // If the starting item is out of view, the search restarts at the first item at or below
        // the view top when going down, or at the last item ending inside the view when going up.
        // That item itself may be chosen.
        if (bottom < page.scrollY || top > page.scrollY + BrowserCanvas.viewHeight) {
            visited = 1;
            if (delta == 1) {
                for (int i = 0; i < page.count; i++) {
                    if (Math.abs(page.ys[i]) >= page.scrollY) {
                        index = i;
                        break;
                    }
                }
            } else {
                for (int i = page.count - 1; i >= 0; i--) {
                    short itemHeight = page.heights[i];
                    if (itemHeight < 0) {
                        itemHeight = 0;
                    }
                    if (Math.abs(page.ys[i]) + itemHeight <= page.scrollY + BrowserCanvas.viewHeight) {
                        index = i;
                        break;
                    }
                }
            }
        }
        int anchor = 0, anchorX = 0;
        // anchor is the selection's bottom edge going down, or its top edge going up, and wrapped
        // items use their negated fields. Items must lie past this edge to count.
        if (stepMode == 1 && page.anchorIndex != -1) {
            short y = page.ys[page.anchorIndex];
            if (y > 0) {
                anchor = delta == 1 ? y + page.heights[page.anchorIndex] : y;
                anchorX = page.xs[page.anchorIndex];
            } else {
                anchor = delta == 1 ? Math.abs(page.heights[page.anchorIndex]) : Math.abs(y);
                anchorX = Math.abs(page.xs[page.anchorIndex]);
            }
        }
        // nearest selectable item on the next row, closest in x to the current one
        int fallback = -1, bestRow = -1, bestX = -1;
        for (; index >= 0 && index <= page.count - 1; index += delta) {
            byte code = page.codes[index];
            byte param = page.params[index];
            short itemX = page.xs[index];
            short itemY = page.ys[index];
            short itemWidth = page.widths[index];
            short itemHeight = page.heights[index];
            // Example going down with anchor 100 and anchorX 40: an item at y 120 and x 10 becomes
            // the best. Another at y 120 and x 70 is no closer, so the first is kept. One at y 120
            // and x 38 is taken at once. An item on a later row ends the search with the best so
            // far.
            if (visited++ >= 1 && Util.isSelectable(code, param) && itemWidth != 0 && itemHeight != 0) {
                if (stepMode == 0) {
                    break;
                }
                int x = Math.abs(itemX);
                if (delta == 1) {
                    int y = Math.abs(itemY);
                    if (y > anchor) {
                        if (y != bestRow && bestRow != -1) {
                            index = fallback;
                            break;
                        }
                        int distanceX = Math.abs(x - anchorX);
                        if (distanceX < 5) {
                            break;
                        }
                        if (distanceX >= bestX && bestX != -1) {
                            index = fallback;
                            break;
                        }
                        bestX = distanceX;
                        bestRow = y;
                        fallback = index;
                    }
                } else {
                    int y = itemY > 0 ? itemY + itemHeight : Math.abs(itemHeight);
                    if (y < anchor) {
                        if (y != bestRow && bestRow != -1) {
                            index = fallback;
                            break;
                        }
                        int distanceX = Math.abs(x - anchorX);
                        if (distanceX < 5) {
                            break;
                        }
                        if (distanceX >= bestX && bestX != -1) {
                            index = fallback;
                            break;
                        }
                        bestX = distanceX;
                        bestRow = y;
                        fallback = index;
                    }
                }
            }
        }
        // A search that ran off the end of the page takes the best item it found.
        if ((index < 0 || index > page.count - 1) && fallback != -1) {
            index = fallback;
        }
        if (index >= 0 && index <= page.count - 1) {
            int y1 = Math.abs(page.ys[index]);
            int y2;
            if ((y2 = page.ys[index] + page.heights[index]) < 0) {
                y2 = Math.abs(page.heights[index]);
            }

            if ((y1 >= page.scrollY && y1 < page.scrollY + BrowserCanvas.viewHeight) || (y2 >= page.scrollY && y2 < page.scrollY + BrowserCanvas.viewHeight)) {
                // Partly visible targets are selected and also scroll the view a quarter of its
                // height to bring them in.
                if (y1 < page.scrollY || y1 >= page.scrollY + BrowserCanvas.viewHeight || y2 < page.scrollY || y2 >= page.scrollY + BrowserCanvas.viewHeight) {
                    scrollByDelta(page, (BrowserCanvas.viewHeight >> 2) * delta);
                }
                page.anchorIndex = (short) index;
                return;
            }
            scrollByDelta(page, (BrowserCanvas.viewHeight >> 2) * delta);
            return;
        }
        scrollByDelta(page, (BrowserCanvas.viewHeight >> 2) * delta);
    }

    public final void pageScroll(int direction, ScriptContext page) {
        short previous = page.scrollTarget;
        // Pages by three quarters of the view: up for Canvas.LEFT, down otherwise. Example:
        // viewHeight 200 moves 150 px.
        scrollByDelta(page, ((BrowserCanvas.viewHeight >> 1) + (BrowserCanvas.viewHeight >> 2)) * (direction == Canvas.LEFT ? -1 : 1));
        // Repaints only if the clamp let the target move, so paging at either end does nothing.
        if (previous != page.scrollTarget) {
            updateRegion();
            owner.serviceRepaints();
        }
    }

    /**
     * Jumps between top and bottom. At or past half the scroll range it goes to the top; otherwise
     * it goes to the bottom. Example: contentHeight 1000 and viewHeight 200 give a threshold of
     * 400.
     */
    public final void toggleTopBottom(ScriptContext page) {
        if (page.contentHeight <= BrowserCanvas.viewHeight) {
            return;
        }

        if (page.scrollY >= (page.contentHeight - BrowserCanvas.viewHeight >> 1)) {
            scrollToOffset(page, 0);
            return;
        }
        scrollTo(page, page.contentHeight);
    }

    /**
     * offset is the wanted bottom edge of the view.
     */
    public final void scrollTo(ScriptContext page, int offset) {
        scrollToOffset(page, offset - BrowserCanvas.viewHeight);
    }

    /**
     * Turns an absolute offset into a delta against the drawn position page.scrollY for
     * scrollByDelta.
     */
    public final void scrollToOffset(ScriptContext page, int offset) {
        scrollByDelta(page, offset - page.scrollY);
    }

    /**
     * Only the scroll target page.scrollTarget moves; drawPage eases the drawn position after it. The
     * target is clamped to [0, contentHeight - visible height], with the lower bound applied last, so
     * a page shorter than the view stays at 0.
     */
    public final void scrollByDelta(ScriptContext page, int delta) {
        page.scrollTarget += delta;

        // Popup pages, marked by pageMark 1023 in showPopup, scroll within the panel's content
        // area instead of the main view.
        int visibleHeight = page.pageMark != 1023 ? BrowserCanvas.viewHeight : BrowserCanvas.maxPanelHeight - (BrowserCanvas.panelContentTop - BrowserCanvas.panelTop);
        // Example: contentHeight 150 with a 200 px view gives max -50, which the lower bound then
        // lifts to 0.
        int max = page.contentHeight - visibleHeight;
        if (page.scrollTarget > max) {
            page.scrollTarget = (short) max;
        }
        if (page.scrollTarget < 0) {
            page.scrollTarget = 0;
        }
    }

    private final short[] visibleRange(ScriptContext page) {
        return computeVisibleRange(page, BrowserCanvas.viewHeight);
    }

    /**
     * Returns {first line, last line, first item, last item} for a view of viewHeight starting at
     * the drawn position. page.lineStarts maps a line to its first item.
     */
    private final short[] computeVisibleRange(ScriptContext page, int viewHeight) {
        short[] range = new short[4];
        short count = page.count;
        short lineCount = page.size;
        int from = 0;
        int to = lineCount;
        short top = page.scrollY;
        int bottom = page.scrollY + viewHeight;
        int start = -1, end = -1;
        // page.previousScrollY holds the drawn position from the previous drawPageBody, so diff is the
        // movement since then.
        int diff = page.scrollY - page.previousScrollY;
        // search near the previously visible lines
        if (page.firstVisibleLine != -1 && page.lastVisibleLine != -1) {
            // The search window is narrowed around the lines drawn last time, using an estimate of
            // lines per view. Example: viewHeight 200 and a font 18 px high give 10 lines.
            // Scrolling down searches from firstVisibleLine+5 to lastVisibleLine+10.
            int lines = viewHeight / (owner.normalFont.getHeight() + 2);
            if (diff > 0) {
                from = page.firstVisibleLine + (lines >> 1);
                to = page.lastVisibleLine + lines;
            } else if (diff < 0) {
                from = page.firstVisibleLine - lines;
                to = page.lastVisibleLine - (lines >> 1);
            } else if (diff == 0) {
                from = page.firstVisibleLine;
                to = page.lastVisibleLine;
            }
            if (from < 0) {
                from = 0;
            }
            if (to > lineCount - 1) {
                to = lineCount - 1;
            }
        }
        // Line i spans lineYs[i] to lineYs[i+1]. start becomes the first line spanning the view
        // top, and end the line after the one spanning the bottom; reaching the last line makes
        // that line the end.
        for (int i = from; i < to; i++) {
            if (start == -1 && page.lineYs[i] <= top && page.lineYs[i + 1] >= top) {
                start = i;
            }
            if (i != lineCount - 1) {
                if (end == -1 && page.lineYs[i] <= bottom && page.lineYs[i + 1] >= bottom) {
                    end = i + 1;
                }
            } else if (end == -1) {
                end = i;
            }
            if (start != -1 && end != -1) {
                break;
            }
        }
        // A missing start falls back to line 0 and a missing end to the last line. A negative
        // lineStarts entry falls back to item 0 or to the last item.
        range[0] = (short) (start < 0 ? 0 : start);
        range[1] = (short) (end < 0 ? lineCount - 1 : end);
        range[2] = page.lineStarts[range[0]] < 0 ? (short) 0 : page.lineStarts[range[0]];
        // lineStarts[end] is the first item of the line after the visible ones, so that item is
        // included as well.
        range[3] = (short) (range[1] >= lineCount - 1 ? count - 1 : page.lineStarts[end]);
        range[3] = range[3] < 0 ? (short) (count - 1) : range[3];
        return range;
    }

    /**
     * Draws the scroll bar at the right edge, with top -1 meaning contentTop, and records the
     * thumb height for onMove. Pages that fit the view, and owners with no side bar, get no bar.
     */
    public final void drawScrollBar(GraphicsContext g, ScriptContext page, int top) {
        if (page == null) {
            page = resolvePage();
        }

        if (page == null) {
            return;
        }

        if (page.contentHeight <= BrowserCanvas.viewHeight) {
            return;
        }

        if (owner.sideBarWidth <= 0) {
            return;
        }

        int barX = BrowserCanvas.screenWidth - owner.sideBarWidth;
        int barY = top == -1 ? BrowserCanvas.contentTop : top;
        byte barWidth = owner.sideBarWidth;
        int barHeight = BrowserCanvas.viewHeight;
        int barBottom = barY + barHeight;

        int thumbHeight = BrowserCanvas.viewHeight * barHeight / page.contentHeight;
        if (thumbHeight < 10) {
            thumbHeight = 10;
        }
        int thumbOffset = page.scrollY * (barHeight - thumbHeight) / (page.contentHeight - BrowserCanvas.viewHeight);
        this.thumbSize = thumbHeight;

        g.begin();
        g.setColor(owner.themeColors[13]);
        g.graphics.fillRect(barX, barY, barWidth, barHeight);
        int[] edgeColors = new int[] { 2565927, 8158332, 10263708 };
        int edgeOffset = -1;
        // Draws three vertical edge lines at barX - 1, barX and barX + 1; the post-increment moves
        // each next line one pixel right.
        for (int i = 0; i < edgeColors.length; i++) {
            g.setColor(edgeColors[i]);
            g.graphics.drawLine(barX + edgeOffset, barY, barX + edgeOffset++, barBottom);
        }

        int thumbX = barX;
        int thumbY = barY + thumbOffset;
        int thumbRight = thumbX + barWidth;
        int thumbBottom = thumbY + thumbHeight;

        g.setColor(owner.themeColors[15]);
        g.graphics.fillRect(thumbX, thumbY, barWidth, thumbHeight);
        g.setColor(4144959);
        g.graphics.drawRect(thumbX, thumbY, barWidth, thumbHeight);
        g.setColor(5197647);
        g.graphics.drawLine(thumbRight - 1, thumbY + 1, thumbRight - 1, thumbBottom - 1);
        g.graphics.drawLine(thumbX + 1, thumbBottom - 1, thumbRight - 1, thumbBottom - 1);
        g.setColor(15263976);
        g.graphics.drawLine(thumbX + 1, thumbY + 1, thumbX + 1, thumbBottom - 1);
        g.graphics.drawLine(thumbX + 1, thumbY + 1, thumbRight - 1, thumbY + 1);
        g.end();
    }

    /**
     * Draws the left image column. The row at selectedPart is drawn last on the selection colour and
     * edged so it joins the page area. Other rows get separator lines.
     */
    public final void drawImageList(GraphicsContext g, ScriptContext page) {
        g.begin();
        g.saveClip();
        try {
            int columnColor = owner.themeColors[21];
            byte columnWidth = BrowserCanvas.leftColumnWidth;
            int viewHeight = BrowserCanvas.viewHeight;
            int x = BrowserCanvas.contentX;
            int top = BrowserCanvas.contentTop;
            int right = x + columnWidth;
            g.setColor(columnColor);
            g.graphics.fillRect(x, top, columnWidth, viewHeight);

            int drawY = top + 2;
            int selectedY = -1;
            int selectedHeight = -1;
            Image selectedImage = null;

            int lineColor = owner.themeColors[25];
            int shadowColor = 7240587;
            int highlightColor = owner.themeColors[26];

            if (page.parts != null) {
                int size = page.parts.size();
                for (int i = 0; i < size && drawY <= top + viewHeight; i++) {
                    Object[] row = (Object[]) page.parts.elementAt(i);
                    Image image;
                    if (row[1] != null && (image = (Image) row[1]) != null) {
                        int itemHeight = image.getHeight() + 4;
                        // The selected row is only remembered here and painted after the loop, so
                        // its outline lies over the separators of the other rows.
                        if (page.selectedPart == i) {
                            selectedY = drawY;
                            selectedHeight = itemHeight;
                            selectedImage = image;
                        } else {
                            // Each image sits at x (right - width) / 2, with 3 px of space above
                            // it.
                            int imageX = right - image.getWidth() >> 1;
                            g.graphics.drawImage(image, imageX, drawY + 2 + 1, Graphics.TOP | Graphics.LEFT);
                            int lineY = drawY + itemHeight;
                            g.setColor(lineColor);
                            g.graphics.drawLine(x + 1, lineY, right + 1, lineY);
                            g.setColor(highlightColor);
                            g.graphics.drawLine(x + 1, lineY + 1, right + 1, lineY + 1);
                        }
                        drawY += itemHeight;
                    }
                }
                // The selection colour equals the page background. The edge lines below trace the
                // column's right edge above and below the selected row, while the segment beside
                // the row is painted over, so the row opens into the page.
                int selectionColor = BrowserCanvas.DEFAULT_COLOR;
                if (selectedY != -1) {
                    g.setColor(selectionColor);
                    g.graphics.fillRect(x, selectedY, columnWidth, selectedHeight);
                    if (selectedImage != null) {
                        int imageX = right - selectedImage.getWidth() >> 1;
                        g.graphics.drawImage(selectedImage, imageX, selectedY + 2 + 1, Graphics.TOP | Graphics.LEFT);
                    }
                }
                x++;
                g.setColor(shadowColor);
                g.graphics.drawLine(x, selectedY - 1, right - 1, selectedY - 1);
                g.graphics.drawLine(x, selectedY + selectedHeight + 1, right, selectedY + selectedHeight + 1);
                g.graphics.drawLine(right - 1, selectedY, right - 1, BrowserCanvas.contentTop);
                g.graphics.drawLine(right - 1, selectedY + selectedHeight, right - 1, BrowserCanvas.contentTop + BrowserCanvas.viewHeight);
                g.setColor(lineColor);
                g.graphics.drawLine(x, selectedY, right, selectedY);
                g.graphics.drawLine(x, selectedY + selectedHeight, right, selectedY + selectedHeight);
                g.graphics.drawLine(right, selectedY, right, BrowserCanvas.contentTop);
                g.graphics.drawLine(right, selectedY + selectedHeight, right, BrowserCanvas.contentTop + BrowserCanvas.viewHeight);
                g.setColor(selectionColor);
                g.graphics.drawLine(right, selectedY, right, selectedY + selectedHeight);
                g.graphics.drawLine(right + 1, BrowserCanvas.contentTop, right + 1, BrowserCanvas.contentTop + BrowserCanvas.viewHeight);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            g.restoreClip();
            g.end();
        }
    }

    /**
     * Opens the selected link, passing its target text and its flag byte as the open type.
     */
    public final void openLink(ScriptContext page) {
        Object[] value = currentField(page);
        String link = (String) value[0];
        byte type = (Byte) value[1];

        owner.openTarget(link, null, type);
    }

    /**
     * The URL input dispatches owner command 2 and the keyword input command 5. Other ids do
     * nothing, and decoding errors are ignored.
     */
    public final void openInput(ScriptContext page) {
        short reference = page.refs[page.anchorIndex];
        Element element = (Element) page.elements.elementAt(reference);
        try {
            String data = Util.decodeText(element.id);
            if (data.equals("ext:url_input")) {
                owner.dispatchCommand((byte) 2);
            } else if (data.equals("keyword")) {
                owner.dispatchCommand((byte) 5);
            }
        } catch (Exception e) {
        }
    }

    /**
     * On the ext:login page with autoLogin on, owner.loginWith runs before the submit.
     */
    public final void onSubmit(ScriptContext page) {
        if ("ext:login".equals(page.url) && RecordStoreUtil.autoLogin) {
            owner.loginWith(page);
        }
        // Params 4, 28, 9 and 8 submit the form, and 5 resets the element's group. A login page
        // with autoLogin on logs in before submitting.
        byte param = page.params[page.anchorIndex];
        if (param == 4 || param == 28 || param == 9 || param == 8) {
            short reference = page.refs[page.anchorIndex];
            page.elements.elementAt(reference);
            owner.openTarget(null, page, page.mode);
        } else if (param == 5) {
            resetGroup(page);
            repaint();
        }
    }

    /**
     * Resets every element whose refIndex equals the selected element's, scanning from index
     * refIndex to the end. Selection, checked state and the decoded default value are restored. A
     * member whose value cannot be decoded keeps what was set before the failure.
     */
    public final void resetGroup(ScriptContext page) {
        short reference = page.refs[page.anchorIndex];
        Element element = (Element) page.elements.elementAt(reference);
        int group = element.refIndex;
        int size = page.elements.size();

        for (int i = group; i < size; i++) {
            Element member = (Element) page.elements.elementAt(i);

            if (member.refIndex == group) {
                try {
                    member.selected = member.selectedCopy;
                    member.checked = member.defaultValue;
                    member.value = Util.decodeText(member.valueBytes);
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Toggles the entry open or closed and lays the page out again. relayoutStart points at the
     * toggled item during layout and is put back even if layout throws.
     */
    public final void toggleEntry(ScriptContext page) {
        short reference = page.refs[page.anchorIndex];
        MenuNode entry = (MenuNode) page.sections.elementAt(reference);
        if (entry.action == 0) {
            entry.action = 1;
        } else {
            entry.action = 0;
        }

        short relayoutStart = page.relayoutStart;
        page.relayoutStart = page.anchorIndex;
        try {
            // The page is laid out again by a new TypesetEngine; failures are printed and ignored.
            TypesetEngine engine = TypesetEngine.createWithInit(page, false);
            engine.flushPending();
        } catch (Exception e) {
            e.printStackTrace();
        }
        page.relayoutStart = relayoutStart;
        updateRegion();
    }

    /**
     * Runs a command in this view, bypassing the controller and the host.
     */
    public final void runCommand(int command) {
        executeCommand(command, 0);
    }

    /**
     * Maps a bottom-bar tap to a soft key. In the right half, a tap within the right label's width
     * plus 2 px of the right edge fires -7. In the left half, a tap within the left label's width
     * plus 2 px fires -6. Example: a 240 px screen and a 40 px label make the right key react from
     * x 199.
     */
    public final void onTapSide(int x, int y) {
        if (y < BrowserCanvas.bottomBarTop) {
            return;
        }
        if (x > BrowserCanvas.screenWidth >> 1) {
            MenuCommand command = getRightCommand();
            if (command != null) {
                int width = owner.normalFont.stringWidth(command.getLabel());
                if (x > BrowserCanvas.screenWidth - width - 2) {
                    fireCommand(-7);
                }
            }
            return;
        }
        MenuCommand command = getLeftCommand();
        if (command != null && x < owner.normalFont.stringWidth(command.getLabel()) + 2) {
            fireCommand(-6);
        }
    }
}
