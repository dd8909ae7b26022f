/*
 * Edits a text control in a full-screen lcdui TextBox. show first checks two cases: a URL-input
 * action goes to the page controller, and a clickable control with a click target fires its click
 * action. Otherwise it opens a TextBox seeded with the control's value and wires Confirm, Cancel
 * and, for free-text modes, copy, paste and clear commands. commandAction sends OK to submit,
 * CANCEL to close, and HELP commands by priority. submit writes the text back and may fire a blur
 * action, comparing against initialText, which is captured at construction.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import multime.FakeDisplay;
import multime.MultiME;

public final class TextInputScreen extends ScreenBase implements CommandListener {  

  private Control control;
  private int index;
  private int inputMode;
  private Control clickTarget;
  private Control blurTarget;
  public boolean clickable;
  private boolean trackChanges;
  private TextBox textBox = null;
  private Displayable returnScreen = null;
  private FakeDisplay display = null;
  private ElementList actionList;
  private String actionName;
  private String initialText;
  private boolean password;
  
  public Command copyCommand = null;
  public Command pasteCommand = null;
  public Command clearCommand = null;
  public Command cancelCommand = null;
  
  public TextInputScreen(Control control, int index, int quickfield, int inputMode, Control clickTarget, Control blurTarget, ElementList actionList, boolean clickable, boolean trackChanges, String actionName, boolean password) {
    this.control = control;
    this.index = index;
    this.inputMode = inputMode;
    this.clickTarget = clickTarget;
    this.blurTarget = blurTarget;
    this.actionList = actionList;
    this.clickable = clickable;
    this.trackChanges = trackChanges;
    this.actionName = actionName;
    this.password = password;

    // The snapshot is taken at construction, not in show. A null becomes "" so the equals test in
    // submit always has a string to compare.
    if (this.control != null) {
      this.initialText = this.control.getValue();
    }

    if (this.initialText == null) {
      this.initialText = "";
    }
  }
  
  // type 0 fires the click action, type 1 the blur action
  private void fireEvent(BrowserPage returnScreen, FakeDisplay display, int type) {
    
    // Busy flags are raised on the target and control before the actions run and lowered after, so
    // the controls are marked busy only while the action runs.
    if (type == 0) {
      if (this.clickTarget != null) {
        this.clickTarget.busy = true;
      }
    }
    else if (type == 1) {
      if (this.blurTarget != null) {
        this.blurTarget.busy = true;
      }
    }
    if (this.control != null) {
      this.control.busy = true;
    }
    
    if (this.actionList != null) {
      this.actionList.submit(returnScreen);
      returnScreen.lastAction = this.actionName;
    }
    else {
      // Without an action list, a clientAction parameter is built from the action name. For
      // example, "login" with type 1 gives "login.blur", and any type other than 0 gets ".blur".
      Param params[] = new Param[1];
      params[0] = new Param("clientAction", this.actionName + (type == 0 ? ".click" : ".blur"));
      returnScreen.reset();
      returnScreen.loadPage(null, null, null, params, null, false, true, true, false, false, null, false);
      returnScreen.lastAction = this.actionName;
    }
    
    if (this.control != null) {
      this.control.busy = false;
    }
    
    if (type == 0) {
      if (this.clickTarget != null) {
        this.clickTarget.busy = false;
      }
    }
    else if (type == 1) {
      if (this.blurTarget != null) {
        this.blurTarget.busy = false;
      }
    }
  }
  
  public final void show(BrowserPage returnScreen, FakeDisplay display, Displayable parent, int width, int height, boolean instant) {
    
    if ("ext:input/url".equals(this.actionName)) {
      BrowserPage prev = (BrowserPage) parent;
      prev.controller.handleCommand("ext:urlinput");
      return;
    }
    
    // A clickable control with a click target fires its click action and never opens an editor.
    if (this.clickTarget != null && this.clickable) {
      this.fireEvent(returnScreen, display, 0);
      return;
    }
    
    // Reached only past the two early returns, and control is dereferenced without a check, so it
    // must be non-null from here on.
    String value = this.control.getValue();
    
    if (value == null) {
      value = "";
    }

    this.textBox = new TextBox(null, null, Utils.maxLength, this.inputMode);
    
    // The value is cut to maxLength because TextBox.setString throws when the text exceeds the
    // box's maximum size.
    if (value.length() > Utils.maxLength) {
      value = value.substring(0, Utils.maxLength);
    }
    
    // A password is typed masked, in the input mode passed to the constructor.
    if (this.password) {
      this.textBox.setConstraints(TextField.PASSWORD | this.inputMode);
    }
    
    // The keyword search always starts from an empty box, whatever the control holds.
    if ("ext:search/keyword".equals(this.actionName)) {
      this.textBox.setTitle(fx.dialogMessages[49]);
      this.textBox.setString("");
    }
    else {
      this.textBox.setString(value);
    }
        
    this.textBox.addCommand(new Command("Confirm", Command.OK, 1));
    
    // All three clipboard commands share type HELP and differ only by priority 2, 3 and 4. The
    // switch in commandAction dispatches on those numbers, so the priorities must stay in step
    // with it.
    if (this.inputMode == TextField.ANY || this.inputMode == TextField.URL || this.inputMode == TextField.EMAILADDR) {
      this.copyCommand = new Command(fx.commonLabels[13], Command.HELP, 3);
      this.pasteCommand = new Command(fx.commonLabels[58], Command.HELP, 2);
      this.clearCommand = new Command(fx.editMessages[6], Command.HELP, 4);
      this.textBox.addCommand(this.copyCommand);
      this.textBox.addCommand(this.pasteCommand);
      this.textBox.addCommand(this.clearCommand);
    }     
    
    this.cancelCommand = new Command("Cancel", Command.CANCEL, 69);
    this.textBox.addCommand(this.cancelCommand);
    this.textBox.setCommandListener(this);
    
    this.returnScreen = parent;
    this.display = display;
    
    this.display.setCurrent(this.textBox);
  }
  
  public final void commandAction(Command c, Displayable d) {
	
    if (MultiME.previewCommandAction(this, c, d)) {
      return;
    }

    if (c.getCommandType() == Command.OK) {
      this.submit();
    }
    else if (c.getCommandType() == Command.CANCEL) {
      this.close();
    }
    else if (c.getCommandType() == Command.HELP) {
      switch (c.getPriority()) {
        // Priority 2 is paste, which opens the clipboard list, 3 copies the text, and 4 clears it.
        case 2: this.showClipboard();break;
        case 3: this.copyText();break;
        case 4: this.clearText();break;
      }
    }
  }

  private void clearText() {
    this.textBox.setString("");
  }
  
  private void submit() {
    this.control.setValue(this.textBox.getString());
    // The value is read back from the control rather than from the box, so the comparison below
    // uses whatever setValue stored.
    String value = this.control.getValue();
    
    if (value == null) {
      value = "";
    }
       
    if ("ext:search/keyword".equals(this.actionName)) {
      // A keyword search sends the typed value as a "keyword" parameter and returns without
      // calling close, leaving the display change to the page request.
      String url = "http://command/command=startpage_search_en";
      Param params[] = new Param[1];
      params[0] = new Param("keyword", value);
      BrowserPage returnScreen = (BrowserPage) this.returnScreen;
      returnScreen.sendRequest(url, params);
      this.textBox = null;
      return;
    }
 
    // The blur action fires only when change tracking is on and the text differs from the value
    // seen at construction. Submitting "abc" over an initial "abc" fires nothing.
    if (this.blurTarget != null && this.trackChanges) {
      if (!this.initialText.equals(value)) {
        this.fireEvent((BrowserPage) this.returnScreen, this.display, 1);
      }
    }
    
    this.close();
  }
 
  private void close() {
	    
    // After returning to the page, all references to the box and its commands are dropped, and a
    // collection is requested to free them.
    this.display.setCurrent(this.returnScreen);
    this.textBox = null;
    this.clearCommand = null;
    this.cancelCommand = null;
    this.copyCommand = null;
    this.pasteCommand = null;
    
    System.gc();
  }
  
  private void copyText() {
	String text = this.textBox.getString();
    BrowserPage returnScreen = (BrowserPage) this.returnScreen;
    // The text and the box are both handed to the controller's clipboard copy.
    returnScreen.controller.copyToClipboard(text, this.textBox);
  }
  
  private void showClipboard() {
    // The clipboard list screen gets the display and the TextBox, so it can paste into the box and
    // return to it.
    ItemListScreen clipboard = new ItemListScreen(this.display, this.textBox, this.textBox);
    this.display.setCurrent(clipboard);
  }
  
  public final int getStartIndex() {
    return index;
  }
  
  public final int getCount() {
	  return 1;
  }
  
  public static void staticClinitSuperClone() { MultiME.classLoaded("bi"); }
  public static void staticSuperCleaningRoutine() {}
  
  static {
	MultiME.classLoaded("bi");  
  }
}
