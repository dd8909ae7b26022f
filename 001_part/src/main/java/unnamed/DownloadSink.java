package unnamed;

/**
 * The host of a page or the controller of a tab: it takes the view's commands and keys while its
 * page shows, with its own menu (screen) and soft keys.
 */
public abstract class DownloadSink {
    public PopupMenu screen = null;
    public MenuCommand leftCommand = null, rightCommand = null, backCommand = null;
    public ScriptContext context = null;

    public void setCommands(MenuCommand left, MenuCommand right) {
        leftCommand = left;
        rightCommand = right;
    }

    public abstract void handleCommand(int command);

    public abstract void handleCommand(MenuCommand command);
}
