/*
 * A canvas that can draw its content turned a quarter turn. With offscreen set, paint renders
 * paintContent into a static image buffer and draws it through a Sprite with the rotation
 * transform, and getWidth and getHeight report the swapped size. In that mode, key codes and
 * pointer positions are turned back into the content's frame before they reach onKeyPressed,
 * onKeyRepeated, handlePress and handleDrag. Device key events go to MultiME's global handlers,
 * and the __key methods apply the mapping.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

import multime.MultiME;
import multime.misc.PublicKeys;

public abstract class RotatableCanvas extends Canvas implements PublicKeys {

    /**
     * Shared by every instance; paint creates it when missing and sets it back to null after each
     * frame, so each offscreen paint makes a new image.
     */
    public static Image buffer;

    public boolean offscreen = false;

    /**
     * Sprite transform used when drawing the buffer; map, repaintRegion and rotate handle any
     * value other than TRANS_ROT90 as the opposite quarter turn.
     */
    public int rotation = Sprite.TRANS_ROT90;

    static {
        MultiME.classLoaded("bs");
        buffer = null;
    }

    /**
     * Turns a device key into the key the rotated content expects; when offscreen is false the
     * code comes back unchanged. Game actions are tested before raw codes, so a key that has a
     * game action never reaches the raw-code branches.
     */
    private int map(int key) {
        int newKey = key;
        if (offscreen) {
            // Matches no game action, so a key for which getGameAction throws falls through to the
            // raw-code checks.
            int action = -999999;
            try {
                action = getGameAction(key);
            } catch (Exception e) {
                // nothing
            }
            // For ROT90, action LEFT becomes KEY_NUM8 and UP becomes KEY_NUM4; the digits '2',
            // '4', '6', '8' and the diagonals turn the same way, the negative codes -1 to -4 are
            // permuted, and soft keys keep their codes.
            if (rotation == Sprite.TRANS_ROT90) {
                if (key == Utils.softKeyLeft || key == Utils.softKeyRight) {
                    // soft keys keep their code
                } else if (action == Canvas.LEFT) {
                    newKey = KEY_NUM8;
                } else if (action == Canvas.RIGHT) {
                    newKey = KEY_NUM2;
                } else if (action == Canvas.UP) {
                    newKey = KEY_NUM4;
                } else if (action == Canvas.DOWN) {
                    newKey = KEY_NUM6;
                } else if (key == -1) {
                    newKey = -3;
                } else if (key == -2) {
                    newKey = -4;
                } else if (key == -3) {
                    newKey = -2;
                } else if (key == -4) {
                    newKey = -1;
                } else if (key == '2') {
                    newKey = KEY_NUM4;
                } else if (key == '4') {
                    newKey = KEY_NUM8;
                } else if (key == '6') {
                    newKey = KEY_NUM2;
                } else if (key == '8') {
                    newKey = KEY_NUM6;
                } else if (key == '1') {
                    newKey = KEY_NUM7;
                } else if (key == '3') {
                    newKey = KEY_NUM1;
                } else if (key == '7') {
                    newKey = KEY_NUM9;
                } else if (key == '9') {
                    newKey = KEY_NUM3;
                }
            } else {
                // The other rotation applies the opposite turn, e.g. LEFT becomes KEY_NUM2 and '2'
                // becomes KEY_NUM6, and it also swaps the two soft keys.
                if (key == Utils.softKeyLeft) {
                    newKey = Utils.softKeyRight;
                } else if (key == Utils.softKeyRight) {
                    newKey = Utils.softKeyLeft;
                } else if (action == Canvas.LEFT) {
                    newKey = KEY_NUM2;
                } else if (action == Canvas.RIGHT) {
                    newKey = KEY_NUM8;
                } else if (action == Canvas.UP) {
                   newKey = KEY_NUM6;
                } else if (action == Canvas.DOWN) {
                    newKey = KEY_NUM4;
                } else if (key == -1) {
                    newKey = -4;
                } else if (key == -2) {
                    newKey = -3;
                } else if (key == -3) {
                    newKey = -1;
                } else if (key == -4) {
                    newKey = -2;
                } else if (key == '2') {
                    newKey = KEY_NUM6;
                } else if (key == '4') {
                    newKey = KEY_NUM2;
                } else if (key == '6') {
                    newKey = KEY_NUM8;
                } else if (key == '8') {
                    newKey = KEY_NUM4;
                } else if (key == '1') {
                    newKey = KEY_NUM3;
                } else if (key == '3') {
                    newKey = KEY_NUM9;
                } else if (key == '7') {
                    newKey = KEY_NUM1;
                } else if (key == '9') {
                    newKey = KEY_NUM7;
                }
            }
        }
        return newKey;
    }

    public void keyPressed(int keyCode) {
        MultiME.globalKeyPressed(this, keyCode);
    }

    public void keyReleased(int keyCode) {
        MultiME.globalKeyReleased(this, keyCode);
    }

    public void keyRepeated(int keyCode) {
        MultiME.globalKeyRepeated(this, keyCode);
    }

    /**
     * Takes the device code; subclasses receive the mapped code in onKeyPressed.
     */
    public void __keyPressed(int keyCode) {
        onKeyPressed(map(keyCode));
    }

    public void onKeyPressed(int keyCode) {
    }

    public void __keyRepeated(int keyCode) {
        onKeyRepeated(map(keyCode));
    }

    public void onKeyRepeated(int keyCode) {
    }

    public void __keyReleased(int keyCode) {
        map(keyCode);
    }

    public int customWidth = 0;

    public int customHeight = 0;

    /**
     * Offscreen, the width is the buffer's, or the canvas height when there is no buffer, because
     * the content is laid out sideways; otherwise a positive customWidth replaces the canvas
     * width.
     */
    public final int getWidth() {
        if (offscreen) {
            return (buffer == null) ? super.getHeight() : buffer.getWidth();
        }

        return (customWidth > 0) ? customWidth : super.getWidth();
    }

    public final int getHeight() {
        if (offscreen) {
            return (buffer == null) ? super.getWidth() : buffer.getHeight();
        }
        return (customHeight > 0) ? customHeight : super.getHeight();
    }

    /**
     * Offscreen, a missing buffer is sized from customWidth and customHeight. Any exception while
     * drawing through the buffer turns offscreen off, so later paints draw the content directly.
     */
    public final void paint(Graphics g) {

        if (offscreen) {
            try {
                if (buffer == null) {
                    int w, h;
                    w = customWidth;
                    h = customHeight;
                    // A custom size not set (0) or negative falls back to the clip, swapped for the
                    // same reason.
                    if (w <= 0) {
                        w = g.getClipHeight();
                    }
                    if (h <= 0) {
                        h = g.getClipWidth();
                    }
                    buffer = Image.createImage(w, h);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            
            try {
                Graphics offscr = buffer.getGraphics();
                // Copies the screen translation into the buffer's graphics so content coordinates
                // match those of a direct paint.
                offscr.translate(g.getTranslateX(), g.getTranslateY());

                offscr.setClip(0, 0, buffer.getWidth(), buffer.getHeight());

                paintContent(offscr);

                // Width and height are swapped here because the rotated image covers the swapped
                // area on screen.
                g.setClip(0, 0, buffer.getHeight(), buffer.getWidth());

                Sprite spr = new Sprite(buffer);
                spr.setTransform(rotation);
                spr.defineReferencePixel(0, 0);
                spr.setPosition(0, 0);
                spr.paint(g);

                // Dropping the buffer makes the next paint create a new image from the current
                // sizes.
                buffer = null;
            } catch (Exception e) {
                e.printStackTrace();
                offscreen= false;
                buffer = null;
            }
        } else {
            paintContent(g);
        }
    }

    /**
     * The default body only asks for another repaint.
     */
    public void paintContent(Graphics g) {
        repaint();
    }

    /**
     * Converts a rectangle in content coordinates into screen coordinates before repainting; e.g.
     * for ROT90 with buffer height 240, (10,20,30,40) gives repaint(180,10,40,30).
     */
    public final void repaintRegion(int x, int y, int width, int height) {
        if (offscreen) {
            if (rotation != Sprite.TRANS_ROT90) {
                // The other rotation turns the region the other way, e.g. buffer width 320 and
                // (10,20,30,40) give repaint(20,280,40,30).
                repaint(y, getWidth() - x - width, height, width);
            } else if (buffer != null) {
                repaint(buffer.getHeight() - y - height, x, height, width);
            } else {
                // Without a buffer, getHeight supplies the content height, which offscreen is the
                // canvas width.
                repaint(getHeight() - y - height, x, height, width);
            }
        } else
            repaint(x, y, width, height);
    }

    public final void repaintAll() {
        repaint();
    }

    /**
     * Turns a screen point into content coordinates; e.g. ROT90 on a canvas 240 wide maps (30,50)
     * to (50,210).
     */
    private int[] rotate(int x, int y) {
        int[] coord = new int[2];
        if (offscreen) {
            if (rotation == Sprite.TRANS_ROT90) {
                coord[0] = y;
                coord[1] = super.getWidth() - x;
            } else {
                // The other rotation takes y from the canvas height instead of x from the width.
                coord[0] = super.getHeight() - y;
                coord[1] = x;
            }
        } else {
            coord[0] = x;
            coord[1] = y;
        }
        return coord;
    }

    public final void pointerPressed(int x, int y) {
        int[] coord = rotate(x, y);
        handlePress(coord[0], coord[1]);
    }

    public final void pointerReleased(int x, int y) {
        rotate(x, y);
    }

    public final void pointerDragged(int x, int y) {
        int[] coord = rotate(x, y);
        handleDrag(coord[0], coord[1]);
    }

    public void handlePress(int x, int y) {

    }

    public void handleDrag(int x, int y) {

    }

    /**
     * Repeats the static initializer: reports the class to MultiME and clears the shared buffer.
     */
    public static void staticClinitSuperClone() {
        MultiME.classLoaded("bs");
        buffer = null;
    }
    
    /**
     * Releases the shared buffer image.
     */
    public static void staticSuperCleaningRoutine() {
        buffer = null;
    }
}
