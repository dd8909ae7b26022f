/*
 * A form for typing a web address, with a popup list of earlier addresses. The constructor fills
 * the list from Settings, newest first, after an empty entry, and choosing an entry copies it into
 * the text field. Confirming records the address in the saved history, normalizes its scheme,
 * passes it to BrowserPage.openUrl and shows the page; Back also returns to the page. Both exits
 * empty the history vector and set it to null.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.TextField;

import multime.FakeDisplay;
import multime.MultiME;

public final class UrlInputForm extends Form implements CommandListener,
		ItemStateListener, ItemCommandListener {

	private BrowserPage page;

	private FakeDisplay display;

	/**
	 * Index 0 is a blank entry, so only indices above 0 hold addresses.
	 */
	private ChoiceGroup historyChoice = new ChoiceGroup(fx.commonLabels[23],
			Choice.POPUP);

	/**
	 * Starts with a fixed prefix and holds up to 1024 characters.
	 */
	private TextField urlField = new TextField(fx.dialogMessages[53], "www.",
			1024, TextField.ANY);

	private Command confirmCommand = new Command("Confirm", Command.OK, 1);

	private Command backCommand = new Command("Back", Command.OK, 2);

	private Command historyCommand = new Command(fx.dialogMessages[54],
			Command.OK, 2);

	private Command copyCommand = new Command(fx.commonLabels[13], Command.OK,
			3);

	private Command pasteCommand = new Command(fx.commonLabels[58], Command.OK,
			2);

	private Command clearCommand = new Command(fx.editMessages[6], Command.OK,
			4);

	/**
	 * Oldest first, at most 10 entries, saved as one string with each entry followed by a
	 * backquote.
	 */
	private Vector history = new Vector();

	static {
		MultiME.classLoaded("bm");
	}

	public UrlInputForm(BrowserPage page, FakeDisplay display) {
		super(fx.dialogMessages[53]);
		this.page = page;
		this.display = display;

		// The blank entry is added before loadHistory so saved addresses start at index 1.
		historyChoice.append("", null);
		loadHistory();

		historyChoice.addCommand(historyCommand);
		historyChoice.setItemCommandListener(this);

		append(urlField);
		append(historyChoice);

		addCommand(confirmCommand);
		addCommand(backCommand);
		addCommand(copyCommand);
		addCommand(pasteCommand);
		addCommand(clearCommand);

		setItemStateListener(this);
		setCommandListener(this);
	}

	public final void commandAction(Command c, Displayable d) {
		// When MultiME handles the command first, nothing else runs.
		if (MultiME.previewCommandAction(this, c, d)) {
			return;
		}
		if (c == confirmCommand) {
			openUrl(urlField.getString().trim());
		} else if (c == backCommand) {
			clearHistory();
			// Back returns to the page with menu state 1.
			page.setMenuState(1);
			display.setCurrent(page);
		} else if (c == pasteCommand) {
			ItemListScreen clipboard = new ItemListScreen(display, this, urlField);
			display.setCurrent(clipboard);
		} else if (c == copyCommand) {
			String url = urlField.getString();
			page.controller.copyToClipboard(url, this);
		} else if (c == clearCommand) {
			urlField.setString("");
		} else if (c == historyCommand) {
			// The history command applies the current selection as a change of selection would.
			itemStateChanged(historyChoice);
		}
	}

	public final void itemStateChanged(Item item) {
		if (item == historyChoice) {
			// 从URL历史记录中选择
			int si = historyChoice.getSelectedIndex();
			// Copies the selected address into the field; the blank entry at 0 leaves the field as
			// it is.
			if (si > 0) {
				urlField.setString(historyChoice.getString(si));
			}
			return;
		}
	}

	/**
	 * Commands fired on a TextField item act here, and the history command on the history list.
	 */
	public final void commandAction(Command command, Item item) {
		// The history list is not a TextField, so after this call the second block is skipped.
		if (item == historyChoice) {
			itemStateChanged(historyChoice);
		}
		if (item instanceof TextField) {
			TextField field = (TextField) item;
			if (command == copyCommand) {
				String url = field.getString();
				page.controller.copyToClipboard(url, this);
			} else if (command == confirmCommand) {
				openUrl(field.getString().trim());
			} else if (command == pasteCommand) {
				ItemListScreen clipboard = new ItemListScreen(display, this, field);
				display.setCurrent(clipboard);
			} else if (command == historyCommand) {
				itemStateChanged(historyChoice);
			} else if (command == clearCommand) {
				field.setString("");
			}
			return;
		}
	}

	private void openUrl(String url) {
		// An empty address shows an alert and leaves the form on screen.
		if (url == null || url.length() == 0) {
			Utils.showAlert(display, fx.dialogMessages[6], this);
			return;
		}
		// isTrustedHost is asked about the address as typed, and it is saved to history in that
		// form, before normalizing.
		boolean trusted = Utils.isTrustedHost(url, page);
		addToHistory(url);
		url = normalizeUrl(url, trusted);
		// openUrl gets true only when autoHttp is on and isTrustedHost returned true.
		if (Settings.autoHttp && trusted) {
			page.openUrl(url, trusted);
		} else {
			page.openUrl(url, false);
		}
		clearHistory();
		display.setCurrent(page);
	}

	private String normalizeUrl(String url, boolean trusted) {
		// 将大小写不同的 http 协议名统一为小写
		int idx = url.indexOf("://");
		if (idx != -1) {
			String protocol = url.substring(0, idx);
			String rest = url.substring(idx, url.length());
			protocol = protocol.toLowerCase();
			if (protocol.equals("http")) {
				url = "http" + rest;
			}
		}
		if (Settings.autoHttp && trusted) {
			if (!url.startsWith("http://") && !url.startsWith("https://")) {
			    url = "http://" + url;
			}
		}
		return url;
	}

	private void loadHistory() {
		String historyStr = Settings.loadTypedUrls();
		if (historyStr == null || historyStr.length() == 0) {
			return;
		}
		// Empty pieces, such as the one after the trailing backquote, are skipped.
		String[] datas = Utils.split(historyStr, "`");
		for (int i = 0; i < datas.length; i++) {
			String str = datas[i];
			if (str != null && str.length() > 0) {
				history.addElement(str);
			}
		}
		// Appended newest first, since history is stored oldest first.
		for (int i = history.size() - 1; i >= 0; i--) {
			String url = (String) history.elementAt(i);
			historyChoice.append(url, null);
		}
	}

	/**
	 * The oldest entry is dropped before the duplicate check, so a full list that already holds
	 * url ends with 9 entries. The whole list is saved again each time, e.g. [a, b] is saved as
	 * "a`b`".
	 */
	private void addToHistory(String url) {
	    // 最多保留10条, 重复的URL移到末尾
		if (history.size() >= 10) {
			history.removeElementAt(0);
		}
		for (int i = 0; i < history.size(); i++) {
			if (url.equals(history.elementAt(i))) {
				history.removeElementAt(i);
				break;
			}
		}
		history.addElement(url);
		// 保存URL历史记录
		StringBuffer buf = new StringBuffer();
		for (int i = 0; i < history.size(); i++) {
			String str = (String) history.elementAt(i);
			buf.append(str).append("`");
		}
		Settings.saveTypedUrls(buf.toString());
		buf.setLength(0);
	}

	/**
	 * Only the copy in memory is dropped; the string saved in Settings stays.
	 */
	private void clearHistory() {
	    // 清空URL历史记录
		history.removeAllElements();
		history = null;
		System.gc();
	}

	public static void staticClinitSuperClone() {
		MultiME.classLoaded("bm");
	}

	public static void staticSuperCleaningRoutine() {
	}

}
