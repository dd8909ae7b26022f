/*
 * Drives form controls directly through their own classes, with no page shown. ItemCommand.show on
 * a control changes the selected flags of controls in the same ElementList. ElementList.getItems
 * turns that list into the Params a submit would send. The second test checks which controls reach
 * that list and in what order. Between its two calls it moves the busy flag from one submit-like
 * control to another.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The rules ZEPHYR's forms rest on: which radio buttons a choice unchecks, and what a submit sends. */
public class ZephyrFormRulesTest {
    @Test
    public void aRadioButtonUnchecksTheOthersOfItsGroupInTheFormAndACheckboxToggles() {
        ElementList form = new ElementList("http://site/", "POST");
        CheckBox small = new CheckBox("size", "s", true, "size");
        CheckBox large = new CheckBox("size", "l", false, "size");
        CheckBox tone = new CheckBox("tone", "t", true, "tone");
        CheckableEntry news = new CheckableEntry("news", "yes", false, true, "checkbox");
        form.elements.addElement(small);
        form.elements.addElement(large);
        form.elements.addElement(tone);
        form.elements.addElement(news);
        // Choosing large clears small, which shares its group name size, while tone, in group
        // tone, keeps its state.
        new ItemCommand(form, large, 1, false, null, false).show(null, null, null, 0, 0, false);
        assertTrue(large.selected);
        assertFalse(small.selected);
        assertTrue("another group keeps its choice", tone.selected);
        ItemCommand box = new ItemCommand(form, news, 3, false, null, false);
        // The same command shown twice turns news on and then off.
        box.show(null, null, null, 0, 0, false);
        assertTrue(news.selected);
        box.show(null, null, null, 0, 0, false);
        assertFalse(news.selected);
        // Toggling the checkbox leaves the radio choice of the size group as it was.
        assertTrue(large.selected);
    }

    @Test
    public void aSubmitSendsTheControlsThatAreOnAndOfAMultipleSelectEachChoice() {
        ElementList form = new ElementList("http://site/", "POST");
        OptionGroup colour = new OptionGroup("colour", false, null);
        colour.options.addElement(new Option("Red", "r", false));
        colour.options.addElement(new Option("Green", "g", false));
        OptionGroup fruit = new OptionGroup("fruit", true, null);
        fruit.options.addElement(new Option("Apple", "apple", true));
        fruit.options.addElement(new Option("Pear", "pear", false));
        fruit.options.addElement(new Option("Plum", "plum", true));
        Control go = new Control("go", "Send", false, "submit");
        Control hook = new Control("clientAction", "colour.click", false, "clientAction");
        // The list mixes a text field, an unchecked and a checked CheckableEntry, two radio
        // buttons of one group, a single and a multiple OptionGroup, an AliasedEntry, a hidden
        // Control with an empty name, two submits and a clientAction hook.
        Control[] controls = {new Control("user", "Ann", true, "text"), new CheckableEntry("news", "yes", false, true, "checkbox"),
            new CheckableEntry("tos", "1", true, true, "checkbox"), new CheckBox("size", "s", true, "size"),
            new CheckBox("size", "l", false, "size"), colour, fruit, new AliasedEntry("doc", "file"), new Control("", "x", true, "hidden"),
            new Control("other", "Other", false, "submit"), go, hook};
        for (Control c : controls) {
            form.elements.addElement(c);
        }
        // Only the busy submit is sent, so go appears and other does not; colour, with no option
        // selected, still sends its first value r.
        go.busy = true;
        assertEquals("user=Ann tos=1 size=s colour=r fruit=apple fruit=plum go=Send ", query(form));
        go.busy = false;
        // With go cleared and the hook busy, the hook takes go's place at the end, and find given
        // colour.click returns the hook, whose value that is.
        hook.busy = true;
        assertEquals(hook, form.find("colour.click"));
        assertEquals("user=Ann tos=1 size=s colour=r fruit=apple fruit=plum clientAction=colour.click ", query(form));
    }

    /**
     * Joins each Param from getItems(null) as key=value plus a space, in list order, which is why
     * the expected strings end in a space.
     */
    static String query(ElementList form) {
        StringBuilder sb = new StringBuilder();
        for (Param p : form.getItems(null)) {
            sb.append(p.key).append('=').append(p.value).append(' ');
        }
        return sb.toString();
    }
}
