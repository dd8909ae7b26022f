/*
 * Holds form controls in insertion order and answers lookups by name over them. Each query first
 * handles the never-filled list by returning an empty result. An option group is resolved through
 * the option marked selected.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

import multime.MultiME;

public final class TagList {

	/**
	 * Created on the first addEntry and null until then, which every query treats as empty.
	 */
	private Vector entries;

	static {
		MultiME.classLoaded("eo");
	}

	public final Param[] getItems() { // one param per entry, from its tag and displayed value
		if (this.entries == null)
			return new Param[0];
		int nEntries = this.entries.size();
		Param[] params = new Param[nEntries];
		for (int i = 0; i < nEntries; i++) {
			Control entry = (Control) this.entries.elementAt(i);
			// Each Param pairs getName() and getValue() in entry order. An empty list gives a
			// zero-length array.
			params[i] = new Param(entry.getName(), entry.getValue());
		}
		return params;
	}

	public final void addEntry(Control entry) {
		if (this.entries == null) this.entries = new Vector();
		this.entries.addElement(entry);
	}

	public final String getValue(String tag) { // value of the first matching entry, or of its selected option
		if (this.entries == null) return "";
		int nEntries = this.entries.size();
		for (int i = 0; i < nEntries; i++) {
			Control entry = (Control) this.entries.elementAt(i);
			// If a matching option group has no selected option, the scan goes on to later entries
			// with the same name. It returns "" only when none of them gives a value.
			if (tag.equals(entry.getName())) {
				if (!(entry instanceof OptionGroup))
					return entry.getValue();
				Enumeration options = ((OptionGroup) entry).options.elements();
				while (options.hasMoreElements()) {
					Option option;
					if ((option = (Option) options.nextElement()).selected)
						return option.value;
				}
			}
		}
		return "";
	}

	public final Link getLink(String tag) { // link of the selected option in a matching option group
		if (this.entries == null) return null;
		int nEntries = this.entries.size();
		for (int i = 0; i < nEntries; i++) {
			Control entry = (Control) this.entries.elementAt(i);
			// Matching entries that are not option groups are passed over, so a plain control with
			// this tag never yields a link. The result is null when no selected option is found.
			if (tag.equals(entry.getName()) && entry instanceof OptionGroup) {
				Enumeration options = ((OptionGroup) entry).options.elements();
				while (options.hasMoreElements()) {
					Option option;
					if ((option = (Option) options.nextElement()).selected) {
						return option.link;
					}
				}
			}
		}
		return null;
	}

	public static void staticClinitSuperClone() {
		MultiME.classLoaded("eo");
	}

	public static void staticSuperCleaningRoutine() {}
}
