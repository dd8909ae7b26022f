package unnamed;

/**
 * The favourites manager on the start page ("favor_admin"): it hosts its page and draws its
 * bookmark rows (code -120) and folder rows (code -121). Its rows and commands come with the
 * bookmarks.
 */
public final class ActionSheet extends DownloadSink {
    private final BrowserCanvas canvas;

    /** Until it has rows of its own, the sheet keeps the tab's main menu and soft keys. */
    public ActionSheet(BrowserCanvas canvas, Object folder, Object entries, int kind) {
        this.canvas = canvas;
        screen = canvas.mainMenu;
        setCommands(canvas.backCommand, null);
    }

    public void build() {
    }

    public void attach(ScriptContext page, TypesetEngine engine) {
    }

    public static void paintSheet(GraphicsContext g, ScriptContext page, int index, int color) {
    }

    public static void paintCell(GraphicsContext g, ScriptContext page, int index, int color) {
    }

    /** Keys and commands the sheet has no use for go on to the tab. */
    public void handleCommand(int command) {
        canvas.currentTab().executeCommand(command, 0);
    }

    public void handleCommand(MenuCommand command) {
        canvas.currentTab().executeMenuItem(command);
    }
}
