package unnamed;

import multime.MultiME;

/**
 * One cookie of a cookie store. toString gives the piece of a Cookie header with its own
 * separator, because the stores join the pieces with nothing between them.
 */
public final class Cookie {
    public String name;
    public String value;
    public String domain;

    static {
        MultiME.classLoaded("Cookie");
    }

    public final String toString() {
        return name + "=" + (value == null ? "" : value) + "; ";
    }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("Cookie");
    }

    public static void staticSuperCleaningRoutine() {}
}
