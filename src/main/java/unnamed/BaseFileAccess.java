package unnamed;

import java.util.Enumeration;

/**
 * A file on the phone through JSR-75, as FileHandle2 reaches it.
 */
public abstract class BaseFileAccess extends FileAccess {
    public static String[] toStringArray(Enumeration e) {
        java.util.Vector names = new java.util.Vector();
        while (e.hasMoreElements()) {
            names.addElement(e.nextElement());
        }
        String[] result = new String[names.size()];
        names.copyInto(result);
        return result;
    }
}
