/*
 * A Control created with no value and a true flag; its display label uses alternateLabel when set.
 */
package unnamed;

import multime.MultiME;

public final class AliasedEntry
extends Control {
    public String label;
    public String alternateLabel;

    static {
        MultiME.classLoaded("fo");
    }

    public AliasedEntry(String name, String type) {
        super(name, null, true, type);
    }

    /**
     * An empty alternateLabel still wins; only null falls back to getLabel.
     */
    public final String getDisplayLabel() {
        if (this.alternateLabel != null) {
            return this.alternateLabel;
        }
        return super.getLabel();
    }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("fo");
    }

    public static void staticSuperCleaningRoutine() {
    }
}
