/*
 * A Control that keeps the checked state it was built with, so refresh can set the inherited
 * selected flag back to that state.
 */
package unnamed;

import multime.MultiME;

public final class CheckableEntry
extends Control {
    private boolean defaultChecked;

    static {
        MultiME.classLoaded("fp");
    }

    /**
     * The enabled flag is stored in the inherited field after the superclass constructor has run.
     */
    public CheckableEntry(String name, String value, boolean checked, boolean enabled, String type) {
        super(name, value, checked, type);
        this.defaultChecked = checked;
        this.enabled = enabled;
    }

    /**
     * Writes the inherited selected flag, never defaultChecked.
     */
    public final void setChecked(boolean checked) {
        this.selected = checked;
    }

    public final void refresh() {
        this.setChecked(this.defaultChecked);
    }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("fp");
    }

    public static void staticSuperCleaningRoutine() {
    }
}
