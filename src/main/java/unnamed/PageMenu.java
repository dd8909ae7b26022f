/*
 * Builds a menu tree under a hidden root node and shows it as cascading popups, one per level from
 * the top level down to the popup holding the selected node. Every node also sits in a flat
 * Vector, and selectedIndex is a position in it; keys and taps only move that index or act on its
 * node. paint lays popups out through the shared popupX/popupY cursor and stores each drawn item's
 * box in its node, which findHitItem reads back to map taps. open must come before close, which
 * restores the page's saved commands.
 */
package unnamed;

import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;

import multime.MultiME;

public final class PageMenu {
    /**
     * Every node in add order; an index here is how selectedIndex and the tap code name a node.
     */
    private Vector nodes = null;
    private BrowserCanvas browser = null;
    private PageView view = null;
    private MenuCommand leftCommand = null;
    private MenuCommand rightCommand = null;
    /**
     * 1 keeps startX/startY as set from outside instead of the bottom-left anchor; a negative
     * value routes actions to openScreen.
     */
    private byte mode = 0;
    int selectedIndex = 0;
    byte active = 0;
    private MenuNode rootNode = null;
    int startX = -1;
    int startY = -1;
    /**
     * Layout cursor: each drawNode places its popup here and leaves it at the selected row's y and
     * the popup's right edge for the next level.
     */
    private int popupX = -1;
    private int popupY = -1;
    /**
     * Recomputed in each drawNode from the font width of a fixed sample string; 60 only until the
     * first draw.
     */
    public static int minWidth;

    static {
        MultiME.classLoaded("ci");
        minWidth = 60;
    }

    public PageMenu(int capacity, BrowserCanvas browser) {
        this(40, (byte)0, browser);
    }

    public PageMenu(int capacity, byte mode, BrowserCanvas browser) {
        this.browser = browser;
        this.rootNode = new MenuNode();
        this.rootNode.label = "root";
        this.nodes = new Vector(capacity);
        this.mode = mode;
    }

    /**
     * A null parent means the top level; the node is linked after the last sibling, so siblings
     * keep insertion order, and the returned node can parent later nodes.
     */
    public final MenuNode addNode(String label, byte action, MenuNode parent) {
		MenuNode newNode; (newNode = new MenuNode()).label = label; newNode.action = action;
		if (parent == null) {
			parent = this.rootNode;
		}

		newNode.parent = parent;
		MenuNode currentNode;
		if (parent.firstChild != null) {
			for (currentNode = parent.firstChild; currentNode.nextSibling != null; currentNode = currentNode.nextSibling) {
				;
			}

			currentNode.nextSibling = newNode;
		} else {
			parent.firstChild = newNode;
		}

		this.nodes.addElement(newNode);
		return newNode;
	}

    public final void paint(GraphicsContext context) {
		// Outside mode 1 the top-level popup is anchored 2 px from the left and 4 px above the
		// bottom edge.
		if (this.mode != 1) {
			this.startX = 2;
			this.startY = BrowserCanvas.screenHeight - 4;
		}

		// Boxes are cleared first so items of popups no longer drawn keep width -1, which
		// findHitItem treats as off screen.
		if (this.nodes != null && this.nodes.size() != 0) {
			int count = this.nodes.size();

			for (int i = 0; i < count; ++i) {
				MenuNode item;
				(item = (MenuNode)this.nodes.elementAt(i)).height = -1;
                item.width = -1;
                item.y = -1;
                item.x = -1;
			}
		}

		this.popupX = this.startX;
		this.popupY = this.startY;
		int index = this.selectedIndex;
		Stack path = new Stack();
		// An out-of-range selection falls back to node 0, so at least one node must have been
		// added.
		if (index < 0 || index >= this.nodes.size()) {
			index = 0;
		}

		MenuNode node = (MenuNode)this.nodes.elementAt(index);

		// collect the selected node and its ancestors, then draw from the top level down
		do {
			path.push(node);
		} while((node = node.parent) != null && node != this.rootNode);

		while(path.size() != 0) {
			this.drawNode((MenuNode)path.pop(), context);
		}

	}

    /**
     * Lays out and draws the popup of node and its siblings at the cursor, storing each shown
     * row's box in its node.
     */
    private final void drawNode(MenuNode node, GraphicsContext context) {
		MenuNode selected = node;
		MenuNode sibling = node.parent.firstChild;
		Vector siblings = new Vector(8);
		Font font;
        int itemHeight = (font = context.graphics.getFont()).getHeight();
		int selectedPos = 99999;
		int itemWidth = 0;

		for(; sibling != null; sibling = sibling.nextSibling) {
			int labelWidth = font.stringWidth(sibling.label);
			if (itemWidth < labelWidth) {
				itemWidth = labelWidth;
			}

			if (sibling == selected) {
				selectedPos = siblings.size();
			}

			siblings.addElement(sibling);
		}

		// Every row gets the widest label's width, at least minWidth, plus 10 px, and the font
		// height plus 4 px.
		minWidth = font.stringWidth("\u7f2c\u7f2c\u7f2c ");
		if (itemWidth < minWidth) {
			itemWidth = minWidth;
		}

		itemWidth += 10;
		itemHeight += 4;
		
		int scrolling = 0;
		int count = siblings.size();

		int totalHeight;
		// Example: font height 16 gives rows of 20; 20 siblings on a 320 px screen need 400, so
		// the popup scrolls, fitCount is 16, 15 rows show and popupHeight is 320, leaving two half
		// rows for arrows.
		if ((totalHeight = itemHeight * count) > BrowserCanvas.screenHeight) {
			scrolling = 1; //this tells us that we need a scrollbar.
		}

		int fitCount = BrowserCanvas.screenHeight/itemHeight;
		int visibleCount = count;
		int popupHeight = totalHeight;
		if (scrolling != 0) {
			visibleCount = fitCount - 1;
		}

		if (scrolling != 0) {
			popupHeight = (visibleCount + 1) * itemHeight;
		}

		if (scrolling != 0) {
			selected.parent.scrollable = 1;
		}

		// A top-level popup ends at the anchor and extends up (in the example to -4, clamped to 0
		// below); a submenu starts a quarter of its width left of the parent's right edge, half
		// unless compact, and is raised to end above the bottom margin.
		if (node.parent == this.rootNode) {
			this.popupY -= popupHeight;
		} else {
			this.popupX -= itemWidth>>2;
			if (!BrowserCanvas.isCompact()) {
				this.popupX -= itemWidth>>2;
			}

			if (this.popupY + popupHeight > BrowserCanvas.screenHeight - 4) {
				this.popupY = BrowserCanvas.screenHeight - 4 - popupHeight;
			}
		}

		// Right edge first, then left and top, so a popup wider or taller than the screen still
		// starts at 0.
		if (this.popupX + itemWidth > BrowserCanvas.screenWidth) {
			this.popupX = BrowserCanvas.screenWidth - itemWidth;
		}

		if (this.popupX < 0) {
			this.popupX = 0;
		}

		if (this.popupY < 0) {
			this.popupY = 0;
		}

		// Two frames 1 and 2 px outside the popup, in theme color 5 ORed with fixed masks.
		int[] borderColors = new int[]{this.browser.themeColors[5] | 5592405, this.browser.themeColors[5] | 11184810};

		for(int i = 0; i < borderColors.length; ++i) {
			int inset = i + 1;
			context.setColor(borderColors[i]);
			context.graphics.drawRect(this.popupX - inset, this.popupY - inset, itemWidth + (inset<<1), popupHeight + (inset<<1));
		}

		context.setColor(this.browser.themeColors[2]);
		context.graphics.fillRect(this.popupX, this.popupY, itemWidth, popupHeight);
		context.setColor(this.browser.themeColors[5]);
		context.graphics.drawRect(this.popupX, this.popupY, itemWidth, popupHeight);
		// Both bevel shades are derived from the background color by Util.shade.
		int light = Util.shade(this.browser.themeColors[2], 1513239);
		int dark = Util.shade(this.browser.themeColors[2], 3158064);
		int right = this.popupX + itemWidth;
		int bottom = this.popupY + popupHeight;
		context.setColor(light);
		context.graphics.drawLine(this.popupX + 1, this.popupY + 1, right - 1, this.popupY + 1);
		context.graphics.drawLine(this.popupX + 1, this.popupY + 1, this.popupX + 1, bottom - 1);
		context.graphics.drawLine(this.popupX + 2, this.popupY + 2, right - 2, this.popupY + 2);
		context.graphics.drawLine(this.popupX + 2, this.popupY + 2, this.popupX + 2, bottom - 2);
		context.setColor(dark);
		context.graphics.drawLine(this.popupX + 1, bottom - 1, right - 1, bottom - 1);
		context.graphics.drawLine(right - 1, this.popupY + 1, right - 1, bottom - 1);
		context.setColor(light);
		context.graphics.drawLine(this.popupX + 2, bottom - 2, right - 2, bottom - 2);
		context.graphics.drawLine(right - 2, this.popupY + 2, right - 2, bottom - 2);
		// Stays the popup top unless the selected row is drawn, so the next level opens beside the
		// selected row.
		int savedY = this.popupY;
		int textColor = this.browser.themeColors[45];
		context.setColor(textColor);
		int first = 0;
		if (scrolling != 0) {
			// up arrow above the visible items
			int arrowX = this.popupX + (itemWidth>>1);
			int arrowY = this.popupY + (itemHeight>>2);
			context.setColor(textColor);
			context.graphics.fillTriangle(arrowX, arrowY - 2, arrowX - 4, arrowY + 3, arrowX + 4, arrowY + 3);
			this.popupY += itemHeight >> 1;
			// The window ends on the selected row once that lies past the first visibleCount rows:
			// selectedPos 20 with 15 visible shows rows 6 to 20, never past count - 1.
			first = selectedPos - (visibleCount - 1) > 0 ? selectedPos - (visibleCount - 1) : 0;
		}

		for(int i = first; i < visibleCount + first; ++i) {
			MenuNode item;
			(item = (MenuNode)siblings.elementAt(i)).x = (short)this.popupX;
			item.y = (short)this.popupY;
			item.width = (short)itemWidth;
			item.height = (short)itemHeight;
			if (i == selectedPos) {
				savedY = this.popupY;
				context.saveClip();
				context.fillGradient(this.browser.themeColors[4], this.browser.themeColors[3], this.popupX + 2, this.popupY + 2, itemWidth - 4, itemHeight - 3, 0, false);
				context.restoreClip();
			}

			if (i == selectedPos) {
				context.setColor(this.browser.themeColors[46]);
			} else {
				context.setColor(textColor);
			}

			context.drawText(item.label, this.popupX + 2, this.popupY, itemWidth - 2, itemHeight, 1, 2, false);
			// Rows with children get a right-pointing marker, in the background color on the
			// highlighted row.
			if (item.firstChild != null) {
				// submenu marker at the right edge
				int arrowX = this.popupX - 4 + itemWidth;
				int arrowY = this.popupY + (itemHeight>>1);
				context.saveClip();
				if (i == selectedPos) {
					context.setColor(this.browser.themeColors[2]);
				} else {
					context.setColor(textColor);
				}

				context.graphics.fillTriangle(arrowX + 3, arrowY, arrowX - 2, arrowY + 5, arrowX - 2, arrowY - 5);
				context.restoreClip();
			}

			this.popupY += itemHeight;
		}

		if (scrolling != 0) {
			// down arrow below the visible items
			context.setColor(textColor);
			int arrowX = this.popupX + (itemWidth>>1);
			int arrowY = this.popupY + (itemHeight>>2);
			context.setColor(textColor);
			context.graphics.fillTriangle(arrowX, arrowY + 2, arrowX - 4, arrowY - 2, arrowX + 4, arrowY - 2);
		}

		this.popupY = savedY;
		this.popupX += itemWidth;
	}

    public final void handlePointer(int x, int y) {
		int index = this.selectedIndex;
		Vector path = new Vector();
		if (index < 0 || index >= this.nodes.size()) {
			index = 0;
		}

		MenuNode node = (MenuNode)this.nodes.elementAt(index);

		do {
			path.addElement(node);
		} while((node = node.parent) != null && node != this.rootNode);

		int hit = -1;

		// The path lists the selected node first, so the innermost popup is tested first and outer
		// popups only when it missed.
		while(path.size() != 0 && (hit = this.findHitItem((MenuNode)path.elementAt(0), x, y)) <= -1) {
			path.removeElementAt(0);
		}

		// A tap outside every open popup closes the menu. Taps on the scroll arrows step to the
		// previous or next sibling in the popup tapped, from its node on the open path.
		if (hit >= 998) {
			this.selectedIndex = this.nodes.indexOf(path.elementAt(0));
		}
		if (hit == -1) {
			this.close();
		} else if (hit == 998) {
			this.handleKey(Canvas.UP);
		} else if (hit == 999) {
			this.handleKey(Canvas.DOWN);
		} else {
			this.selectedIndex = hit;
			this.handleKey(Canvas.FIRE);
		}

	}

    // returns the node index hit, 998/999 for the scroll arrows above/below, or -1
    private final int findHitItem(MenuNode node, int x, int y) {
		MenuNode item;
		// All rows of a popup share x and width, so the first sibling's box decides the horizontal
		// test, skipped when that row was not drawn; x + width counts as inside.
		if ((item = node.parent.firstChild).x >= 0 && (x < item.x || x > item.x + item.width)) {
			return -1;
		} else {
			int scrolling = node.parent.scrollable == 1 ? 1 : 0;
			int firstSeen = 0;
			int lastSeen = 0;
			// Arrow zones are half a normal-font line tall, just above the first drawn row and
			// just below the last, the row whose next sibling is absent or undrawn.
			int arrowHeight = this.browser.normalFont.getHeight()>>1;

			while(item != null && lastSeen == 0) {
				if (scrolling != 0 && firstSeen == 0 && item.width > 0) {
					firstSeen = 1;
					if (scrolling != 0 && y >= item.y - arrowHeight && y < item.y) {
						return 998;
					}
				}

				if (item.width > 0) {
					if (Util.inRect(x, y, item.x, item.y, item.width, item.height)) {
						return this.nodes.indexOf(item);
					}

					if (scrolling != 0 && lastSeen == 0 && (item.nextSibling == null || item.nextSibling.width < 0)) {
						lastSeen = 1;
						if (scrolling != 0) {
							int bottom = item.y + item.height;
							if (y >= bottom && y < bottom + arrowHeight) {
								return 999;
							}
						}
					}
				}

				item = item.nextSibling;
			}

			return -1;
		}
	}

    /**
     * -6 acts as FIRE and -7 closes; every key except UP and DOWN ends with repaintFlags set to
     * -1.
     */
    public final void handleKey(int key) {
        boolean clearFlags = true;
		switch(key) {
		case -7:
			this.close();
			break;
		case -6:
        case Canvas.FIRE:
			if (this.selectedIndex <= this.nodes.size() - 1 && this.selectedIndex >= 0) {
				MenuNode node;
                byte action = (node = (MenuNode)this.nodes.elementAt(this.selectedIndex)).action;
				// A leaf closes the menu before its action runs, and action -128 runs nothing; a
				// node with children opens its submenu.
				if (node.firstChild == null) {
					this.close();
					if (action != -128) {
						// A negative mode sends the action through openScreen instead of
						// dispatchCommand.
						if (this.mode >= 0) {
							this.browser.dispatchCommand(action);
						} else {
							this.browser.openScreen(this.mode, action, null);
						}
					}
				} else {
					this.navigate(1);
				}
			}
			break;
		case Canvas.UP:
			this.moveSibling(-1);
			clearFlags = false;
			break;
		case Canvas.LEFT:
			this.navigate(-1);
			break;
		case Canvas.RIGHT:
			this.navigate(1);
			break;
		case Canvas.DOWN:
			this.moveSibling(1);
			clearFlags = false;
            break;
		case '1':
			if (this.mode == 1) {
				this.close();
			}
		}

		if (clearFlags) {
			this.browser.repaintFlags = -1;
		}

	}

    /**
     * Right goes to the first child; left goes to the parent unless that is the root, so LEFT
     * never leaves the top level.
     */
    private void navigate(int direction) {
		if (this.selectedIndex == -1) {
			this.selectedIndex = 0;
		}

		MenuNode node = (MenuNode)this.nodes.elementAt(this.selectedIndex);
		if (direction == 1) {
			if (node.firstChild != null) {
				this.selectedIndex = this.nodes.indexOf(node.firstChild);
			}
		} else if (direction == -1 && node.parent != null && node.parent != this.rootNode) {
			this.selectedIndex = this.nodes.indexOf(node.parent);
		}

	}

    /**
     * Steps to the next or previous sibling with wraparound, then sets bit 16 of repaintFlags; the
     * previous sibling is found by walking the singly linked chain from the first child.
     */
    private void moveSibling(int direction) {
		if (this.selectedIndex == -1) {
			this.selectedIndex = 0;
		}

		int target = -1;
		MenuNode node = (MenuNode)this.nodes.elementAt(this.selectedIndex);
		if (direction == 1) {
			if (node.nextSibling != null) {
				target = this.nodes.indexOf(node.nextSibling);
			} else {
				target = this.nodes.indexOf(node.parent.firstChild);
			}
		} else if (direction == -1) {
			if (node == node.parent.firstChild) {
				// wrap around to the last sibling
				for(; node.nextSibling != null; node = node.nextSibling) {
					;
				}

				target = this.nodes.indexOf(node);
				this.selectedIndex = target;
				this.browser.repaintFlags |= 16;
				return;
			}

			MenuNode previous;
			for(previous = node.parent.firstChild; previous.nextSibling != node; previous = previous.nextSibling) {
				;
			}

			target = this.nodes.indexOf(previous);
		}

		this.selectedIndex = target;
		this.browser.repaintFlags |= 16;
	}

    /**
     * Requires an earlier open, because view is dereferenced and then cleared. This restores
     * the commands saved in open.
     */
    public final void close() {
		this.selectedIndex = 0;
		this.active = 0;
		this.view.setCommands(this.leftCommand, this.rightCommand);
		this.view = null;
	}

    public final void open(PageView view) {
		this.active = 1;
		this.view = view;
		// The current commands are saved so that close can put them back. While the menu is open,
		// the right command is replaced by the menu's Cancel.
		this.leftCommand = view.getPageLeftCommand();
		this.rightCommand = view.getPageRightCommand();
		view.setCommands(this.leftCommand, this.browser.menuCancelCmd);
	}

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("ci");
        minWidth = 60;
    }

    public static void staticSuperCleaningRoutine() {
        minWidth = 0;
    }
}
