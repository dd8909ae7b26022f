package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * A form or list record of a page (ScriptContext.elements). Type 3 is a form, whose items hold the
 * action, target and extra bytes; type 12 is a control of the subtype's kind, tied to its form
 * by refIndex; -120 and -121 are list rows.
 */
public final class Element {
    /** A checkbox or radio button's box, and the room around a control's text. */
    public static final int INPUT_WIDTH = 12, INPUT_HEIGHT = 12, PAD = 4;
    public static Image checkOnIcon = null, checkOffIcon = null, radioOnIcon = null, radioOffIcon = null;

    public byte type, subtype;
    public Vector items = new Vector(3);
    /** Rows and columns, the multiple flag, or a title's bytes. */
    public byte[] attrs = new byte[3];
    public byte[] id, labelBytes, valueBytes;
    public String label, value;
    public int refIndex = -1;
    public boolean checked, secure, masked, multiline, autoSubmit, defaultValue;
    /** Options as {label, value bytes, Boolean selected}; selected holds the choice. */
    public Vector choices;
    public byte[] selected, selectedCopy;

    public Element(byte type) {
        this(type, (byte) 0);
    }

    public Element(byte type, byte subtype) {
        this.type = type;
        this.subtype = subtype;
    }
}
