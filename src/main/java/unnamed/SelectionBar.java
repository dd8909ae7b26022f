/*
 * Keeps a flat list of MapLink items whose parent links form a tree, and draws the bar labels
 * plus, in mode 1, one column per level from the top level down to currentItem. Each paint
 * rebuilds visiblePath, fills pathItems with the children of currentItem and records the drawn
 * rows in itemRects for hitTest. moveUp, moveDown, select, getFocused and setSelected work on
 * pathItems, so they act on what the last paint showed, and most of them do nothing before the
 * first mode 1 paint.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import multime.MultiME;

/**
 * Bar at the bottom of the page with left and right labels. In mode 1 it draws a cascading menu of
 * MapLink items above y, one column per level from the root to currentItem.
 */
public final class SelectionBar {

	/**
	 * Every item known to the bar; a null parent marks a top-level item, and the fifth entry of
	 * each itemRects record indexes into this vector.
	 */
	private Vector items = new Vector();

	/**
	 * Children of currentItem as collected by the last mode 1 paint; null until then, which makes
	 * the navigation methods return early.
	 */
	private Vector pathItems;

	/**
	 * Rebuilt on each paint from currentItem up through its parents, so index 0 is currentItem and
	 * the last element is its top-level ancestor.
	 */
	private Vector visiblePath = new Vector();

	/**
	 * Deepest open node; null means only the top-level column is shown.
	 */
	private MapLink currentItem = null;

	private Canvas owner;

	private int x;

	/**
	 * Bottom edge of the menu: columns are stacked upward from here, and the labels are drawn 2
	 * pixels below it.
	 */
	public int y;

	public int width;

	private int height;

	/**
	 * Only 1 draws the columns; any other value shows just the labels.
	 */
	public int mode = 2;

	/**
	 * Index into pathItems of the highlighted row in the deepest column.
	 */
	public int selectedIndex;

	/**
	 * Top of the last highlighted row; the next column starts here when it fits below y, so a
	 * submenu lines up with the row that opened it.
	 */
	private int cursorY;

	private Font font;

	private int rowHeight;

	/**
	 * Records of {x, y, width, height, index in items}, one for each row drawn.
	 */
	private Vector itemRects = new Vector();

	public MapLink rightLabel;

	/**
	 * Set by paint to whether the right label was drawn; hasLeft does the same for the left label.
	 */
	public boolean hasRight;

	public MapLink leftLabel;

	public boolean hasLeft;

	/**
	 * Widest child name of the last collected column, written by collectChildren.
	 */
	public int columnWidth = 0;

	static {
		MultiME.classLoaded("bq");
	}

	public SelectionBar(Canvas canvas, int barX, int bottomY, int barWidth,
			int barHeight) {
		owner = canvas;
		x = barX;
		y = bottomY;
		width = barWidth;
		height = barHeight;
	}

	public final void setLabels(MapLink left, MapLink right) {
		rightLabel = right;
		leftLabel = left;
	}

	/**
	 * A font must be set before paint, which uses its height and string widths.
	 */
	public final void setFont(Font f) {
		font = f;
		rowHeight = f.getHeight();
	}

	public final MapLink hitTest(int px, int py) {
		// 后绘制的矩形覆盖先绘制的, 取最后一个命中的项
		int itemIndex = -1;
		if (itemRects != null) {
			for (int i = 0; i < itemRects.size(); i++) { 
				int[] rect = (int[]) itemRects.elementAt(i);
				if ((px >= rect[0] && px < (rect[0] + rect[2]))
						&& (py >= (rect[1]) && py < (rect[1] + rect[3]))) {
					itemIndex = rect[4];
				}
			}
		}
		// A hit on an item with children opens it and returns a new MapLink built from nulls and
		// zeros instead of the item; a miss returns null.
		if (itemIndex != -1) {
			MapLink item = (MapLink) items.elementAt(itemIndex);
			if (hasChildren(item)) {
				currentItem = item;
				item = new MapLink(null, 0, 0, null, null);
				selectedIndex = 0;
			}
			return item;
		}
		return null;
	}

	public final void paint(Graphics graphics) {
		graphics.setStrokeStyle(Graphics.SOLID);
		graphics.setFont(font);
		graphics.setClip(x, y - 1, owner.getWidth(), y + height + 2);

		hasLeft = false;
		graphics.setColor(BrowserController.colorPalette[5]);
		// 页面左边的标签
		if (leftLabel != null) {
			hasLeft = true;
			graphics.drawString(leftLabel.name, x + 3, y + 2, Graphics.TOP
					| Graphics.LEFT);
		}
		hasRight = false;
		// 页面右边的标签
		if (rightLabel != null) {
			hasRight = true;
			graphics.drawString(rightLabel.name, owner.getWidth()
					- font.stringWidth(rightLabel.name) - 1, y + 2,
					Graphics.TOP | Graphics.LEFT);
		}

		// 绘制多级菜单
		if (mode == 1) {
			visiblePath.removeAllElements();
			// Each paint records the rows it draws anew, so hitTest finds only rows on show.
			itemRects.removeAllElements();
			// E.g. currentItem C whose parent is B, with B at the top level, gives visiblePath [C,
			// B].
			MapLink path = currentItem;
			while (path != null) {
				visiblePath.addElement(path);
				path = path.parent;
			}
			// Left edge of the next column.
			int maxLeft = 0;
			int maxTop = 0;
			// -1 means no column has placed a highlighted row yet, so the first column sits on y.
			cursorY = -1;
			// 从根节点开始逐列绘制, i == visiblePath.size() 时为根这一列
			for (int i = visiblePath.size(); i >= 0; i--) {
				MapLink currentNode = null;
				if(i == visiblePath.size()){
					currentNode = null;
				} else {
					currentNode = (MapLink) visiblePath.elementAt(i);
				}
				pathItems = new Vector();
				// The deepest column highlights selectedIndex; each column above it highlights the
				// node that leads to the next column instead.
				int selIndex = this.selectedIndex;
				pathItems = collectChildren(currentNode, font, this);
				// collectChildren has just set columnWidth to this column's widest name.
				int colWidth = (columnWidth + 16);
				if ((i - 1) >= 0) {
					// 选中通向下一列的节点
					MapLink activeNode = (MapLink) visiblePath.elementAt(i-1);
					selIndex = pathItems.indexOf(activeNode);
				}
                // 计算列的顶部: 放不下时按行高对齐, 放得下时贴底或对齐上一列的选中行
				int colTop = 0;
				// E.g. y 200 and rowHeight 16: 20 rows need 320 pixels, more than 198, so colTop
				// becomes 200 - 12*16 = 8, room for 12 whole rows.
				if (pathItems.size() * rowHeight > y - 2) {
					colTop = (y - 2)
							/ rowHeight;
					colTop = y - colTop * rowHeight;
				} else if (cursorY == -1) {
					colTop = y - pathItems.size() * rowHeight;
				} else {
					if (pathItems.size() * rowHeight + cursorY > y) {
						colTop = y - pathItems.size() * rowHeight;
					} else {
						colTop = cursorY;
					}
				}
				// Clamped so a column never extends below y.
				int colBottom = colTop + pathItems.size() * rowHeight;
				if (y < colBottom) {
					colBottom = y;
				}

				// The width of a fixed sample label plus 16 sets the minimum column width.
				int minWidth = (font.stringWidth("\u5f00\u59cb\u4e0b\u96e8>") + 16);
				colWidth = ((colWidth > minWidth)?colWidth:minWidth);
                paintColumn(graphics, maxLeft, colTop, colBottom + 2, colWidth,
						pathItems, selIndex);
				// E.g. canvas width 240 and colWidth 100: from maxLeft 0, 240-0-200+3 is positive,
				// so the next column starts at 100; from 100 it is negative, so the next one is
				// placed at 240-100-9 = 131 and overlaps.
				if ((owner.getWidth()-maxLeft-colWidth*2+3) > 0) {
				    maxLeft += colWidth;
				} else {
				    // 宽度不够时靠右放置
				    maxLeft = owner.getWidth() - colWidth - 9;
				}
			}
		}
	}

	/**
	 * 绘制下拉子列表
	 */
	private void paintColumn(Graphics g, int colLeft, int colTop,
			int colBottom, int colWidth, Vector nodes, int selIndex) {
		// Moved up one pixel; the frame is drawn from 3 pixels above this and the clip starts 4
		// above, leaving room for the border.
		colTop = colTop - 1;

		g.setColor(0xFFFFFF);
		g.setClip(colLeft, colTop - 4, colWidth + 2,
				colBottom - colTop + 6);

		g.fillRect(colLeft, colTop - 3, colWidth - 2, (colBottom - colTop)
				+ 2);
		g.setColor(0);
		g.drawRect(colLeft, colTop - 3, colWidth - 2, (colBottom - colTop)
				+ 2);

		// Right-hand shadow, one line per shadow colour, leaving out the first and last entries.
		for (int j = 1; j < BrowserPage.shadowColors.length - 1; j++) {
			g.setColor(BrowserPage.shadowColors[j]);
			g.drawLine(colLeft + colWidth - 2 + j, colTop + 1, colLeft
					+ colWidth - 2 + j, colBottom - 1);
		}
		// A bottom shadow is drawn only when the column ends above y.
		if (colBottom < y) {
			for (int j = 1; j < BrowserPage.shadowColors.length - 1; j++) {
				g.setColor(BrowserPage.shadowColors[j]);
				g.drawLine(colLeft + 3, colBottom - 1 + j, colLeft
						+ colWidth, colBottom - 1 + j);
			}
		}

		int colX = colLeft + 3;
		int startIdx = 0;
		// 跳过前面的项, 使选中项可见
		while ((selIndex - startIdx) * rowHeight + rowHeight > colBottom
				- colTop) {
			startIdx++;
		}
		// An empty column or a selection past its end restarts drawing at the first row.
		if (startIdx < 0 || startIdx >= nodes.size() || selIndex >= nodes.size()) {
			startIdx = 0;
			selIndex = 0;
		}
		// 遍历单个列的所有子项
		for (int i = startIdx; i < nodes.size(); i++) {
			g.setColor(0);

			MapLink node = (MapLink) nodes.elementAt(i);
			if (i == selIndex) {
				g.setStrokeStyle(Graphics.SOLID);
				Utils.drawBox(BrowserController.colorPalette[1], g, null, colX - 2,
						colWidth - 6, colTop - 1, rowHeight + 1);
				g.setColor(BrowserController.colorPalette[21]);
				// Saved so the next column can start at this row.
				cursorY = colTop;
			}

			g.drawString(node.name, colX, colTop, Graphics.TOP | Graphics.LEFT);

			// 记录位置, 供触屏命中检测
			int[] rect = new int[5];
			rect[0] = colX - 3;
			rect[1] = colTop;
			rect[2] = colWidth;
			rect[3] = rowHeight;
			// Stores the position in items, not in this column, so hitTest can fetch the item
			// directly.
			rect[4] = items.indexOf(node);
			itemRects.addElement(rect);
			// Rows with children get a triangle pointing right near the right edge, centred on the
			// row and at least 8 pixels tall.
			if (hasChildren(node)) {
				int sz = rowHeight - 6;
				if (sz < 8) {
					sz = 8;
				}
				int x1 = colX + colWidth - 8;
				int y1 = colTop + (rowHeight - sz) / 2 + sz / 2;
				int x2 = x1 - sz / 2 + 1;
				int y2 = y1 - sz / 2 + 1;
				int x3 = x1 - sz / 2 + 1;
				int y3 = y1 + sz / 2 - 1;
				g.fillTriangle(x1, y1, x2, y2, x3, y3);
			}
			colTop += rowHeight;
			// Stops once the next row would cross the column bottom.
			if (colTop + rowHeight > colBottom) {
				break;
			}
		}
	}

	/**
	 * Exchange sort by ascending end on a copy of the items; the vector is then refilled in that
	 * order.
	 */
	public final void sortItems() {
		MapLink[] sortedItems = new MapLink[items.size()];
		// 按 end 升序排序
		items.copyInto(sortedItems);
		for (int i = 0; i < sortedItems.length; i++) {
			for (int j = i + 1; sortedItems.length - j > 0; j++) {
				if (sortedItems[i].end > sortedItems[j].end) {
					MapLink t;
					t = sortedItems[i];
					sortedItems[i] = sortedItems[j];
					sortedItems[j] = t;
				}
			}
		}
		items.removeAllElements();
		for (int i = 0; i < sortedItems.length; i++) {
			items.addElement(sortedItems[i]);
		}
	}

	/**
	 * A node has children when any item names it as parent, so hasChildren(null) is true whenever
	 * a top-level item exists.
	 */
	private boolean hasChildren(MapLink item) {
		if (items == null) {
			return false;
		}
		for (int i = 0; i < items.size(); i++) {
			MapLink node = (MapLink) items.elementAt(i);
			if (node.parent == item) {
				return true;
			}
		}
		return false;
	}

	public final void moveDown() {
		if (pathItems == null) {
			return;
		}
		// Wraps from the last row to the first.
		selectedIndex++;
		if (selectedIndex >= pathItems.size()) {
			selectedIndex = 0;
		}
	}

	/**
	 * A row with children opens at its first row. A leaf sets currentItem to the leaf's parent
	 * when a submenu is open, and for a row in the deepest column that parent is currentItem
	 * itself.
	 */
	public final void select() {
		if (pathItems == null) {
			return;
		}
		MapLink item = (MapLink) pathItems.elementAt(selectedIndex);
		if (item == null) {
			return;
		}
		if (hasChildren(item)) {
			currentItem = item;
			selectedIndex = 0;
		} else {
			if (currentItem != null) {
				currentItem = item.parent;
			}
		}
	}

	public final void goBack() {
	    // 返回上一级菜单
		if (currentItem == null) {
			return;
		}
		MapLink lastItem = currentItem;
		currentItem = currentItem.parent;
		Vector children = childrenOf(currentItem);
		// Highlights the closed node in its parent's column; if it is not found (-1), the first
		// row is used.
		selectedIndex = children.indexOf(lastItem);
		if (selectedIndex < 0) {
			selectedIndex = 0;
		}
	}

	/**
	 * Returns the children of parent in items order. With a font it also measures their names, and
	 * when bar is given it stores the widest in bar.columnWidth.
	 */
	private Vector collectChildren(MapLink parent, Font font, SelectionBar bar) {
		Vector children = new Vector();
		int maxWidth = 0,width = 0;
		for (int i = 0; i < items.size(); i++) {
			MapLink node = (MapLink) items.elementAt(i);
			if (node.parent == parent) {
				children.addElement(node);
				if(font != null && (width=font.stringWidth(node.name))>maxWidth) { 
		            maxWidth = width;
				}
			}
		}
		if (bar != null) {
			bar.columnWidth = maxWidth;
		}
		return children;
	}

	private Vector childrenOf(MapLink parent) {
		return collectChildren(parent, null, null);
	}

	public final void moveUp() {
		if (pathItems == null) {
			return;
		}
		// Wraps from the first row to the last; an empty column leaves -1.
		selectedIndex--;
		if (selectedIndex < 0) {
			selectedIndex = pathItems.size() - 1;
		}
	}

	/**
	 * currentItem and pathItems keep their values.
	 */
	public final void clear() {
		items.removeAllElements();
		itemRects.removeAllElements();
		visiblePath.removeAllElements();
		selectedIndex = 0;
	}

	/**
	 * Returns the highlighted row only when it is a leaf; returns null before any paint or when
	 * the row opens a submenu.
	 */
	public final MapLink getFocused() {
		MapLink selected = null;
		if (pathItems != null && selectedIndex >= 0) {
			selected = (MapLink) pathItems.elementAt(selectedIndex);
			if (hasChildren(selected)) {
				selected = null;
			}
		}
		if (hasChildren(selected)) {
			return null;
		}
		return selected;
	}

	public final void setSelected(MapLink item) {
		// Needs a prior mode 1 paint when item is not null; an item that is not in the last
		// painted column gives selectedIndex -1.
		currentItem = item;
		if (item == null) {
			selectedIndex = 0;
			return;
		}
		selectedIndex = pathItems.indexOf(item);
	}
    
    public final void addItem(MapLink item){
        // An item already present is not added again, so each appears once.
        if (items.indexOf(item) < 0)
            items.addElement(item);
    }
    
    public final void removeItem(MapLink item){
        items.removeElement(item);
        // Keeps selectedIndex below the size of items; removing the only item leaves -1.
        if (selectedIndex >= items.size())
            selectedIndex = items.size() - 1;
    }

	public static void staticClinitSuperClone() {
		MultiME.classLoaded("bq");
	}

	public static void staticSuperCleaningRoutine() {
	}
}
