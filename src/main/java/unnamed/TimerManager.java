package unnamed;

import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import multime.MultiME;

/**
 * Schedules and cancels the repeating page refresh and splash pulse
 * tasks. Each task runs on its own timer, tracked in timers so it can
 * be cancelled later.
 */
public final class TimerManager {

    static {
        MultiME.classLoaded("ek");
    }

    private Vector timers;

    public TimerManager() {
        timers = new Vector();
    }

    private void addTimer(Timer timer) {
        timers.addElement(timer);
    }

    private void cancelTask(ScheduledTimer timer) {
        timer.cancel();
        timers.removeElement(timer);
    }

    // Schedule task to repeat every interval milliseconds, and record
    // the schedule so we can cancel it later.
    private void scheduleTask(TimerTask task, int interval) {
        // Each task gets its own timer, so cancelling one never stops another. The first run comes
        // one interval after scheduling, not immediately.
        ScheduledTimer timer = new ScheduledTimer(task);
        timer.schedule(task, interval, interval);
        addTimer(timer);
    }

    // Counts ticks and asks the page to update on each one.
    private static final class RefreshTask extends TimerTask {
        static {
            MultiME.classLoaded("ei");
        }

        private BrowserPage screen;

        public short ticks;

        RefreshTask(BrowserPage screen) {
            ticks = 0;
            this.screen = screen;
        }

        public final void run() {
            // ticks is a short, so after 32767 runs (about nine hours at 1 s) it wraps negative.
            // getRefreshTick can then return negatives other than -1.
            ticks++;
            screen.tick();
        }

        public static void staticClinitSuperClone() {
            MultiME.classLoaded("ei");
        }

        public static void staticSuperCleaningRoutine() {
        }
    }

    // Starts the page refresh timer (1000 ms cadence), replacing any
    // running one.
    public final void startRefresh(BrowserPage screen) {
        // Stopping first keeps at most one refresh timer, which findRefreshTask relies on when it
        // returns the first match.
        stopRefresh();
        scheduleTask(new RefreshTask(screen), 1000);
    }

    // Cancels the repeating timer for BrowserPage refresh.
    public final void stopRefresh() {
        short pos;
        if ((pos = findRefreshTask()) >= 0) {
            this.cancelTask((ScheduledTimer) this.timers.elementAt(pos));
        }
    }

    // Returns the current tick of the BrowserPage refresh timer, or -1 if
    // no refresh timer has been started.
    public final short getRefreshTick() {
        short pos;
        if ((pos = findRefreshTask()) >= 0) {
            return ((RefreshTask) ((ScheduledTimer) this.timers
                    .elementAt(pos)).task).ticks;
        }
        return -1;
    }

    // Returns the slot of the refresh timer or -1 if absent.
    private short findRefreshTask() {
        for (short i = 0; this.timers.size() > i; i++) {
            if (((ScheduledTimer) this.timers.elementAt(i)).task instanceof RefreshTask) {
                return i;
            }
        }
        return -1;
    }

    // Returns the slot of the splash pulse timer or -1 if absent.
    private short findPulseTask() {
        for (short i = 0; this.timers.size() > i; i++) {
            if (((ScheduledTimer) this.timers.elementAt(i)).task instanceof PulseTask) {
                return i;
            }
        }
        return -1;
    }

    // Returns the current pulse position of the splash animation timer,
    // or -1 if it is not running.
    public final short getPulseValue() {
        short pos;
        if ((pos = findPulseTask()) >= 0) {
            return ((PulseTask) ((ScheduledTimer) this.timers
                    .elementAt(pos)).task).phase;
        }
        return -1;
    }

    // Stops the pulse timer used to animate the SplashScreen.
    public final void stopPulse() {
        short pos;
        if ((pos = findPulseTask()) >= 0) {
            this.cancelTask((ScheduledTimer) this.timers.elementAt(pos));
        }
    }

    // Moves a position back and forth between 0 and the bar width less 30,
    // repainting the view on every step.
    private static final class PulseTask extends TimerTask {
        private SplashScreen view;

        public short phase;
        private int direction;

        PulseTask(SplashScreen target) {
            phase = 0;
            direction = 1;
            view = target;
        }

        static {
            MultiME.classLoaded("ej");
        }

        public final void run() {
            if (direction == 1) {
                phase++;
            }
            // When the rising phase reaches the limit, the same run turns and steps back, so the
            // drawn value peaks at limit minus 1. With barWidth 130 it goes from 0 up to 99 and
            // back to 0, and with barWidth 31 or less it stays at 0.
            if (phase >= view.barWidth - 30) {
                direction = 2;
            }

            if (direction == 2) {
                phase--;
                if (phase <= 0) {
                    direction = 1;
                    phase = 0;
                }
            }
            view.repaint();
        }

        public static void staticClinitSuperClone() {
            MultiME.classLoaded("ej");
        }

        public static void staticSuperCleaningRoutine() {
        }
    }

    // Starts a 30 ms timer that advances the pulse position used by the
    // splash screen.
    public final void startPulse(SplashScreen target) {
        // Same single-timer rule as startRefresh: any running pulse is cancelled first.
        stopPulse();
        scheduleTask(new PulseTask(target), 30);
    }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("ek");
    }

    public static void staticSuperCleaningRoutine() {
    }
}
