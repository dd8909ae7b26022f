/*
 * Shows saved downloads as a scrolling list and lets the user open or delete them. reloadItems
 * reads Settings.loadDownloads into items and builds one FileList row per entry, so a row's index
 * matches its items index. Deletes go through deleteItem and Settings.removeEntry, and reloadItems
 * then rebuilds the rows. Keys and presses go to the soft-key bar when softKeys.mode is 1 and to
 * the list when it is 2. The page's downForm and optionsForm are shared: this canvas becomes their
 * return target, is attached to the download form, and drops them when their entry is deleted.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import multime.FakeDisplay;
import multime.MultiME;
import multime.misc.PublicKeys;

/**
 * A canvas that lists the downloads from Settings (loadDownloads) in a FileList. A header bar sits above the
 * list and a soft-key bar below it.
 */
public final class FileBrowser extends RotatableCanvas implements PublicKeys
{
    /**
     * Copied from the page in setupLayout; every layout value below is derived from these.
     */
    private int height;
    private int width;
    private MapLink softKey_MENU;
    private MapLink softKey_OPEN;
    private MapLink softKey_DELETE;
    private MapLink softKey_DELETE_ALL;
    private MapLink softKey_BACK;
    private FakeDisplay display;
    /**
     * Shown again by the Back soft key.
     */
    private Displayable returnDisplayable;
    private BrowserPage page;
    private FileList list;
    private Image backgroundImage;
    private SelectionBar softKeys;
    /**
     * Height of both the header bar and the soft-key bar: the font height plus 3.
     */
    private int barHeight;
    /**
     * Y of the last press, which handleDrag compares against.
     */
    private int lastPointerY;
    /**
     * Download entries, in the same order as the list rows.
     */
    private Vector items;

    static
    {
        MultiME.classLoaded("et");
    }

    public static void staticClinitSuperClone()
    {
        MultiME.classLoaded("et");

        return;
    }

    /**
     * Order matters here: setupLayout must run before the list and the bar are sized from width
     * and height. With height 320 and a 14-pixel font, barHeight is 17, the list runs from y 17
     * for 286 pixels, and the soft-key bar starts at 303. The list font is set before reloadItems
     * adds rows, because FileList positions each row from its font at the moment it is added.
     * Construction ends with reloadItems, which also makes this canvas current.
     */
    public FileBrowser(FakeDisplay display, Displayable back, BrowserPage page)
    {
        super();
        this.items = new Vector();
        this.softKey_MENU = new MapLink(fx.menuLabels[0], 4, 0, null, null);
        this.softKey_OPEN = new MapLink(fx.dialogMessages[11], 4, 0, null, null);
        this.softKey_DELETE = new MapLink(fx.dialogMessages[12], 4, 1, null, null);
        this.softKey_DELETE_ALL = new MapLink(fx.commonLabels[56], 4, 2, null, null);
        this.softKey_BACK = new MapLink("Back", 4, 2, null, null);
        this.display = display;
        this.returnDisplayable = back;
        this.page = page;
        this.backgroundImage = Utils.loadImage("/4.png");
        this.offscreen = page.offscreen;
        this.rotation = page.rotation;
        this.setFullScreenMode(page.fullScreen);
        this.setupLayout();
        this.barHeight = (page.font.getHeight() + 3);
        this.list = new FileList(0, this.barHeight, this.width, (this.height - (2 * this.barHeight)));
        this.list.font = page.font;
        // This width also marks the left and right press zones that handlePress tests on the bar.
        int softkeyWidth = (page.font.stringWidth(fx.menuLabels[0]) + 7);
        this.softKeys = new SelectionBar(this, 0, (this.height - this.barHeight), softkeyWidth, this.barHeight);
        this.softKeys.addItem(this.softKey_DELETE);
        this.softKeys.addItem(this.softKey_OPEN);
        this.softKeys.addItem(this.softKey_DELETE_ALL);
        this.softKeys.setFont(page.font);
        this.softKeys.setLabels(this.softKey_MENU, this.softKey_BACK);
        this.reloadItems();

        return;
    }

    private void setupLayout()
    {
        this.height = this.page.height;
        this.width = this.page.width;
        // Custom sizes are set only when the page draws offscreen.
        if (this.page.offscreen == false)
        {
            return;
        }

        this.customHeight = this.height;
        this.customWidth = this.width;

        return;
    }

    /**
     * History entries have no parent and the list path is "", so every entry shows as a row, and
     * row i matches items[i]. onCommand and updateItem depend on this. A label reads
     * "index,name-bytesWritten/size", for example "2,file-300/1200".
     */
    public final void reloadItems()
    {
        this.items = Settings.loadDownloads();
        // reset clears the rows and puts selection and scroll back at the top, so a reload always
        // shows the first row selected.
        this.list.reset();

        for (int index = 0; index < this.items.size(); ++index)
        {
            HistoryEntry entry = (HistoryEntry) this.items.elementAt(index);
            String label = (((index + ",") + entry.name) + "-" + entry.bytesWritten) + "/" + entry.size;
            FileEntry fentry = new FileEntry(label, null, null, "1", this.backgroundImage);
            this.list.addItem(fentry);
        }

        if (this.page.downForm != null)
        {
            this.page.downForm.returnDisplayable = this;
            // Its progress shows in this list from now on.
            this.page.downForm.attach(this);
        }

        if (this.page.optionsForm != null)
        {
            this.page.optionsForm.returnDisplayable = this;
        }

        this.repaintAll();
        this.display.setCurrent(this);

        return;
    }

    /**
     * Looks entries up by row position, bounded by list.getCount. It relies on the one-to-one rows
     * that reloadItems builds.
     */
    public final void updateItem(HistoryEntry entry)
    {

        // The loop stops at the first entry with the same location, whether or not it is updated.
        // It is updated only when entry.size >= entry.bytesWritten.
        for (int index = 0; index < this.list.getCount(); ++index)
        {
            HistoryEntry current = (HistoryEntry) this.items.elementAt(index);
            if (current.isSameLocation(entry) == false)
            {
                continue;
            }

            if (entry.size >= entry.bytesWritten)
            {
                current.bytesWritten = entry.bytesWritten;
                current.size = entry.size;
                // Rebuilt in the same format as in reloadItems, with the same index, so the row
                // keeps its position prefix.
                String label = (((index + ",") + entry.name) + "-" + entry.bytesWritten) + "/" + entry.size;
                FileEntry litem = this.list.getItem(index);
                if (litem != null)
                {
                    litem.label = label;
                }

                this.repaintAll();
            }

            return;
        }

        return;
    }

    public final void onCommand(MapLink item, Displayable d)
    {
        // Back does not return here, but no later branch matches it, so it falls through to the
        // end.
        if (item == this.softKey_BACK)
        {
            this.display.setCurrent(this.returnDisplayable);
        }

        if (item == this.softKey_OPEN)
        {
            int itemIndex = this.list.selectedIndex;
            if (itemIndex == -1)
            {
                return;
            }

            HistoryEntry entry = (HistoryEntry) this.items.elementAt(itemIndex);
            // A DownForm already open for this location is reused. Otherwise a new one is made and
            // stored in the page.
            if (this.page.downForm != null && this.page.downForm.entry.isSameLocation(entry))
            {
                if (this.page.downForm != null)
                {
                    this.page.downForm.returnDisplayable = this;
                }

                this.display.setCurrent(this.page.downForm);
                this.page.downForm.owner = this;

                return;
            }

            DownForm form = new DownForm(this.display, entry, this.page);
            form.attach(this);
            form.returnDisplayable = this;
            this.page.downForm = form;
            this.display.setCurrent(form);
            this.page.downForm.owner = this;

            return;
        }

        if (item == this.softKey_DELETE)
        {
            // Deleting shifts the indexes, so the rows are rebuilt right away; reloadItems also
            // reselects the first row.
            this.deleteItem(this.list.selectedIndex);
            this.reloadItems();

            return;
        }

        if (item == this.softKey_DELETE_ALL)
        {
            // The selected entry is deleted first, then index 0 is removed until items is empty.
            // Each removal also removes its stored record.
            this.deleteItem(this.list.selectedIndex);

            while (!this.items.isEmpty())
            {
                this.deleteItem(0);
            }

            this.reloadItems();
        }

        return;
    }

    /**
     * Out-of-range indexes, including -1, do nothing. A form still holding the deleted entry is
     * dropped from the page so it cannot be reopened with that entry; the options form is also
     * closed first.
     */
    private void deleteItem(int index)
    {
        if (index == -1 || index >= this.items.size())
        {
            return;
        }

        HistoryEntry entry = (HistoryEntry) this.items.elementAt(index);
        if (this.page.optionsForm != null && entry.isSameLocation(this.page.optionsForm.entry))
        {
            this.page.optionsForm.close();
            this.page.optionsForm = null;
        }

        if (this.page.downForm != null && entry.isSameLocation(this.page.downForm.entry))
        {
            this.page.downForm = null;
        }

        // Both the stored record and the in-memory entry must go, because reloadItems reads
        // Settings again.
        Settings.removeEntry(entry.recordId);
        this.items.removeElementAt(index);

        return;
    }

    /**
     * A held key acts like repeated presses, so holding a direction keeps moving through the list.
     */
    public final void onKeyRepeated(int key)
    {
        this.onKeyPressed(key);
    }

    /**
     * Soft keys are checked first. While the bar is open (mode 1), every other key goes to
     * handleSoftKey, and only otherwise do keys act on the list: Fire or 5 opens, 8 and 2 step, 4
     * and 6 page, 3 jumps to the end and 1 to the top.
     */
    public final void onKeyPressed(int c)
    {
        // stays at this value when the key has no game action
        int gameAction = -9993999;
        try
        {
            gameAction = this.getGameAction(c);
        }
        catch (Exception e)
        {
        }

        // The left soft key or 0 switches between the bar (1) and the list (2).
        if (c == Utils.softKeyLeft || c == Canvas.KEY_NUM0)
        {
            int mode;
            if (this.softKeys.mode == 1)
            {
                mode = 2;
            }
            else
            {
                mode = 1;
            }

            this.setMode(mode);
        }
        else if (c == Utils.softKeyRight)
        {
            MapLink command = this.softKeys.rightLabel;
            if (command != null)
            {
                this.onCommand(command, this);
            }
        }
        else if (this.softKeys.mode == 1)
        {
            if (this.softKeys.mode == 1)
            {
                this.handleSoftKey(c);
            }
        }
        else if (gameAction == Canvas.FIRE || c == Canvas.KEY_NUM5)
        {
            this.onCommand(this.softKey_OPEN, this);
        }
        else if (gameAction == Canvas.DOWN || c == Canvas.KEY_NUM8)
        {
            this.list.moveDown();
        }
        else if (gameAction == Canvas.UP || c == Canvas.KEY_NUM2)
        {
            this.list.moveUp();
        }
        else if (gameAction == Canvas.LEFT || c == Canvas.KEY_NUM4)
        {
            this.list.scrollPage(false);
        }
        else if (gameAction == Canvas.RIGHT || c == Canvas.KEY_NUM6)
        {
            this.list.scrollPage(true);
        }
        else if (c == Canvas.KEY_NUM3)
        {
            this.list.scrollToEnd();
        }
        else if (c == Canvas.KEY_NUM1)
        {
            this.list.scrollToTop();
        }

        this.repaintAll();

        return;
    }

    public final void handleSoftKey(int c)
    {
        // Digit keys are kept as raw codes so they match KEY_NUMn. Any other key is turned into a
        // game action, since game action values stay below the digit codes 48 to 57. A key with
        // none, for which getGameAction throws, keeps its code and matches nothing below.
        if (c < Canvas.KEY_NUM0 || c > Canvas.KEY_NUM9)
        {
            try
            {
                c = this.getGameAction(c);
            }
            catch (Exception e)
            {
            }
        }

        // With a focused command, Fire runs it and then returns input to the list through
        // setMode(2).
        if (c == Canvas.FIRE || c == Canvas.KEY_NUM5)
        {
            MapLink command = this.softKeys.getFocused();
            if (command != null)
            {
                this.onCommand(command, this);
                this.setMode(2);
            }
            else
            {
                this.softKeys.select();
            }
        }
        else if (c == Canvas.LEFT || c == Canvas.KEY_NUM4)
        {
            this.softKeys.goBack();
        }
        else if (c == Canvas.RIGHT || c == Canvas.KEY_NUM6)
        {
            MapLink command = this.softKeys.getFocused();
            if (command == null)
            {
                this.softKeys.select();
            }
        }
        else if (c == Canvas.UP || c == Canvas.KEY_NUM2)
        {
            // Up and down also force mode 1, so the bar stays open while the focus moves through
            // it.
            this.softKeys.mode = 1;
            this.softKeys.moveUp();
        }
        else if (c == Canvas.DOWN || c == Canvas.KEY_NUM8)
        {
            this.softKeys.mode = 1;
            this.softKeys.moveDown();
        }

        this.repaintAll();

        return;
    }

    /**
     * Every mode change puts the bar's focus back on its first item with nothing selected, so each
     * time the bar opens it starts from the top.
     */
    public final void setMode(int mode)
    {
        this.softKeys.selectedIndex = 0;
        this.softKeys.setSelected(null);
        this.softKeys.mode = mode;
        this.repaintAll();

        return;
    }

    /**
     * In list mode, a press above the soft-key bar selects and opens the row under it, or pages
     * when it misses every row. On the bar, the left zone opens the menu and the right zone acts
     * as the right soft key. A press exactly on the bar's top edge, or between the two zones, does
     * nothing. In bar mode, a press runs the command under it, keeps the bar open for a command
     * without a name, and closes the bar when it hits no command.
     */
    public final void handlePress(int x, int y)
    {
        this.lastPointerY = y;
        if (this.softKeys.mode == 2)
        {
            if (y < (this.height - this.barHeight))
            {
                FileEntry selectedItem = this.list.findItemAt(x, y);
                if (selectedItem == null)
                {
                    // A press above the thumb pages back and one below it pages forward. thumbY is
                    // -1 when no scrollbar was drawn, so such presses take the forward branch.
                    if (this.list.thumbY > y)
                    {
                        this.list.scrollPage(false);
                    }
                    else if (this.list.thumbY < y)
                    {
                        this.list.scrollPage(true);
                    }

                    this.repaintAll();
                }
                else
                {
                    this.list.selectItem(selectedItem);
                    // The row is opened by feeding key 5 into the canvas's key handling rather
                    // than by calling onCommand directly.
                    this.__keyPressed(Canvas.KEY_NUM5);
                    this.repaintAll();
                }

                return;
            }

            if (y > this.height - this.barHeight)
            {
                if (x < this.softKeys.width)
                {
                    this.setMode(1);

                    return;
                }

                if (x > this.width - this.softKeys.width)
                {
                    this.onKeyPressed(Utils.softKeyRight);

                    return;
                }
            }
        }
        else
        {
            MapLink command = this.softKeys.hitTest(x, y);
            if (command != null)
            {
                if (command.name == null)
                {
                    this.softKeys.mode = 1;
                }
                else
                {
                    this.onCommand(command, this);
                    this.softKeys.mode = 2;
                }
            }
            else
            {
                this.softKeys.mode = 2;
            }

            this.repaintAll();
        }

        return;
    }

    /**
     * The direction comes from the press position saved by handlePress: moving below it pages
     * forward, moving above it pages back, one page per drag event, and a drag at the same y only
     * repaints.
     */
    public final void handleDrag(int x, int y)
    {
        if (y > this.lastPointerY)
        {
            this.list.scrollPage(true);
        }
        else if (y < this.lastPointerY)
        {
            this.list.scrollPage(false);
        }

        this.repaintAll();

        return;
    }

    /**
     * The list is drawn first and the bars after it, so the bars cover any rows that
     * FileList.paint draws below its view; its clip runs 50 pixels past the list.
     */
    public final void paintContent(Graphics g)
    {
        g.setClip(0, 0, this.width, this.height);
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, this.width, this.height);
        this.list.paint(g);
        g.setStrokeStyle(Graphics.SOLID);
        // Set again because FileList.paint leaves its own clip in place.
        g.setClip(0, 0, this.width, this.height);
        Utils.drawBox(BrowserController.colorPalette[0], g, null, 0, this.width, 0, this.barHeight);
        Utils.drawBox(BrowserController.colorPalette[0], g, null, 0, this.width, this.height - this.barHeight, this.barHeight + 1);
        g.setColor(0x999999);
        g.setStrokeStyle(Graphics.DOTTED);
        g.drawLine(0, this.barHeight, this.width, this.barHeight);
        g.drawLine(0, this.height - this.barHeight, this.width, this.height - this.barHeight);
        g.setColor(BrowserController.colorPalette[22]);
        g.drawString(fx.dialogMessages[13], 2, 1, Graphics.TOP | Graphics.LEFT);
        this.softKeys.paint(g);

        return;
    }



    public static void staticSuperCleaningRoutine()
    {
        return;
    }

    /*MULTIME EVENT REDIRECTORS*/

    public void keyPressed(int keyCode)
    {
        // Platform key events go to MultiME instead of straight to the handlers here; the __
        // variants pass the event on to the superclass.
        MultiME.globalKeyPressed(this, keyCode);

        return;
    }

    public void __keyPressed(int keyCode)
    {
        super.__keyPressed(keyCode);

        return;
    }

    public void keyRepeated(int keyCode)
    {
        MultiME.globalKeyRepeated(this, keyCode);

        return;
    }

    public void __keyRepeated(int keyCode)
    {
        super.__keyRepeated(keyCode);

        return;
    }

    public void keyReleased(int keyCode)
    {
        MultiME.globalKeyReleased(this, keyCode);

        return;
    }

    public void __keyReleased(int keyCode)
    {
        super.__keyReleased(keyCode);

        return;
    }

}
