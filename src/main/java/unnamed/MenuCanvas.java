/*
 * Shows a file list below a title bar and lets the user pick a network-disk file from it. The
 * constructor sizes a FileList under the header and registers the canvas as the parent page's
 * diskPicker. Entry lines fed to addEntry fill the list, and setMessage changes the header text.
 * Taps, drags and keys move the selection. Open, or FIRE/5 on a type "1" entry, either opens the
 * file or fills the file control. Back or a successful Open clears the icons and the parent's
 * diskPicker and shows the parent again.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import multime.FakeDisplay;
import multime.MultiME;
import multime.misc.PublicKeys;

// File picker canvas. Hands the chosen mdisk:// file to the file input and
// returns to the parent screen.
public final class MenuCanvas extends Canvas implements CommandListener, PublicKeys {
    static {
        MultiME.classLoaded("eg");
    }

    /**
     * Spans from the bottom of the header to the bottom of the canvas; it holds the entries, the
     * selection and the scroll thumb position.
     */
    private FileList list;
    /**
     * Font height plus 3. Taps at or above it are ignored, and the header gradient fills
     * headerHeight - 2 rows.
     */
    private int headerHeight;
    private int canvasWidth;
    private int canvasHeight;
    private Command backCommand;
    private Command openCommand;
    private FakeDisplay display;
    private BrowserPage parentScreen;
    private Control fileInput;
    private Image fileIcon;
    private Image folderIcon;
    private String title;
    /**
     * Set only on a press, so every drag event is compared with the press point rather than the
     * previous drag position.
     */
    private int lastPointerY;

    /**
     * The picker for a network-disk file input (fileInput): the list is filled by addEntry as the
     * relay's lines arrive; Open hands the chosen file to the control, Back returns to the page.
     * With no control (Open › Network disk), Open shows the file through the relay.
     */
    public MenuCanvas(FakeDisplay display, BrowserPage parentScreen, Control fileInput) {
        this.display = display;
        this.parentScreen = parentScreen;
        this.fileInput = fileInput;
        // Not full screen: the phone shows Open and Back on its soft keys.
        canvasWidth = getWidth();
        canvasHeight = getHeight();
        headerHeight = parentScreen.font.getHeight() + 3;
        list = new FileList(0, headerHeight, canvasWidth, canvasHeight - headerHeight);
        list.font = parentScreen.font;
        folderIcon = Utils.folderImage;
        fileIcon = Utils.linkImage;
        title = fx.dialogMessages[23];
        backCommand = new Command(fx.commonLabels[36], Command.BACK, 1);
        openCommand = new Command(fx.commonLabels[43], Command.OK, 1);
        addCommand(openCommand);
        addCommand(backCommand);
        setCommandListener(this);
        parentScreen.diskPicker = this;
    }

    /**
     * "check" swaps in message 24 only while the title is still the initial message 23; any other
     * text replaces the title outright.
     */
    public final void setMessage(String msg) {
        if (msg.equals("check")) {
            if (title.equals(fx.dialogMessages[23])) {
                title = fx.dialogMessages[24];
            }
        } else {
            title = msg;
        }
        repaint();
    }

    // Parses a pipe-separated entry line with four fields and adds the
    // entry to the list; type "0" gets the folder icon.
    public final void addEntry(String line) {
        int pipe1;
        int pipe2;
        int pipe3;

        String rest = null;
        String type = null;
        String path = null;
        String parentName = null;

        if ((pipe1 = line.indexOf("|")) < 0) {
            return;
        }
        // For example, "0|a/b|root|Docs" gives type "0", path "a/b", parent "root" and caption
        // "Docs" with the folder icon; extra pipes after the third stay in the caption.
        type = line.substring(0, pipe1);
        rest = line.substring(pipe1 + 1);

        if ((pipe2 = rest.indexOf("|")) < 0) {
            return;
        }
        path = rest.substring(0, pipe2);
        rest = rest.substring(pipe2 + 1);

        if ((pipe3 = rest.indexOf("|")) < 0) {
            return;
        }
        parentName = rest.substring(0, pipe3);
        String caption = rest.substring(pipe3 + 1);

        // The third field names the parent entry, which is looked up in the list by that name.
        FileEntry parent = list.findItem(parentName);
        FileEntry entry = new FileEntry(caption, path, parent, type,
                type.equals("0") ? folderIcon : fileIcon);
        list.addItem(entry);
        // Once any entry has arrived, the header shows message 25.
        title = fx.dialogMessages[25];
        repaint();
    }

    public final void paint(Graphics g) {
        g.setClip(0, 0, canvasWidth, canvasHeight);
        g.setColor(16777215);
        g.fillRect(0, 0, canvasWidth, canvasHeight - 2);

        // The header is a vertical gradient: row i gets palette colour 7 plus step times i.
        int step = 394758;
        g.setStrokeStyle(Graphics.SOLID);
        for (int i = 0; i < headerHeight - 2; ++i) {
            g.setColor(BrowserController.colorPalette[7] + step * i);
            g.drawLine(0, i, canvasWidth, i);
        }
        // A black outer frame and a white inner frame surround the header, then the title is drawn
        // at its left edge.
        g.setColor(0);
        g.drawRect(0, 0, canvasWidth, headerHeight - 2);
        g.setColor(16777215);
        g.drawRect(1, 1, canvasWidth - 2, headerHeight - 4);
        g.drawString(title, 2, 1, Graphics.TOP | Graphics.LEFT);
        list.paint(g);
    }

    public final void pointerPressed(int x, int y) {
        lastPointerY = y;
        // Taps on the header or at or beyond the bottom edge only record y.
        if (y <= headerHeight || y >= canvasHeight) {
            return;
        }

        FileEntry tapped = list.findItemAt(x, y);
        if (tapped != null) {
            list.selectItem(tapped);
            // A tap opens the entry the same way the 5 key does.
            __keyPressed(KEY_NUM5);
            repaint();
            return;
        }

        // A tap that misses every entry pages toward the tap relative to the scroll thumb: above
        // it pages back, below it pages forward.
        if (list.thumbY > y) {
            list.scrollPage(false);
        } else if (list.thumbY < y) {
            list.scrollPage(true);
        }
        repaint();
    }

    public final void pointerDragged(int x, int y) {
        // Each drag event pages once, so a drag held below the press point keeps paging forward on
        // every event.
        if (y > lastPointerY) {
            list.scrollPage(true);
        } else if (y < lastPointerY) {
            list.scrollPage(false);
        }
        repaint();
    }

    public void keyRepeated(int keyCode) {
        MultiME.globalKeyRepeated(this, keyCode);
    }

    public void keyPressed(int keyCode) {
        MultiME.globalKeyPressed(this, keyCode);
    }

    public final void commandAction(Command command, Displayable displayable) {
        // The picker's own handling runs only when previewCommandAction returns false.
        if (!MultiME.previewCommandAction(this, command, displayable)) {
            if (command == backCommand) {
                // The icon references are dropped and diskPicker is cleared before control returns
                // to the page.
                fileIcon = null;
                folderIcon = null;
                display.setCurrent(parentScreen);
                parentScreen.diskPicker = null;
                return;
            }
            if (command == openCommand) {
                FileEntry selected;
                // Only type "1" entries are opened, and a fileInput given must be an AliasedEntry for the
                // cast below.
                if ((selected = list.getSelectedItem()) != null && selected.type.equals("1")) {
                    if (fileInput == null) {
                        parentScreen.openUrl("mdisk://" + selected.path, false);
                    } else {
                        fileInput.setValue(new StringBuffer().append("file|mdisk://").append(selected.path).toString());
                        ((AliasedEntry) fileInput).label = selected.name;
                    }
                    fileIcon = null;
                    folderIcon = null;
                    display.setCurrent(parentScreen);
                    parentScreen.diskPicker = null;
                    return;
                }
                // Reached when nothing is selected or the selected entry is not of type "1".
                Utils.showAlert(display, fx.dialogMessages[26], this);
            }
        }
    }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("eg");
    }

    // FIRE or 5 opens the selected entry; the other game actions and
    // number keys move through the list.
    public void __keyPressed(int key) {
        int action = -9993999;

        try {
            action = getGameAction(key);
        } catch (Exception e) {
            // Out-of-range key codes throw, leaving action unchanged.
        }

        // A selected type "1" entry goes through the Open command; anything else, such as a
        // folder, is handled by list.openSelected.
        if (action == Canvas.FIRE || key == KEY_NUM5) {
            FileEntry selected;
            if ((selected = list.getSelectedItem()) != null && selected.type.equals("1")) {
                commandAction(openCommand, this);
            } else {
                list.openSelected();
            }
        }
        // These are separate ifs, so a key that matches both a game action and a number-key test
        // runs every matching branch.
        if (action == Canvas.DOWN || key == KEY_NUM8) {
            list.moveDown();
        }
        if (action == Canvas.UP || key == KEY_NUM2) {
            list.moveUp();
        }
        if (action == Canvas.LEFT || key == KEY_NUM4) {
            list.scrollPage(false);
        }
        if (action == Canvas.RIGHT || key == KEY_NUM6) {
            list.scrollPage(true);
        }
        if (key == KEY_NUM3) {
            list.scrollToEnd();
        }
        if (key == KEY_NUM1) {
            list.scrollToTop();
        }
        repaint();
    }

    public void __keyRepeated(int key) {
        // A repeat is handled like a press, so holding a key keeps moving or paging.
        __keyPressed(key);
    }

    public void keyReleased(int keyCode) {
        MultiME.globalKeyReleased(this, keyCode);
    }

    public void __keyReleased(int key) {
    }

    public static void staticSuperCleaningRoutine() {
    }
}
