package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Displayable;

import multime.FakeDisplay;
import multime.MultiME;

/**
 * Base for screens shown by the browser. Subclasses must supply show, getStartIndex and getCount; the
 * key and draw callbacks do nothing by default.
 */
public abstract class ScreenBase {
    static {
        MultiME.classLoaded("bo");
    }

    public abstract void show(
            BrowserPage page,
            FakeDisplay display,
            Displayable parent,
            int yOffset,
            int y,
            boolean offscreen);
    
    public abstract int getStartIndex();
    
    public abstract int getCount();
    
    public void setStartIndex(int index) {
        
    }

    public void draw(Graphics2 g, Vector items, boolean focused) {
        
    }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("bo");
    }

    public static void staticSuperCleaningRoutine() {
    }
}
