/*
 * Draws and opens a file-picker form control. show routes by the control's type: "mdisk" puts a
 * MenuCanvas on the display and asks the page to list the disk, and any other type builds a
 * FileView with the control attached. draw paints the control at the MapElement found at
 * selectedIndex in the page's item vector: a white label box, then a bevelled grey button carrying
 * a fixed dialog string. setStartIndex and the two getters share selectedIndex and selectCount,
 * which tie this control to its place in that vector.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

import multime.FakeDisplay;
import multime.MultiME;

public final class FileSelector extends ScreenBase {
	
  private int selectedIndex;
  private int selectCount;
  
  private AliasedEntry control;
  
  public FileSelector(AliasedEntry control) {
    this.control = control;
  }
  
  public final void show(BrowserPage page, FakeDisplay display, Displayable parent, int yOffset, int y, boolean offscreen) {
    // A network-disk control picks among the relay's files, listed into the picker as they come.
    if ("mdisk".equals(this.control.type)) {
      display.setCurrent(new MenuCanvas(display, page, this.control));
      page.listDisk();
      return;
    }
    FileView fileView = new FileView(display, page, page, false);
    fileView.control = this.control;
  }
  
  public final int getStartIndex() {
    return this.selectedIndex;
  }
  
  public final int getCount() {
	  return this.selectCount;
  }
  
  public final void setStartIndex(int index) {
    // Only the first call stores the index, and every call bumps the count. Calls with 5 then 7
    // leave start index 5 and count 2.
    if ((selectCount ++) == 0) {
      this.selectedIndex = index;
    }
  }
  
  public final void draw(Graphics2 g, Vector items, boolean focused) {
	
    MapElement mapElement = (MapElement) items.elementAt(this.selectedIndex);
    
    // A null entry at the stored index means there is no element to place the control on, so
    // nothing is drawn.
    if (mapElement == null) {
      return;
    }

    // The clip is saved here because it is narrowed twice below, for the label and then the
    // button, and must be put back at the end.
    int clipX = g.getClipX();
    int clipY = g.getClipY();
    int clipWidth = g.getClipWidth();
    int clipHeight = g.getClipHeight();
    
    g.setColor(0xFFFFFF);
    // The box starts at x=2 and is x+width-2 wide, so it ends at the element's right edge. For x
    // 60 and width 40 it covers 2 to 100.
    g.fillRect(2, mapElement.y - 1, mapElement.x + mapElement.getWidth() - 2, mapElement.getLineHeight() + 2);
    g.setColor(0x999999);
    g.outlineRect(2, mapElement.y - 1, mapElement.x + mapElement.getWidth() - 2, mapElement.getLineHeight() + 2);
    // The label clip runs from x=2 to x-4, so a long label stops short of the button drawn at
    // x.
    g.setClip(2, mapElement.y - 1, mapElement.x - 2 - 4, mapElement.getLineHeight() + 2);

    if (this.control.label != null) {
      g.drawString(this.control.label, 3, mapElement.y, Graphics.LEFT | Graphics.TOP);
    }
    
    g.setColor(0xcccccc);
    // This clip reaches a few pixels past the element on each side so the bevel lines drawn just
    // outside it stay visible.
    g.setClip(mapElement.x - 2 - 1, mapElement.y - 1, mapElement.getWidth() + 9, mapElement.getLineHeight() + 4 + 2);
    g.fillRect(mapElement.x - 2, mapElement.y - 1, mapElement.getWidth() + 4, mapElement.getLineHeight() + 2);
    // The white top and left lines and the grey and black bottom and right lines give the button a
    // raised look.
    g.setColor(0xffffff);
    g.drawLine(mapElement.x - 2, mapElement.y, mapElement.x + mapElement.getWidth() + 2, mapElement.y);
    g.drawLine(mapElement.x - 2, mapElement.y - 1, mapElement.x - 2, mapElement.y + mapElement.getLineHeight() + 2 + 1);
    g.setColor(0xcccccc);
    g.drawLine(mapElement.x - 2, mapElement.y + mapElement.getLineHeight(), mapElement.x + mapElement.getWidth() + 2 + 1, mapElement.y + mapElement.getLineHeight());
    g.drawLine(mapElement.x + mapElement.getWidth() + 2, mapElement.y, mapElement.x + mapElement.getWidth() + 2, mapElement.y + mapElement.getLineHeight());
    g.drawLine(mapElement.x - 3, mapElement.y - 1, mapElement.x - 3, mapElement.y + mapElement.getLineHeight() + 1);
    g.setColor(0);
    g.drawLine(mapElement.x - 2, mapElement.y + mapElement.getLineHeight() + 1, mapElement.x + mapElement.getWidth() + 2 + 1, mapElement.y + mapElement.getLineHeight() + 1);
    g.drawLine(mapElement.x + mapElement.getWidth() + 2 + 1, mapElement.y, mapElement.x + mapElement.getWidth() + 2 + 1, mapElement.y + mapElement.getLineHeight() + 1);

    g.drawString(fx.dialogMessages[30], mapElement.x, mapElement.y, Graphics.LEFT | Graphics.TOP);
    
    // Focus is shown by a dotted outline, and the stroke is reset to solid so later drawing is not
    // dotted.
    if (focused) {
      g.setStrokeStyle(Graphics.DOTTED);
      g.outlineRect(mapElement.x, mapElement.y, mapElement.getWidth(), mapElement.getLineHeight());
      g.setStrokeStyle(Graphics.SOLID);
    }
    g.setClip(clipX, clipY, clipWidth, clipHeight);
  }
  
  public static void staticClinitSuperClone() { MultiME.classLoaded("bj"); }
  public static void staticSuperCleaningRoutine() {}
  
  static {
	MultiME.classLoaded("bj");  
  }
}
