/*
 * Extends the LCDUI Command with its own short priority, stored apart from the priority given to
 * Command and set by both constructors.
 */
package unnamed;

import javax.microedition.lcdui.Command;

import multime.MultiME;

public final class MenuCommand extends Command {
    /**
     * -1 is only the field default; each constructor overwrites it.
     */
    short priority = -1;

    static {
        MultiME.classLoaded("cl");
    }

    public MenuCommand(String label, short priority) {
        // An OK command with Command priority 1.
        this(label, priority, Command.OK, 1);
    }

    public MenuCommand(String label, short priority, int commandType, int commandPriority) {
        super(label, commandType, commandPriority);
        this.priority = priority;
    }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("cl");
    }

    public static void staticSuperCleaningRoutine() {}
}
