package unnamed;

import multime.MultiME;

/**
 * One option of a select (OptionGroup): the text shown, the value sent, and the request a chosen
 * option leads to, if any.
 */
public final class Option {
    public String text;
    public String value;
    public boolean selected;
    public Link link;

    static {
        MultiME.classLoaded("Option");
    }

    public Option(String text, String value, boolean selected) {
        this.text = text;
        this.value = value;
        this.selected = selected;
    }

    public final void setSelected(boolean selected) {
        this.selected = selected;
    }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("Option");
    }

    public static void staticSuperCleaningRoutine() {
    }
}
