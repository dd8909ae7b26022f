/*
 * Keeps a BrowserCanvas and PageView, neighbouring commands, a menu, a label, a row and column, a
 * style and an index. The apply methods do nothing in this class, while setLinks and setStyle only
 * store their arguments.
 */
package unnamed;

import javax.microedition.lcdui.Image;

import multime.MultiME;

public class Widget {
	MenuCommand prev = null;
	MenuCommand next = null;
	PageMenu menu = null;
	BrowserCanvas app = null;
	PageView window = null;
	String label = null;
	short row = -1;
	short column = -1;
	MenuCommand left = null;
	MenuCommand right = null;
	Object style = null;
	int index = 0;
	public static Image cursorImage = null;
	public static Image iconImage = null;
	public static Image bgImage = null;
	public static int offsetX = 0;
	public static int offsetY = 0;

	public Widget() {
	}

	public Widget(BrowserCanvas wm, PageView w) {
		app = wm;
		window = w;
	}

	public void applyStyle(Object s) {
	}

	public void applyLink(MenuCommand link) {
	}

	public void applyIndex(int i) {
	}

	public void applyFlag(byte flag) {
	}

	public void setLinks(MenuCommand left, MenuCommand right) {
		this.left = left;
		this.right = right;
	}

	public final void setStyle(Object s) {
		style = s;
	}

	static {

		MultiME.classLoaded("cf");
	}

	/**
	 * The shared images and offsets are reset to null and zero here and in the cleaning routine.
	 */
	public static void staticClinitSuperClone() {
MultiME.classLoaded("cf");
cursorImage =null;
iconImage =null;
bgImage =null;
offsetX =0;
offsetY =0;
}

	public static void staticSuperCleaningRoutine() {
cursorImage =null;
iconImage =null;
bgImage =null;
offsetX =0;
offsetY =0;
	}
}
