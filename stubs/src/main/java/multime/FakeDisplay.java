// Stand-in for the MultiME runtime's FakeDisplay: the apps' view of the host MIDlet's Display.
package multime;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

public class FakeDisplay {
    private static FakeDisplay shared;
    private final Display display;

    private FakeDisplay(Display display) {
        this.display = display;
    }

    public static synchronized FakeDisplay getDisplay(FakeMIDlet m) {
        if (shared == null) {
            shared = new FakeDisplay(Display.getDisplay(m.host));
        }
        return shared;
    }

    /** A null screen is a background request, as in MIDP: the launcher's list shows while the app keeps running. */
    public void setCurrent(Displayable d) {
        if (d != null) {
            display.setCurrent(d);
        } else {
            MultiME.host.toBackground();
        }
    }

    public Displayable getCurrent() {
        return display.getCurrent();
    }

    /** Lights the phone's backlight for duration milliseconds, as Display.flashBacklight does. */
    public boolean flashBacklight(int duration) {
        return display.flashBacklight(duration);
    }
}
