/*
 * Pairs a short code with a text string, both public fields set once by the constructor; the
 * Parser argument is not stored.
 */
package unnamed;

import multime.MultiME;

public final class TokenInfo {

    public short  code = 0;
    public String text = null;

    static {
        MultiME.classLoaded("dp");
    }

    public TokenInfo(Parser parser, short code, String text) {
        this.code = code;
        this.text = text;
    }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("dp");
    }

    public static void staticSuperCleaningRoutine() {}
}
