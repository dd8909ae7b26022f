package unnamed;

/**
 * A page host that draws rows of its own (code -122) and an overlay on its page.
 */
public interface CustomRenderer {
    void drawCustom(GraphicsContext g, ScriptContext page, int index, int color);

    void drawOverlay(GraphicsContext g);
}
