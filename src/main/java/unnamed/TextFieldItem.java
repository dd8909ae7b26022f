package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

import multime.MultiME;

/**
 * Draws a field's current text inside a width by height box at (x, y); position is fixed at
 * construction.
 */
public final class TextFieldItem extends MapElement {
  
  public Control source;
  
  public int width;
  public int height;  
  private Font font;
  private int constraints;
  private Image icon;

  public TextFieldItem(Control source, int x, int y, int width, int height, int constraints, Font font, Image icon) {
    super(x, y);
    
    this.source = source;
    this.width = width;
    this.height = height;

    this.font = font;
    this.constraints = constraints;
    this.icon = icon;
  }  
   
  public final int getLineHeight() {
    return this.height;
  }

  public final int getWidth() {
    return this.width;
  }
  
  public final String getText() {
    return null;
  }

  public final void draw(Graphics2 g, boolean focused, int background) {
	  
    int clipX = g.getClipX();
    int clipY = g.getClipY();
    int clipWidth = g.getClipWidth();
    int clipHeight = g.getClipHeight();

    if (this.font != null) {

      if (focused) {
        g.setColor(BrowserController.colorPalette[11]);
      }
      else {
        g.setColor(0xFFFFFF);
      }

      // The background fills even when the text is empty; the border and text are drawn only for
      // non-empty text.
      g.fillBox(x, y, this.width, this.height);
      g.setFont(this.font);
      String text = source.getValue();

      if (text != null && text.length() > 0) {

        if (focused) {
          g.setColor(0xFFFFFF);
        }
        else {
          g.setColor(0x000000);
        }

        g.drawRect(this.x, this.y, this.width, this.height);

        // Password text is masked with one '*' per character, e.g. "abc" shows "***".
        if (this.constraints == TextField.PASSWORD) {
          char[] pass = new char[text.length()];
          for (int i = 0; i < pass.length; i++) {
            pass[i] = '*';
          }
          text = new String(pass);
        }

        int cursor = 0;
        int lineY = this.y;
        int iconWidth = 0;
        
        // The icon is a square of height-3, drawn at the left, and the text shifts right by that
        // width.
        if (this.icon != null) {
          iconWidth = this.height - 3;
          this.icon = Utils.scaleImage(this.icon, iconWidth, iconWidth);
          g.drawImage(this.icon, this.x + 2, this.y + 2, Graphics.LEFT | Graphics.TOP);
        }

        String rest = text;
        
        String current;
        
        // Wraps the text: a remainder that fits is drawn whole; otherwise the line is cut before
        // the first prefix that reaches the box's inner width.
        while (cursor < text.length()) {

          if (this.font.stringWidth(rest) <= this.width) {
            current = rest;
            g.drawString(current, this.x + 2 + iconWidth, lineY, Graphics.LEFT | Graphics.TOP);
            break;
          }
          
          for (int k = 0; k < rest.length(); k++) {

            current = rest.substring(0, k);

            if (this.font.stringWidth(current) >= this.width - 2) {
              current = rest.substring(0, k - 1);
              g.drawString(current, this.x + 2 + iconWidth, lineY, Graphics.LEFT | Graphics.TOP);
              rest = rest.substring(k - 1);
              break;
            }
          }
      
          // Each line advances by the font height; drawing stops once the next line would not end
          // inside the box.
          lineY += this.font.getHeight();
          if (lineY + this.font.getHeight() > this.y + this.height) {
            break;
          }
        }
      }
    }
  
    g.setClip(clipX, clipY, clipWidth, clipHeight);
  }
  
  public final int getColor() {
    return -1;
  }
  
  /**
   * These setters are ignored, so x and width keep their constructor values.
   */
  public final void setX(int x) {
  }
  
  public final void setWidth(int width) {
  }
  
  public final void setBox(Ticker box) {
    super.box = box;
  }
  
  public static void staticClinitSuperClone() { MultiME.classLoaded("bl"); }
  public static void staticSuperCleaningRoutine() {}
  
  static {
	MultiME.classLoaded("bl");  
  }
}
