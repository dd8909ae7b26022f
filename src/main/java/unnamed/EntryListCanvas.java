/*
 * Shows stored entries as a browsable list of links and folders, with a title bar on top and a
 * menu bar along the bottom. Settings.loadFavorites fills the entries array, and rebuildList turns
 * it into FileList rows. Every edit writes through Settings and then reloads, so the array and the
 * rows are always rebuilt from the store rather than patched. Key and pointer input is routed by
 * menuBar.mode: 1 sends input to the menu and 2 sends it to the list. Commands from the folder
 * picker List and the help Form come back through commandAction.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

import multime.FakeDisplay;
import multime.MultiME;
import multime.misc.PublicKeys;

/**
 * A canvas that takes its size, rotation, font, offscreen flag and controller from its parent
 * page, and hands the display back to that page when a link is opened or the user leaves.
 */
public final class EntryListCanvas extends RotatableCanvas implements
		CommandListener, PublicKeys {

	private BrowserPage parent;

	private SelectionBar menuBar;

	private MapLink viewButton = new MapLink(fx.commonLabels[43], 4, 1, null,
			null);

	private MapLink addMenu = new MapLink(fx.favoriteLabels[0], 4, 2, null,
			null);

	private MapLink addLinkButton = new MapLink(fx.menuLabels[7], 4, 30,
			addMenu, null);

	private MapLink addFolderButton = new MapLink(fx.fileMessages[20], 4, 31,
			addMenu, null);

	private MapLink editButton = new MapLink(fx.favoriteLabels[3], 4, 4,
			null, null);

	private MapLink deleteButton = new MapLink(fx.favoriteLabels[4], 4, 12,
			null, null);

	private MapLink helpButton = new MapLink(fx.editMessages[6], 4, 13, null,
			null);

	private MapLink moveUpButton = new MapLink(fx.favoriteLabels[6], 4, 7,
			null, null);

	private MapLink moveDownButton = new MapLink(fx.favoriteLabels[7], 4,
			8, null, null);

	private MapLink chooseButton = new MapLink(fx.favoriteLabels[8], 4, 10,
			null, null);

	/**
	 * Added to the menu as an item only while inside a folder. At the top level it serves only as
	 * the right soft label.
	 */
	private MapLink backButton = new MapLink("Back", 3, 21, null, null);

	private MapLink resetButton = new MapLink(fx.favoriteLabels[10], 4, 22,
			null, null);

	private MapLink homeButton = new MapLink(fx.menuLabels[0], 3, 20, null,
			null);

	/**
	 * Attached to folderPicker. Confirming moves selectedEntry into the chosen folder.
	 */
	private Command confirmPickCommand = new Command("Confirm", Command.OK, 10);

	private Command cancelPickCommand = new Command("Cancel", Command.CANCEL,
			10);

	private List folderPicker;

	/**
	 * Attached to the help form. Confirming it clears every stored entry through resetEntries.
	 */
	private Command confirmFormCommand = new Command("Confirm", Command.OK, 10);

	private Command cancelFormCommand = new Command("Cancel", Command.CANCEL,
			10);

	private FakeDisplay display;

	/**
	 * The last array loaded from Settings. Null or empty means the list shows no rows.
	 */
	private PageSettings[] entries;

	/**
	 * Set by pickTarget and read later by renameSelected once the folder picker is confirmed, so
	 * it must survive the screen switch.
	 */
	private FileEntry selectedEntry;

	private FileList entryView;

	private static Image linkIcon;

	private static Image folderIcon;

	/**
	 * Updated only on press, so handleDrag compares each drag point with the press point, not with
	 * the previous drag point.
	 */
	private int lastPointerY;
	/**
	 * Font height plus 3. It sets the height of the top bar and the bottom bar and the list's
	 * vertical offset.
	 */
	private int rowHeight;
	private int canvasWidth;
	private int canvasHeight;

	static {
		MultiME.classLoaded("fm");
		linkIcon = Utils.linkImage;
		folderIcon = Utils.folderImage;
	}

	/**
	 * The order of steps matters here. initSize must set canvasHeight before the menu bar is
	 * placed, and the menu bar and entryView must exist before reload fills them. For example, a
	 * 240x320 canvas with a 12 px font gives rowHeight 15, the menu bar at y 305, and the list at
	 * y 15 with height 290.
	 */
	public EntryListCanvas(BrowserPage parentCanvas, FakeDisplay fakeDisplay,
			String emptyMessage) {
		parent = parentCanvas;
		display = fakeDisplay;
		offscreen = parentCanvas.offscreen;
		rotation = parentCanvas.rotation;

		setFullScreenMode(parent.fullScreen);
		setCommandListener(this);
		initSize();

		rowHeight = parent.font.getHeight() + 3;

		// The bar is as wide as the home label plus 7, and handlePress reuses this width to tell
		// left and right soft areas apart.
		menuBar = new SelectionBar(parentCanvas, 0, canvasHeight - rowHeight,
				parentCanvas.font.stringWidth(fx.menuLabels[0]) + 7, rowHeight);
		menuBar.setFont(parentCanvas.font);
		menuBar.setLabels(homeButton, backButton);
		addMenuButton(viewButton);
		addMenuButton(addMenu);
		addMenuButton(editButton);
		addMenuButton(deleteButton);
		addMenuButton(helpButton);
		addMenuButton(moveUpButton);
		addMenuButton(moveDownButton);
		addMenuButton(chooseButton);
		addMenuButton(addLinkButton);
		addMenuButton(addFolderButton);
		addMenuButton(parent.controller.uploadFavoritesItem);
		addMenuButton(parent.controller.downloadFavoritesItem);
		// Sorted once, after all items are added, so the order does not depend on the add order
		// above.
		menuBar.sortItems();

		entryView = new FileList(0, rowHeight, canvasWidth, canvasHeight - 2
				* rowHeight);
		entryView.font = parentCanvas.font;
		reload();
	}

	/**
	 * The custom size is pushed to the superclass only when drawing offscreen.
	 */
	private void initSize() {
		canvasHeight = parent.height;
		canvasWidth = parent.width;

		if (parent.offscreen) {
			super.customHeight = canvasHeight;
			super.customWidth = canvasWidth;
		}
	}

	private void addMenuButton(MapLink button) {
		menuBar.addItem(button);
	}

	public void reload() {
		entries = Settings.loadFavorites();
		rebuildList();
	}

	/**
	 * Builds the rows in two passes. An entry with an empty note is top-level and is keyed by its
	 * title. An entry whose note names a folder title is attached to that folder through findItem,
	 * so every folder must already be added before any child looks it up.
	 */
	private void rebuildList() {
		entryView.reset();

		if (entries == null || entries.length == 0) {
			refresh();
			return;
		}

		// top-level entries first, so that children can find their folder
		for (int i = 0; i < entries.length; i++) {
			PageSettings page = entries[i];
			String labelText = page.note;
			String displayText = page.title;
			String urlText = page.address;
			int entryId = page.index;
			boolean direct = page.direct;
			// An empty address marks a folder, kind "0" with the folder icon. Any other address is
			// a link, kind "1".
			String entryKind = urlText.equals("") ? "0" : "1";
			Image iconImage = urlText.equals("") ? folderIcon : linkIcon;

			if (labelText == null || labelText.length() == 0) {
				FileEntry entry = new FileEntry(displayText, displayText, null,
						entryKind, iconImage, urlText, entryId, direct);
				entryView.addItem(entry);
			}
		}

		for (int i = 0; i < entries.length; i++) {
			PageSettings page = entries[i];
			String labelText = page.note;
			String displayText = page.title;
			String urlText = page.address;
			int entryId = page.index;
			boolean direct = page.direct;
			String entryKind = urlText.equals("") ? "0" : "1";
			Image iconImage = urlText.equals("") ? folderIcon : linkIcon;

			if (labelText != null && labelText.length() > 0) {
				FileEntry parentEntry = entryView.findItem(labelText);
				// The key is time plus i. Time never decreases and i grows, so the keys stay
				// distinct within one rebuild.
				FileEntry entry = new FileEntry(displayText,
						(System.currentTimeMillis() + i) + "", parentEntry,
						entryKind, iconImage, urlText, entryId, direct);
				entryView.addItem(entry);
			}
		}

		refresh();
	}

	/**
	 * Sets the list's current path, rebuilds its rows for that path and repaints. Edits call this
	 * after reload so the user stays in the same folder.
	 */
	public void setSearchText(String text) {
		entryView.currentPath = text;
		entryView.reloadDirectory();
		refresh();
	}

	/**
	 * A folder matches only if its address is empty and its title is equal. Returns false before
	 * anything is loaded.
	 */
	public boolean containsFolder(String folderName) {
		if (entries == null) {
			return false;
		}

		for (int i = 0; i < entries.length; i++) {
			if (entries[i].address.equals("") && entries[i].title.equals(folderName)) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Links ("1") are opened. Any other row, such as a folder or "..", is entered instead.
	 */
	private void activateEntry(FileEntry entry) {
		if (entry == null) {
			return;
		}

		if (entry.type.equals("1")) {
			launchEntry(entry);
		} else {
			updateMenuState();
		}
	}

	private void launchEntry(FileEntry entry) {
		if (entry.url == null || entry.url.length() == 0) {
			return;
		}

		// The stored record keeps the original direct flag. The local-file override below changes
		// only the in-memory entry and this one open.
		Utils.updateFavorite(entry.id, entry.name, entry.url, entry.direct);
		if (!entry.direct && Utils.isLocalFile(entry.url)) {
			entry.direct = true;
		}

		parent.openUrl(entry.url, entry.direct);
		display.setCurrent(parent);
	}

	/**
	 * Enters the selected row and then fixes the menu. At the top level back is removed and
	 * becomes the right label. Inside a folder back is removed and re-added, so it appears only
	 * once, and the right label becomes reset.
	 */
	private void updateMenuState() {
		entryView.openSelected();
		String path = entryView.currentPath;

		if (path == null || path.length() == 0) {
			menuBar.removeItem(backButton);
			menuBar.setLabels(homeButton, backButton);
		} else {
			menuBar.removeItem(backButton);
			menuBar.addItem(backButton);
			menuBar.setLabels(homeButton, resetButton);
		}
	}

	/**
	 * Moves the selected link into the folder named by value by saving it with that note. The
	 * picker's first row, favoriteLabels[11], maps to "" and so to the top level.
	 */
	private void renameSelected(String value) {
		if (value.equals(fx.favoriteLabels[11])) {
			value = "";
		}

		Settings.saveFavorite(selectedEntry.id, selectedEntry.name,
				selectedEntry.url, value, selectedEntry.direct);
		reload();
		setSearchText(entryView.currentPath);
	}

	/**
	 * Swaps the contents of two records while each keeps its own id: each id gets the other's
	 * name, url, parent and direct flag. The selection and path are read before reload, which
	 * rebuilds the list, and are then restored with the selection shifted by direction so the
	 * highlight follows the moved entry.
	 */
	private void swapEntries(FileEntry source, FileEntry target,
			int direction) {
		Settings.saveFavorite(source.id, target.name, target.url,
				(target.parent != null) ? target.parent.name : "",
				target.direct);
		Settings.saveFavorite(target.id, source.name, source.url,
				(source.parent != null) ? source.parent.name : "",
				source.direct);

		int selected = entryView.selectedIndex;
		String searchText = entryView.currentPath;
		reload();
		setSearchText(searchText);
		entryView.selectedIndex = selected + direction;
		refresh();
	}

	/**
	 * Dispatches by object identity, so only these exact MapLink instances match.
	 */
	public void handleButton(MapLink button, Displayable displayable) {
		if (button == viewButton) {
			activateEntry(entryView.getSelectedItem());
		} else if (button == addLinkButton) {
			addLink();
		} else if (button == backButton) {
			goBack();
		} else if (button == addFolderButton) {
			addFolder();
		} else if (button == deleteButton) {
			deleteSelected();
		} else if (button == helpButton) {
			showHelp();
		} else if (button == editButton) {
			editSelected();
		} else if (button == moveUpButton) {
			moveUp();
		} else if (button == moveDownButton) {
			moveDown();
		} else if (button == chooseButton) {
			pickTarget();
		} else if (button == resetButton) {
			resetSelection();
		} else if (button == parent.controller.uploadFavoritesItem || button == parent.controller.downloadFavoritesItem) {
			// Upload and Download go through the relay; its answer shows on the page.
			parent.controller.dispatchMenuItem(button, this);
			display.setCurrent(parent);
		}
	}

	public void commandAction(Command command, Displayable displayable) {
		// A true result means the command was already handled elsewhere.
		if (MultiME.previewCommandAction(this, command, displayable)) {
			return;
		}

		if (command == confirmPickCommand) {
			renameSelected(
					folderPicker.getString(folderPicker.getSelectedIndex()));
			display.setCurrent(this);
		} else if (command == cancelPickCommand) {
			display.setCurrent(this);
		} else if (command == cancelFormCommand) {
			display.setCurrent(this);
		} else if (command == confirmFormCommand) {
			resetEntries();
		} else if (command.getCommandType() == Command.SCREEN) {
			if (displayable == this) {
				handleButton(viewButton, this);
			} else if (displayable == folderPicker) {
				commandAction(confirmPickCommand, folderPicker);
			}
		}
	}

	/**
	 * Setting entries to null lets rebuildList show an empty list without reading the store again.
	 */
	private void resetEntries() {
		Settings.clearFavorites();
		entries = null;
		rebuildList();
		display.setCurrent(this);
	}

	/**
	 * The List is created once and refilled on each call. Its first row always stands for the top
	 * level, followed by one row per folder title. With nothing loaded, only that first row is
	 * shown.
	 */
	private void showFolderPicker() {
		if (folderPicker == null) {
			folderPicker = new List(fx.favoriteLabels[12], List.IMPLICIT);
			folderPicker.addCommand(confirmPickCommand);
			folderPicker.addCommand(cancelPickCommand);
			folderPicker.setCommandListener(this);
		}

		Utils.prepareList(folderPicker);
		Image icon = Utils.loadImage("/1.png");
		folderPicker.append(fx.favoriteLabels[11], icon);

		if (entries == null) {
			return;
		}

		for (int i = 0; i < entries.length; i++) {
			if (entries[i].address.equals("")) {
				folderPicker.append(entries[i].title, icon);
			}
		}
	}

	public void onKeyRepeated(int keyCode) {
		onKeyPressed(keyCode);
	}

	/**
	 * getGameAction can throw for key codes that are not mapped. In that case action keeps a
	 * sentinel that matches no game action, and only the digit-key checks can fire. Every path
	 * ends in a repaint.
	 */
	public void onKeyPressed(int keyCode) {
		Utils.logKey(keyCode);
		int action = -9993999;

		try {
			action = getGameAction(keyCode);
		} catch (Exception exception) {
		}

		// The left soft key or 0 toggles between menu mode (1) and list mode (2).
		if (keyCode == Utils.softKeyLeft || keyCode == Canvas.KEY_NUM0) {
			setMenuMode(menuBar.mode == 1 ? 2 : 1);
		} else if (keyCode == Utils.softKeyRight) {
			MapLink label = menuBar.rightLabel;

			if (label != null) {
				handleButton(label, this);
			}
		} else if (menuBar.mode == 1) {
			if (menuBar.mode == 1) {
				handleSelectKey(keyCode);
			}
		} else if (action == Canvas.FIRE || keyCode == Canvas.KEY_NUM5) {
			activateEntry(entryView.getSelectedItem());
		} else if (action == Canvas.DOWN || keyCode == Canvas.KEY_NUM8) {
			entryView.moveDown();
		} else if (action == Canvas.UP || keyCode == Canvas.KEY_NUM2) {
			entryView.moveUp();
		} else if (action == Canvas.LEFT || keyCode == Canvas.KEY_NUM4) {
			entryView.scrollPage(false);
		} else if (action == Canvas.RIGHT || keyCode == Canvas.KEY_NUM6) {
			entryView.scrollPage(true);
		} else if (keyCode == Canvas.KEY_NUM3) {
			entryView.scrollToEnd();
		} else if (keyCode == Canvas.KEY_NUM1) {
			entryView.scrollToTop();
		}

		refresh();
	}

	/**
	 * Codes outside 0-9 are turned into game actions, so each branch can test a digit and a game
	 * action together. Firing a focused item runs it and returns focus to the list. With no
	 * focused item, FIRE or RIGHT calls select on the menu bar instead.
	 */
	public void handleSelectKey(int keyCode) {
		if (keyCode < Canvas.KEY_NUM0 || keyCode > Canvas.KEY_NUM9) {
			keyCode = getGameAction(keyCode);
		}

		if (keyCode == Canvas.FIRE || keyCode == Canvas.KEY_NUM5) {
			MapLink item = menuBar.getFocused();

			if (item != null) {
				handleButton(item, this);
				setMenuMode(2);
			} else {
				menuBar.select();
			}
		} else if (keyCode == Canvas.LEFT || keyCode == Canvas.KEY_NUM4) {
			menuBar.goBack();
		} else if (keyCode == Canvas.RIGHT || keyCode == Canvas.KEY_NUM6) {
			MapLink item = menuBar.getFocused();

			if (item == null) {
				menuBar.select();
			}
		} else if (keyCode == Canvas.UP || keyCode == Canvas.KEY_NUM2) {
			menuBar.mode = 1;
			menuBar.moveUp();
		} else if (keyCode == Canvas.DOWN || keyCode == Canvas.KEY_NUM8) {
			menuBar.mode = 1;
			menuBar.moveDown();
		}

		refresh();
	}

	/**
	 * Each mode change clears the menu's selection, so reopening the menu starts at index 0.
	 */
	public void setMenuMode(int mode) {
		menuBar.selectedIndex = 0;
		menuBar.setSelected(null);
		menuBar.mode = mode;
		refresh();
	}

	/**
	 * In list mode, a press on a row selects it and sends a simulated key 5, which opens it. A
	 * press on empty space scrolls one page toward the thumb side. In the bottom bar, the left
	 * menuBar.width pixels open the menu and the right ones act as the right soft key. A press
	 * exactly on the y = canvasHeight - rowHeight line does nothing.
	 */
	public void handlePress(int x, int y) {
		lastPointerY = y;

		if (menuBar.mode == 2) {
			if (y < canvasHeight - rowHeight) {
				FileEntry entry = entryView.findItemAt(x, y);

				if (entry != null) {
					entryView.selectItem(entry);
					__keyPressed(Canvas.KEY_NUM5);
					refresh();
				} else {
					if (entryView.thumbY > y) {
						entryView.scrollPage(false);
					} else if (entryView.thumbY < y) {
						entryView.scrollPage(true);
					}

					refresh();
				}
			} else if (y > canvasHeight - rowHeight) {
				if (x < menuBar.width) {
					setMenuMode(1);
				} else if (x > canvasWidth - menuBar.width) {
					onKeyPressed(Utils.softKeyRight);
				}
			}
		} else {
			// In menu mode, a hit item with a null name keeps the menu open, and any other hit
			// runs its action and returns to the list. A miss closes the menu.
			MapLink clicked = menuBar.hitTest(x, y);

			if (clicked != null) {
				if (clicked.name == null) {
					menuBar.mode = 1;
				} else {
					handleButton(clicked, this);
					menuBar.mode = 2;
				}
			} else {
				menuBar.mode = 2;
			}

			refresh();
		}
	}

	/**
	 * Each drag event scrolls a whole page, down when below the press point and up when above it.
	 */
	public void handleDrag(int x, int y) {
		if (y > lastPointerY) {
			entryView.scrollPage(true);
		} else if (y < lastPointerY) {
			entryView.scrollPage(false);
		}
		refresh();
	}

	/**
	 * Paints the background first, then the list, then both bars with dotted separators, and the
	 * menu bar last so that it covers everything else. The clip is reset after the list paints so
	 * the bars span the full canvas.
	 */
	public void paintContent(Graphics graphics) {
		graphics.setClip(0, 0, canvasWidth, canvasHeight);
		graphics.setColor(16777215);
		graphics.fillRect(0, 0, canvasWidth, canvasHeight);
		entryView.paint(graphics);
		graphics.setStrokeStyle(Graphics.SOLID);
		graphics.setClip(0, 0, canvasWidth, canvasHeight);
		Utils.drawBox(BrowserController.colorPalette[0], graphics, null, 0,
				canvasWidth, 0, rowHeight);
		Utils.drawBox(BrowserController.colorPalette[0], graphics, null, 0,
				canvasWidth, canvasHeight - rowHeight, rowHeight + 1);
		graphics.setColor(10066329);
		graphics.setStrokeStyle(Graphics.DOTTED);
		graphics.drawLine(0, rowHeight, canvasWidth, rowHeight);
		graphics.drawLine(0, canvasHeight - rowHeight, canvasWidth,
				canvasHeight - rowHeight);

		graphics.setColor(BrowserController.colorPalette[22]);
		graphics.drawString(fx.menuLabels[7], 2, 1, Graphics.TOP | Graphics.LEFT);
		menuBar.paint(graphics);
	}

	/**
	 * Rows with a negative id, such as "..", cannot be edited. The form receives the id, so saving
	 * overwrites the same record.
	 */
	private void editSelected() {
		FileEntry selected = entryView.getSelectedItem();

		if (selected == null || selected.id < 0) {
			return;
		}

		display.setCurrent(new BookmarkEditForm(display,
				fx.favoriteLabels[14], selected.name, selected.url,
				(selected.parent != null) ? selected.parent.name : "",
				selected.direct, this, null, selected.id));
	}

	/**
	 * A folder may be added only at the top level. That holds when the list is empty or when its
	 * first real row has no parent. An id of -1 marks a new record.
	 */
	private void addFolder() {
		FileEntry first = entryView.getFirstRealItem();
		boolean allowAdd = first == null || (first != null && first.parent == null);

		if (allowAdd) {
			display.setCurrent(new BookmarkEditForm(display,
					fx.favoriteLabels[2], "", "", "", false, this, null, -1));
		}
	}

	/**
	 * The new link's folder is copied from the first real row, so it lands in the folder now
	 * shown.
	 */
	private void addLink() {
		FileEntry reference = entryView.getFirstRealItem();
		String parentTitle = "";

		if (reference != null) {
			parentTitle = (reference.parent != null) ? reference.parent.name : "";
		}

		display.setCurrent(new BookmarkEditForm(display,
				fx.favoriteLabels[1], "", "http://www.", parentTitle, false,
				this, null, -1));
	}

	/**
	 * Only links (type "1") open the folder picker, so folders are never moved into other folders.
	 */
	private void pickTarget() {
		selectedEntry = entryView.getSelectedItem();

		if (selectedEntry == null || selectedEntry.id < 0) {
			return;
		}

		if (selectedEntry.type.equals("1")) {
			showFolderPicker();
			display.setCurrent(folderPicker);
		}
	}

	private void moveDown() {
		FileEntry current = entryView.getSelectedItem();
		int nextIndex = entryView.selectedIndex + 1;

		// A ".." row never moves, and the target must be a row shown.
		if (nextIndex > firstMovable() && entryView.getItem(nextIndex) != null) {
			swapEntries(current, entryView.getItem(nextIndex), 1);
		}
	}

	/**
	 * With firstMovable 1 inside a folder, selecting row 1 gives 0, which is less than 1, so no
	 * swap happens. At the top level, row 0 gives -1, which is also refused.
	 */
	private void moveUp() {
		FileEntry current = entryView.getSelectedItem();
		int previousIndex = entryView.selectedIndex - 1;

		// Nothing is swapped into a ".." row.
		if (previousIndex >= firstMovable()) {
			swapEntries(current, entryView.getItem(previousIndex), -1);
		}
	}

	/** The first row that may move: 1 in a folder, below its ".." row; else 0. */
	private int firstMovable() {
		FileEntry first = entryView.getItem(0);
		return first != null && first.id < 0 ? 1 : 0;
	}

	/**
	 * Links and folders with a path are deleted, but rows with a negative id are not. Each child
	 * with a non-negative id is removed from both Settings and Utils, and then the current folder
	 * is reloaded.
	 */
	private void deleteSelected() {
		FileEntry selected = entryView.getSelectedItem();

		if (selected == null) {
			return;
		}

		if ((selected.path != null || selected.type.equals("1"))
				&& selected.id >= 0) {
			// Children are collected before the folder record is removed; links are deleted even
			// without a path.
			Vector list = entryView.buildListing(selected.path);
			Settings.removeEntry(selected.id);
			Utils.deleteFavorite(selected.id);

			if (list != null) {
				for (int i = 0; i < list.size(); i++) {
					FileEntry child = (FileEntry) list.elementAt(i);

					if (child.id >= 0) {
						Settings.removeEntry(child.id);
						Utils.deleteFavorite(child.id);
					}
				}

				list.removeAllElements();
			}

			reload();
			setSearchText(entryView.currentPath);
		}
	}

	/**
	 * If the page behind is blank, its start page is shown instead.
	 */
	private void goBack() {
		System.gc();
		display.setCurrent(parent);

		if (parent.page.isBlank()) {
			parent.showStartPage(true);
		}
	}

	/**
	 * The form's confirm command wipes all entries (see commandAction), and cancel just returns to
	 * this canvas.
	 */
	private void showHelp() {
		Form helpForm = new Form(fx.favoriteLabels[15]);
		helpForm.append(fx.favoriteLabels[16]);
		helpForm.addCommand(confirmFormCommand);
		helpForm.addCommand(cancelFormCommand);
		helpForm.setCommandListener(this);
		display.setCurrent(helpForm);
	}

	/**
	 * Opens row 0, which inside a folder is its ".." row, and then restores the top-level menu
	 * with back as the right label.
	 */
	private void resetSelection() {
		entryView.selectedIndex = 0;
		entryView.openSelected();
		menuBar.removeItem(backButton);
		menuBar.setLabels(homeButton, backButton);
	}

	private void refresh() {
		repaintAll();
	}

	public void copyToClipboard(String text, Displayable displayable) {
		parent.controller.copyToClipboard(text, displayable);
	}

	/**
	 * Gives every child whose note equals the folder's old title the new title as its note. The
	 * old title is read from entries, so this must run before entries is reloaded with the renamed
	 * folder. An id of -1 or an empty title does nothing.
	 */
	public void updateTitle(int linkId, String newTitle) {
		if (linkId == -1 || newTitle == null || newTitle.length() <= 0) {
			return;
		}

		int k = entries.length;
		int i;

		for (i = 0; i < k && entries[i].index != linkId; i++) {
			;
		}

		String oldTitle = entries[i].title;

		for (int j = 0; j < k; j++) {
			if (entries[j].note.equals(oldTitle)) {
				Settings.saveFavorite(entries[j].index, entries[j].title,
						entries[j].address, newTitle, entries[j].direct);
			}
		}
	}

	public static void staticClinitSuperClone() {
		MultiME.classLoaded("fm");
		linkIcon = Utils.linkImage;
		folderIcon = Utils.folderImage;
	}

	/**
	 * Key events go through MultiME first, and the __ variants call straight into the superclass.
	 * handlePress uses __keyPressed with KEY_NUM5 to act as a select key.
	 */
	public void keyPressed(int keyCode) {
		MultiME.globalKeyPressed(this, keyCode);
	}

	public void __keyPressed(int keyCode) {
		super.__keyPressed(keyCode);
	}

	public void keyRepeated(int keyCode) {
		MultiME.globalKeyRepeated(this, keyCode);
	}

	public void __keyRepeated(int keyCode) {
		super.__keyRepeated(keyCode);
	}

	public void keyReleased(int keyCode) {
		MultiME.globalKeyReleased(this, keyCode);
	}

	public void __keyReleased(int keyCode) {
		super.__keyReleased(keyCode);
	}

	public static void staticSuperCleaningRoutine() {
		linkIcon = null;
		folderIcon = null;
	}
}
