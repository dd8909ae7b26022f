/*
 * Edits and stores the shortcut-key map as a scrolling list of thirty action rows, each with the
 * key label bound to it: "0" to "9", "*", "#+" followed by a key, or empty. Arrow keys move the
 * selection. Any other key is bound to the selected row and taken from whichever row held it
 * before. Save writes the labels and hands BrowserCanvas a fresh keyCodes table. The no-argument
 * constructor builds only that table from the stored labels, which BrowserCanvas takes as its key
 * map at start-up.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import multime.FakeDisplay;
import multime.MultiME;
import multime.misc.PublicKeys;

public final class KeyBindingCanvas
		extends Canvas
		implements

CommandListener, PublicKeys
{
	private FakeDisplay display;
	private BrowserCanvas app;
	/**
	 * Rows of {key label, action name}; row i pairs with row i of keyCodes.
	 */
	private String[][] entries;
	private int selected = 0;
	/**
	 * Rows of {assigned code, default code}. The default names the action; the assigned code is
	 * the key's Canvas code, -1001 to -1012 for '#' combinations, or -9999999 for none.
	 */
	int[][] keyCodes;
	private int scrollY = 0;
	private int rowHeight = Font.getDefaultFont().getHeight() + 1;
	/**
	 * A '#' was pressed and waits for its second key; hashTime records when, since the pending
	 * prefix lapses after 50 s.
	 */
	private boolean hashPending = false;
	private long hashTime;
	/**
	 * How many stored labels loadSavedEntries reads, which is the row count of whichever table the
	 * constructor built.
	 */
	private int entryCount = 0;
	/**
	 * The selected row's gradient, cached; every OK command clears it, so the next paint rebuilds
	 * it at the current screen width.
	 */
	private Image highlight = null;
	/**
	 * Twenty-three actions start bound to a key and seven to none; the HELP command brings these
	 * labels back without saving them.
	 */
	private void loadDefaults() {
		entries = new String[][] {
			{
				"0", "Start page"
			},
			{
				"1", "Open pop-up menu"
			},
			{
				"2", "Scroll up"
			},
			{
				"3", "Window switch"
			},
			{
				"4", "Page up"
			},
			{
				"5", "Select/Fire"
			},
			{
				"6", "Page down"
			},
			{
				"7", "Back"
			},
			{
				"8", "Scroll down"
			},
			{
				"9", "Forward"
			},
			{
				"*", "Reload"
			},
			{
				"#+0", "Enter address"
			},
			{
				"#+1", "New background window"
			},
			{
				"#+2", "Bookmarks"
			},
			{
				"#+3", "Prev window"
			},
			{
				"#+4", "Add bookmark"
			},
			{
				"#+5", "Search"
			},
			{
				"#+6", "Close window"
			},
			{
				"#+7", "File explorer"
			},
			{
				"#+8", "Copy"
			},
			{
				"#+9", "Page top/bottom"
			},
			{
				"#+*", "No image/normal"
			},
			{
				"#+#", "Switch to fullscreen"
			},
			{
				"", "Common settings"
			},
			{
				"", "Open main menu"
			},
			{
				"", "Page information"
			},
			{
				"", "Clear cache"
			},
			{
				"", "Download Manager"
			},
			{
				"", "Darknight/normal"
			},
			{
				"", "Screen rotate"
			}
		};
	}

	/**
	 * Both columns start equal, so an action without a stored label keeps its default code as its
	 * key.
	 */
	private void loadKeyCodes() {
		keyCodes = new int[][] {
			{
				Canvas.KEY_NUM0, Canvas.KEY_NUM0
			},
			{
				Canvas.KEY_NUM1, Canvas.KEY_NUM1
			},
			{
				Canvas.KEY_NUM2, Canvas.KEY_NUM2
			},
			{
				Canvas.KEY_NUM3, Canvas.KEY_NUM3
			},
			{
				Canvas.KEY_NUM4, Canvas.KEY_NUM4
			},
			{
				Canvas.KEY_NUM5, Canvas.KEY_NUM5
			},
			{
				Canvas.KEY_NUM6, Canvas.KEY_NUM6
			},
			{
				Canvas.KEY_NUM7, Canvas.KEY_NUM7
			},
			{
				Canvas.KEY_NUM8, Canvas.KEY_NUM8
			},
			{
				Canvas.KEY_NUM9, Canvas.KEY_NUM9
			},
			{
				Canvas.KEY_STAR, Canvas.KEY_STAR
			},
			{
				-1001, -1001
			},
			{
				-1002, -1002
			},
			{
				-1003, -1003
			},
			{
				-1004, -1004
			},
			{
				-1005, -1005
			},
			{
				-1006, -1006
			},
			{
				-1007, -1007
			},
			{
				-1008, -1008
			},
			{
				-1009, -1009
			},
			{
				-1010, -1010
			},
			{
				-1011, -1011
			},
			{
				-1012, -1012
			},
			{
				-1013, -1013
			},
			{
				-1014, -1014
			},
			{
				-1015, -1015
			},
			{
				-1016, -1016
			},
			{
				-1017, -1017
			},
			{
				-1018, -1018
			},
			{
				-1019, -1019
			}
		};

	}

	static {
		MultiME.classLoaded("ch");
	}

	/**
	 * The table-only form: no display, commands or entries, so loadSavedEntries fills keyCodes
	 * alone.
	 */
	public KeyBindingCanvas() {
		super();
		loadKeyCodes();
		entryCount = keyCodes.length;
		loadSavedEntries();
	}

	/**
	 * The editor screen: OK at priority 1 saves, HELP restores the default labels, and OK at
	 * priority 2 returns without saving.
	 */
	public KeyBindingCanvas(FakeDisplay d, BrowserCanvas app) {
		this.display = d;
		this.app = app;
		setFullScreenMode(false);
		addCommand(new Command(by.commandLabels[2], Command.OK, 1));
		addCommand(new Command(by.dataLabels[0], Command.HELP, 1));
		addCommand(new Command(by.commandLabels[7], Command.OK, 2));
		setCommandListener(this);
		loadDefaults();
		entryCount = entries.length;
		loadSavedEntries();
	}

	/**
	 * Draws every row whose top lies above the window's bottom; rows scrolled above the window are
	 * drawn at negative y and clipped away. An empty label shows as by.dataLabels[1].
	 */
	protected final void paint(final Graphics g) {
		GraphicsContext gc = new GraphicsContext(g);
		gc.fillGradient(16777215, 49151, 0, 0, BrowserCanvas.screenWidth,
				BrowserCanvas.screenHeight, 0 | 0, false);
		if (entries == null)
			return;
		for (int i = 0; i < entries.length; i++) {
			int y = i * rowHeight;
			if (y - 1 < scrollY + getHeight()) {
				if (i == selected) {
					if (highlight == null)
						highlight = GraphicsContext.createGradientImage(
								new int[] { 39629, 8900351, 8900351, 39629 },
								BrowserCanvas.screenWidth - 6, rowHeight + 1);
					g.drawImage(highlight, 2, y - 1 - scrollY,
							Graphics.TOP | Graphics.LEFT);
					gc.fillGradientRows(2, y - 1 - scrollY,
							BrowserCanvas.screenWidth - 6, rowHeight + 1,
							new int[] { 5197647, 13619151 },
							new int[] { 5197647, 10263708 }, false);
				}
				if (i == selected)
					g.setColor(16777215);
				else
					g.setColor(0);
				String label = entries[i][0];
				if (label == null || label.length() <= 0)
					label = by.dataLabels[1];
				label = SettingsUtil.concat3(label, " : ", entries[i][1]);
				g.drawString(label, 6, y - scrollY,
						Graphics.TOP | Graphics.LEFT);

			}
		}

	}

	/**
	 * Turns a tap into a row: with rowHeight 16 and scrollY 32, y 40 gives 2 + 2 = row 4. Taps
	 * below the last row are ignored, and a row of -1 selects the last row.
	 */
	protected final void pointerPressed(int x, int y) {
		int v = y / rowHeight;
		int row = scrollY / rowHeight + v;
		if (row > entries.length - 1)
			return;
		selected = row;
		if (selected < 0)
			selected = entries.length - 1;
		clampScroll();
		repaint();

	}

	public void keyPressed(int keyCode) {
		MultiME.globalKeyPressed(this, keyCode);
	}

	/**
	 * The last row whose key label equals e, or -1 when none does.
	 */
	private int indexOfEntry(String e) {
		int l = -1;
		for (int i = 0; i < entries.length; i++){
			if (e.equals(entries[i][0]))
				l = i;

				}
		return l;
	}

	/**
	 * Keeps the selection visible: a row above the window or below it becomes the window's top.
	 * For example, with rowHeight 15, height 100, scrollY 0 and selected 7, the row ends at 120,
	 * so scrollY becomes 105.
	 */
	private void clampScroll() {
		if (selected * rowHeight < scrollY)
			scrollY = selected * rowHeight;
		if (selected * rowHeight + rowHeight > getHeight() + scrollY)
			scrollY = selected * rowHeight;
	}

	/**
	 * MultiME may take the command first; on an OK command the highlight cache is dropped.
	 */
	public final void commandAction(Command c, Displayable d) {
 if (MultiME.previewCommandAction(this, c, d)) 
			 return; 
 if (c.getCommandType() == Command.OK) { 
	 highlight = null;
		// Save writes "|" before each label, e.g. "|0|1|…", with "||" for an unbound row. It then
		// rebuilds the code table from the defaults with each row's code taken from its label,
		// makes that table BrowserCanvas's key map, and shows a message that returns to the main
		// canvas.
		if (c.getPriority() == 1) {
			StringBuffer bindings = new StringBuffer();
			for (int i = 0; i < entries.length; i++) {
				bindings.append("|");
				bindings.append(entries[i][0]);
			}
			SaveData.saveKeyBindings(bindings.toString());
			loadKeyCodes();
			// An empty label gives -9999999, which matches none of the codes
			// BrowserCanvas.shortcut looks up.
			for (int i = 0; i < keyCodes.length; i++)
				keyCodes[i][0] = keyCodeOf(entries[i][0]);
			app.keyMapping = keyCodes;
			app.showMessage(by.dataLabels[3], app);
		} else {
			// The second OK leaves without saving; edited labels stay in entries only.
			display.setCurrent(app);
		}
		return;
	}
	// Reloads the default labels into the list only; they are stored only once Save runs.
	if (c.getCommandType() == Command.HELP) {
		loadDefaults();
		repaint();
	}
	} 

	/**
	 * Copies the stored labels in order into row i of entries and of keyCodes, whichever exist.
	 * For example, "|0|1" sets rows 0 and 1. Reading stops after the last '|' or after entryCount
	 * labels, and nothing changes when the store is empty or holds no '|'.
	 */
	private void loadSavedEntries() {
		String p = SaveData.loadKeyBindings();
		if (p == null || p.length() == 0)
			return;
		else if (p.indexOf("|") == -1)
			return;
		for (int i = 0;; i++) {
			int k = p.indexOf("|");
			if (k == -1)
				break;
			String pt = p.substring(k + 1);
			int z = pt.indexOf("|");
			if (z > -1)
				pt = pt.substring(0, z);
			p = p.substring(k + 1);
			if (entries != null)
				entries[i][0] = pt;
			if (keyCodes != null)
				keyCodes[i][0] = keyCodeOf(pt);
			if (i >= entryCount - 1)
				break;
		}

	}

	/**
	 * Code of a key label: digits and '*' give their Canvas codes, and "#+0" to "#+#" give -1001
	 * to -1012 in the order 0–9, '*', '#', the same order BrowserCanvas.shortcut uses. Anything
	 * else, the empty label included, gives -9999999.
	 */
	public static int keyCodeOf(String e) {
		String[][] k = new String[][] {
			{
				"0", String.valueOf(Canvas.KEY_NUM0)
			},
			{
				"1", String.valueOf(Canvas.KEY_NUM1)
			},
			{
				"2", String.valueOf(Canvas.KEY_NUM2)
			},
			{
				"3", String.valueOf(Canvas.KEY_NUM3)
			},
			{
				"4", String.valueOf(Canvas.KEY_NUM4)
			},
			{
				"5", String.valueOf(Canvas.KEY_NUM5)
			},
			{
				"6", String.valueOf(Canvas.KEY_NUM6)
			},
			{
				"7", String.valueOf(Canvas.KEY_NUM7)
			},
			{
				"8", String.valueOf(Canvas.KEY_NUM8)
			},
			{
				"9", String.valueOf(Canvas.KEY_NUM9)
			},
			{
				"*", String.valueOf(Canvas.KEY_STAR)
			},
			{
				"#+0", "-1001"
			},
			{
				"#+1", "-1002"
			},
			{
				"#+2", "-1003"
			},
			{
				"#+3", "-1004"
			},
			{
				"#+4", "-1005"
			},
			{
				"#+5", "-1006"
			},
			{
				"#+6", "-1007"
			},
			{
				"#+7", "-1008"
			},
			{
				"#+8", "-1009"
			},
			{
				"#+9", "-1010"
			},
			{
				"#+*", "-1011"
			},
			{
				"#+#", "-1012"
			}
		};
		for (int i = 0; i < k.length; i++)
			if (k[i][0].equals(e))
				return Integer.parseInt(k[i][1]);
		return -9999999;
	}

	/**
	 * Reports the class to MultiME, as the static block does.
	 */
	public static void staticClinitSuperClone() {

MultiME.classLoaded("ch");
}
	/**
	 * The editor's key handling: direction keys move the selection, wrapping at both ends, and
	 * other positive codes bind the key to the selected row.
	 */
	public void __keyPressed(int keyCode) {
		boolean wasHashPending = hashPending;
		long hashElapsed = System.currentTimeMillis() - hashTime;
		// A pending '#' expires after 50 s, for this key too.
		if (hashElapsed > 50000) {
			hashPending = false;
			wasHashPending = false;
		}
		// '#' works as a prefix for the next key
		if (!hashPending && keyCode == Canvas.KEY_POUND) {
			hashPending = true;
			hashTime = System.currentTimeMillis();
			return;
		}
		hashPending = false;
		// Only non-positive codes are turned into game actions; a positive code is compared with
		// the direction constants as it stands.
		int ga = keyCode;
		if (ga <= 0)
			ga = getGameAction(keyCode);
		if (ga == Canvas.DOWN || ga == Canvas.RIGHT) {
			if (++selected > entries.length - 1)
				selected = 0;
			clampScroll();
			repaint();
			return;
		} else if (ga == Canvas.UP || ga == Canvas.LEFT) {
			if (--selected < 0)
				selected = entries.length - 1;
			clampScroll();
			repaint();
			return;
		}
		// A non-positive key that is no direction binds nothing.
		if (keyCode <= 0) {
			return;
		}
		// The key's label is built from its sign, with "#+" in front after a pending '#', so '#'
		// pressed twice gives "#+#". Any other positive code shows as its number, which keyCodeOf
		// does not map.
		String pfx = wasHashPending ? ("#+") : ("");
		String key = keyCode + "";
		if (keyCode == Canvas.KEY_NUM0)
			key = "0";
		else if (keyCode == Canvas.KEY_NUM1)
			key = "1";
		else if (keyCode == Canvas.KEY_NUM2)
			key = "2";
		else if (keyCode == Canvas.KEY_NUM3)
			key = "3";
		else if (keyCode == Canvas.KEY_NUM4)
			key = "4";
		else if (keyCode == Canvas.KEY_NUM5)
			key = "5";
		else if (keyCode == Canvas.KEY_NUM6)
			key = "6";
		else if (keyCode == Canvas.KEY_NUM7)
			key = "7";
		else if (keyCode == Canvas.KEY_NUM8)
			key = "8";
		else if (keyCode == Canvas.KEY_NUM9)
				key = "9";
		if (keyCode == Canvas.KEY_POUND)
			key = "#";
		if (keyCode == Canvas.KEY_STAR)
			key = "*";
		key = pfx + key;
		// Each key stays unique: the row that held it takes the selected row's old label. For
		// example, binding '0' to Reload (which had "*") leaves Start page with "*".
		int p = indexOfEntry(key);
		if (p >= 0)
			entries[p][0] = entries[selected][0];

		entries[selected][0] = key;
		repaint();
	}

	public void keyRepeated(int keyCode) {
		MultiME.globalKeyRepeated(this, keyCode);
	}

	/**
	 * Repeats and releases do nothing in the editor.
	 */
	public void __keyRepeated(int keyCode) {
	}

	public void keyReleased(int keyCode) {
		MultiME.globalKeyReleased(this, keyCode);
	}

	public void __keyReleased(int keyCode) {
	}

	public static void staticSuperCleaningRoutine() {

	}
}
