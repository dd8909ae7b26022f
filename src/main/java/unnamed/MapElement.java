package unnamed;

import multime.MultiME;

/** Base for the elements laid out on a page, each with a kind and a layer. */
public abstract class MapElement {
    static {
        MultiME.classLoaded("el");
    }

    /**
     * During save, kind 0 or 2 with non-empty text starts a new row. Boxes also store kind and
     * layer in their records.
     */
    public int kind;
    public int layer;
    public Ticker box;

    public MapElement(int kind, int layer) {
        this.kind = kind;
        this.layer = layer;
    }

    public abstract int getLineHeight();

    public abstract int getWidth();

    public abstract void setX(int x);

    public abstract void setY(int y);

    public abstract void draw(Graphics2 g, boolean selected, int background);

    public abstract String getText();

    public abstract int getColor();

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("el");
    }

    public static void staticSuperCleaningRoutine() {
    }
}
