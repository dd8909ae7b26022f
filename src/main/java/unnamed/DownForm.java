package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.StringItem;

import multime.FakeDisplay;
import multime.MultiME;

/**
 * A download and its "Downloading status" screen: an HTTP GET of entry.url written to the file
 * entry.targetUrl. A file already partly there is resumed with a Range request when the
 * "Resumable break downloading" download type is set; a moved file (3xx) is fetched from where it
 * points; with "Loading by two sessions" the two halves come in two Range requests at once.
 * Progress goes to the entry in Settings and to the owner when that is the download manager. Start
 * begins it again, from where it stopped when it is resumable.
 */
public final class DownForm extends Form implements CommandListener, Runnable {
    public HistoryEntry entry;
    public Object owner;
    public Displayable returnDisplayable;
    private FakeDisplay display;
    private BrowserPage page;
    private StringItem status = new StringItem("", fx.downloadMessages[16]);
    private Gauge gauge = new Gauge("", false, 100, 0);
    private Command backCommand = new Command(fx.downloadMessages[1], Command.BACK, 1);
    private Command stopCommand = new Command(fx.downloadMessages[3], Command.STOP, 2);
    private Command startCommand = new Command(fx.downloadMessages[0], Command.OK, 1);
    private volatile boolean stopped;
    private Thread worker;

    static {
        MultiME.classLoaded("DownForm");
    }

    public DownForm(FakeDisplay display, HistoryEntry entry, BrowserPage page) {
        super(fx.dialogMessages[11]);
        this.display = display;
        this.entry = entry;
        this.page = page;
        this.returnDisplayable = page;
        append(entry.name);
        append(gauge);
        append(status);
        addCommand(backCommand);
        addCommand(stopCommand);
        setCommandListener(this);
        if (entry.size > 0) {
            gauge.setValue((int) (entry.bytesWritten * 100 / entry.size));
            status.setText(fx.downloadMessages[entry.bytesWritten >= entry.size ? 4 : 3]);
        }
        if (entry.size == 0 || entry.bytesWritten < entry.size) {
            addCommand(startCommand);
        }
    }

    public final void attach(Object owner) {
        this.owner = owner;
    }

    public final void start() {
        if (worker == null || !worker.isAlive()) {
            stopped = false;
            worker = new Thread(this);
            worker.start();
        }
    }

    public final void close() {
        stopped = true;
    }

    public final void run() {
        HttpConnection http = null;
        FileConnection file = null;
        InputStream in = null;
        OutputStream out = null;
        try {
            file = (FileConnection) Connector.open(entry.targetUrl, Connector.READ_WRITE);
            long done = 0;
            if (!file.exists()) {
                file.create();
            } else if (Settings.downloadType == 0) {
                done = file.fileSize();
            } else {
                file.truncate(0);
            }
            int code;
            for (int hop = 0;; hop++) {
                http = Utils.open(entry.url);
                // Two sessions ask for ranges from the first, so the answer tells whether the site gives them.
                if (done > 0 || Settings.downloadType == 2) {
                    http.setRequestProperty("Range", "bytes=" + done + "-");
                }
                code = http.getResponseCode();
                String location = http.getHeaderField("Location");
                if (code / 100 != 3 || location == null || hop == 5) {
                    break;
                }
                // The file has moved: it is fetched from where the answer points.
                status.setText(fx.downloadMessages[14]);
                entry.url = PageFetcher.resolve(entry.url, location);
                http.close();
            }
            if (code != HttpConnection.HTTP_OK && code != HttpConnection.HTTP_PARTIAL) {
                throw new Exception(fx.downloadMessages[12] + code);
            }
            if (code == HttpConnection.HTTP_OK && done > 0) {
                file.truncate(0);
                done = 0;
            }
            long length = http.getLength();
            entry.size = length < 0 ? 0 : done + length;
            in = http.openInputStream();
            out = file.openOutputStream(done);
            // "Loading by two sessions": a second session fetches the second half at the same time.
            long half = Settings.downloadType == 2 && length > 1 ? done + length / 2 : -1;
            ByteArrayOutputStream rest = new ByteArrayOutputStream();
            Thread second = half < 0 ? null : secondSession(half, rest);
            status.setText(fx.downloadMessages[second == null ? 18 : 17]);
            byte[] buf = new byte[2048];
            while (true) {
                int n;
                while (!stopped && done != half && (n = in.read(buf, 0, half < 0 ? buf.length : (int) Math.min(buf.length, half - done))) > 0) {
                    out.write(buf, 0, n);
                    done += n;
                    entry.bytesWritten = done + rest.size();
                    page.setProgress(n);
                    progress();
                }
                if (second == null) {
                    break;
                }
                second.join();
                second = null;
                if (!stopped && rest.size() == entry.size - half) {
                    out.write(rest.toByteArray());
                    done += rest.size();
                    break;
                }
                // The second session failed: the first reads on to the end.
                half = -1;
            }
            entry.bytesWritten = done;
            if (entry.size == 0) {
                entry.size = done;
            }
            status.setText(fx.downloadMessages[stopped ? 3 : 4]);
            if (!stopped) {
                removeCommand(startCommand);
            }
        } catch (Exception e) {
            status.setText(fx.downloadMessages[2] + " " + e.getMessage());
        } finally {
            try {
                if (out != null) out.close();
                if (in != null) in.close();
                if (http != null) http.close();
                if (file != null) file.close();
            } catch (Exception e) {
            }
        }
        Settings.saveDownload(entry);
        progress();
    }

    /** The second session: the file from byte from on, into rest, while the first fetches the part before. */
    private Thread secondSession(final long from, final ByteArrayOutputStream rest) {
        Thread t = new Thread() {
            public void run() {
                HttpConnection c = null;
                InputStream s = null;
                try {
                    c = Utils.open(entry.url);
                    c.setRequestProperty("Range", "bytes=" + from + "-");
                    if (c.getResponseCode() == HttpConnection.HTTP_PARTIAL) {
                        s = c.openInputStream();
                        byte[] buf = new byte[2048];
                        for (int n; !stopped && (n = s.read(buf)) > 0;) {
                            rest.write(buf, 0, n);
                        }
                    }
                } catch (Exception e) {
                } finally {
                    try {
                        if (s != null) s.close();
                        if (c != null) c.close();
                    } catch (Exception e) {
                    }
                }
            }
        };
        t.start();
        return t;
    }

    private void progress() {
        if (entry.size > 0) {
            gauge.setValue((int) (entry.bytesWritten * 100 / entry.size));
        }
        if (owner instanceof FileBrowser) {
            ((FileBrowser) owner).updateItem(entry);
        }
    }

    public final void commandAction(Command c, Displayable d) {
        if (MultiME.previewCommandAction(this, c, d)) {
            return;
        }
        if (c == startCommand) {
            start();
            return;
        }
        if (c == stopCommand) {
            close();
        }
        display.setCurrent(returnDisplayable);
    }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("DownForm");
    }

    public static void staticSuperCleaningRoutine() {
    }
}
