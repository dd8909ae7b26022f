package unnamed;

import java.util.TimerTask;

import multime.MultiME;

final class CallbackTask extends TimerTask {

    private Object target = null;
    private byte   mode = 0;

    static {
        MultiME.classLoaded("dm");
    }

    public CallbackTask(Object target) {
        this.target = target;
    }

    public final void run() {
        // Only PageFetcher targets are called. Exceptions are swallowed because one escaping run would
        // cancel the Timer and its other tasks.
        try {
            if (target instanceof PageFetcher) {
                ((PageFetcher) target).onTimer();
            }
        } catch (Exception e) {}
    }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("dm");
    }

    public static void staticSuperCleaningRoutine() {}
}
