/*
 * Implements a drop-down select control. draw paints the element at index with the group's
 * selected label and a down arrow on a square at the right end. show opens an lcdui List of the
 * group's options and remembers the page and display. commandAction copies the list's state back
 * into the group on confirm. It then opens a bookmark, follows the group's link, or fires a client
 * action. Last, it returns to the page and drops the list. Cancel returns without touching the
 * group.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.List;

import multime.FakeDisplay;
import multime.MultiME;

public final class FolderListScreen extends ScreenBase implements CommandListener {
 
  private OptionGroup group;
  private int index;
  private Font font;
  private List list = null;
  private Displayable returnScreen = null;
  private FakeDisplay display = null;
  private boolean fireActions;
  private ElementList actions;
  private String actionName;
  private TagList linkTable;
  
  public FolderListScreen(OptionGroup group, int index, Font font, boolean fireActions, ElementList actions, String actionName, TagList linkTable) {
    this.group = group;
    this.index = index;
    this.font = font;
    this.fireActions = fireActions;
    this.actions = actions;
    this.actionName = actionName;
    this.linkTable = linkTable;
  }

  public final void draw(Graphics2 g, Vector items, boolean focused) {
	  
    // If the index lies outside items, elementAt throws, and this catch makes drawing skip
    // silently.
    try {  
    	
      int clipX = g.getClipX();
      int clipY = g.getClipY();
      int clipWidth = g.getClipWidth();
      int clipHeight = g.getClipHeight();
      
      MapElement mapElement = (MapElement) items.elementAt(this.index);
      g.setFont(font);
      g.setStrokeStyle(Graphics.SOLID);

      // A focused control fills with palette colour 11 and draws its text in white; otherwise it
      // is white with black text.
      if (focused) {
        g.setColor(BrowserController.colorPalette[11]);
      }
      else {
        g.setColor(0xFFFFFF);
      }
      
      g.fillBox(mapElement.x, mapElement.y, mapElement.getWidth(), mapElement.getLineHeight() + 1);
      
      String text = this.group.getSelectedLabel();
      
      if (text != null) {
        if (focused) {
          g.setColor(0xFFFFFF);
        }
        else {
          g.setColor(0x000000);
        }
        // The width minus the line height leaves room for the arrow square, which takes the last
        // lineHeight pixels, so a long label is cut before it.
        g.setClip(mapElement.x - 1, mapElement.y - 2, mapElement.getWidth() - mapElement.getLineHeight() + 2 + 1, mapElement.getLineHeight() + 5);
        g.drawString(text, mapElement.x + 2, mapElement.y, Graphics.LEFT | Graphics.TOP);
        // The clip is widened past the element's right edge so the arrow square and its border are
        // not cut off.
        g.setClip(mapElement.x - 1, mapElement.y - 2, mapElement.getWidth() + 6, mapElement.getLineHeight() + 5);
      }

      Utils.drawBox(BrowserController.colorPalette[19], null, g, mapElement.x + mapElement.getWidth() - mapElement.getLineHeight(), mapElement.getLineHeight() - 2, mapElement.y + 2, mapElement.getLineHeight() - 3);
      
      int triangleSize = 8;
      
      // Short lines shrink the arrow to lineHeight-6. For example, line height 12 gives size 6.
      if (mapElement.getLineHeight() < 14) {
        triangleSize = mapElement.getLineHeight() - 6;
      }

      g.setColor(BrowserController.colorPalette[18]);

      // Worked example: x 0, width 100, line height 16, size 8 give apex (91, y+10) and
      // base y+7 from x 88 to 94, a downward arrow.
      int x2 = (mapElement.x + mapElement.getWidth() - mapElement.getLineHeight() + 2) + ((mapElement.getLineHeight() - 6 - triangleSize) / 2) + triangleSize / 2;
      int y2 = mapElement.y + mapElement.getLineHeight() - 3 - ((mapElement.getLineHeight() - 6 - triangleSize / 2) / 2);
      int x3 = (x2 + triangleSize / 2) - 1;
      int y3 = (y2 - triangleSize / 2) + 1;
      int x1 = (x2 - triangleSize / 2) + 1;
      g.fillTriangle(x2, y2, x3, y3, x1, y3);

      g.drawTriangle(x2, x3, x1, y3, y3, y2, -1, 0x02, 0xcccccc);

      g.setClip(clipX, clipY, clipWidth, clipHeight);
    } 
    catch (ArrayIndexOutOfBoundsException e) {
    }
  }
  
  public final void show(BrowserPage page, FakeDisplay display, Displayable parent, int yOffset, int y, boolean offscreen) {
	    
    // Multiple-choice groups use a MULTIPLE list mirroring each option's selected flag; others use an
    // IMPLICIT list with one row selected.
    if (this.group.multiple) {
      this.list = new List(null, Choice.MULTIPLE);
    }
    else {
      this.list = new List(null, Choice.IMPLICIT);
    }

    // Options are appended in vector order, so list row i matches group.options index i. The
    // write-back in commandAction relies on this.
    Enumeration elements = this.group.options.elements();
    
    while (elements.hasMoreElements()) {
      Option o = (Option) elements.nextElement();
      this.list.append(o.text, null);
    }

    if (group.multiple) {
      
      int i = 0;
      elements = this.group.options.elements();
      while (elements.hasMoreElements()) {
        Option o = (Option) elements.nextElement();
        this.list.setSelectedIndex(i, o.selected);
        i++;
      }  
    }
    else {
      // An empty list is skipped because setSelectedIndex on a List with no rows would throw.
      if (this.list.size() > 0) {
        this.list.setSelectedIndex(this.group.findSelectedIndex(), true);
      }
    }
    
    this.list.addCommand(new Command("Confirm", Command.OK, 1));
    this.list.addCommand(new Command("Cancel", Command.CANCEL, 69));
    this.list.setCommandListener(this);
    // The parent becomes the screen to return to. The confirm path casts it to BrowserPage.
    this.returnScreen = parent;
    this.display = display;
    this.display.setCurrent(this.list);
  }
  
  public final void commandAction(Command c, Displayable d) {
	  
		  // The preview hook can consume the command, in which case nothing here runs.
		  if (MultiME.previewCommandAction(this, c, d)) {
			  return;
	      } 

	      // Picking a row in an IMPLICIT list sends List.SELECT_COMMAND, whose type is SCREEN.
	      // That is why a single-choice list commits on selection as well as on Confirm.
	      if (c.getCommandType() == Command.OK || (!this.group.multiple && Command.SCREEN == c.getCommandType())) {
	      
	    if (group.multiple) {
	      for (int i = 0; i < this.list.size(); i++) {
	        // Rows with no matching option are skipped by the catch.
	        try {
	          Option o = (Option) this.group.options.elementAt(i);
	          o.setSelected(this.list.isSelected(i));
	        }
	        catch (ArrayIndexOutOfBoundsException e) {}
	      }
	    } else {
	        group.selectIndex(this.list.getSelectedIndex());
	      }
	      
	      BrowserPage returnScreen = (BrowserPage) this.returnScreen;
	      // The option is read back from the group after the update, so its value reflects the
	      // user's choice.
	      int selected = this.group.findSelectedIndex();
	      Option option = (Option) this.group.options.elementAt(selected);
	      
	      String url = option.value;
	      
	      if (url.startsWith("ext:bookmark/")) {
	        returnScreen.openUrl(url.substring("ext:bookmark/".length(), url.length()), false);
	        return;
	      }
	      else if (url.startsWith("ext:dwbookmark/")) {
	        returnScreen.openUrl(url.substring("ext:dwbookmark/".length(), url.length()), true);
	        return;
	      }
	 
	      if (this.linkTable != null) {

	        Link link = this.linkTable.getLink(this.group.linkKey);

	        // A Link with request details reloads the page from those details. A Link without them
	        // does nothing more. Either way the return skips action firing and the screen switch.
	        if (link != null) {

	          PageRequest details = link.details;

	          if (details != null) {
	            returnScreen.loadPage(details.url, details.method, details.referrer, details.getParams(),
	                                  details.postData, false, true, true, false, false, details.extra, true);
	          }
	          return;
	        }

	        String linkUrl = this.linkTable.getValue(this.group.linkKey);

	        if (linkUrl != null && linkUrl.startsWith("http://")) {
	          returnScreen.openUrl(linkUrl, returnScreen.page.request.direct);
	        }
	      }
	      // With an action list and a page, the list is submitted while the matching clientAction
	      // control is marked busy. Otherwise, when actions are enabled, a single clientAction
	      // parameter is sent through loadPage after a reset.
	      if (this.fireActions && this.actions != null && this.returnScreen instanceof BrowserPage) {
	        Enumeration elements = this.actions.elements();
	        Control control = null;
	        // A null action name becomes "", so the value searched for is ".click".
	        if (this.actionName == null) {
	          this.actionName = "";
	        }

	        String type;
	        while (elements.hasMoreElements()) {
	          control = (Control) elements.nextElement();
	          type = control.type;

	          if (type != null && type.equals("clientAction") && control.getValue().equals(this.actionName + ".click")) {
	            break;
	          }
	          // The control is cleared after each mismatch, so after the loop it is non-null only
	          // when a control matched.
	          control = null;
	        }
	        if (control != null) {
	          control.busy = true;
	        }
	       
	        this.actions.submit((BrowserPage) this.returnScreen);
	        ((BrowserPage) this.returnScreen).lastAction = this.actionName;
	        
	        if (this.group != null && this.group.options != null) {
	          ((BrowserPage) this.returnScreen).itemCount = this.group.options.size();
	        }
	        
	        if (control != null) {
	          control.busy = false;
	        }

	      }
	      else if (this.fireActions) {
	     
	        Param params[] = new Param[1];
	        params[0] = new Param("clientAction", this.actionName + ".click");
	        ((BrowserPage) this.returnScreen).reset();
	        ((BrowserPage) this.returnScreen).loadPage(null, null, null, params, null, false, true, true, false, false, null, false);
	        ((BrowserPage) this.returnScreen).lastAction = this.actionName;
	      }

	      // Dropping the list and display means show must run again before the next command.
	      this.display.setCurrent(this.returnScreen);
	      this.list = null;
	      this.display = null;
	      
	    }
	    else if (c.getCommandType() == Command.CANCEL) {
	      // Cancel leaves the group's options as they were, since they are only written on
	      // confirm.
	      this.display.setCurrent(this.returnScreen);
	      this.list = null;
	      this.display = null;
	    }
  }
  
  public final int getStartIndex() {
    return this.index;
  }
  
  public final int getCount() {
	// The control takes one slot, at index, in the page's item vector.
	return 1;
  }
  
  public static void staticClinitSuperClone() { MultiME.classLoaded("bk"); }
  public static void staticSuperCleaningRoutine() {}
  
  static {
	MultiME.classLoaded("bk");  
  }
}
