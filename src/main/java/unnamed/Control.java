package unnamed;

import multime.MultiME;

/**
 * One control of a page form: its name, its value and its input type (for a radio button the
 * group, for a script hook "clientAction"). selected is the on state of a checkbox or radio
 * button; any other control is made on, so that a submit sends it. busy marks a clientAction
 * control while its action runs, so that the submit carries it.
 */
public class Control {
    private String name;
    private String value;
    public String type;
    public boolean selected;
    public boolean enabled = true;
    public boolean busy;
    /** The name of the page script the control's click or change runs, or null. */
    public String action;

    static {
        MultiME.classLoaded("Control");
    }

    public Control(String name, String value, boolean selected, String type) {
        this.name = name;
        this.value = value;
        this.selected = selected;
        this.type = type;
    }

    public final String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    public final void setValue(String value) {
        this.value = value;
    }

    /**
     * The text the page shows for the control.
     */
    public final String getLabel() {
        return value;
    }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("Control");
    }

    public static void staticSuperCleaningRoutine() {
    }
}
