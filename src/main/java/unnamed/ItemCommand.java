package unnamed;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

import multime.FakeDisplay;
import multime.MultiME;

/**
 * Draws and activates one checkbox-style control. index selects its layout element in the page's
 * element vector, and getCount reports a single element.
 */
public final class ItemCommand extends ScreenBase 
{ 
    private Control item; 
    private int index; 
    private boolean clickable; 
    private String clientActionName; 
    private ElementList form; 
    private boolean disabled; 

    public ItemCommand(ElementList form, Control control, int index, boolean clickable, 
            String actionName, boolean disabled) 
    { 
        item = control; 
        this.index = index; 
        this.clickable = clickable; 
        clientActionName = actionName; 
        this.form = form; 
        this.disabled = disabled; 
    } 

    public final void draw(Graphics2 g2, Vector elements, boolean focused) { 
        try { 
            g2.setStrokeStyle(Graphics.SOLID); 
            // The element at index supplies the position (x, y) and the size. An index past
            // the vector jumps to the catch below, and nothing more is drawn.
            MapElement e = (MapElement)elements.elementAt(index); 
            // Entry style: a filled rectangle, an X of two diagonals while selected, then a
            // border drawn last so it sits on top.
            if (item instanceof CheckableEntry) { 
                // Focused cells are filled with palette colour 11 and all others with white.
                if (focused) { 
                    g2.setColor(BrowserController.colorPalette[11]); 
                } else { 
                    g2.setColor(0x00ffffff); 
                } 
                g2.fillRect(e.x, e.y, e.getWidth(), e.getLineHeight()); 
                if (item.selected) { 
                    g2.setColor(0x00999999); 
                    g2.drawLine(e.x, e.y, e.x + e.getWidth(), 
                            e.y + e.getLineHeight()); 
                    g2.drawLine(e.x, e.y + e.getLineHeight(), 
                            e.x + e.getWidth(), e.y); 
                } 

                if (disabled) { 
                    g2.setColor(0x00999999); 
                } else { 
                    g2.setColor(BrowserController.colorPalette[20]); 
                } 
                g2.drawRect(e.x, e.y, e.getWidth(), e.getLineHeight()); 
            } 
            // Box style: a square of at most 10 pixels. For example, line height 7 gives 8, and 14
            // gives 10.
            if (item instanceof CheckBox) { 
                int boxSize = e.getLineHeight(); 
                if (boxSize > 10) { 
                    boxSize = 10; 
                } 
                // round the box size up to an even number
                if (((boxSize / 2) * 2) != boxSize) { 
                    boxSize++; 
                } 
                if (disabled) { 
                    g2.setColor(0x00999999); 
                } else { 
                    g2.setColor(BrowserController.colorPalette[20]); 
                } 
                g2.drawRoundRect(e.x, e.y + 1, boxSize, boxSize, 
                        2, 2); 
                // Draws white at the same place as the inner focus ring below, so an unfocused box
                // shows no ring there.
                g2.setColor(0x00ffffff); 
                g2.drawRoundRect(e.x - 1, e.y, boxSize + 2, boxSize + 2, 
                        2, 2); 
                if (item.selected) { 
                    if (disabled) { 
                        g2.setColor(0x00999999); 
                    } else { 
                        g2.setColor(BrowserController.colorPalette[11]); 
                    } 
                } 
                // When not selected, the colour is still the white set above, so the fill
                // leaves the box looking empty.
                g2.fillRoundRect(e.x + 2, e.y + 3, boxSize - 3, 
                        boxSize - 3, 1, 1); 
                if (focused) { 
                    g2.setColor(BrowserController.colorPalette[11]); 
                    g2.drawRoundRect(e.x - 2, e.y - 1, boxSize + 4, 
                            boxSize + 4, 2, 2); 
                    g2.drawRoundRect(e.x - 1, e.y, boxSize + 2, 
                            boxSize + 2, 2, 2); 
                } 
            } 
            return; 
        } catch (ArrayIndexOutOfBoundsException ex) { 
            ex.printStackTrace(); 
            return; 
        } 
    } 

    /**
     * Activates the control. A disabled control ignores this and changes nothing.
     */
    public final void show(BrowserPage page, FakeDisplay display, 
            Displayable parent, int yOffset, int y, boolean offscreen) { 
        if (disabled) { 
            return; 
        } 
        // An entry toggles against its current selected state. Any other control is cast to CheckBox
        // and is only ever set to checked.
        if (item instanceof CheckableEntry) { 
            ((CheckableEntry)item).setChecked(!item.selected); 
        } else { 
            ((CheckBox)item).setChecked(true); 
        } 
        // Radio buttons of the same type (group) in the form, or outside a form on the page, act as
        // one group, so all the others are unchecked.
        if ((form != null) || (page != null)) { 
            Vector elements = (form != null ? form : page.elementList).elements; 
            for (Enumeration e = elements.elements(); e 
                    .hasMoreElements();) { 
                Control control = (Control)e.nextElement(); 
                if (control instanceof CheckBox) { 
                    CheckBox checkBox = (CheckBox)control; 
                    if ((item != checkBox) 
                            && checkBox.type.equals(item.type)) { 
                        checkBox.setChecked(false); 
                    } 
                } 
            } 
        } 
        if (clickable && (form != null)) { 
            Control submitControl = null; 
            Enumeration controlsEnum = form.elements(); 
            while (controlsEnum.hasMoreElements()) { 
                Control currentElement = (Control)controlsEnum 
                        .nextElement(); 
                // The clientAction control that sends this item's action.
                if (currentElement.type.equals("clientAction")) { 
                    if (currentElement.getValue().equals(clientActionName + ".click")) { 
                        submitControl = currentElement; 
                        break; 
                    } 
                } 
            } 
            // The submit control stays selected only while the form attaches to the page, and
            // is then reset.
            if (submitControl != null) { 
                submitControl.selected = true;
            }
            if (form != null) { 
                form.submit(page); 
                page.lastAction = clientActionName; 
            } 
            if (submitControl != null) { 
                submitControl.selected = false; 
            } 
        } else if (clickable) { 
            // Without a form, the action is sent as a single clientAction parameter on a fresh
            // page load. page must be non-null here.
            Param[] params = new Param[1]; 
            params[0] = new Param("clientAction", clientActionName + ".click"); 
            page.reset(); 
            page.loadPage(null, null, null, params, null, false, true, true, 
                    false, false, null, false); 
            page.lastAction = clientActionName; 
        } 
    } 

    /**
     * Returns the element index.
     */
    public final int getStartIndex() { 
        return index; 
    } 

    static { 
        MultiME.classLoaded("fj");
    } 

    public final int getCount() { 
        return 1;
    } 

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("fj");
    }

    public static void staticSuperCleaningRoutine() {}
}
