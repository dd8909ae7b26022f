/*
 * Pairs a short code with optional text. The first constructor sets both, while the one taking two
 * nodes keeps only the code and leaves text null; neither constructor stores the Parser argument.
 */
package unnamed;

import multime.MultiME;

final class ParseNode {

    public String text = null;
    public short  code = 0;

    static {
        MultiME.classLoaded("do");
    }

    public ParseNode(Parser parser, String text, short code) {
        this.text = text;
        this.code = code;
    }

    public ParseNode(Parser parser, ParseNode left, ParseNode right, short code) {
        this.code = code;
    }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("do");
    }

    public static void staticSuperCleaningRoutine() {}
}
