package unnamed;

import multime.MultiME;

/**
 * Map element drawn as a single line from kind to kind + width at row layer. It reports a line
 * height of 1 to layout.
 */
public final class Divider extends MapElement {
    public int width;
    public int height;
    private int margin;

    static {
        MultiME.classLoaded("bb");
    }

    public Divider(int x, int y, int width, int height, int margin) {
        super(x, y);
        this.width = width;
        this.height = height;

        // Negative margins become 0, so getSpacing and the state color lookup never see a negative
        // value.
        if (margin < 0) margin = 0;
        this.margin = margin;
    }

    public final int getWidth() {
        return width;
    }

    public final int getLineHeight() {
        return 1;
    }

    public final void draw(Graphics2 pc, boolean focused, int state) {
        pc.setColor(pc.resolveColor(margin, state));
        pc.setStrokeStyle(height == 1 ? 1 : 0);
        int saved = pc.getClipX();
        int savedX = pc.getClipY();
        int savedY = pc.getClipWidth();
        int savedSize = pc.getClipHeight();
        // limit the clip horizontally to the divider, keeping the vertical clip
        pc.setClip(kind, savedX, width, savedSize);
        pc.drawLine(kind, layer, kind + width, layer);
        // Restore the caller's full clip so that later elements are not clipped to this divider.
        pc.setClip(saved, savedX, savedY, savedSize);
        pc.setColor(0);
    }

    public final String getText() {
        return "";
    }

    public final int getSpacing() {
        return margin;
    }

    public final void setX(int x) {
    }

    public final void setY(int y) {
        width = y;
    }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("bb");
    }

    public static void staticSuperCleaningRoutine() {
    }
}
