/*
 * Holds a title, a mode, flags, an address and string arrays of labels, items, values, hints and
 * options, all null or zero until set.
 */
package unnamed;

import multime.MultiME;

public final class TextBundle {
	String title = null;

	byte mode = 0;

	String[] labels = null;

	String[] items = null;

	String[] values = null;

	String[] hints = null;

	String[] options = null;

	byte flags = 0;

	String url = null;

	static {

		MultiME.classLoaded("cd");
}

	public static void staticClinitSuperClone() {
MultiME.classLoaded("cd");
}

	public static void staticSuperCleaningRoutine() {

	}
}
