package unnamed;

import multime.MultiME;

/**
 * Control that remembers its construction-time check state.
 */
public final class CheckableEntry
extends Control {
    private boolean checked;

    static {
        MultiME.classLoaded("fp");
    }

    public CheckableEntry(String string, String string2, boolean bl, boolean bl2, String string3) {
        super(string, string2, bl, string3);
        this.checked = bl;
        this.enabled = bl2;
    }

    /**
     * Writes the inherited selected flag, never checked.
     */
    public final void setChecked(boolean bl) {
        this.selected = bl;
    }

    /**
     * Restores the selection to the state given at construction.
     */
    public final void refresh() {
        this.setChecked(this.checked);
    }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("fp");
    }

    public static void staticSuperCleaningRoutine() {
    }
}
