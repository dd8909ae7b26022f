package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Font;

import multime.MultiME;

/**
 * Text element drawn as one line, or as several when lineBreaks holds end offsets. layer is the
 * top y and kind the left x.
 */
public final class TextItem
extends MapElement {
    private byte[] textBytes;
    private String text;
    public Font font;
    public int flags;
    public int colorIndex;
    public int[] lineBreaks;

    static {
        MultiME.classLoaded("fu");
    }

    public TextItem(String string, int n, int n2, Font font, int n3, int n4) {
        super(n, n2);
        this.text = string;
        this.font = font;
        this.flags = n3;
        this.colorIndex = n4;
    }

    /**
     * Bytes are decoded again on every getText call.
     */
    public TextItem(byte[] arrby, int n, int n2, Font font, int n3, int n4) {
        super(n, n2);
        this.textBytes = arrby;
        this.font = font;
        this.flags = n3;
        this.colorIndex = n4;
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
            catch (IOException iOException) {
                return "";
            }
        }
        return this.text;
    }

    /**
     * Hit if inside the first line's box. For wrapped text with n2 on a row after the first, the
     * point also counts when n lies between Settings.padding and some later line's width. The
     * line offsets are read as draw reads them.
     */
    public final boolean isHit(int n, int n2) {
        int lineWidth = 0;
        if (n2 >= this.layer && n2 <= this.layer + this.getLineHeight2() && n >= this.kind && n <= this.kind + this.getWidth()) {
            return true;
        }
        if (this.lineBreaks != null && n2 >= this.layer && n2 <= this.layer + this.getLineHeight()) {
            int n3 = this.getLineHeight2();
            int n4 = 0;
            if ((n4 = (n2 - this.layer) / n3) > 0 && n4 < this.lineBreaks.length) {
                String string = this.getText();
                int n5 = 0;
                int n6 = 0;
                while (n6 < this.lineBreaks.length) {
                    int n7 = this.lineBreaks[n6];
                    if (n5 >= n7) {
                        break;
                    }
                    if (n7 > string.length()) {
                        n7 = string.length();
                    }
                    if (n6 > 0) {
                        lineWidth = this.font.stringWidth(string.substring(n5, n7));
                        if (n >= Settings.padding && n <= lineWidth) {
                            return true;
                        }
                    }
                    n5 = n7;
                    ++n6;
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

    public final int getLineHeight2() {
        return this.font.getHeight() + Settings.padding;
    }

    /**
     * With bytes and lineBreaks this is the first line's width; string text is always measured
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
     * Example: "hello world" with lineBreaks {6, 11} draws "hello " at x = kind and "world" at x =
     * 2 on the next row. An offset that does not advance stops drawing; offsets past the end are
     * clamped. The caller's color is restored.
     */
    public final void draw(Graphics2 graphics2, boolean bl, int n) {
        int n2 = graphics2.getColor();
        graphics2.setFont(this.font);
        int n3 = this.layer;
        int n4 = this.kind;
        int n5 = 0;
        String string = this.getText();
        if (this.lineBreaks != null) {
            for (int i = 0; i < this.lineBreaks.length; ++i) {
                int n6 = this.lineBreaks[i];
                if (n5 >= n6) {
                    break;
                }
                if (n6 > string.length()) {
                    n6 = string.length();
                }
                this.drawLine(graphics2, bl, string.substring(n5, n6), n4, n3, n);
                n4 = 2;
                n3 += this.font.getHeight() + Settings.padding;
                n5 = n6;
            }
        } else {
            this.drawLine(graphics2, bl, string, n4, n3, n);
        }
        graphics2.setColor(n2);
    }

    /**
     * Highlight fills the text box with palette 11 and draws text in palette 12 resolved against
     * that fill. Otherwise the color comes from colorIndex when non-negative, then palette 13 when
     * flag bit 1 is set, else 0.
     */
    private void drawLine(Graphics2 graphics2, boolean bl, String string, int n, int n2, int n3) {
        if (bl) {
            int n4 = graphics2.resolveColor(BrowserController.colorPalette[11], n3);
            graphics2.setColor(n4);
            graphics2.fillRect(n, n2, this.font.stringWidth(string) + 1, this.font.getHeight() + Settings.padding);
            graphics2.setColor(graphics2.resolveColor(BrowserController.colorPalette[12], n4));
        } else if (this.colorIndex >= 0) {
            graphics2.setColor(graphics2.resolveColor(this.colorIndex, n3));
        } else if ((this.flags & 1) != 0) {
            graphics2.setColor(graphics2.resolveColor(BrowserController.colorPalette[13], n3));
        } else {
            graphics2.setColor(graphics2.resolveColor(0, n3));
        }
        graphics2.drawString(string, n, n2, 20);
    }

    public final int getSpacing() {
        return this.colorIndex;
    }

    /**
     * Position cannot be changed through these; the argument is ignored.
     */
    public final void setX(int n) {
    }

    public final void setY(int n) {
    }

    public final void setParent(Ticker ticker) {
        this.box = ticker;
    }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("fu");
    }

    public static void staticSuperCleaningRoutine() {
    }
}
