/*
 * Only calls MultiME.classLoaded with "fr", once at class initialization and again from
 * staticClinitSuperClone.
 */
package unnamed;

import multime.MultiME;

public final class fs$2 {
    static {
        MultiME.classLoaded("fr");
    }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("fr");
    }

    public static void staticSuperCleaningRoutine() {
    }
}
