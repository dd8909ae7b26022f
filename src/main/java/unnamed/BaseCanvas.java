package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import multime.MultiME;
import multime.misc.PublicKeys;

/**
 * A canvas of the bundle: keys go through MultiME's routers and come back as onKeyAction, and
 * painting goes through a GraphicsContext to paintScreen.
 */
public abstract class BaseCanvas extends Canvas implements PublicKeys {

    public abstract void paintScreen(GraphicsContext g);

    /** A key pressed or held down. */
    public void onKeyAction(int key) {
    }

    /** Asks for the whole screen to be drawn again. */
    public void updateLayout() {
        repaint();
    }

    protected void paint(Graphics g) {
        paintScreen(new GraphicsContext(g));
    }

    public void keyPressed(int keyCode) {
        MultiME.globalKeyPressed(this, keyCode);
    }

    public void keyRepeated(int keyCode) {
        MultiME.globalKeyRepeated(this, keyCode);
    }

    public void keyReleased(int keyCode) {
        MultiME.globalKeyReleased(this, keyCode);
    }

    public void __keyPressed(int keyCode) {
        onKeyAction(keyCode);
    }

    public void __keyRepeated(int keyCode) {
        onKeyAction(keyCode);
    }

    public void __keyReleased(int keyCode) {
    }
}
