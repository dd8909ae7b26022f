package unnamed;

import multime.MultiME;

/**
 * Holds a page's title, address and note. index stays -1 until it is assigned.
 */
public final class PageSettings {
    public String title = "";
    public String address = "";
    public String note = "";
    public int index = -1;
    public boolean direct;

    static {
        MultiME.classLoaded("bf");
    }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("bf");
    }

    public static void staticSuperCleaningRoutine() {
    }
}
