package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import multime.MultiME;

/**
 * Text element drawn as one line, or as several when lineBreaks holds end offsets. y is the top
 * and x the left.
 */
public final class TextItem
extends MapElement {
    private byte[] textBytes;
    private String text;
    public Font font;
    public int flags;
    public int color;
    public int[] lineBreaks;

    static {
        MultiME.classLoaded("fu");
    }

    public TextItem(String text, int x, int y, Font font, int flags, int color) {
        super(x, y);
        this.text = text;
        this.font = font;
        this.flags = flags;
        this.color = color;
    }

    /**
     * Bytes are decoded again on every getText call.
     */
    public TextItem(byte[] textBytes, int x, int y, Font font, int flags, int color) {
        super(x, y);
        this.textBytes = textBytes;
        this.font = font;
        this.flags = flags;
        this.color = color;
    }

    /**
     * Non-empty bytes take precedence over the string. A decode failure yields "", and an empty
     * byte array falls back to the string.
     */
    public final String getText() {
        if (this.textBytes != null && this.textBytes.length > 0) {
            try {
                return Utils.decodeText(this.textBytes);
            }
            catch (IOException e) {
                return "";
            }
        }
        return this.text;
    }

    /**
     * Hit if inside the first line's box. For wrapped text with the point on a row after the
     * first, the point also counts when its x lies between Settings.padding and some later line's
     * width. The line offsets are read as draw reads them.
     */
    public final boolean isHit(int pointX, int pointY) {
        int lineWidth = 0;
        if (pointY >= this.y && pointY <= this.y + this.getRowHeight() && pointX >= this.x && pointX <= this.x + this.getWidth()) {
            return true;
        }
        if (this.lineBreaks != null && pointY >= this.y && pointY <= this.y + this.getLineHeight()) {
            int rowHeight = this.getRowHeight();
            int row = 0;
            if ((row = (pointY - this.y) / rowHeight) > 0 && row < this.lineBreaks.length) {
                String content = this.getText();
                int start = 0;
                int i = 0;
                while (i < this.lineBreaks.length) {
                    int end = this.lineBreaks[i];
                    if (start >= end) {
                        break;
                    }
                    if (end > content.length()) {
                        end = content.length();
                    }
                    if (i > 0) {
                        lineWidth = this.font.stringWidth(content.substring(start, end));
                        if (pointX >= Settings.padding && pointX <= lineWidth) {
                            return true;
                        }
                    }
                    start = end;
                    ++i;
                }
            }
        }
        return false;
    }

    /**
     * Total height across lines; for example, font 12 and padding 2 with 3 lines gives 42.
     */
    public final int getLineHeight() {
        if (this.lineBreaks != null) {
            return (this.font.getHeight() + Settings.padding) * this.lineBreaks.length;
        }
        return this.font.getHeight() + Settings.padding;
    }

    public final int getRowHeight() {
        return this.font.getHeight() + Settings.padding;
    }

    /**
     * With bytes and lineBreaks this is the first line's width; content text is always measured
     * whole.
     */
    public final int getWidth() {
        if (this.textBytes != null && this.textBytes.length > 0) {
            if (this.lineBreaks != null) {
                // A first offset past the end is clamped, as draw clamps it.
                String text = this.getText();
                return this.font.stringWidth(text.substring(0, Math.min(this.lineBreaks[0], text.length())));
            }
            return this.font.stringWidth(this.getText());
        }
        return this.font.stringWidth(this.text);
    }

    /**
     * Example: "hello world" with lineBreaks {6, 11} draws "hello " at x = this.x and "world" at x =
     * 2 on the next row. An offset that does not advance stops drawing; offsets past the end are
     * clamped. The caller's color is restored.
     */
    public final void draw(Graphics2 g, boolean selected, int background) {
        int savedColor = g.getColor();
        g.setFont(this.font);
        int lineY = this.y;
        int lineX = this.x;
        int start = 0;
        String content = this.getText();
        if (this.lineBreaks != null) {
            for (int i = 0; i < this.lineBreaks.length; ++i) {
                int end = this.lineBreaks[i];
                if (start >= end) {
                    break;
                }
                if (end > content.length()) {
                    end = content.length();
                }
                this.drawLine(g, selected, content.substring(start, end), lineX, lineY, background);
                lineX = 2;
                lineY += this.font.getHeight() + Settings.padding;
                start = end;
            }
        } else {
            this.drawLine(g, selected, content, lineX, lineY, background);
        }
        g.setColor(savedColor);
    }

    /**
     * Highlight fills the text box with palette 11 and draws text in palette 12 resolved against
     * that fill. Otherwise the color comes from color when non-negative, then palette 13 when
     * flag bit 1 is set, else 0.
     */
    private void drawLine(Graphics2 g, boolean selected, String line, int x, int y, int background) {
        if (selected) {
            int fill = g.resolveColor(BrowserController.colorPalette[11], background);
            g.setColor(fill);
            g.fillRect(x, y, this.font.stringWidth(line) + 1, this.font.getHeight() + Settings.padding);
            g.setColor(g.resolveColor(BrowserController.colorPalette[12], fill));
        } else if (this.color >= 0) {
            g.setColor(g.resolveColor(this.color, background));
        } else if ((this.flags & 1) != 0) {
            g.setColor(g.resolveColor(BrowserController.colorPalette[13], background));
        } else {
            g.setColor(g.resolveColor(0, background));
        }
        g.drawString(line, x, y, Graphics.TOP | Graphics.LEFT);
    }

    public final int getColor() {
        return this.color;
    }

    /**
     * Nothing can be changed through these; the argument is ignored.
     */
    public final void setX(int x) {
    }

    public final void setWidth(int width) {
    }

    public final void setBox(Ticker box) {
        this.box = box;
    }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("fu");
    }

    public static void staticSuperCleaningRoutine() {
    }
}
