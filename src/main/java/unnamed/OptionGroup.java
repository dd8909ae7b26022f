package unnamed;

import java.util.Vector;

import multime.MultiME;

/**
 * A select control: its options, whether several may be chosen (multiple), and the name of the
 * control in the page's TagList whose link a choice follows (linkKey).
 */
public final class OptionGroup extends Control {
    public Vector options = new Vector();
    public boolean multiple;
    public String linkKey;

    static {
        MultiME.classLoaded("OptionGroup");
    }

    public OptionGroup(String name, boolean multiple, String linkKey) {
        super(name, null, true, "select");
        this.multiple = multiple;
        this.linkKey = linkKey;
    }

    /**
     * The first chosen option, or 0 when none is chosen.
     */
    public final int findSelectedIndex() {
        for (int i = 0; i < options.size(); i++) {
            if (((Option) options.elementAt(i)).selected) {
                return i;
            }
        }
        return 0;
    }

    public final void selectIndex(int index) {
        for (int i = 0; i < options.size(); i++) {
            ((Option) options.elementAt(i)).setSelected(i == index);
        }
    }

    /**
     * The chosen options' texts, joined by ","; null for an empty select.
     */
    public final String getSelectedLabel() {
        return join(true);
    }

    /**
     * The chosen options' values, joined by ","; a submit sends those of a multiple select one by one.
     */
    public final String getValue() {
        return join(false);
    }

    private String join(boolean text) {
        if (options.isEmpty()) {
            return null;
        }
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < options.size(); i++) {
            Option o = (Option) options.elementAt(i);
            if (o.selected) {
                sb.append(sb.length() > 0 ? "," : "").append(text ? o.text : o.value);
            }
        }
        if (sb.length() == 0 && !multiple) {
            Option o = (Option) options.elementAt(0);
            return text ? o.text : o.value;
        }
        return sb.toString();
    }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("OptionGroup");
    }

    public static void staticSuperCleaningRoutine() {
    }
}
