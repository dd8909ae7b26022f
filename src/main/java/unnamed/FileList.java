/*
 * Lays out, scrolls and draws a vertical list of FileEntry rows with a scrollbar. allItems keeps
 * every entry added, while visibleItems holds only the rows under currentPath, each given a
 * content y at a fixed row height of font height plus 2. paint shifts drawing up by scrollOffset
 * and records thumbY for callers. The navigation methods change selectedIndex and scrollOffset,
 * and page jumps set needsScrollSync so the next paint selects the first row it draws.
 * openSelected and buildListing move between levels through entries' parent links, using ".." rows
 * to go back up.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import multime.MultiME;

public final class FileList
{
    private int originX;
    private int originY;
    /**
     * Width of the row area: the given width minus the 5-pixel scrollbar lane.
     */
    private int listWidth;
    private int viewHeight;
    /**
     * Rows for currentPath in display order. selectedIndex, getItem and the hit tests all index
     * this Vector, not allItems.
     */
    private Vector visibleItems;
    private Vector allItems;
    public int selectedIndex;
    /**
     * Name of the parent whose children are listed; "" lists the entries that have no parent.
     */
    public String currentPath;
    /**
     * Pixels the content is shifted up when drawn.
     */
    private int scrollOffset;
    /**
     * Set by scrollToEnd and scrollPage, and cleared by paint once it has moved the selection to
     * the first row it draws.
     */
    private boolean needsScrollSync;
    public Font font;
    private int scrollbarWidth;
    private int thumbHeight;
    /**
     * Screen y of the scrollbar thumb from the last paint, or -1 when the rows fit and no
     * scrollbar was drawn. FileBrowser compares presses with it.
     */
    public int thumbY;

    static
    {
        MultiME.classLoaded("es");
    }

    /**
     * Rows are placed with the font that is current when they are added, so a caller must change
     * font before adding rows.
     */
    public FileList(int x, int y, int width, int height)
    {
        super();
        this.currentPath = "";
        this.scrollbarWidth = 5;
        this.thumbHeight = 10;
        this.thumbY = -1;
        this.font = Font.getDefaultFont();
        this.originX = x;
        this.originY = y;
        this.listWidth = (width - this.scrollbarWidth);
        this.viewHeight = height;
        this.reset();
    }

    /**
     * An entry that is not among the visible rows leaves the selection as it was.
     */
    public final void selectItem(FileEntry entry)
    {
        int index = this.visibleItems.indexOf(entry);
        if (index >= 0)
        {
            this.selectedIndex = index;
        }

        return;
    }

    /**
     * Counts every added entry, including any not visible under currentPath.
     */
    public final int getCount()
    {
        return this.allItems.size();
    }

    /**
     * Both Vectors are replaced, and selection and scroll go to the top. currentPath is kept, so
     * later addItem calls still filter by it.
     */
    public final void reset()
    {
        this.scrollOffset = 0;
        this.selectedIndex = 0;
        if (this.allItems == null)
        {
            this.allItems = new Vector();
        }
        else
        {
            this.allItems = null;
            this.allItems = new Vector();
        }

        if (this.visibleItems == null)
        {
            this.visibleItems = new Vector();
        }
        else
        {
            this.visibleItems = null;
            this.visibleItems = new Vector();
        }

        return;
    }

    /**
     * Searches from the end, so the most recently added entry with that name wins. Entries with a
     * null name are skipped.
     */
    public final FileEntry findItem(String name)
    {
        if (this.allItems == null)
        {
            return null;
        }

        for (int index = (this.allItems.size() - 1); index >= 0; --index)
        {
            FileEntry entry = (FileEntry) this.allItems.elementAt(index);
            if (entry.name != null && entry.name.equals(name))
            {
                return entry;
            }
        }

        return null;
    }

    /**
     * Rows carry content coordinates, so they are drawn through g2 translated up by scrollOffset.
     * The scrollbar is drawn on g in screen coordinates.
     */
    public final void paint(Graphics g)
    {
        g.setColor(16777215);
        g.setClip(0, this.originY, (this.listWidth + this.scrollbarWidth), (this.viewHeight + 50));
        g.fillRect(this.originX, this.originY, (this.listWidth + this.scrollbarWidth), this.viewHeight);
        Graphics2 g2 = new Graphics2(g);
        g2.translate(0, -this.scrollOffset);
        g2.setFont(this.font);
        int rowHeight = (this.font.getHeight() + 2);
        if (this.visibleItems == null)
        {
            return;
        }

        int index = 0;
        while (index < this.visibleItems.size())
        {
            FileEntry entry = ((FileEntry) this.visibleItems.elementAt(index));
            // With originY 17, offset 28, a 200-pixel view and 14-pixel rows, the rows with y from
            // 45 to 242 are drawn.
            if ((entry.y >= (this.scrollOffset + this.originY)) && (entry.y <= ((this.scrollOffset + this.viewHeight) + entry.height)))
            {
                // After a page jump, the first row drawn becomes the selection, which keeps the
                // selection on screen.
                if (this.needsScrollSync)
                {
                    this.selectedIndex = index;
                    this.needsScrollSync = false;
                }

                g2.setColor(BrowserController.colorPalette[9]);
                if (this.selectedIndex == index)
                {
                    g2.setStrokeStyle(Graphics.SOLID);
                    int boxWidth = this.listWidth;
                    // When all rows fit there is no scrollbar, so the highlight also covers its
                    // lane.
                    if ((this.visibleItems.size() * rowHeight) < this.viewHeight)
                    {
                        boxWidth = (this.listWidth + this.scrollbarWidth);
                    }

                    Utils.drawBox(BrowserController.colorPalette[7], g, g2, entry.x, boxWidth, entry.y, entry.height);
                    g2.setColor(BrowserController.colorPalette[8]);
                }

                if (entry.icon != null)
                {
                    int iconY = entry.y;
                    // An icon shorter than the row is centred: a 10-pixel icon in a 14-pixel row
                    // sits 2 pixels down.
                    if (entry.icon.getHeight() < entry.height)
                    {
                        iconY = (iconY + ((entry.height - entry.icon.getHeight()) / 2));
                    }

                    g2.drawImage(entry.icon, entry.x, iconY, Graphics.TOP | Graphics.LEFT);
                }

                int textOffset = 0;
                if (entry.icon != null)
                {
                    textOffset = (entry.icon.getWidth() + 1);
                }

                g2.drawString(entry.label, (entry.x + textOffset), entry.y, Graphics.TOP | Graphics.LEFT);
            }

            // Rows are in y order, so drawing stops at the first row below the view.
            if (entry.y > ((this.scrollOffset + this.viewHeight) + this.originY))
            {
                break;
            }

            ++index;
        }

        // The rows are drawn; the scrollbar, and the bars the caller draws after the list, go at
        // screen positions again.
        g2.translate(0, this.scrollOffset);
        if ((this.visibleItems.size() * rowHeight) > this.viewHeight)
        {
            g.setStrokeStyle(Graphics.SOLID);
            index = 0;
            // One vertical line per shadow colour, starting at the lane's left edge.
            while (index < BrowserPage.shadowColors.length)
            {
                g.setColor(BrowserPage.shadowColors[index]);
                g.drawLine(((this.originX + this.listWidth) + index), this.originY, ((this.originX + this.listWidth) + index), (this.originY + this.viewHeight));
                ++index;
            }

            // The thumb is placed at viewHeight * scrollOffset / content height. A 200-pixel view
            // at offset 80 with 40 rows of 14 pixels gives originY + 28.
            this.thumbY = (this.originY + ((this.viewHeight * this.scrollOffset) / (this.visibleItems.size() * rowHeight)));
            if (this.thumbY < 0)
            {
                this.thumbY = this.originY;
            }

            g.setColor(BrowserController.colorPalette[10]);
            // The thumb is to the track as the view is to the content: 200 pixels of a 560-pixel
            // list give 71. If it is taller than the view, it shrinks to the view height minus 20.
            this.thumbHeight = ((this.viewHeight * this.viewHeight) / (this.visibleItems.size() * rowHeight));
            if (this.thumbHeight > this.viewHeight)
            {
                this.thumbHeight = (this.viewHeight - 20);
            }

            // Keeps the bottom of the thumb within the track when the offset is near the end.
            if (this.thumbY > ((this.originY + this.viewHeight) - this.thumbHeight))
            {
                this.thumbY = ((this.originY + this.viewHeight) - this.thumbHeight);
            }

            g.fillRect(((this.originX + this.listWidth) + 1), this.thumbY, this.scrollbarWidth, this.thumbHeight);
            g.setColor(0);
            g.drawRect(((this.originX + this.listWidth) + 1), this.thumbY, this.scrollbarWidth, this.thumbHeight);
            g.setColor(BrowserController.colorPalette[6]);
            g.drawLine(((this.originX + this.listWidth) + 1), (this.thumbY + 1), ((this.originX + this.listWidth) + 1), (this.thumbY + this.thumbHeight));
            g.drawLine(((this.originX + this.listWidth) + 1), (this.thumbY + 1), ((this.originX + this.listWidth) + this.scrollbarWidth), (this.thumbY + 1));
            return;
        }

        this.thumbY = -1;
    }

    /**
     * Steps down one row, scrolling by that row's height when its bottom would pass the view
     * bottom. With originY 17, offset 0 and a 200-pixel view, a 14-pixel row at 213 ends at 227,
     * which is past 217, so the offset becomes 14. From the last row it wraps to the top.
     */
    public final void moveDown()
    {
        if (this.selectedIndex < (this.visibleItems.size() - 1))
        {
            FileEntry next = ((FileEntry) this.visibleItems.elementAt((this.selectedIndex + 1)));
            if ((next.y + next.height) > ((this.scrollOffset + this.originY) + this.viewHeight))
            {
                this.scrollOffset = (this.scrollOffset + next.height);
            }

            ++this.selectedIndex;
        }
        else
        {
            this.scrollToTop();
        }

        return;
    }

    /**
     * Steps up one row, scrolling back by that row's height when it lies above the view. From the
     * first row it wraps to the last and scrolls so that row ends at the view bottom: the 40th
     * 14-pixel row at 563, with originY 17 and view 200, gives offset 577 - 200 - 17 = 360.
     * Reaching row 0 always resets the offset to 0, and an empty list is left unchanged.
     */
    public final void moveUp()
    {
        if (!this.visibleItems.isEmpty() && (this.visibleItems.size() > 0))
        {
            if (this.selectedIndex > 0)
            {
                FileEntry previous = ((FileEntry) this.visibleItems.elementAt((this.selectedIndex - 1)));
                if (previous.y < (this.scrollOffset + this.originY))
                {
                    this.scrollOffset = (this.scrollOffset - previous.height);
                }

                --this.selectedIndex;
            }
            else
            {
                FileEntry last = ((FileEntry) this.visibleItems.elementAt((this.visibleItems.size() - 1)));
                if ((last.y + last.height) > (this.originY + this.viewHeight))
                {
                    this.scrollOffset = ((last.height + last.y) - this.viewHeight - this.originY);
                }
                else
                {
                    this.scrollOffset = 0;
                }

                this.selectedIndex = (this.visibleItems.size() - 1);
            }

            if (this.selectedIndex == 0)
            {
                this.scrollOffset = 0;
            }

            if (this.scrollOffset < 0)
            {
                this.scrollOffset = 0;
                this.selectedIndex = 0;
            }
        }

        return;
    }

    /**
     * Only rows of type "0", such as the ".." rows from buildListing, change level; other rows are
     * ignored. A ".." row moves to the name of its parent's parent, or to the top level "" when
     * that parent has none, and does nothing when it has no parent. Any other type "0" row opens
     * its own name, and the listing is then rebuilt.
     */
    public final void openSelected()
    {
        FileEntry entry = ((FileEntry) this.visibleItems.elementAt(this.selectedIndex));
        if (entry == null)
        {
            return;
        }

        if (entry.type.equals("0"))
        {
            if (entry.name.equals(".."))
            {
                if (entry.parent == null)
                {
                    return;
                }

                if (entry.parent.parent != null)
                {
                    this.currentPath = entry.parent.parent.name;
                }
                else
                {
                    this.currentPath = "";
                }
            }
            else
            {
                this.currentPath = entry.name;
            }

            this.reloadDirectory();
        }

        return;
    }

    public final void reloadDirectory()
    {
        this.visibleItems = this.buildListing(this.currentPath);
        this.selectedIndex = 0;
        this.scrollOffset = 0;
        return;
    }

    public final void scrollToTop()
    {
        this.scrollOffset = 0;
        this.selectedIndex = 0;
        return;
    }

    /**
     * Acts only when the rows run past the view, and leaves whole rows on the last page. 40 rows
     * of 14 pixels in a 200-pixel view give 14 rows per page and an offset of 560 - 196 = 364.
     */
    public final void scrollToEnd()
    {
        int rowHeight = (this.font.getHeight() + 2);
        if ((this.scrollOffset + this.viewHeight + this.originY) < ((this.visibleItems.size() * rowHeight) + this.originY))
        {
            int rowsPerPage = (this.viewHeight / rowHeight);
            this.scrollOffset = ((this.visibleItems.size() * rowHeight) - (rowsPerPage * rowHeight));
            this.needsScrollSync = true;
        }

        return;
    }

    /**
     * Moves by whole rows per page. Going back, the offset becomes 0 when a view height less one
     * row would take it below zero; at offset 196, view 200 and rows 14 that test gives 10, so the
     * offset drops by 196 to 0. Going forward, it moves only while the new offset still starts
     * inside the content: with 40 rows (560 pixels) it goes 0, 196, 392, then stays, because 588
     * is past the end.
     */
    public final void scrollPage(boolean forward)
    {
        int rowHeight = (this.font.getHeight() + 2);
        int rowsPerPage = (this.viewHeight / rowHeight);
        if (!forward)
        {
            if ((this.scrollOffset - this.viewHeight + rowHeight) < 0)
            {
                this.scrollOffset = 0;
                this.needsScrollSync = true;
            }
            else
            {
                this.scrollOffset = (this.scrollOffset - (rowsPerPage * rowHeight));
                this.needsScrollSync = true;
            }
        }
        else
        {
            if ((this.scrollOffset + (rowsPerPage * rowHeight)) < (this.visibleItems.size() * rowHeight))
            {
                this.scrollOffset = (this.scrollOffset + (rowsPerPage * rowHeight));
                this.needsScrollSync = true;
            }
        }

        return;
    }

    /**
     * Indexes the visible rows. Returns null on an empty list, or when the index is out of range,
     * which elementAt reports by throwing.
     */
    public final FileEntry getItem(int index)
    {
        if ((this.visibleItems == null) || (this.visibleItems.size() == 0))
        {
            return null;
        }

        try
        {
            return ((FileEntry) this.visibleItems.elementAt(index));
        }
        catch (Exception e)
        {
            return null;
        }
    }

    public final FileEntry getSelectedItem()
    {
        return this.getItem(this.selectedIndex);
    }

    /**
     * Returns the first visible row whose name is not "lastAccess", or null when there is none.
     */
    public final FileEntry getFirstRealItem()
    {
        FileEntry found = null;
        int index = 0;
        while (index < this.visibleItems.size())
        {
            FileEntry entry = ((FileEntry) this.visibleItems.elementAt(index));
            if (!entry.name.equals("lastAccess"))
            {
                found = entry;
                break;
            }

            ++index;
        }

        return found;
    }

    /**
     * Converts a screen point to content y and returns the row that contains it. Returns null
     * outside the row area (strictly between the view's top and bottom edges and left of the
     * scrollbar) or when no row covers the point. With originY 17, offset 28 and 14-pixel rows, a
     * press at y 40 is content y 68, inside row 3 (59 to 73). selectedIndex must name a valid row,
     * because the walk starts there.
     */
    public final FileEntry findItemAt(int x, int y)
    {
        if (this.visibleItems.isEmpty())
        {
            return null;
        }

        if (((y > this.originY) && (y < (this.originY + this.viewHeight))) && (x < (this.originX + this.listWidth)))
        {
            int contentY = (y + this.scrollOffset);
            FileEntry entry = ((FileEntry) this.visibleItems.elementAt(this.selectedIndex));
            // walk from the current selection toward the touched row
            if (entry.y >= contentY)
            {
                // Each failed step sets entry to null, so running off either end returns null.
                // Both edges of a row count, so a point on a shared border matches whichever row
                // the walk reaches first.
                for (int index = this.selectedIndex; index >= 0 && ((entry = (FileEntry) this.visibleItems.elementAt(index)).y > contentY || entry.y + entry.height < contentY); entry = null, index--)
                {
                }
            }
            else if (entry.y < contentY)
            {
                for (int index = this.selectedIndex; index < this.visibleItems.size() && ((entry = (FileEntry) this.visibleItems.elementAt(index)).y > contentY || entry.y + entry.height < contentY); entry = null, index++)
                {
                }
            }

            return entry;
        }

        return null;
    }

    /**
     * Every entry goes into allItems, but only children of currentPath, or parentless entries at
     * the top level, become rows, stacked at row height. With originY 17 and a 12-pixel font, the
     * third row gets y 17 + 2 * 14 = 45.
     */
    public final void addItem(FileEntry entry)
    {
        this.allItems.addElement(entry);
        if (((entry.parent != null) && entry.parent.name.equals(this.currentPath)) || ((entry.parent == null) && this.currentPath == ""))
        {
            entry.x = (this.originX + 2);
            entry.y = (this.originY + (this.visibleItems.size() * (this.font.getHeight() + 2)));
            entry.height = (this.font.getHeight() + 2);
            this.visibleItems.addElement(entry);
        }

        return;
    }

    /**
     * Collects the children of path from allItems in insertion order and lays them out from
     * originY. A ".." row goes before the first child that has a parent. When path has no children
     * but some entry is named path, the listing is a single ".." row made from the last such
     * entry, so an empty level can still be left. allItems itself is not changed.
     */
    public final Vector buildListing(String path)
    {
        Vector listing = new Vector();
        FileEntry parentLink = null;
        FileEntry match = null;
        if (this.allItems != null)
        {
            for (int index = 0; index < this.allItems.size(); ++index)
            {
                FileEntry entry = ((FileEntry) this.allItems.elementAt(index));
                if (entry.name.equals(path))
                {
                    match = entry;
                }

                if (((entry.parent != null) && entry.parent.name.equals(path)) || ((entry.parent == null) && (path.length() == 0)))
                {
                    // a ".." entry leads back up from a sub folder
                    if ((parentLink == null) && (entry.parent != null))
                    {
                        parentLink = new FileEntry("..", "..", entry.parent, "0", null);
                        parentLink.x = this.originX;
                        parentLink.y = (this.originY + (listing.size() * (this.font.getHeight() + 2)));
                        parentLink.height = (this.font.getHeight() + 2);
                        listing.addElement(parentLink);
                    }

                    entry.x = this.originX;
                    entry.y = (this.originY + (listing.size() * (this.font.getHeight() + 2)));
                    entry.height = (this.font.getHeight() + 2);
                    listing.addElement(entry);
                }
            }
        }

        if ((listing.size() == 0) && (match != null))
        {
            FileEntry upLink = new FileEntry("..", "..", match, "0", null);
            upLink.x = this.originX;
            upLink.y = (this.originY + (listing.size() * (this.font.getHeight() + 2)));
            upLink.height = (this.font.getHeight() + 2);
            listing.addElement(upLink);
        }

        return listing;
    }

    public static void staticClinitSuperClone()
    {
        MultiME.classLoaded("es");
    }

    public static void staticSuperCleaningRoutine()
    {
        return;
    }
}
