/*
 * One node of a menu tree: parent, first-child and next-sibling links place it, and x, y, width
 * and height hold the box PageMenu last drew it in.
 */
package unnamed;

import multime.MultiME;

public final class MenuNode {
    byte level = -1;
    short order = -1;
    MenuNode parent = null;
    MenuNode firstChild = null;
    MenuNode nextSibling = null;
    String label = null;
    String url = null;
    byte action = -1;
    /**
     * PageMenu sets this to 1 on a parent whose children overflowed the screen.
     */
    byte scrollable = -1;
    Object data = null;
    short x = -1;
    short y = -1;
    short width = -1;
    short height = -1;
    /** For a folded section of a page: the last box inside it. */
    short endIndex = -1;

    static {
        MultiME.classLoaded("cm");
    }

    public MenuNode() {
    }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("cm");
    }

    public static void staticSuperCleaningRoutine() {}
}
