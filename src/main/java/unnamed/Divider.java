package unnamed;

import javax.microedition.lcdui.Graphics;

import multime.MultiME;

/**
 * Map element drawn as a single line from x to x + width at row y. It reports a line
 * height of 1 to layout.
 */
public final class Divider extends MapElement {
    public int width;
    public int stroke;
    private int color;

    static {
        MultiME.classLoaded("bb");
    }

    public Divider(int x, int y, int width, int stroke, int color) {
        super(x, y);
        this.width = width;
        this.stroke = stroke;

        // Negative colors become 0, so getColor and the background color lookup never see a
        // negative value.
        if (color < 0) color = 0;
        this.color = color;
    }

    public final int getWidth() {
        return width;
    }

    public final int getLineHeight() {
        return 1;
    }

    public final void draw(Graphics2 pc, boolean focused, int background) {
        pc.setColor(pc.resolveColor(color, background));
        pc.setStrokeStyle(stroke == 1 ? Graphics.DOTTED : Graphics.SOLID);
        int clipX = pc.getClipX();
        int clipY = pc.getClipY();
        int clipWidth = pc.getClipWidth();
        int clipHeight = pc.getClipHeight();
        // limit the clip horizontally to the divider, keeping the vertical clip
        pc.setClip(x, clipY, width, clipHeight);
        pc.drawLine(x, y, x + width, y);
        // Restore the caller's full clip so that later elements are not clipped to this divider.
        pc.setClip(clipX, clipY, clipWidth, clipHeight);
        pc.setColor(0);
    }

    public final String getText() {
        return "";
    }

    public final int getColor() {
        return color;
    }

    public final void setX(int x) {
    }

    public final void setWidth(int width) {
        this.width = width;
    }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("bb");
    }

    public static void staticSuperCleaningRoutine() {
    }
}
