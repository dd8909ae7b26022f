/*
 * Shows an editable table that binds browser actions to phone keys, and stores the bindings in
 * settings. The static entries array holds, for each action, a label and a pair of codes: the
 * default code and the assigned code. It is shared by this screen and by the static lookups other
 * screens use to turn a pressed key into an action or an action into key text. A key code above
 * zero is a plain key. A code below -1000 is '#' followed by a key, and -1111 means no key. The
 * screen changes assigned codes in place, swapping them between entries. OK saves them, HELP
 * restores the defaults and Cancel reloads the stored ones.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import multime.FakeDisplay;
import multime.MultiME;
import multime.misc.PublicKeys;

public final class KeyMapCanvas2 extends Canvas implements CommandListener, PublicKeys {

    private FakeDisplay display;
    private BrowserCanvas previousScreen;
    private int selectedIndex = 0;
    private int scrollOffset = 0;
    private Font font = null;
    private int rowHeight = 0;
    private boolean hashPending = false;
    /**
     * Both arrays are empty after staticSuperCleaningRoutine, and entries is also null until
     * buildEntries or staticClinitSuperClone runs.
     */
    private long hashPressTime;
    // Each entry is {label, short[]{default code, assigned code}}; codes below -1000 stand for '#' followed by a key.
    public static Object entries[] = null;
    private boolean dragging = false;
    private int pointerStartY = 0;
    /**
     * Each row pairs an entry default code (first column) with an action code (second column);
     * getKeyChars uses it to go from an action code to the key text shown for it.
     */
    private static short[][] keyMappingTable = {
            {48, 1}, {-1001, 2}, {-1003, 4}, {-1006, 5}, {42, 14},
            {57, 11}, {55, 12}, {-1005, 13}, {-1004, 22},
            {-1007, 24}, {-1009, 30}, {-1015, 33}, {-1008, 44},
            {-1017, 45}, {-1013, -100}, {49, 102}, {51, 21}};

    static {
        MultiME.classLoaded("g");
        WebClient.dialogLabels[12].charAt(0);
    }

    /**
     * Both the entry list and the stored codes are rebuilt on each construction, so the screen
     * always opens with the saved bindings and not with edits left over from a cancelled visit.
     */
    public KeyMapCanvas2(FakeDisplay display, BrowserCanvas previousScreen) {
        this.display = display;
        this.previousScreen = previousScreen;
        KeyMapCanvas2.buildEntries();
        KeyMapCanvas2.loadKeyCodes();
        font = this.previousScreen.normalFont;
        // The extra pixel separates rows; every scroll and tap calculation divides by this same
        // rowHeight.
        rowHeight = font.getHeight() + 1;
        setFullScreenMode(false);
        addCommand(new Command(WebClient.softKeyLabels[2], Command.OK, 1));
        addCommand(new Command(WebClient.restoreLabels[0], Command.HELP, 1));
        addCommand(new Command(WebClient.softKeyLabels[7], Command.CANCEL, 2));
        setCommandListener(this);
    }

    /**
     * Other code can call this to drop in-memory changes and return to the saved bindings without
     * opening the screen.
     */
    public static void reset() {
        KeyMapCanvas2.buildEntries();
        loadKeyCodes();
    }

    /**
     * Reads the assigned codes in entries order, so stored bytes must come from the same entry
     * list. Without stored data, or with data saved under the other entry list, the defaults stay
     * in place.
     */
    private static void loadKeyCodes() {
        byte[] bytes;
        if ((bytes = SettingsUtil.loadKeyMap()) == null || bytes.length != entries.length << 1) {
            return;
        }
        int offset = 0;
        for (int index = 0; index < entries.length; ++index) {
            ((short[]) ((Object[]) entries[index])[1])[1] = Util.readShort(bytes, offset);
            offset += 2;
        }
    }

    /**
     * The list depends on hasFileExplorer, so its length can differ between builds (three entries
     * are optional), which is why loadKeyCodes rejects data of the wrong size. The first eleven
     * entries default to the keys '0'–'9' and '*' as themselves; later defaults are '#' codes, for
     * example -1048 is '#' then '0'.
     */
    private static void buildEntries() {
        Vector vector;
        (vector = new Vector()).addElement(new Object[]{"Start Page", new short[]{48, 48}});
        vector.addElement(new Object[]{"Context Menu", new short[]{49, 49}});
        vector.addElement(new Object[]{"Move Up", new short[]{50, 50}});
        vector.addElement(new Object[]{"Switch Window", new short[]{51, 51}});
        vector.addElement(new Object[]{"Page Up/Move Left", new short[]{52, 52}});
        vector.addElement(new Object[]{"OK/Open", new short[]{53, 53}});
        vector.addElement(new Object[]{"Page Down/Move Down", new short[]{54, 54}});
        vector.addElement(new Object[]{"Back", new short[]{55, 55}});
        vector.addElement(new Object[]{"Move Down", new short[]{56, 56}});
        vector.addElement(new Object[]{"Forward", new short[]{57, 57}});
        vector.addElement(new Object[]{"Reload", new short[]{42, 42}});
        vector.addElement(new Object[]{"Enter Address", new short[]{-1001, -1048}});
        vector.addElement(new Object[]{"Open in background", new short[]{-1002, -1049}});
        vector.addElement(new Object[]{"Bookmarks", new short[]{-1003, -1050}});
        vector.addElement(new Object[]{"Prev Window", new short[]{-1004, -1051}});
        vector.addElement(new Object[]{"Add Bookmark", new short[]{-1005, -1052}});
        vector.addElement(new Object[]{"Search", new short[]{-1006, -1053}});
        vector.addElement(new Object[]{"Close Current Window", new short[]{-1007, -1054}});
        if (BrowserCanvas.hasFileExplorer()) {
            vector.addElement(new Object[]{"File Explorer", new short[]{-1008, -1055}});
        } else {
            vector.addElement(new Object[]{"Open Pre-Loaded Link", new short[]{-1021, -1055}});
        }

        vector.addElement(new Object[]{"Copy", new short[]{-1009, -1056}});
        vector.addElement(new Object[]{"Page Top/Bottom", new short[]{-1010, -1057}});
        vector.addElement(new Object[]{"No Image/Normal", new short[]{-1011, -1042}});
        vector.addElement(new Object[]{"Fullscreen", new short[]{-1012, -1035}});
        vector.addElement(new Object[]{"System Settings", new short[]{-1013, -1111}});
        vector.addElement(new Object[]{"Main Menu", new short[]{-1014, -1111}});
        vector.addElement(new Object[]{"Page Information", new short[]{-1015, -1111}});
        vector.addElement(new Object[]{"Clear Cache", new short[]{-1016, -1111}});
        if (BrowserCanvas.hasFileExplorer()) {
            vector.addElement(new Object[]{"Download Manager", new short[]{-1017, -1111}});
        }

        vector.addElement(new Object[]{"Night/Normal", new short[]{-1018, -1111}});
        vector.addElement(new Object[]{"Screen Rotate", new short[]{-1019, -1111}});
        if (BrowserCanvas.hasFileExplorer()) {
            vector.addElement(new Object[]{"Save Image", new short[]{-1020, -1111}});
        }

        if (BrowserCanvas.hasFileExplorer()) {
            vector.addElement(new Object[]{"Open Pre-Loaded Link", new short[]{-1021, -1111}});
        }

        // entries is replaced with a new array, so any stored bytes must be loaded again after
        // each rebuild.
        entries = new Object[vector.size()];
        vector.copyInto(entries);
        vector.removeAllElements();
    }

    /**
     * Writes two bytes per entry in entries order, the layout loadKeyCodes reads back, then asks
     * the main screen to apply the new map.
     */
    private static void saveKeyCodes() {
        if (entries == null || entries.length <= 0) {
            return;
        }
        byte[] bytes = new byte[entries.length << 1];
        int offset = 0;
        for (int index = 0; index < entries.length; ++index) {
            Util.writeShort(bytes, offset, ((short[]) ((Object[]) entries[index])[1])[1]);
            offset += 2;
        }
        SettingsUtil.saveKeyMap(bytes);
        WebClient.mainScreen.applyKeyMap();
    }

    /**
     * Out-of-range or missing data reads as -1111, the same as an unassigned entry, so callers
     * cannot tell the two apart.
     */
    private static short keyCodeAt(int index) {
        if (entries == null || entries.length <= 0) {
            return -1111;
        } else if (index < 0 || index > entries.length - 1) {
            return -1111;
        }
        return ((short[]) ((Object[]) entries[index])[1])[1];
    }

    private static void setKeyCode(short code, int index) {
        if (entries == null || entries.length <= 0) {
            return;
        } else if (index < 0 || index > entries.length - 1) {
            return;
        }
        ((short[]) ((Object[]) entries[index])[1])[1] = code;
    }

    /**
     * Example: -1049 gives -(-1049 + 1000) = 49, so the text is '#', '1'; 53 gives the single char
     * '5'; -1111 gives null, which paint shows as "Empty".
     */
    private static char[] toDisplayChars(short code) {
        if (code == -1111) {
            return null;
        } else if (code > 0) {
            return new char[]{(char) code};
        }
        return new char[]{'#', (char) (-(code + 1000))};
    }

    /**
     * Returns the label of the first entry whose assigned code equals the given code; a search for
     * -1111 finds the first unassigned entry.
     */
    public static String getLabel(short code) {
        if (entries == null || entries.length <= 0) {
            return null;
        }
        boolean found = false;
        int index;
        for (index = 0; index < entries.length; ++index) {
            if (code == ((short[]) ((Object[]) entries[index])[1])[1]) {
                found = true;
                break;
            }
        }
        if (found) {
            return (String) ((Object[]) entries[index])[0];
        }
        return null;
    }

    /**
     * Turns a pressed key into the default code of the entry it is now bound to. For example, with
     * hashed true and key '2' (50), target is -1050; with default bindings that is Bookmarks, so
     * -1003 is returned. -9999 means no entry uses the key.
     */
    public static short lookupEntryCode(int keyCode, boolean hashed) {
        short target = hashed ? (short) (-keyCode - 1000) : (short) keyCode;
        int counter = 0;
        boolean found = false;
        while (entries != null && counter < entries.length) {
            if (keyCodeAt(counter) == target) {
                found = true;
                break;
            }
            ++counter;
        }
        if (found) {
            return getDefaultKeyCode(counter);
        }
        return -9999;
    }

    private static short getDefaultKeyCode(int index) {
        if (entries == null || entries.length <= 0) {
            return -9999;
        } else if (index < 0 || index > entries.length - 1) {
            return -9999;
        }
        return ((short[]) ((Object[]) entries[index])[1])[0];
    }

    /**
     * Example: action code 4 maps to default -1003 in the table. That default is held by
     * Bookmarks, whose assigned -1050 gives "#2". The result is null for an action not in the
     * table, for a default held by no entry, or for an entry with no key.
     */
    public static char[] getKeyChars(short code) {
        boolean found = false;
        short defaultCode = 0;
        for (int index = 0; index < keyMappingTable.length; ++index) {
            if (code == keyMappingTable[index][1]) {
                found = true;
                defaultCode = keyMappingTable[index][0];
                break;
            }
        }
        if (!found) {
            return null;
        }
        int index = 0;
        boolean match = false;
        while (index < entries.length) {
            if (getDefaultKeyCode(index) == defaultCode) {
                match = true;
                break;
            }
            ++index;
        }
        char[] chars;
        if (match && (chars = toDisplayChars(keyCodeAt(index))) != null) {
            return chars;
        }
        return null;
    }

    protected final void paint(Graphics graphics) {
        if (entries == null) {
            return;
        }
        // Rows starting below the visible area are skipped; the rest are drawn at their position
        // minus scrollOffset.
        graphics.setColor(15660280);
        graphics.fillRect(0, 0, BrowserCanvas.screenWidth, BrowserCanvas.screenHeight);
        for (int index = 0; index < entries.length; ++index) {
            int rowY;
            if ((rowY = index * rowHeight) - 1 >= scrollOffset + getHeight()) {
                continue;
            }
            int x = 0;
            int textY = rowY - scrollOffset;
            int width = BrowserCanvas.screenWidth;
            int rowH = rowHeight + 1;
            if (index == selectedIndex) {
                graphics.setColor(3105752);
                graphics.fillRect(0, textY - 1, width, rowH + 1);
            }
            short code;
            char[] chars = toDisplayChars(code = ((short[]) ((Object[]) entries[index])[1])[1]);
            String label = (String) ((Object[]) entries[index])[0];
            x += 2;
            textY++;
            // Key boxes are sized from the width of this fixed sample string, so the label column
            // starts at the same x on every row.
            int sampleWidth = font.stringWidth("\u56fd\u56fd\u56fd");
            int charCount = chars != null ? chars.length : 1;
            for (int k = 0; k < charCount; ++k) {
                graphics.setColor(2764863);
                int pad = 0;
                int keyWidth;
                // One char gets one wide box; two chars ('#' plus a key) split it. With
                // sampleWidth 30, one box is 27 wide, or two boxes are (28 / 2) - 1 = 13 wide with
                // x moving 14 between them.
                if (charCount < 2) {
                    keyWidth = sampleWidth - 3;
                } else {
                    keyWidth = (sampleWidth - 2) / 2 - 1;
                }
                graphics.fillRect(x, textY + 1, keyWidth, rowH - 5);
                graphics.fillRect(x + 1, textY, keyWidth - 2, rowH - 3);
                graphics.setColor(16777215);
                graphics.setFont(font);
                if (chars == null) {
                    // The text is centred in the box.
                    graphics.drawString("Empty", x + keyWidth / 2, textY, Graphics.HCENTER | Graphics.TOP);
                } else {
                    graphics.drawString(new String(chars, k, 1), x + keyWidth / 2, textY, Graphics.HCENTER | Graphics.TOP);
                }
                x += keyWidth + 1;
            }
            int labelX = sampleWidth + 5;
            if (index == selectedIndex) {
                graphics.setColor(16777215);
            } else {
                graphics.setColor(2764863);
            }
            graphics.drawString(new StringBuffer().append(" ").append(label).toString(), labelX, textY, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * When MultiME.previewCommandAction returns true, the command is not handled here.
     */
    public final void commandAction(Command command, Displayable displayable) {
        if (!MultiME.previewCommandAction(this, command, displayable)) {
            // The save also applies the map to the main screen through saveKeyCodes.
            if (command.getCommandType() == Command.OK) {
                saveKeyCodes();
                previousScreen.showMessage(WebClient.restoreLabels[3], previousScreen);
                return;
            } else if (command.getCommandType() == Command.HELP) {
                // Restoring the defaults is saved at once, so it survives even if Cancel is chosen
                // afterwards.
                KeyMapCanvas2.buildEntries();
                saveKeyCodes();
                repaint();
                return;
            } else if (command.getCommandType() == Command.CANCEL) {
                // Unsaved edits are dropped: the stored codes, or the defaults, come back.
                KeyMapCanvas2.buildEntries();
                loadKeyCodes();
                display.setCurrent(previousScreen);
            }
        }
    }

    /**
     * Key events are passed to MultiME.globalKeyPressed; this screen's own key handling is in
     * __keyPressed.
     */
    public void keyPressed(int keyCode) {
        MultiME.globalKeyPressed(this, keyCode);
    }

    /**
     * Keeps the selected row in view. Both branches put the selected row at the top. Example:
     * rowHeight 20, height 100, row 5 at offset 0 gives 120 > 100, so scrollOffset becomes 100.
     */
    private void clampScroll() {
        if (selectedIndex * rowHeight < scrollOffset) {
            scrollOffset = selectedIndex * rowHeight;
        }

        if (selectedIndex * rowHeight + rowHeight > getHeight() + scrollOffset) {
            scrollOffset = selectedIndex * rowHeight;
        }
    }

    protected final void pointerPressed(int x, int y) {
        pointerStartY = y;
    }

    protected final void pointerDragged(int x, int y) {
        dragging = true;
    }

    protected final void pointerReleased(int x, int y) {
        // A vertical drag longer than 15 pixels pages the list instead of selecting: a downward
        // drag calls scrollPage(1) and an upward one scrollPage(-1).
        if (dragging && Math.abs(y - pointerStartY) > 15) {
            scrollPage(y - pointerStartY > 1 ? 1 : -1);
        } else {
            int row = y / rowHeight;
            // A tap selects the row under the pointer, counted from the top visible row. Taps past
            // the last entry are ignored.
            row += scrollOffset / rowHeight;
            if (row > entries.length - 1) {
                return;
            }
            selectedIndex = row;
            if (selectedIndex < 0) {
                selectedIndex = entries.length - 1;
            }
            clampScroll();
            repaint();
        }
        dragging = false;
    }

    /**
     * Moves one row with wrap-around at either end; it changes only selectedIndex, and the caller
     * scrolls and repaints.
     */
    private void moveSelection(int direction) {
        if (direction == -1) {
            if (--selectedIndex < 0) {
                selectedIndex = entries.length - 1;
                return;
            }
        } else if (direction == 1 && ++selectedIndex > entries.length - 1) {
            selectedIndex = 0;
            return;
        }
    }

    /**
     * Selects the row one screenful after or before the current top row. Below zero it jumps near
     * the end. With height 100, rowHeight 20 and 32 entries, 32*20/100 = 6, then 6*100/20 = 30.
     * Past the end it goes back to row 0.
     */
    private void scrollPage(int direction) {
        if (direction != -1 && direction != 1) {
            return;
        }
        int topRow = scrollOffset / rowHeight;
        int pageRows = getHeight() / rowHeight;
        selectedIndex = direction == -1 ? topRow - pageRows : topRow + pageRows;
        if (selectedIndex < 0) {
            selectedIndex = entries.length * rowHeight / getHeight() * getHeight() / rowHeight;
        } else if (selectedIndex > entries.length - 1) {
            selectedIndex = 0;
        }
        clampScroll();
        repaint();
    }

    /**
     * Puts the static state back to its class-load values: no entries and the original action
     * table.
     */
    public static void staticClinitSuperClone() {
        MultiME.classLoaded("g");
        WebClient.dialogLabels[12].charAt(0);
        entries = null;
        keyMappingTable = new short[][]{
                {48, 1}, {-1001, 2}, {-1003, 4}, {-1006, 5}, {42, 14},
                {57, 11}, {55, 12}, {-1005, 13}, {-1004, 22},
                {-1007, 24}, {-1009, 30}, {-1015, 33}, {-1008, 44},
                {-1017, 45}, {-1013, -100}, {49, 102}, {51, 21}};
    }

    /**
     * Holds the key handling for this screen: arrows move the selection or page, and any other
     * positive key is bound to the selected entry.
     */
    public void __keyPressed(int keyCode) {
        // The prefix state from before this key is kept in pending, because hashPending is cleared
        // below before the key is handled.
        boolean pending = hashPending;
        long elapsed;
        // A '#' prefix lapses after 50000 ms, so an old '#' press does not turn a later key into a
        // combination.
        if ((elapsed = System.currentTimeMillis() - hashPressTime) > 50000L) {
            hashPending = false;
            pending = false;
        }
        // '#' arms a prefix so the next key is stored as a '#'-combination
        if (!hashPending && keyCode == Canvas.KEY_POUND) {
            hashPending = true;
            hashPressTime = System.currentTimeMillis();
            return;
        }
        hashPending = false;
        int action = keyCode;
        // Only codes of zero or less are turned into game actions; positive codes are compared as
        // they are.
        if (keyCode <= 0) {
            action = getGameAction(keyCode);
        }
        if (action == Canvas.DOWN) {
            moveSelection(1);
        } else if (action == Canvas.UP) {
            moveSelection(-1);
        } else if (action == Canvas.LEFT) {
            scrollPage(-1);
        } else if (action == Canvas.RIGHT) {
            scrollPage(1);
        } else if (keyCode > 0) {
            int code;
            if (pending) {
                // Same encoding as toDisplayChars reverses: '#' then '3' (51) gives -1051.
                code = 0 + (-keyCode - 1000);
            } else {
                code = keyCode;
            }
            keyCode = 0;
            boolean found = false;
            // keyCode is reused as the loop index, so after the loop it is the index of the entry
            // that already uses the code.
            for (keyCode = 0; keyCode < entries.length; ++keyCode) {
                if (keyCodeAt(keyCode) == code) {
                    found = true;
                    break;
                }
            }
            // swap the key codes of the entry using this key and the selected entry
            if (found && keyCode != selectedIndex) {
                int current = selectedIndex;
                int target = keyCode;
                if (target >= 0 && target <= entries.length - 1 && current >= 0 && current <= entries.length - 1 && target != current) {
                    // keyCode now briefly holds the target's old code so it can be written to the
                    // selected entry after the target receives the selected entry's code.
                    keyCode = keyCodeAt(target);
                    setKeyCode(keyCodeAt(current), target);
                    setKeyCode((short) keyCode, current);
                }
            }
        }
        clampScroll();
        repaint();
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

    /**
     * After this, entries and keyMappingTable are null, so the static lookups and the constructor
     * need staticClinitSuperClone or reset first.
     */
    public static void staticSuperCleaningRoutine() {
        entries = null;
        keyMappingTable = null;
    }
}
