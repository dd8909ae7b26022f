package unnamed;

import java.util.Timer;
import java.util.TimerTask;

import multime.MultiME;

/**
 * A Timer that remembers the one task it runs, so TimerManager can find it by the task's kind.
 */
public final class ScheduledTimer extends Timer {
    public TimerTask task;

    static {
        MultiME.classLoaded("ScheduledTimer");
    }

    public ScheduledTimer(TimerTask task) {
        this.task = task;
    }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("ScheduledTimer");
    }

    public static void staticSuperCleaningRoutine() {
    }
}
