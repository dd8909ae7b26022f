package unnamed;

import multime.MultiME;

/**
 * A favourite: its title, address, note (the title of the folder it lies in) and direct flag.
 * index stays -1 until it is assigned.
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
