package unnamed;

import multime.MultiME;

/**
 * One name/value pair of a request: a form field or a relay command such as command=saveto.
 */
public final class Param {
    public String key;
    public String value;

    static {
        MultiME.classLoaded("Param");
    }

    public Param(String key, String value) {
        this.key = key;
        this.value = value;
    }

    /**
     * Same key and same value; null compares as empty.
     */
    public final boolean matches(Param other) {
        return other != null && text(key).equals(text(other.key)) && text(value).equals(text(other.value));
    }

    private static String text(String s) {
        return s == null ? "" : s;
    }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("Param");
    }

    public static void staticSuperCleaningRoutine() {
    }
}
