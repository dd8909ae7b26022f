package unnamed;

import java.util.Stack;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A Graphics with a page offset and a clip stack. The plain primitives (lines, rectangles,
 * fillBox, images, strings, drawText, drawArrow) are moved by the offset that translate sets, so
 * a page draws in its own coordinates; the boxed helpers (drawText told not to translate and the
 * like, gradients, drawImageArea) and graphics itself work in screen coordinates. Alignment
 * codes: 1 left or top, 2 centre, 3 right or bottom.
 */
public final class GraphicsContext {
    public Graphics graphics;
    private int dx = 0, dy = 0;
    private final Stack clips = new Stack();

    public GraphicsContext(Graphics graphics) {
        this.graphics = graphics;
    }

    public void translate(int x, int y) {
        dx = x;
        dy = y;
    }

    /** Starts a drawing step: the clip is kept and end puts it back. */
    public void begin() {
        saveClip();
    }

    public void end() {
        restoreClip();
    }

    public void saveClip() {
        clips.push(new int[] { graphics.getClipX(), graphics.getClipY(), graphics.getClipWidth(), graphics.getClipHeight() });
    }

    public void restoreClip() {
        if (!clips.empty()) {
            int[] c = (int[]) clips.pop();
            graphics.setClip(c[0], c[1], c[2], c[3]);
        }
    }

    public void setClip(int x, int y, int w, int h) {
        graphics.setClip(x, y, w, h);
    }

    public void setColor(int color) {
        graphics.setColor(color);
    }

    public void setFont(Font font) {
        graphics.setFont(font);
    }

    public Font getFont() {
        return graphics.getFont();
    }

    /** 1 draws dotted lines, 0 solid ones. */
    public void setStrokeStyle(int style) {
        graphics.setStrokeStyle(style == Graphics.DOTTED ? Graphics.DOTTED : Graphics.SOLID);
    }

    public void drawLine(int x1, int y1, int x2, int y2) {
        graphics.drawLine(x1 + dx, y1 + dy, x2 + dx, y2 + dy);
    }

    public void drawRect(int x, int y, int w, int h) {
        graphics.drawRect(x + dx, y + dy, w, h);
    }

    public void fillRect(int x, int y, int w, int h) {
        graphics.fillRect(x + dx, y + dy, w, h);
    }

    /** Fills the box and clips what follows to it, until restoreClip or end. */
    public void fillBox(int x, int y, int w, int h) {
        fillRect(x, y, w, h);
        graphics.clipRect(x + dx, y + dy, w, h);
    }

    public void drawImage(Image image, int x, int y, int anchor) {
        graphics.drawImage(image, x + dx, y + dy, anchor);
    }

    public void drawString(String s, int x, int y, int anchor) {
        graphics.drawString(s, x + dx, y + dy, anchor);
    }

    /** A filled triangle. */
    public void drawArrow(int x1, int y1, int x2, int y2, int x3, int y3) {
        graphics.fillTriangle(x1 + dx, y1 + dy, x2 + dx, y2 + dy, x3 + dx, y3 + dy);
    }

    public void drawText(String s, int x, int y, int w, int h, int hAlign, int vAlign) {
        drawText(s, x, y, w, h, hAlign, vAlign, true);
    }

    /** Text aligned in a box; translated tells whether the page offset applies. */
    public void drawText(String s, int x, int y, int w, int h, int hAlign, int vAlign, boolean translated) {
        if (s == null) {
            return;
        }
        Font font = graphics.getFont();
        x += align(w - font.stringWidth(s), hAlign) + (translated ? dx : 0);
        y += align(h - font.getHeight(), vAlign) + (translated ? dy : 0);
        graphics.drawString(s, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /** As drawText, inside the clip the caller has set. */
    public void drawTextClipped(String s, int x, int y, int w, int h, int hAlign, int vAlign, boolean translated, int mode) {
        drawText(s, x, y, w, h, hAlign, vAlign, translated);
    }

    public void drawImageArea(Image image, int x, int y, int w, int h, int hAlign, int vAlign, boolean translated) {
        if (image != null) {
            graphics.drawImage(image, x + align(w - image.getWidth(), hAlign), y + align(h - image.getHeight(), vAlign),
                    Graphics.TOP | Graphics.LEFT);
        }
    }

    private static int align(int room, int code) {
        return code == 2 ? room / 2 : code == 3 ? room : 0;
    }

    /** A two-colour gradient from c1 to c2: top to bottom for direction 0, else left to right. */
    public void fillGradient(int c1, int c2, int x, int y, int w, int h, int direction, boolean unused) {
        int steps = direction == 0 ? h : w;
        for (int i = 0; i < steps; i++) {
            graphics.setColor(mix(c1, c2, i, steps));
            if (direction == 0) {
                graphics.drawLine(x, y + i, x + w - 1, y + i);
            } else {
                graphics.drawLine(x + i, y, x + i, y + h - 1);
            }
        }
    }

    /** Edges a box: its top rows in the colours of top, outermost first, its bottom rows in bottom. */
    public void fillGradientRows(int x, int y, int w, int h, int[] top, int[] bottom, boolean unused) {
        for (int i = 0; i < top.length; i++) {
            graphics.setColor(top[i]);
            graphics.drawLine(x, y + i, x + w - 1, y + i);
        }
        for (int i = 0; i < bottom.length; i++) {
            graphics.setColor(bottom[i]);
            graphics.drawLine(x, y + h - 1 - i, x + w - 1, y + h - 1 - i);
        }
    }

    /** A top-to-bottom gradient through the given colours, evenly spaced. */
    public static Image createGradientImage(int[] colors, int w, int h) {
        Image image = Image.createImage(w, h);
        GraphicsContext g = new GraphicsContext(image.getGraphics());
        int parts = colors.length - 1;
        for (int i = 0; i < parts; i++) {
            int from = h * i / parts;
            g.fillGradient(colors[i], colors[i + 1], 0, from, w, h * (i + 1) / parts - from, 0, false);
        }
        return image;
    }

    private static int mix(int c1, int c2, int i, int steps) {
        int result = 0;
        for (int shift = 0; shift <= 16; shift += 8) {
            int a = (c1 >> shift) & 0xFF, b = (c2 >> shift) & 0xFF;
            result |= (a + (b - a) * i / (steps > 1 ? steps - 1 : 1)) << shift;
        }
        return result;
    }

    /** The colour text is written in: value, unless it would vanish on the background. */
    public static int visibleColor(int value, int background) {
        return value == background ? ~value & 0xFFFFFF : value;
    }
}
