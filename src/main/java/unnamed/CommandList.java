/*
 * A List that keeps the list type it was built with and the first command added to it, both in
 * public fields; the static block and staticClinitSuperClone report the class load to MultiME
 * under the same key.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.List;

import multime.MultiME;

public final class CommandList extends List {

    public Command firstCommand = null;
    public int listType  = 0;

    static {
        MultiME.classLoaded("dn");
    }

    public CommandList(BrowserCanvas midlet, String name, String title, int listType) {
        super(title, listType);
        // Kept so callers can read the type from this field.
        this.listType = listType;
    }

    /**
     * Remembers the first command ever added; later additions do not replace it.
     */
    public final void addCommand(Command cmd) {
        super.addCommand(cmd);
        if (this.firstCommand == null) {
            this.firstCommand = cmd;
        }
    }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("dn");
    }

    public static void staticSuperCleaningRoutine() {}
}
