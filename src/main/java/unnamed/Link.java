/*
 * Holds a link's title, given at construction, and its request details as a PageRequest, which
 * start as null.
 */
package unnamed;

import multime.MultiME;

public final class Link {
    public String title;
    public PageRequest details;

    static {
        MultiME.classLoaded("bd");
    }

    public Link(String title) {
        this.title = title;
    }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("bd");
    }

    public static void staticSuperCleaningRoutine() {
    }
}
