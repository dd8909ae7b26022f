package unnamed;

import multime.MultiME;

/**
 * A radio button: type names its group, and choosing it unchecks the others of the group.
 */
public final class CheckBox extends Control {
    static {
        MultiME.classLoaded("CheckBox");
    }

    public CheckBox(String name, String value, boolean checked, String group) {
        super(name, value, checked, group);
    }

    public final void setChecked(boolean checked) {
        this.selected = checked;
    }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("CheckBox");
    }

    public static void staticSuperCleaningRoutine() {
    }
}
