/*
 * Lets the user reassign shortcut keys, one row per entry of fx.shortcutKeys, drawn as
 * "default=>current". Pressing a key gives its label to the selected row, and a row that already
 * held that label takes the selected row's old label. A "#" pressed first acts as a prefix, so "#"
 * then "5" gives "#+5". Up and down move the selection. The save command stores the labels in
 * Settings, rebuilds keyCodes and passes them to the page; the help command restores the defaults.
 * The constructor without arguments builds keyCodes from the defaults and the saved labels without
 * any display or page.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import multime.FakeDisplay;
import multime.MultiME;
import multime.misc.PublicKeys;

public final class KeyMapCanvas
extends Canvas
implements CommandListener, PublicKeys {
    /**
     * Row i is {current label, default label}. paint and the key handler change column 0 only.
     */
    private String[][] keyNames;
    private FakeDisplay display;
    private BrowserPage page;
    private int selectedRow = 0;
    /**
     * Row i is {code of the current label, default code}; unknown labels give -9999999.
     */
    public int[][] keyCodes;
    /**
     * Pixel offset of the list top, changed only by ensureRowVisible.
     */
    private int scrollOffset = 0;
    private int rowHeight = Font.getDefaultFont().getHeight() + 1;
    /**
     * Set by a "#" press. hashTime records when it was pressed, so the prefix lapses after 50000
     * ms.
     */
    private boolean hashPending = false;
    private long hashTime;
    public static String hashPrefix;
    /**
     * Upper limit on how many saved labels loadSavedKeyNames reads.
     */
    private int rowCount = 0;

    static {
        MultiME.classLoaded("fq");
        hashPrefix = "#+";
    }

    /**
     * keyNames stays null here, so loadSavedKeyNames updates only column 0 of keyCodes.
     */
    public KeyMapCanvas() {
        this.loadKeyCodes();
        this.rowCount = this.keyCodes.length;
        this.loadSavedKeyNames();
    }

    /**
     * The two OK commands differ only by priority: priority 1 saves and "Back" (priority 2)
     * returns to the page.
     */
    public KeyMapCanvas(FakeDisplay fakeDisplay, BrowserPage browserPage) {
        this.display = fakeDisplay;
        this.page = browserPage;
        this.addCommand(new Command(fx.editMessages[7], Command.OK, 1));
        this.addCommand(new Command(fx.dialogMessages[37], Command.HELP, 1));
        this.addCommand(new Command("Back", Command.OK, 2));
        this.setCommandListener(this);
        // keyNames is a copy of fx.shortcutKeys, so the defaults stay there for a reset.
        this.loadKeyNames();
        this.rowCount = this.keyNames.length;
        this.loadSavedKeyNames();
    }

    private void loadKeyNames() {
        this.keyNames = new String[fx.shortcutKeys.length][];
        for (int i = 0; i < this.keyNames.length; i++) {
            this.keyNames[i] = new String[] {fx.shortcutKeys[i][0], fx.shortcutKeys[i][1]};
        }
    }

    /**
     * One row of {code, code} for each row of fx.shortcutKeys. Column 0 is the code of the default
     * label, replaced from the labels when saving; column 1 keeps the default shown here.
     */
    private void loadKeyCodes() {
        // Builds 29 rows and reads fx.shortcutKeys[i] for each, so shortcutKeys needs at least 29
        // rows.
        int[][] codes = new int[29][];
        codes[0] = new int[] {KEY_NUM0, KEY_NUM0};
        codes[1] = new int[] {KEY_NUM1, KEY_NUM1};
        codes[2] = new int[] {KEY_NUM2, KEY_NUM2};
        codes[3] = new int[] {KEY_NUM3, KEY_NUM3};
        codes[4] = new int[] {KEY_NUM4, KEY_NUM4};
        codes[5] = new int[] {KEY_NUM5, KEY_NUM5};
        codes[6] = new int[] {KEY_NUM6, KEY_NUM6};
        codes[7] = new int[] {KEY_NUM7, KEY_NUM7};
        codes[8] = new int[] {KEY_NUM8, KEY_NUM8};
        codes[9] = new int[] {KEY_NUM9, KEY_NUM9};
        codes[10] = new int[] {KEY_STAR, KEY_STAR};
        codes[11] = new int[] {-1001, -1001};
        codes[12] = new int[] {-1003, -1003};
        codes[13] = new int[] {-1004, -1004};
        codes[14] = new int[] {-1005, -1005};
        codes[15] = new int[] {-1006, -1006};
        codes[16] = new int[] {-1007, -1007};
        codes[17] = new int[] {-1008, -1008};
        codes[18] = new int[] {-1009, -1009};
        codes[19] = new int[] {-1010, -1010};
        codes[20] = new int[] {-1011, -1011};
        codes[21] = new int[] {-1012, -1012};
        codes[22] = new int[] {-1013, -1013};
        codes[23] = new int[] {-1014, -1014};
        codes[24] = new int[] {-1015, -1015};
        codes[25] = new int[] {-1017, -1017};
        codes[26] = new int[] {-1016, -1016};
        codes[27] = new int[] {-1018, -1018};
        codes[28] = new int[] {-9999999, -9999999};
        for (int i = 0; i < codes.length; i++) {
            codes[i][0] = KeyMapCanvas.labelToKeyCode(fx.shortcutKeys[i][0]);
        }
        this.keyCodes = codes;
    }

    /**
     * Row i is drawn at y = i * rowHeight - scrollOffset. Rows starting below the visible area are
     * skipped, and the selected row gets a highlight one pixel taller. Colors are 0xFFFFFF
     * background and 0x0000FF text.
     */
    public final void paint(Graphics graphics) {
        graphics.setColor(16777215);
        graphics.fillRect(0, 0, this.getWidth(), this.getHeight());
        if (this.keyNames == null) {
            return;
        }
        for (int i = 0; i < this.keyNames.length; ++i) {
            int y = i * this.rowHeight;
            // Example: rowHeight 15, height 60, scrollOffset 0. Row 5 has y 75, and 74 >= 60, so
            // it is skipped. Rows above the view are still drawn at negative y.
            if (y - 1 >= this.scrollOffset + this.getHeight()) continue;
            if (i == this.selectedRow) {
                graphics.setColor(16744548);
                graphics.fillRect(0, y - 1 - this.scrollOffset, this.getWidth(), this.rowHeight + 1);
            }
            graphics.setColor(255);
            String label = this.keyNames[i][0];
            graphics.drawString(new StringBuffer().append(this.keyNames[i][1]).append("=>").append(label).toString(), 2, y - this.scrollOffset, Graphics.TOP | Graphics.LEFT);
        }
    }

    public void keyPressed(int keyCode) {
        MultiME.globalKeyPressed(this, keyCode);
    }

    /**
     * KEY_NUM0 to KEY_NUM9 give a digit. Any other code gives its decimal text, for example 100
     * gives "100".
     */
    public static final String keyCodeToLabel(int keyCode) {
        String label = new StringBuffer().append(keyCode).append("").toString();
        if (keyCode == KEY_NUM0) {
            label = "0";
        } else if (keyCode == KEY_NUM1) {
            label = "1";
        } else if (keyCode == KEY_NUM2) {
            label = "2";
        } else if (keyCode == KEY_NUM3) {
            label = "3";
        } else if (keyCode == KEY_NUM4) {
            label = "4";
        } else if (keyCode == KEY_NUM5) {
            label = "5";
        } else if (keyCode == KEY_NUM6) {
            label = "6";
        } else if (keyCode == KEY_NUM7) {
            label = "7";
        } else if (keyCode == KEY_NUM8) {
            label = "8";
        } else if (keyCode == KEY_NUM9) {
            label = "9";
        }
        return label;
    }

    /**
     * Returns the last row whose current label matches, or -1 when none does.
     */
    private int findRowByName(String name) {
        int row = -1;
        for (int i = 0; i < this.keyNames.length; ++i) {
            if (!name.equals(this.keyNames[i][0])) continue;
            row = i;
        }
        return row;
    }

    /**
     * Moves the selected row to the top of the view when it is above the view or its bottom is
     * past the view's bottom. Example: rowHeight 15, height 60, offset 0, selecting row 4 gives 75
     * > 60, so the offset becomes 60. Wrapping back to row 0 gives 0 < 60, so the offset becomes
     * 0.
     */
    private void ensureRowVisible() {
        if (this.selectedRow * this.rowHeight < this.scrollOffset) {
            this.scrollOffset = this.selectedRow * this.rowHeight;
        }
        if (this.selectedRow * this.rowHeight + this.rowHeight > this.getHeight() + this.scrollOffset) {
            this.scrollOffset = this.selectedRow * this.rowHeight;
        }
    }

    public final void commandAction(Command command, Displayable displayable) {
        // A true result from MultiME means the command has been handled, and nothing here runs.
        if (MultiME.previewCommandAction(this, command, displayable)) {
            return;
        }
        // Priority 1 is the save command and any other priority (Back) just returns.
        if (command.getCommandType() == Command.OK) {
            if (command.getPriority() == 1) {
                this.saveKeyNames();
                // Resets keyCodes from the defaults first, so column 1 holds default codes again
                // before column 0 is refilled from the current labels.
                this.loadKeyCodes();
                // keyNames has as many rows as keyCodes. Unknown labels give -9999999.
                for (int i = 0; i < this.keyCodes.length; ++i) {
                    this.keyCodes[i][0] = KeyMapCanvas.labelToKeyCode(this.keyNames[i][0]);
                }
                // The page gets this array itself, so later changes made here also reach the page.
                this.page.keyCodes = this.keyCodes;
                Utils.showAlert(this.display, fx.commonLabels[72], this.page);
                return;
            }
            this.display.setCurrent(this.page);
            return;
        }
        // HELP: the default labels, copied from shortcutKeys again.
        if (command.getCommandType() == Command.HELP) {
            this.loadKeyNames();
            this.repaint();
        }
    }

    /**
     * Each label is preceded by "|". For example, labels "1" and "#+2" give "|1|#+2", the format
     * loadSavedKeyNames reads.
     */
    private void saveKeyNames() {
        StringBuffer stringBuffer = new StringBuffer();
        for (int i = 0; i < this.keyNames.length; ++i) {
            stringBuffer.append("|");
            stringBuffer.append(this.keyNames[i][0]);
        }
        Settings.saveKeyMap(stringBuffer.toString());
    }

    /**
     * Each "|" starts one label, which runs to the next "|" or to the end. Example: "|1|#+2" sets
     * row 0 to "1" and row 1 to "#+2", and "||" gives an empty label. A null, empty or bar-less
     * value leaves the defaults.
     */
    private void loadSavedKeyNames() {
        int row = 0;
        String saved = Settings.loadKeyMap();
        if (saved == null || saved.length() == 0) {
            return;
        }
        if (saved.indexOf("|") == -1) {
            return;
        }
        do {
            int bar;
            int nextBar;
            String label;
            if ((bar = saved.indexOf("|")) == -1) {
                return;
            }
            saved = saved.substring(bar + 1);
            if ((nextBar = saved.indexOf("|")) > -1) {
                label = saved.substring(0, nextBar);
            } else {
                label = saved;
            }
            if (this.keyNames != null) {
                this.keyNames[row][0] = label;
            }
            if (this.keyCodes != null) {
                this.keyCodes[row][0] = KeyMapCanvas.labelToKeyCode(label);
            }
            // Stops after rowCount labels, so extra saved labels are ignored.
            if (++row < this.rowCount) continue;
            return;
        } while (true);
    }

    /**
     * Matches 23 labels exactly: digits, "*", and "#+" followed by a digit, "*" or "#". For
     * example, "#+0" gives -1001. Any other label, including null, gives -9999999.
     */
    public static final int labelToKeyCode(String label) {
        int code = -9999999;
        String[][] table = new String[23][];
        table[0] = new String[] {"0", String.valueOf(KEY_NUM0)};
        table[1] = new String[] {"1", String.valueOf(KEY_NUM1)};
        table[2] = new String[] {"2", String.valueOf(KEY_NUM2)};
        table[3] = new String[] {"3", String.valueOf(KEY_NUM3)};
        table[4] = new String[] {"4", String.valueOf(KEY_NUM4)};
        table[5] = new String[] {"5", String.valueOf(KEY_NUM5)};
        table[6] = new String[] {"6", String.valueOf(KEY_NUM6)};
        table[7] = new String[] {"7", String.valueOf(KEY_NUM7)};
        table[8] = new String[] {"8", String.valueOf(KEY_NUM8)};
        table[9] = new String[] {"9", String.valueOf(KEY_NUM9)};
        table[10] = new String[] {"*", String.valueOf(KEY_STAR)};
        table[11] = new String[] {"#+0", "-1001"};
        table[12] = new String[] {"#+1", "-1002"};
        table[13] = new String[] {"#+2", "-1003"};
        table[14] = new String[] {"#+3", "-1004"};
        table[15] = new String[] {"#+4", "-1005"};
        table[16] = new String[] {"#+5", "-1006"};
        table[17] = new String[] {"#+6", "-1007"};
        table[18] = new String[] {"#+7", "-1008"};
        table[19] = new String[] {"#+8", "-1009"};
        table[20] = new String[] {"#+9", "-1010"};
        table[21] = new String[] {"#+*", "-1011"};
        table[22] = new String[] {"#+#", "-1012"};
        for (int i = 0; i < table.length; ++i) {
            if (!table[i][0].equals(label)) continue;
            return Integer.parseInt(table[i][1]);
        }
        return code;
    }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("fq");
        hashPrefix = "#+";
    }

    /**
     * Key handling for this canvas: a first "#" only arms the prefix, game actions move the
     * selection, and other positive codes relabel the selected row.
     */
    public void __keyPressed(int keyCode) {
        boolean prefixed = this.hashPending;
        long elapsed = System.currentTimeMillis() - this.hashTime;
        if (elapsed > 50000L) {
            // The lapsed prefix does not apply to this key either.
            this.hashPending = false;
            prefixed = false;
        }
        // A "#" pressed while the prefix is armed is not a new prefix; it falls through as a key
        // and becomes "#+#".
        if (!this.hashPending && keyCode == KEY_POUND) {
            this.hashPending = true;
            this.hashTime = System.currentTimeMillis();
            return;
        }
        this.hashPending = false;
        int action = keyCode;
        // Non-positive codes are mapped through getGameAction; DOWN and UP move the
        // selection and wrap at either end.
        if (keyCode <= 0) {
            action = this.getGameAction(keyCode);
        }
        if (action == DOWN) {
            ++this.selectedRow;
            if (this.selectedRow > this.keyNames.length - 1) {
                this.selectedRow = 0;
            }
            this.ensureRowVisible();
            this.repaint();
            return;
        }
        if (action == UP) {
            --this.selectedRow;
            if (this.selectedRow < 0) {
                this.selectedRow = this.keyNames.length - 1;
            }
            this.ensureRowVisible();
            this.repaint();
            return;
        }
        if (keyCode > 0) {
            int row;
            // Example: the prefix is armed and KEY_NUM5 is pressed, which gives "#+5". Without the
            // prefix the label is "5".
            String label = new StringBuffer().append(prefixed ? hashPrefix : "").append(KeyMapCanvas.keyCodeToLabel(keyCode)).toString();
            if (keyCode == KEY_POUND) {
                label = new StringBuffer().append(prefixed ? hashPrefix : "").append("#").toString();
            }
            if (keyCode == KEY_STAR) {
                label = new StringBuffer().append(prefixed ? hashPrefix : "").append("*").toString();
            }
            // Row 21 cannot be relabeled and "#+*" cannot be assigned; both show an alert over
            // this canvas.
            if ("#+*".equals(label) || this.selectedRow == 21) {
                Utils.showAlert(BrowserController.display, fx.dialogMessages[38], this);
                return;
            }
            // The labels are swapped so no two rows share one. Example: row 2 holds "5" and row 0
            // holds "1"; selecting row 0 and pressing 5 gives row 2 "1" and row 0 "5".
            if ((row = this.findRowByName(label)) >= 0) {
                this.keyNames[row][0] = this.keyNames[this.selectedRow][0];
            }
            this.keyNames[this.selectedRow][0] = label;
            this.repaint();
        }
    }

    public void keyRepeated(int keyCode) {
        MultiME.globalKeyRepeated(this, keyCode);
    }

    public void __keyRepeated(int keyCode) {
    }

    public void keyReleased(int keyCode) {
        MultiME.globalKeyReleased(this, keyCode);
    }

    public void __keyReleased(int keyCode) {
    }

    public static void staticSuperCleaningRoutine() {
        // Clears hashPrefix; staticClinitSuperClone sets it back to "#+".
        hashPrefix = null;
    }
}
