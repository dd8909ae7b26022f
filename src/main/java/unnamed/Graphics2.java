package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import multime.MultiME;

/**
 * The drawing surface the page elements and form controls paint on: an lcdui Graphics with a few
 * extra shapes and the colour rule of the page (resolveColor).
 */
public final class Graphics2 {
    private final Graphics g;

    static {
        MultiME.classLoaded("Graphics2");
    }

    public Graphics2(Graphics g) {
        this.g = g;
    }

    /**
     * A colour as drawn on the given background: one too close to it to be read is replaced by
     * black or white, whichever stands out. A negative colour means the default, black.
     */
    public final int resolveColor(int color, int background) {
        if (color < 0) {
            color = 0;
        }
        if (Math.abs(luma(color) - luma(background)) < 48) {
            return luma(background) > 127 ? 0 : 0xFFFFFF;
        }
        return color;
    }

    private static int luma(int rgb) {
        return (((rgb >> 16) & 0xFF) * 3 + ((rgb >> 8) & 0xFF) * 6 + (rgb & 0xFF)) / 10;
    }

    public final void fillBox(int x, int y, int w, int h) {
        g.fillRect(x, y, w, h);
    }

    public final void outlineRect(int x, int y, int w, int h) {
        g.drawRect(x, y, w, h);
    }

    /**
     * Outline of the triangle (x1,y1), (x2,y2), (x3,y3), moved by (dx,dy), in the given colour.
     */
    public final void drawTriangle(int x1, int x2, int x3, int y1, int y2, int y3, int dx, int dy, int color) {
        int saved = g.getColor();
        g.setColor(color);
        g.drawLine(x1 + dx, y1 + dy, x2 + dx, y2 + dy);
        g.drawLine(x2 + dx, y2 + dy, x3 + dx, y3 + dy);
        g.drawLine(x3 + dx, y3 + dy, x1 + dx, y1 + dy);
        g.setColor(saved);
    }

    public final int getColor() { return g.getColor(); }
    public final void setColor(int rgb) { g.setColor(rgb); }
    public final void setFont(Font font) { g.setFont(font); }
    public final void setStrokeStyle(int style) { g.setStrokeStyle(style); }
    public final void setClip(int x, int y, int w, int h) { g.setClip(x, y, w, h); }
    public final void clipRect(int x, int y, int w, int h) { g.clipRect(x, y, w, h); }
    public final int getClipX() { return g.getClipX(); }
    public final int getClipY() { return g.getClipY(); }
    public final int getClipWidth() { return g.getClipWidth(); }
    public final int getClipHeight() { return g.getClipHeight(); }
    public final void translate(int x, int y) { g.translate(x, y); }
    public final void drawString(String s, int x, int y, int anchor) { g.drawString(s, x, y, anchor); }
    public final void drawImage(Image img, int x, int y, int anchor) { g.drawImage(img, x, y, anchor); }
    public final void drawLine(int x1, int y1, int x2, int y2) { g.drawLine(x1, y1, x2, y2); }
    public final void drawRect(int x, int y, int w, int h) { g.drawRect(x, y, w, h); }
    public final void fillRect(int x, int y, int w, int h) { g.fillRect(x, y, w, h); }
    public final void drawRoundRect(int x, int y, int w, int h, int aw, int ah) { g.drawRoundRect(x, y, w, h, aw, ah); }
    public final void fillRoundRect(int x, int y, int w, int h, int aw, int ah) { g.fillRoundRect(x, y, w, h, aw, ah); }
    public final void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3) { g.fillTriangle(x1, y1, x2, y2, x3, y3); }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("Graphics2");
    }

    public static void staticSuperCleaningRoutine() {
    }
}
