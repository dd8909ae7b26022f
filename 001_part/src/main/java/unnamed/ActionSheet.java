package unnamed;

/**
 * The favourites manager on the start page ("favor_admin"): it hosts its page and draws its
 * bookmark rows (code -120) and folder rows (code -121). Its rows and commands come with the
 * bookmarks.
 */
public final class ActionSheet extends DownloadSink {

    public ActionSheet(BrowserCanvas canvas, Object folder, Object entries, int kind) {
    }

    public void build() {
    }

    public void attach(ScriptContext page, TypesetEngine engine) {
    }

    public static void paintSheet(GraphicsContext g, ScriptContext page, int index, int color) {
    }

    public static void paintCell(GraphicsContext g, ScriptContext page, int index, int color) {
    }

    public void handleCommand(int command) {
    }

    public void handleCommand(MenuCommand command) {
    }
}
