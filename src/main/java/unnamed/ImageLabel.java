/*
 * Draws an inline image, looked up by key in a shared image table. When the image is missing, it
 * draws an outlined box holding the alt text or a default message instead. (x, y) is the top-left
 * corner, and width and height size the box and give layout its width and line height. When
 * focused, a highlight colour from the controller palette draws a double frame round a loaded
 * image, or shows the text in brackets.
 */
package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import multime.MultiME;

public final class ImageLabel extends MapElement {
    public String imageKey;
    public int width;
    public int height;
    /**
     * May be null, and draw then treats every image as missing.
     */
    private Hashtable images;
    public String text;
    private static Font font;

    static {
        MultiME.classLoaded("bc");
        // Small plain proportional font.
        font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    }

    public ImageLabel(Hashtable images, String imageKey, int x, int y, int width, int height, String text) {
        super(x, y);
        this.images = images;
        this.imageKey = imageKey;
        this.width = width;
        this.height = height;
        this.text = text;
    }

    public final String getText() {
        return imageKey;
    }

    public final int getColor() {
        return -1;
    }

    public final int getLineHeight() {
        return height;
    }

    public final int getWidth() {
        return width;
    }

    public final void draw(Graphics2 pc, boolean focused, int background) {
        Image image = null;
        if (images != null) {
            image = (Image) images.get(imageKey);
        }
        if (image != null) {
            // (x, y) is the image's top-left corner.
            pc.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
        } else {
            // The outline is width-1 by height, in colour 0 resolved against the background, and
            // is drawn only when not focused.
            if (!focused) {
                pc.setStrokeStyle(Graphics.SOLID);
                pc.setColor(pc.resolveColor(0, background));
                pc.drawRect(x, y, width - 1, height);
            }
            int clipX = pc.getClipX();
            int clipY = pc.getClipY();
            int clipWidth = pc.getClipWidth();
            int clipHeight = pc.getClipHeight();
            // The text is clipped to the box, and the clip saved above is restored afterwards.
            pc.clipRect(x, y, width, height);
            pc.setFont(font);
            if (text != null && text.length() > 0) {
                pc.drawString(text, x + 1, y + 1, Graphics.TOP | Graphics.LEFT);
            } else if (width > 0 && height > 0) {
                pc.drawString(fx.dialogMessages[36], x + 1, y + 1, Graphics.TOP | Graphics.LEFT);
            }
            pc.setClip(clipX, clipY, clipWidth, clipHeight);
        }
        if (focused) {
            pc.setColor(pc.resolveColor(BrowserController.colorPalette[11], background));
            if (image != null) {
                // Focusing a loaded image resets width and height to the image's size, which
                // changes what getWidth and getLineHeight report afterwards.
                width = image.getWidth();
                height = image.getHeight();
                pc.drawRect(x, y, width, height);
                pc.drawRect(x - 1, y - 1, width + 2, height + 2);
                return;
            }
            pc.setFont(font);
            if (text != null && text.length() > 0) {
                // The bracketed text is drawn after the clip was restored, so the box does not
                // limit it.
                pc.drawString(new StringBuffer().append("[").append(text).append("]").toString(), x + 1, y + 1, Graphics.TOP | Graphics.LEFT);
                return;
            }
            if (width > 0 && height > 0) {
                pc.drawString(fx.dialogMessages[36], x + 1, y + 1, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    public final void setX(int x) {
        height = x;
    }

    public final void setWidth(int width) {
        this.width = width;
    }

    public final void setBox(Ticker box) {
        this.box = box;
    }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("bc");
        font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    }

    public static void staticSuperCleaningRoutine() {
    }
}
