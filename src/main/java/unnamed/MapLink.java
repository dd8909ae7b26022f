package unnamed;

import multime.MultiME;

/**
 * A link in a page: a name, start and end positions, an optional parent
 * link and an optional target.
 */
public final class MapLink {

    static {
        MultiME.classLoaded("em");
    }

    public int end;
    public int start;
    public String name;
    /**
     * Not stored by MapData. Links read back from a record always have a null parent.
     */
    public MapLink parent;
    public String target;

    public MapLink(String name, int start, int end, MapLink parent, String target) {
        this.name = name;
        this.end = end;
        this.start = start;
        this.parent = parent;
        this.target = target;
    }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("em");
    }

    public static void staticSuperCleaningRoutine() {
    }
}
