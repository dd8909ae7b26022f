/*
 * Shows saved clip texts from Settings as a selectable list and lets the user add, edit, delete or
 * clear clips, or paste the selected clip into a target TextBox or TextField. One listener serves
 * both the list and a shared TextBox editor; commandAction tells them apart by which displayable
 * sent the command. The mode field is set when the editor opens, and saveText reads it to choose
 * between overwriting the selected clip and adding new ones. Save, clear and delete each end by
 * rebuilding the list from Settings through loadItems, so list rows and items keep the same
 * indexes.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import multime.FakeDisplay;
import multime.MultiME;

public final class ItemListScreen extends List implements CommandListener {

  private Command cancelCommand = new Command("Cancel", Command.CANCEL, 2);
  private Command newCommand = new Command(fx.editMessages[1], Command.OK, 2);
  private Command editCommand = new Command(fx.editMessages[2], Command.OK, 3);
  private Command appendCommand = new Command(fx.editMessages[3], Command.OK, 6);
  private Command prependCommand = new Command(fx.editMessages[4], Command.OK, 7);
  private Command deleteCommand = new Command(fx.commonLabels[55], Command.OK, 4);
  private Command clearCommand = new Command(fx.editMessages[6], Command.OK, 5);
  private Command saveCommand = new Command(fx.editMessages[7], Command.OK, 1);
  private Command backCommand = new Command("Back", Command.BACK, 3);

  /**
   * Shared editor for both new and edited clips; its length is capped at Utils.maxLength, the same
   * size saveText splits text into.
   */
  private TextBox textBox = new TextBox(fx.editMessages[8], "",
          Utils.maxLength, TextField.ANY);

  private FakeDisplay display;
  private Displayable returnScreen;
  /**
   * Receives pasted text when it is a TextBox or TextField; when null, pasting does nothing and
   * selecting a row opens the editor instead.
   */
  private Object target;
  /**
   * Each element is a String[] whose [0] is the clip id as decimal text and [1] is the clip text;
   * element i belongs to list row i.
   */
  private Vector items = new Vector();
  /**
   * 1 while adding a new clip, 2 while editing the selected one; saveText treats any value other
   * than 2 as adding.
   */
  private int mode;

  static {
    MultiME.classLoaded("fl");
  }

  public ItemListScreen(FakeDisplay display, Displayable returnScreen, Object target) {
    super(fx.commonLabels[18], List.IMPLICIT);

    this.display = display;
    this.returnScreen = returnScreen;
    this.target = target;

    addCommand(newCommand);
    addCommand(cancelCommand);
    addCommand(editCommand);
    addCommand(deleteCommand);
    addCommand(clearCommand);
    addCommand(appendCommand);
    addCommand(prependCommand);

    // In an IMPLICIT list the select command fires when a row is chosen, so with a target choosing
    // a row appends that clip.
    if (target != null) {
      setSelectCommand(appendCommand);
    } else {
      setSelectCommand(editCommand);
    }
    setCommandListener(this);

    loadItems();
  }

  private void loadItems() {
    Utils.prepareList(this);
    // items is replaced with whatever Settings returns, and the rows appended below are built from
    // it in the same order.
    items = Settings.loadClips();
    for (int i = 0; i < items.size(); i++) {
      String[] entry = (String[]) items.elementAt(i);
      String showText = entry[1];
      // A 20-character clip shows only its first 16 characters; the full text stays in items and
      // is what gets pasted.
      if (showText.length() > 16) {
        showText = showText.substring(0, 16);
      }
      append(showText, null);
    }
  }

  public final void commandAction(Command command, Displayable displayable) {
    // When MultiME handles the command first, it is not processed here.
    if (MultiME.previewCommandAction(this, command, displayable)) {
      return;
    }

    if (displayable == this) {
      // current screen is ItemListScreen
      if (command == cancelCommand) {
        closeScreen();
        return;
      } else if (command == deleteCommand) {
        deleteItem();
        return;
      } else if (command == clearCommand) {
        clearAll();
        return;
      } else if (command == editCommand) {
        beginEdit();
        return;
      } else if (command == newCommand) {
        beginAdd();
        return;
      } else if (command == appendCommand) {
        int selectedItem = getSelectedIndex();
        // With no entries no row is selected, and there is nothing to paste.
        if (selectedItem < 0) {
          return;
        }
        String[] entry = (String[]) items.elementAt(selectedItem);
        String value = entry[1];
        insertText(value, true);
        return;
      } else if (command == prependCommand) {
        int selectedItem = getSelectedIndex();
        if (selectedItem < 0) {
          return;
        }
        String[] entry = (String[]) items.elementAt(selectedItem);
        String value = entry[1];
        insertText(value, false);
        return;
      }

    } else {
      // current screen is TextBox

      if (command == saveCommand) {
        saveText();
        return;
      } else if (command == backCommand) {
        display.setCurrent(this);
        return;
      }
    }
  }

  private void beginAdd() {
    mode = 1;
    textBox.setString(fx.editMessages[0]);
    showTextBox();
  }

  private void saveText() {
    if (textBox == null) {
      return;
    }

    String text = textBox.getString();
    // The check runs before trim, so text made only of spaces gets past it.
    if (text == null || text.length() == 0) {
      Utils.showAlert(BrowserController.display, fx.editMessages[5],
              this);
      return;
    }
    text = text.trim();

    if (mode == 2) {
      // editing an item
      int selectedItem = getSelectedIndex();
      String[] entry = (String[]) items.elementAt(selectedItem);
      // If the text splits into three segments, the clip with this id gets the first and two new
      // clips are added.
      int id = Integer.parseInt(entry[0]);
      String[] itemStrings = Utils.splitText(text,
              Utils.maxLength);
      // store first segment over id of current item
      Settings.addClip(id, itemStrings[0]);
      // store rest of segments as new items
      for (int i = 1; i < itemStrings.length; i++) {
        Settings.addClip(-1, itemStrings[i]);
      }
    } else {
      // creating new item
      String[] itemStrings = Utils.splitText(text,
              Utils.maxLength);
      for (int i = 0; i < itemStrings.length; i++) {
        Settings.addClip(-1, itemStrings[i]);
      }
    }

    loadItems();
    // Returns through BrowserController.display, not the display field used elsewhere.
    BrowserController.display.setCurrent(this);
  }

  private void showTextBox() {
    // Runs on every opening of the editor, adding the same two Command objects again.
    textBox.addCommand(saveCommand);
    textBox.addCommand(backCommand);
    textBox.setCommandListener(this);

    display.setCurrent(textBox);
  }

  private void clearAll() {
    items.removeAllElements();
    // Empties the stored clip data before the reload, so loadItems reads the cleared state.
    Settings.setClipboardData("");
    loadItems();
  }

  private void closeScreen() {
    items.removeAllElements();
    // After this the items vector is gone; beginEdit checks for null before using it.
    items = null;
    System.gc();
    display.setCurrent(returnScreen);
  }

  private void insertText(String text, boolean append) {
    // Without a target nothing is pasted and the list stays on screen.
    if (target == null) {
      return;
    }

    if (textBox == null) {
      return;
    }

    if (text == null || text.length() == 0) {
      return;
    }

    StringBuffer value = new StringBuffer();
    try {
      if (target instanceof TextBox) {
        TextBox textbox = (TextBox) target;
        if (append) {
          value.append(textbox.getString());
          value.append(text);
        } else {
          value.append(text);
          value.append(textbox.getString());
        }
        // The combined text is cut at its end, so when prepending, the tail of the existing field
        // text is what gets lost.
        if (value.length() > Utils.maxLength) {
          value.setLength(Utils.maxLength);
        }
        textbox.setString(value.toString());
      } else if (target instanceof TextField) {
        TextField textfield = (TextField) target;
        if (append) {
          value.append(textfield.getString());
          value.append(text);
        } else {
          value.append(text);
          value.append(textfield.getString());
        }
        if (value.length() > Utils.maxLength) {
          value.setLength(Utils.maxLength);
        }
        textfield.setString(value.toString());
      }
      value.setLength(0);
    } catch (Exception e) {
    }

    // Runs even if setString threw, since any exception above is caught and ignored.
    display.setCurrent(returnScreen);
  }

  private void beginEdit() {
    // The mode is set before the empty check, so it stays 2 even when no editor opens.
    mode = 2;
    if (items == null || items.size() == 0) {
      return;
    }

    int selectedItem = getSelectedIndex();
    String[] entry = (String[]) items.elementAt(selectedItem);
    String value = entry[1];

    // An empty clip does not open the editor.
    if (value != null && value.length() != 0) {
      textBox.setString(value);
      showTextBox();
    }
  }

  private void deleteItem() {
    if (this.size() == 0) {
      return;
    }

    if (items.isEmpty()) {
      return;
    }

    int selectedItem = getSelectedIndex();
    // The row is removed first, but items still holds the entry at this index, so its id can be
    // read before it is removed too.
    delete(selectedItem);
    String[] entry = (String[]) items.elementAt(selectedItem);
    int id = Integer.parseInt(entry[0]);
    Settings.removeEntry(id);
    items.removeElementAt(selectedItem);
    loadItems();
  }

  public static void staticClinitSuperClone() {
    MultiME.classLoaded("fl");
  }

  public static void staticSuperCleaningRoutine() {}

}
