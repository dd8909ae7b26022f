package unnamed;

import java.io.InputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

import multime.FakeDisplay;
import multime.MultiME;

/**
 * Plays a music or video file of the explorer with the phone's media player, on a form with Play,
 * Pause, Volume and Return. The player reads the file's stream, with the content type its name
 * tells, which every MMAPI host takes (MicroEmulator's takes no file locator).
 */
public final class FileOperation extends Form implements CommandListener {
    private FakeDisplay display;
    private FileView view;
    private Player player;
    private Object file;
    /** File name endings and the content types they tell. */
    private static final String[] TYPES = {".wav", "audio/x-wav", ".mp3", "audio/mpeg", ".mid", "audio/midi",
        ".midi", "audio/midi", ".au", "audio/basic", ".amr", "audio/amr", ".3gp", "video/3gpp", ".mp4", "video/mp4"};
    private Command playCommand = new Command(fx.dialogMessages[39], Command.OK, 1);
    private Command pauseCommand = new Command(fx.dialogMessages[40], Command.OK, 2);
    private Command volumeCommand = new Command(fx.dialogMessages[41], Command.OK, 3);
    private Command backCommand = new Command(fx.dialogMessages[43], Command.BACK, 1);

    static {
        MultiME.classLoaded("FileOperation");
    }

    public FileOperation(FakeDisplay display, FileView view) {
        super("");
        this.display = display;
        this.view = view;
    }

    /**
     * Starts the file as music, or as video. False when the phone cannot play it.
     */
    public final boolean run(String url, boolean video) {
        try {
            Object[] stream = FileView.openStream(url);
            file = stream[2];
            String type = null;
            for (int i = 0; i < TYPES.length; i += 2) {
                if (url.toLowerCase().endsWith(TYPES[i])) {
                    type = TYPES[i + 1];
                }
            }
            player = Manager.createPlayer((InputStream) stream[0], type);
            player.realize();
            setTitle((video ? fx.fileMessages[4] : fx.menuLabels[5]) + ": " + url.substring(url.lastIndexOf('/') + 1));
            player.start();
        } catch (Exception e) {
            return false;
        }
        addCommand(playCommand);
        addCommand(pauseCommand);
        addCommand(volumeCommand);
        addCommand(backCommand);
        setCommandListener(this);
        display.setCurrent(this);
        return true;
    }

    public final void dismiss() {
        if (player != null) {
            player.close();
            player = null;
        }
        FileView.closeQuietly(file);
        file = null;
        display.setCurrent(view);
    }

    public final void commandAction(Command c, Displayable d) {
        if (MultiME.previewCommandAction(this, c, d)) {
            return;
        }
        try {
            if (c == playCommand) {
                player.start();
            } else if (c == pauseCommand) {
                player.stop();
            } else if (c == volumeCommand) {
                VolumeControl volume = (VolumeControl) player.getControl("VolumeControl");
                if (volume != null) {
                    volume.setLevel((volume.getLevel() + 25) % 125);
                }
            } else if (c == backCommand) {
                dismiss();
            }
        } catch (Exception e) {
            dismiss();
        }
    }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("FileOperation");
    }

    public static void staticSuperCleaningRoutine() {
    }
}
