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

/**
 * Screen for assigning shortcut labels to rows. A label is a digit, "*", or one of those preceded
 * by "#+" when '#' was pressed first. OK saves the labels and rebuilds key codes from them.
 */
public final class KeyMapCanvas
extends Canvas
implements CommandListener, PublicKeys {
    private String[][] keyNames;
    private FakeDisplay display;
    private BrowserPage task;
    private int selectedRow = 0;
    public int[][] keyCodes;
    private int scrollOffset = 0;
    /**
     * One pixel of spacing between rows.
     */
    private int rowHeight = Font.getDefaultFont().getHeight() + 1;
    private boolean multiTapPending = false;
    private long lastKeyTime;
    public static String multiTapPrefix;
    private int rowCount = 0;

    static {
        MultiME.classLoaded("fq");
        multiTapPrefix = "#+";
    }

    /**
     * Builds only the code table and applies saved labels to it; keyNames stays null here.
     */
    public KeyMapCanvas() {
        this.loadKeyCodes();
        this.rowCount = this.keyCodes.length;
        this.loadSavedKeyNames();
    }

    /**
     * Builds the editable screen; keyCodes stays null, so saved labels go only into keyNames.
     */
    public KeyMapCanvas(FakeDisplay fakeDisplay, BrowserPage browserPage) {
        this.display = fakeDisplay;
        this.task = browserPage;
        this.addCommand(new Command(fx.editMessages[7], 4, 1));
        this.addCommand(new Command(fx.dialogMessages[37], 5, 1));
        this.addCommand(new Command("Back", 4, 2));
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
        int[][] arrn = new int[29][];
        int[] arrn2 = new int[2];
        arrn2[0] = 48;
        arrn2[1] = 48;
        arrn[0] = arrn2;
        int[] arrn3 = new int[2];
        arrn3[0] = 49;
        arrn3[1] = 49;
        arrn[1] = arrn3;
        int[] arrn4 = new int[2];
        arrn4[0] = 50;
        arrn4[1] = 50;
        arrn[2] = arrn4;
        int[] arrn5 = new int[2];
        arrn5[0] = 51;
        arrn5[1] = 51;
        arrn[3] = arrn5;
        int[] arrn6 = new int[2];
        arrn6[0] = 52;
        arrn6[1] = 52;
        arrn[4] = arrn6;
        int[] arrn7 = new int[2];
        arrn7[0] = 53;
        arrn7[1] = 53;
        arrn[5] = arrn7;
        int[] arrn8 = new int[2];
        arrn8[0] = 54;
        arrn8[1] = 54;
        arrn[6] = arrn8;
        int[] arrn9 = new int[2];
        arrn9[0] = 55;
        arrn9[1] = 55;
        arrn[7] = arrn9;
        int[] arrn10 = new int[2];
        arrn10[0] = 56;
        arrn10[1] = 56;
        arrn[8] = arrn10;
        int[] arrn11 = new int[2];
        arrn11[0] = 57;
        arrn11[1] = 57;
        arrn[9] = arrn11;
        int[] arrn12 = new int[2];
        arrn12[0] = 42;
        arrn12[1] = 42;
        arrn[10] = arrn12;
        int[] arrn13 = new int[2];
        arrn13[0] = -1001;
        arrn13[1] = -1001;
        arrn[11] = arrn13;
        int[] arrn14 = new int[2];
        arrn14[0] = -1003;
        arrn14[1] = -1003;
        arrn[12] = arrn14;
        int[] arrn15 = new int[2];
        arrn15[0] = -1004;
        arrn15[1] = -1004;
        arrn[13] = arrn15;
        int[] arrn16 = new int[2];
        arrn16[0] = -1005;
        arrn16[1] = -1005;
        arrn[14] = arrn16;
        int[] arrn17 = new int[2];
        arrn17[0] = -1006;
        arrn17[1] = -1006;
        arrn[15] = arrn17;
        int[] arrn18 = new int[2];
        arrn18[0] = -1007;
        arrn18[1] = -1007;
        arrn[16] = arrn18;
        int[] arrn19 = new int[2];
        arrn19[0] = -1008;
        arrn19[1] = -1008;
        arrn[17] = arrn19;
        int[] arrn20 = new int[2];
        arrn20[0] = -1009;
        arrn20[1] = -1009;
        arrn[18] = arrn20;
        int[] arrn21 = new int[2];
        arrn21[0] = -1010;
        arrn21[1] = -1010;
        arrn[19] = arrn21;
        int[] arrn22 = new int[2];
        arrn22[0] = -1011;
        arrn22[1] = -1011;
        arrn[20] = arrn22;
        int[] arrn23 = new int[2];
        arrn23[0] = -1012;
        arrn23[1] = -1012;
        arrn[21] = arrn23;
        int[] arrn24 = new int[2];
        arrn24[0] = -1013;
        arrn24[1] = -1013;
        arrn[22] = arrn24;
        int[] arrn25 = new int[2];
        arrn25[0] = -1014;
        arrn25[1] = -1014;
        arrn[23] = arrn25;
        int[] arrn26 = new int[2];
        arrn26[0] = -1015;
        arrn26[1] = -1015;
        arrn[24] = arrn26;
        int[] arrn27 = new int[2];
        arrn27[0] = -1017;
        arrn27[1] = -1017;
        arrn[25] = arrn27;
        int[] arrn28 = new int[2];
        arrn28[0] = -1016;
        arrn28[1] = -1016;
        arrn[26] = arrn28;
        int[] arrn29 = new int[2];
        arrn29[0] = -1018;
        arrn29[1] = -1018;
        arrn[27] = arrn29;
        arrn[28] = new int[] {-9999999, -9999999};
        for (int i = 0; i < arrn.length; i++) {
            arrn[i][0] = KeyMapCanvas.labelToKeyCode(fx.shortcutKeys[i][0]);
        }
        this.keyCodes = arrn;
    }

    /**
     * Row i is drawn at y = i * rowHeight - scrollOffset. Rows starting below the visible area are
     * skipped, and the selected row gets a highlight one pixel taller. Colors are 0xFFFFFF
     * background and 0x0000FF text; anchor 20 is TOP|LEFT.
     */
    public final void paint(Graphics graphics) {
        graphics.setColor(16777215);
        graphics.fillRect(0, 0, this.getWidth(), this.getHeight());
        if (this.keyNames == null) {
            return;
        }
        for (int i = 0; i < this.keyNames.length; ++i) {
            int n = i * this.rowHeight;
            if (n - 1 >= this.scrollOffset + this.getHeight()) continue;
            if (i == this.selectedRow) {
                graphics.setColor(16744548);
                graphics.fillRect(0, n - 1 - this.scrollOffset, this.getWidth(), this.rowHeight + 1);
            }
            graphics.setColor(255);
            String string = this.keyNames[i][0];
            graphics.drawString(new StringBuffer().append(this.keyNames[i][1]).append("=>").append(string).toString(), 2, n - this.scrollOffset, 20);
        }
    }

    /**
     * Routed through MultiME instead of being handled here.
     */
    public void keyPressed(int n) {
        MultiME.globalKeyPressed(this, n);
    }

    /**
     * Codes 48 to 57 become "0" to "9"; any other code becomes its decimal text, e.g. 35 gives
     * "35".
     */
    public static final String keyCodeToLabel(int n) {
        String string = new StringBuffer().append(n).append("").toString();
        if (n == 48) {
            string = "0";
        } else if (n == 49) {
            string = "1";
        } else if (n == 50) {
            string = "2";
        } else if (n == 51) {
            string = "3";
        } else if (n == 52) {
            string = "4";
        } else if (n == 53) {
            string = "5";
        } else if (n == 54) {
            string = "6";
        } else if (n == 55) {
            string = "7";
        } else if (n == 56) {
            string = "8";
        } else if (n == 57) {
            string = "9";
        }
        return string;
    }

    /**
     * Returns the last row whose label equals the argument, or -1 if none does.
     */
    private int findRowByName(String string) {
        int n = -1;
        for (int i = 0; i < this.keyNames.length; ++i) {
            if (!string.equals(this.keyNames[i][0])) continue;
            n = i;
        }
        return n;
    }

    /**
     * Scrolls up so the row's top is at the top. When the row runs past the bottom, it also
     * scrolls so the row sits at the top. Example: rowHeight 15, height 100, row 7: 105 + 15 >
     * 100, so the offset becomes 105.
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
        if (MultiME.previewCommandAction(this, command, displayable)) {
            return;
        }
        // Type 4 is Command.OK; priority 1 is the save command and any other priority (Back) just
        // returns.
        if (command.getCommandType() == 4) {
            if (command.getPriority() == 1) {
                this.saveKeyNames();
                this.loadKeyCodes();
                // keyNames has as many rows as keyCodes. Unknown labels give -9999999.
                for (int i = 0; i < this.keyCodes.length; ++i) {
                    this.keyCodes[i][0] = KeyMapCanvas.labelToKeyCode(this.keyNames[i][0]);
                }
                this.task.keyCodes = this.keyCodes;
                Utils.showAlert(this.display, fx.commonLabels[72], this.task);
                return;
            }
            this.display.setCurrent(this.task);
            return;
        }
        // Type 5 is Command.HELP: the default labels, copied from shortcutKeys again.
        if (command.getCommandType() == 5) {
            this.loadKeyNames();
            this.repaint();
        }
    }

    /**
     * Saved form is each label prefixed by '|', e.g. "|1|2|#+0". loadSavedKeyNames relies on that
     * leading '|'.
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
     * A null or empty value, or one without '|', keeps the defaults. Otherwise labels are applied
     * in row order, stopping after rowCount entries.
     */
    private void loadSavedKeyNames() {
        int n = 0;
        String string = Settings.loadKeyMap();
        if (string == null || string.length() == 0) {
            return;
        }
        if (string.indexOf("|") == -1) {
            return;
        }
        do {
            int n3;
            int n4;
            String string2;
            if ((n3 = string.indexOf("|")) == -1) {
                return;
            }
            string = string.substring(n3 + 1);
            // The last label runs to the end of the string.
            if ((n4 = string.indexOf("|")) > -1) {
                string2 = string.substring(0, n4);
            } else {
                string2 = string;
            }
            if (this.keyNames != null) {
                this.keyNames[n][0] = string2;
            }
            if (this.keyCodes != null) {
                this.keyCodes[n][0] = KeyMapCanvas.labelToKeyCode(string2);
            }
            if (++n < this.rowCount) continue;
            return;
        } while (true);
    }

    /**
     * Maps a label to its key code; digits and "*" give 48 to 57 and 42. Any label not in the
     * table gives -9999999.
     */
    public static final int labelToKeyCode(String string) {
        int n = -9999999;
        String[][] arrstring = new String[23][];
        String[] arrstring2 = new String[2];
        arrstring2[0] = "0";
        arrstring2[1] = String.valueOf(48);
        arrstring[0] = arrstring2;
        String[] arrstring3 = new String[2];
        arrstring3[0] = "1";
        arrstring3[1] = String.valueOf(49);
        arrstring[1] = arrstring3;
        String[] arrstring4 = new String[2];
        arrstring4[0] = "2";
        arrstring4[1] = String.valueOf(50);
        arrstring[2] = arrstring4;
        String[] arrstring5 = new String[2];
        arrstring5[0] = "3";
        arrstring5[1] = String.valueOf(51);
        arrstring[3] = arrstring5;
        String[] arrstring6 = new String[2];
        arrstring6[0] = "4";
        arrstring6[1] = String.valueOf(52);
        arrstring[4] = arrstring6;
        String[] arrstring7 = new String[2];
        arrstring7[0] = "5";
        arrstring7[1] = String.valueOf(53);
        arrstring[5] = arrstring7;
        String[] arrstring8 = new String[2];
        arrstring8[0] = "6";
        arrstring8[1] = String.valueOf(54);
        arrstring[6] = arrstring8;
        String[] arrstring9 = new String[2];
        arrstring9[0] = "7";
        arrstring9[1] = String.valueOf(55);
        arrstring[7] = arrstring9;
        String[] arrstring10 = new String[2];
        arrstring10[0] = "8";
        arrstring10[1] = String.valueOf(56);
        arrstring[8] = arrstring10;
        String[] arrstring11 = new String[2];
        arrstring11[0] = "9";
        arrstring11[1] = String.valueOf(57);
        arrstring[9] = arrstring11;
        String[] arrstring12 = new String[2];
        arrstring12[0] = "*";
        arrstring12[1] = String.valueOf(42);
        arrstring[10] = arrstring12;
        String[] arrstring13 = new String[2];
        arrstring13[0] = "#+0";
        arrstring13[1] = "-1001";
        arrstring[11] = arrstring13;
        String[] arrstring14 = new String[2];
        arrstring14[0] = "#+1";
        arrstring14[1] = "-1002";
        arrstring[12] = arrstring14;
        String[] arrstring15 = new String[2];
        arrstring15[0] = "#+2";
        arrstring15[1] = "-1003";
        arrstring[13] = arrstring15;
        String[] arrstring16 = new String[2];
        arrstring16[0] = "#+3";
        arrstring16[1] = "-1004";
        arrstring[14] = arrstring16;
        String[] arrstring17 = new String[2];
        arrstring17[0] = "#+4";
        arrstring17[1] = "-1005";
        arrstring[15] = arrstring17;
        String[] arrstring18 = new String[2];
        arrstring18[0] = "#+5";
        arrstring18[1] = "-1006";
        arrstring[16] = arrstring18;
        String[] arrstring19 = new String[2];
        arrstring19[0] = "#+6";
        arrstring19[1] = "-1007";
        arrstring[17] = arrstring19;
        String[] arrstring20 = new String[2];
        arrstring20[0] = "#+7";
        arrstring20[1] = "-1008";
        arrstring[18] = arrstring20;
        String[] arrstring21 = new String[2];
        arrstring21[0] = "#+8";
        arrstring21[1] = "-1009";
        arrstring[19] = arrstring21;
        String[] arrstring22 = new String[2];
        arrstring22[0] = "#+9";
        arrstring22[1] = "-1010";
        arrstring[20] = arrstring22;
        String[] arrstring23 = new String[2];
        arrstring23[0] = "#+*";
        arrstring23[1] = "-1011";
        arrstring[21] = arrstring23;
        String[] arrstring24 = new String[2];
        arrstring24[0] = "#+#";
        arrstring24[1] = "-1012";
        arrstring[22] = arrstring24;
        String[][] arrstring25 = arrstring;
        for (int i = 0; i < arrstring25.length; ++i) {
            if (!arrstring25[i][0].equals(string)) continue;
            return Integer.parseInt(arrstring25[i][1]);
        }
        return n;
    }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("fq");
        multiTapPrefix = "#+";
    }

    /**
     * A lone '#' (35) only arms the "#+" prefix for the next key. The prefix lapses after 50000
     * ms.
     */
    public void __keyPressed(int n) {
        boolean bl = this.multiTapPending;
        long l = System.currentTimeMillis() - this.lastKeyTime;
        if (l > 50000L) {
            // The lapsed prefix does not apply to this key either.
            this.multiTapPending = false;
            bl = false;
        }
        if (!this.multiTapPending && n == 35) {
            this.multiTapPending = true;
            this.lastKeyTime = System.currentTimeMillis();
            return;
        }
        this.multiTapPending = false;
        int n2 = n;
        // Non-positive codes are mapped through getGameAction; DOWN (6) and UP (1) move the
        // selection and wrap at either end.
        if (n <= 0) {
            n2 = this.getGameAction(n);
        }
        if (n2 == 6) {
            ++this.selectedRow;
            if (this.selectedRow > this.keyNames.length - 1) {
                this.selectedRow = 0;
            }
            this.ensureRowVisible();
            this.repaint();
            return;
        }
        if (n2 == 1) {
            --this.selectedRow;
            if (this.selectedRow < 0) {
                this.selectedRow = this.keyNames.length - 1;
            }
            this.ensureRowVisible();
            this.repaint();
            return;
        }
        // Builds the label for the key just pressed; '#' and '*' get their own characters instead
        // of their decimal codes.
        if (n > 0) {
            int n3;
            String string = new StringBuffer().append(bl ? multiTapPrefix : "").append(KeyMapCanvas.keyCodeToLabel(n)).toString();
            if (n == 35) {
                string = new StringBuffer().append(bl ? multiTapPrefix : "").append("#").toString();
            }
            if (n == 42) {
                string = new StringBuffer().append(bl ? multiTapPrefix : "").append("*").toString();
            }
            // "#+*" and row 21 cannot be assigned; a dialog is shown and nothing changes.
            if ("#+*".equals(string) || this.selectedRow == 21) {
                Utils.showAlert(BrowserController.display, fx.dialogMessages[38], this);
                return;
            }
            // If another row already has this label, that row takes the selected row's old label,
            // so labels stay unique.
            if ((n3 = this.findRowByName(string)) >= 0) {
                this.keyNames[n3][0] = this.keyNames[this.selectedRow][0];
            }
            this.keyNames[this.selectedRow][0] = string;
            this.repaint();
        }
    }

    public void keyRepeated(int n) {
        MultiME.globalKeyRepeated(this, n);
    }

    public void __keyRepeated(int n) {
    }

    public void keyReleased(int n) {
        MultiME.globalKeyReleased(this, n);
    }

    public void __keyReleased(int n) {
    }

    public static void staticSuperCleaningRoutine() {
        multiTapPrefix = null;
    }
}
