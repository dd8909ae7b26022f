package unnamed;

import multime.MultiME;

/** Base for the elements laid out on a page, each at a position x, y. */
public abstract class MapElement {
    static {
        MultiME.classLoaded("el");
    }

    /**
     * During save, x 0 or 2 with non-empty text starts a new row. Boxes also store x and y in
     * their records.
     */
    public int x;
    public int y;
    public Ticker box;

    public MapElement(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public abstract int getLineHeight();

    public abstract int getWidth();

    public abstract void setX(int x);

    public abstract void setWidth(int width);

    public abstract void draw(Graphics2 g, boolean selected, int background);

    public abstract String getText();

    public abstract int getColor();

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("el");
    }

    public static void staticSuperCleaningRoutine() {
    }
}
