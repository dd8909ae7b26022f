/*
 * Builds and runs a tree of nested popup menus for the canvas. addNode links each node as the last
 * child of its parent (rootNode by default) and appends it to items. Positions in items are what
 * selectedIndex, key steps and pointer hits pass between them. open saves the page view's soft-key
 * commands and close restores them, so open must come first. In between, paint draws the chain of
 * menus from the top level down to the selected item and stores each drawn row's rectangle in its
 * node; handlePointer reads those rectangles back, so its hits match only the last paint.
 */
package unnamed;

import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;

/**
 * Menu tree of MenuNode nodes hanging off rootNode, whose children form the first menu. items
 * holds every node in the order added, and selectedIndex is an index into items, not a position
 * among siblings.
 */
public final class PopupMenu {
   /**
    * Every node added through addNode, in insertion order; rootNode is never added, so no index
    * here names the root.
    */
   public Vector items = null;
   public BrowserCanvas owner = null;
   public PageView view = null;
   /**
    * Commands the view had before open, put back by close.
    */
   public MenuCommand leftCommand = null;
   public MenuCommand rightCommand = null;
   /**
    * 1 keeps the caller's origin in paint and lets KEY_NUM1 close the popup; a negative value
    * makes activateItem open a screen instead of dispatching a command.
    */
   public byte menuType = 0;
   public int selectedIndex = 0;
   /**
    * 1 from open until close.
    */
   public byte active = 0;
   public MenuNode rootNode = null;
   /**
    * Anchor for the first menu; paint overwrites it unless menuType is 1.
    */
   public int originX = -1;
   public int originY = -1;
   /**
    * Drawing cursor during paint: each menu leaves it at its own right edge and the selected row's
    * y, so the next submenu starts beside that row.
    */
   public int drawX = -1;
   public int drawY = -1;
   /**
    * Reassigned on every menu draw to a quarter of BrowserCanvas.baseWidth, so the initial 60 only
    * lasts until the first paint.
    */
   public static int minWidth = 60;

   /**
    * Plain menu of type 0; capacity only presizes items.
    */
   public PopupMenu(int capacity, BrowserCanvas canvas) {
      this(capacity, (byte)0, canvas);
   }

   public PopupMenu(int capacity, byte type, BrowserCanvas canvas) {
      this.owner = canvas;
      this.rootNode = new MenuNode();
      this.rootNode.label = "root";
      this.items = new Vector(capacity);
      this.menuType = type;
   }

   /**
    * kind is stored as the node's action, which activateItem dispatches when the node is a leaf;
    * -128 marks a leaf that only closes the menu. A null parent puts the node in the top-level
    * menu.
    */
   public final MenuNode addNode(String label, byte kind, MenuNode parent) {
      MenuNode node;
      (node = new MenuNode()).label = label;
      node.action = kind;
      if (parent == null) {
         parent = this.rootNode;
      }

      this.linkNode(node, parent);
      this.items.addElement(node);
      return node;
   }

   /**
    * Appends child after the last existing sibling by walking the list, so siblings keep insertion
    * order. It does not add to items, so a node linked only this way has no index and cannot be
    * selected.
    */
   public final void linkNode(MenuNode child, MenuNode parent) {
      child.parent = parent;
      if (parent.firstChild == null) {
         parent.firstChild = child;
      } else {
         MenuNode last;
         for(last = parent.firstChild; last.nextSibling != null; last = last.nextSibling) {
         }

         last.nextSibling = child;
      }
   }

   /**
    * Draws the open menu and every submenu leading to the selected item. Unless menuType is 1, the
    * origin is reset to BrowserCanvas.defaultX and the top of the soft-key bar, so the first menu
    * opens upward from there and every menu stays above the bar. Type 1 uses whatever origin the caller set.
    */
   public final void paint(GraphicsContext gc) {
      if (this.menuType != 1) {
         this.originX = BrowserCanvas.defaultX;
         this.originY = BrowserCanvas.bottomBarTop;
      }

      // Every rectangle goes back to -1 first, so rows that are scrolled out or belong to a closed
      // submenu cannot be hit by handlePointer.
      this.resetLayout();
      this.drawX = this.originX;
      this.drawY = this.originY;
      int index = this.selectedIndex;
      Stack path = new Stack();
      // An out-of-range selection is drawn as item 0; items must not be empty, or elementAt fails.
      if (index < 0 || index >= this.items.size()) {
         index = 0;
      }

      MenuNode node = (MenuNode)this.items.elementAt(index);

      // collect the chain from the selected item up to the root, then draw the outermost menu first
      do {
         path.push(node);
      } while((node = node.parent) != null && node != this.rootNode);

      while(path.size() != 0) {
         this.drawMenuItems((MenuNode)path.pop(), gc);
      }

   }

   /**
    * Draws the siblings of selected as one menu, with selected highlighted. Width is the widest
    * label, at least a quarter of baseWidth, plus 10; row height is the font height plus 4. On
    * return drawX is this menu's right edge and drawY is the selected row's top, which is the
    * anchor the next submenu uses.
    */
   private final void drawMenuItems(MenuNode selected, GraphicsContext gc) {
      MenuNode current = selected;
      MenuNode sibling = selected.parent.firstChild;
      Vector entries = new Vector(8);
      Font font;
      int itemHeight = (font = gc.getFont()).getHeight();
      // Stays 99999, matching no row, only if selected is not among its parent's children.
      int selectedPos = 99999;
      int menuWidth = 0;

      for(; sibling != null; sibling = sibling.nextSibling) {
         int textWidth = font.stringWidth(sibling.label);
         if (menuWidth < textWidth) {
            menuWidth = textWidth;
         }

         if (sibling == current) {
            selectedPos = entries.size();
         }

         entries.addElement(sibling);
      }

      minWidth = BrowserCanvas.baseWidth >> 2;
      if (menuWidth < minWidth) {
         menuWidth = minWidth;
      }

      menuWidth += 10;
      itemHeight += 4;
      boolean scrolling = false;
      int count = entries.size();
      int fullHeight;
      // When the menu is too tall, it shows fitting - 1 rows and gives the spare row to the two
      // arrows, half a row each. Example: bar top 200, row 20 and 15 items give fullHeight 300,
      // fitting 10, 9 visible rows and menuHeight 200.
      if ((fullHeight = itemHeight * count) > BrowserCanvas.bottomBarTop) {
         scrolling = true;
      }

      int fitting = BrowserCanvas.bottomBarTop / itemHeight;
      int visibleCount = count;
      int menuHeight = fullHeight;
      if (scrolling) {
         visibleCount = fitting - 1;
      }

      if (scrolling) {
         menuHeight = (visibleCount + 1) * itemHeight;
      }

      if (scrolling) {
         // Recorded on the parent so hitTest knows to check the arrow bands.
         current.parent.scrollable = 1;
      }

      // The top-level menu opens upward: its bottom sits on the origin, which is the top of the
      // soft-key bar unless menuType is 1.
      if (selected.parent == this.rootNode) {
         this.drawY -= menuHeight;
      } else {
         // A submenu starts at the parent's right edge and is pulled left by a quarter of its own
         // width, or by half when the canvas is not compact, so it overlaps the parent. It is then
         // raised if it would reach below the bar.
         this.drawX -= menuWidth >> 2;
         if (!BrowserCanvas.isCompact()) {
            this.drawX -= menuWidth >> 2;
         }

         if (this.drawY + menuHeight > BrowserCanvas.bottomBarTop) {
            this.drawY = BrowserCanvas.bottomBarTop - menuHeight;
         }
      }

      // These clamps keep the menu on screen. The left and top clamps run last, so a menu wider
      // than the screen sits at x 0 and runs off the right edge.
      if (this.drawX + menuWidth > BrowserCanvas.screenWidth) {
         this.drawX = BrowserCanvas.screenWidth - menuWidth;
      }

      if (this.drawX < 0) {
         this.drawX = 0;
      }

      if (this.drawY < 0) {
         this.drawY = 0;
      }

      // A copy offset by 3 pixels and drawn first shows as a shadow below and to the right of the
      // menu body.
      gc.setColor(3552822);
      gc.graphics.fillRect(this.drawX + 3, this.drawY + 3, menuWidth, menuHeight);
      gc.setColor(this.owner.themeColors[2]);
      gc.graphics.fillRect(this.drawX, this.drawY, menuWidth, menuHeight);
      gc.setColor(this.owner.themeColors[5]);
      gc.graphics.drawRect(this.drawX, this.drawY, menuWidth, menuHeight);
      // Two inset frames follow: the outer one is light on top and left and dark on bottom and
      // right, and the inner one is light on all four sides.
      int lightColor = 15263976;
      int darkColor = 13619151;
      int right = this.drawX + menuWidth;
      int bottom = this.drawY + menuHeight;
      gc.setColor(lightColor);
      gc.graphics.drawLine(this.drawX + 1, this.drawY + 1, right - 1, this.drawY + 1);
      gc.graphics.drawLine(this.drawX + 1, this.drawY + 1, this.drawX + 1, bottom - 1);
      gc.graphics.drawLine(this.drawX + 2, this.drawY + 2, right - 2, this.drawY + 2);
      gc.graphics.drawLine(this.drawX + 2, this.drawY + 2, this.drawX + 2, bottom - 2);
      gc.setColor(darkColor);
      gc.graphics.drawLine(this.drawX + 1, bottom - 1, right - 1, bottom - 1);
      gc.graphics.drawLine(right - 1, this.drawY + 1, right - 1, bottom - 1);
      gc.setColor(lightColor);
      gc.graphics.drawLine(this.drawX + 2, bottom - 2, right - 2, bottom - 2);
      gc.graphics.drawLine(right - 2, this.drawY + 2, right - 2, bottom - 2);
      // Falls back to the menu top if the selected row is not drawn.
      int selectedY = this.drawY;
      gc.setColor(0);
      int first = 0;
      if (scrolling) {
         // upward scroll arrow
         int arrowX = this.drawX + (menuWidth >> 1);
         int arrowY = this.drawY + (itemHeight >> 2);
         gc.setColor(0);
         gc.graphics.fillTriangle(arrowX, arrowY - 2, arrowX - 4, arrowY + 3, arrowX + 4, arrowY + 3);
         // The up arrow takes half a row, and the half row below the last row holds the down
         // arrow, which is why menuHeight has one spare row.
         this.drawY += itemHeight >> 1;
         // When the selected row is far down, the window ends at that row; otherwise it starts at
         // row 0. Example: 15 rows, 9 visible and selectedPos 12 give first 4 and rows 4 to 12,
         // while selectedPos 3 gives first 0.
         first = selectedPos - (visibleCount - 1) > 0 ? selectedPos - (visibleCount - 1) : 0;
      }

      for(int pos = first; pos < visibleCount + first; ++pos) {
         MenuNode entry = (MenuNode)entries.elementAt(pos);
         // These saved rectangles are what hitTest checks.
         entry.x = (short)this.drawX;
         entry.y = (short)this.drawY;
         entry.width = (short)menuWidth;
         entry.height = (short)itemHeight;
         if (pos == selectedPos) {
            selectedY = this.drawY;
            gc.saveClip();
            // The highlight is inset 2 pixels inside the frame, and the clip is saved and restored
            // around the gradient fill.
            gc.fillGradient(this.owner.themeColors[4], this.owner.themeColors[3], this.drawX + 2, this.drawY + 2, menuWidth - 4, itemHeight - 3, 0, false);
            gc.restoreClip();
         }

         if (pos == selectedPos) {
            // Selected text uses themeColors[2], the menu fill color, so it stands out against the
            // highlight.
            gc.setColor(this.owner.themeColors[2]);
         } else {
            gc.setColor(0);
         }

         gc.drawText(entry.label, this.drawX + 2, this.drawY, menuWidth - 2, itemHeight, 1, 2, false);
         if (entry.firstChild != null) {
            // submenu marker
            int arrowX = this.drawX - 4 + menuWidth;
            int arrowY = this.drawY + (itemHeight >> 1);
            gc.saveClip();
            if (pos == selectedPos) {
               gc.setColor(this.owner.themeColors[2]);
            } else {
               gc.setColor(0);
            }

            gc.graphics.fillTriangle(arrowX + 3, arrowY, arrowX - 2, arrowY + 5, arrowX - 2, arrowY - 5);
            gc.restoreClip();
         }

         this.drawY += itemHeight;
      }

      if (scrolling) {
         // downward scroll arrow
         gc.setColor(0);
         int arrowX = this.drawX + (menuWidth >> 1);
         int arrowY = this.drawY + (itemHeight >> 2);
         gc.setColor(0);
         gc.graphics.fillTriangle(arrowX, arrowY + 2, arrowX - 4, arrowY - 2, arrowX + 4, arrowY - 2);
      }

      this.drawY = selectedY;
      this.drawX += menuWidth;
   }

   /**
    * Maps a tap to a menu action. Open menus are tested innermost first, so a tap on a submenu
    * wins over the parent beneath it, and the first non-negative hit stops the search. A miss on
    * every menu closes the popup, an arrow band steps the selection, and a row hit selects that
    * item and fires it, which opens its submenu or runs its action.
    */
   public final void handlePointer(int x, int y) {
      int index = this.selectedIndex;
      Vector path = new Vector();
      if (index < 0 || index >= this.items.size()) {
         index = 0;
      }

      MenuNode node = (MenuNode)this.items.elementAt(index);

      do {
         path.addElement(node);
      } while((node = node.parent) != null && node != this.rootNode);

      int hit = -1;
      // test the innermost open menu first, then its parents
      while(path.size() != 0 && (hit = this.hitTest((MenuNode)path.elementAt(0), x, y)) <= -1) {
         path.removeElementAt(0);
      }

      if (hit == -1) {
         this.close();
      } else if (hit == 998) {
         this.handleCommand(Canvas.UP);
      } else if (hit == 999) {
         this.handleCommand(Canvas.DOWN);
      } else {
         // Tapping a row in a parent menu moves the selection there, so deeper submenus are no
         // longer drawn.
         this.selectedIndex = hit;
         this.handleCommand(Canvas.FIRE);
      }

   }

   // returns the item index hit, 998 for the upper scroll arrow, 999 for the lower one, or -1
   private final int hitTest(MenuNode node, int x, int y) {
      int result = -1;
      MenuNode current = node;
      MenuNode entry;
      // A tap left or right of the menu misses at once. The check uses the first sibling's
      // rectangle and is skipped when that row is not drawn (x is -1), as when it is scrolled out.
      if ((entry = node.parent.firstChild).x >= 0 && (x < entry.x || x > entry.x + entry.width)) {
         return -1;
      }

      boolean scrolling = current.parent.scrollable == 1;
      boolean firstSeen = false;
      boolean lastSeen = false;
      // Arrow bands are half the normal font height, tested just above the first drawn row and
      // just below the last.
      int arrowHeight = this.owner.normalFont.getHeight() >> 1;

      for(; entry != null && !lastSeen; entry = entry.nextSibling) {
         // Drawn rows have width above 0, while undrawn ones keep -1 from resetLayout.
         if (scrolling && !firstSeen && entry.width > 0) {
            firstSeen = true;
            if (scrolling && y >= entry.y - arrowHeight && y < entry.y) {
               return 998;
            }
         }

         if (entry.width > 0) {
            if (Util.inRect(x, y, entry.x, entry.y, entry.width, entry.height)) {
               return this.items.indexOf(entry);
            }

            // The last drawn row is the one whose next sibling is missing or undrawn; the loop
            // stops after it.
            if (scrolling && !lastSeen && (entry.nextSibling == null || entry.nextSibling.width < 0)) {
               lastSeen = true;
               if (scrolling) {
                  int bottom = entry.y + entry.height;
                  if (y >= bottom && y < bottom + arrowHeight) {
                     return 999;
                  }
               }
            }
         }
      }

      return result;
   }

   /**
    * UP and DOWN step with wrap-around, LEFT goes back to the parent menu, RIGHT opens a submenu,
    * FIRE activates and -7 closes. KEY_NUM1 closes only a type-1 popup, and other codes are ignored.
    */
   public final void handleCommand(int command) {
      switch(command) {
      case -7:
         this.close();
         return;
      case Canvas.UP:
         this.stepVertical(-1);
         return;
      case Canvas.LEFT:
         this.stepHorizontal(-1);
         return;
      case Canvas.RIGHT:
         this.stepHorizontal(1);
         return;
      case Canvas.DOWN:
         this.stepVertical(1);
         return;
      case Canvas.FIRE:
         this.activateItem();
         break;
      case Canvas.KEY_NUM1:
         if (this.menuType == 1) {
            this.close();
            return;
         }
         break;
      default:
         break;
      }

   }

   /**
    * Acts only on an in-range selection. A leaf closes the menu before its action runs, so the
    * view's commands are back when the owner handles it; a node with children opens its submenu
    * instead. A menuType of 0 or above sends the action to dispatchCommand, and a negative
    * menuType passes both to openScreen.
    */
   public final void activateItem() {
      if (this.selectedIndex <= this.items.size() - 1 && this.selectedIndex >= 0) {
         byte kind;
         MenuNode entry;
         kind = (entry = (MenuNode)this.items.elementAt(this.selectedIndex)).action;
         if (entry.firstChild == null) {
            this.close();
            if (kind != -128) {
               if (this.menuType >= 0) {
                  this.owner.dispatchCommand(kind);
               } else {
                  this.owner.openScreen(this.menuType, kind, null);
               }
            }

         } else {
            this.stepHorizontal(1);
         }
      }
   }

   /**
    * Direction 1 moves into the first child. Direction -1 moves to the parent unless the parent is
    * rootNode, so the top-level menu stays put. A selection of -1 is treated as 0, and items must
    * not be empty.
    */
   public final void stepHorizontal(int direction) {
      if (this.selectedIndex == -1) {
         this.selectedIndex = 0;
      }

      MenuNode entry = (MenuNode)this.items.elementAt(this.selectedIndex);
      if (direction == 1) {
         if (entry.firstChild != null) {
            this.selectedIndex = this.items.indexOf(entry.firstChild);
            return;
         }
      } else if (direction == -1 && entry.parent != null && entry.parent != this.rootNode) {
         this.selectedIndex = this.items.indexOf(entry.parent);
      }

   }

   /**
    * Moves among siblings with wrap-around: with siblings A, B and C, down from C gives A and up
    * from A gives C. The search for the previous sibling ends because linkNode put entry in its
    * parent's child list.
    */
   public final void stepVertical(int direction) {
      if (this.selectedIndex == -1) {
         this.selectedIndex = 0;
      }

      int target = -1;
      MenuNode entry = (MenuNode)this.items.elementAt(this.selectedIndex);
      if (direction == 1) {
         if (entry.nextSibling != null) {
            target = this.items.indexOf(entry.nextSibling);
         } else {
            target = this.items.indexOf(entry.parent.firstChild);
         }
      } else if (direction == -1) {
         if (entry == entry.parent.firstChild) {
            MenuNode last;
            for(last = entry; last.nextSibling != null; last = last.nextSibling) {
            }

            target = this.items.indexOf(last);
            this.selectedIndex = target;
            return;
         }

         MenuNode previous = entry.parent.firstChild;

         while(true) {
            if (previous.nextSibling == entry) {
               target = this.items.indexOf(previous);
               break;
            }

            previous = previous.nextSibling;
         }
      }

      this.selectedIndex = target;
   }

   /**
    * Must follow open, since view is dereferenced. Restores the commands saved by open and
    * resets the selection to item 0 for the next opening.
    */
   public final void close() {
      this.selectedIndex = 0;
      this.active = 0;
      this.view.setCommands(this.leftCommand, this.rightCommand);
      this.view = null;
   }

   /**
    * Saves the view's current commands, then keeps the left one and puts the owner's
    * menuCancelCmd in the right slot until close.
    */
   public final void open(PageView view) {
      this.active = 1;
      this.view = view;
      this.leftCommand = view.getPageLeftCommand();
      this.rightCommand = view.getPageRightCommand();
      view.setCommands(this.leftCommand, this.owner.menuCancelCmd);
   }

   /**
    * Sets every item's rectangle to -1, the undrawn mark that hitTest checks; does nothing when
    * items is null or empty.
    */
   private final void resetLayout() {
      if (this.items != null && this.items.size() != 0) {
         int count = this.items.size();

         for(int i = 0; i < count; ++i) {
            MenuNode entry;
            (entry = (MenuNode)this.items.elementAt(i)).height = -1;
            entry.width = -1;
            entry.y = -1;
            entry.x = -1;
         }

      }
   }
}
