package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * The host of a page or the controller of a tab: it takes the view's commands and keys while its
 * page shows, with its own menu (screen) and soft keys.
 */
public abstract class DownloadSink {
    public PopupMenu screen = null;
    public MenuCommand leftCommand = null, rightCommand = null, backCommand = null;
    public ScriptContext context = null;

    public void setCommands(MenuCommand left, MenuCommand right) {
        leftCommand = left;
        rightCommand = right;
    }

    public abstract void handleCommand(int command);

    public abstract void handleCommand(MenuCommand command);

    /**
     * The download manager: the downloads, kept in RMS ("ext:download_sys"), and their page of
     * that name, one row (code -122) each, which it controls while a tab shows it; SKYLARK's page
     * groups them under Downloading and Downloaded. One download runs at a time, the ones added
     * meanwhile wait. Its menu runs Stop, Resume, Restart, Delete, Delete All, Information, File
     * Explorer and SKYLARK's New Task (the download labels' indexes) through the canvas's
     * openScreen(-119, ...); the screens of Delete, Information and New Task come back to it.
     */
    public static final class Manager extends DownloadSink implements CustomRenderer, CommandListener {
        public static final byte RUNNING = 0, STOPPED = 1, DONE = 2, FAILED = 3, WAITING = 4;
        private static final byte[] MENU = { 3, 4, 5, 6, 22, 15, 20, 27 };
        private final BrowserCanvas canvas;
        private final String[] labels;
        private final String empty;
        /** The downloads, oldest first. */
        public final Vector tasks = new Vector();
        /** The tab that shows the manager, while it does. */
        public PageView view = null;
        private int selected = 0;
        private long lastPaint = 0L;

        public Manager(BrowserCanvas canvas, String[] labels, String empty) {
            this.canvas = canvas;
            this.labels = labels;
            this.empty = empty;
            screen = new PopupMenu(MENU.length, (byte) -119, canvas);
            for (int i = 0; i < MENU.length && MENU[i] < labels.length; i++) {
                screen.addNode(labels[MENU[i]], MENU[i], null);
            }
            rightCommand = new MenuCommand(labels[1], (short) -1);
            load();
        }

        /** Reads the stored downloads; one that was running when the app left is stopped. */
        private void load() {
            byte[] data = RecordStoreUtil.loadDownloadSys();
            try {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
                for (int n = in.readShort(); n > 0; n--) {
                    Task task = new Task(this, in.readUTF(), in.readUTF());
                    task.total = in.readInt();
                    task.done = in.readInt();
                    task.state = in.readByte();
                    if (task.state == RUNNING || task.state == WAITING) {
                        task.state = STOPPED;
                    }
                    tasks.addElement(task);
                }
            } catch (Exception e) {
            }
        }

        public synchronized void save() {
            try {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                DataOutputStream out = new DataOutputStream(bytes);
                out.writeShort(tasks.size());
                for (int i = 0; i < tasks.size(); i++) {
                    Task task = (Task) tasks.elementAt(i);
                    out.writeUTF(task.url);
                    out.writeUTF(task.file);
                    out.writeInt(task.total);
                    out.writeInt(task.done);
                    out.writeByte(task.state);
                }
                RecordStoreUtil.saveDownloadSys(bytes.toByteArray());
            } catch (Exception e) {
            }
        }

        /**
         * A new download of url into the file at file (a file:/// url); it starts at once, or waits
         * while another one runs. An OMA download's status goes to notify when it ends, and then
         * next opens (both may be null).
         */
        public Task add(String url, String file, String notify, String next) {
            Task task = new Task(this, url, file);
            task.notify = notify;
            task.next = next;
            tasks.addElement(task);
            selected = tasks.size() - 1;
            start(task);
            return task;
        }

        /** Runs the download on from the bytes it has, or has it wait while another one runs. */
        public synchronized void start(Task task) {
            task.state = WAITING;
            for (int i = 0; i < tasks.size(); i++) {
                if (((Task) tasks.elementAt(i)).state == RUNNING) {
                    save();
                    return;
                }
            }
            task.runs++;
            task.state = RUNNING;
            task.error = 10;
            task.from = task.done;
            task.started = System.currentTimeMillis();
            save();
            new Thread(task).start();
        }

        public void stop(Task task) {
            if (task.state == WAITING) {
                task.state = STOPPED;
            } else if (task.state == RUNNING) {
                task.state = STOPPED;
                task.hangUp();
            }
            save();
        }

        /**
         * A menu leaf: its download label index; the selected download is the one it acts on.
         * Stop, Resume and Restart store the downloads through stop and start, Delete All here.
         */
        public void run(int action) {
            Task task = selected < tasks.size() ? (Task) tasks.elementAt(selected) : null;
            if (action == 22) {
                while (tasks.size() > 0) {
                    stop((Task) tasks.elementAt(0));
                    tasks.removeElementAt(0);
                }
                save();
            } else if (action == 27) {
                ask(new TextBox(labels[27], "http://", 512, TextField.URL), canvas.okCmd);
            } else if (task == null) {
                return;
            } else if (action == 3) {
                stop(task);
            } else if (action == 4 && task.state != RUNNING && task.state != DONE) {
                start(task);
            } else if (action == 5) {
                stop(task);
                task.done = 0;
                start(task);
            } else if (action == 6) {
                acting = task;
                Form ask = new Form(labels[6]);
                ask.append(canvas.dialogs()[49]);
                ask.append(new ChoiceGroup(null, Choice.MULTIPLE, new String[] { labels[11] }, null));
                ask(ask, canvas.okCmd);
            } else if (action == 15) {
                Form info = new Form(labels[15]);
                long ran = (task.state == RUNNING ? System.currentTimeMillis() : task.ended) - task.started;
                int speed = task.started == 0 || ran <= 0 ? 0 : (int) ((task.done - task.from) * 1000L / ran);
                String[] rows = { FileHandle.baseName(task.file), task.file.substring(7), task.total < 0 ? "" : Util.formatSize(task.total),
                    Util.formatSize(task.done), task.state == WAITING ? labels[14] : Util.formatSize(speed) + "/s",
                    clock(speed > 0 && task.total > task.done ? (task.total - task.done) / speed : 0) };
                byte[] names = { 12, 16, 17, 18, 19, 26 };
                for (int i = 0; i < rows.length; i++) {
                    info.append(new StringItem(labels[names[i]], rows[i]));
                }
                ask(info, null);
            } else if (action == 20) {
                canvas.fileScreen(task.file.substring(8, task.file.lastIndexOf('/') + 1));
            }
            reshow();
        }

        /** Seconds as hours, minutes and seconds: 0:01:05. */
        static String clock(int seconds) {
            int m = seconds / 60 % 60, s = seconds % 60;
            return seconds / 3600 + (m < 10 ? ":0" : ":") + m + (s < 10 ? ":0" : ":") + s;
        }

        /** The download that the screen shown asks about. */
        private Task acting = null;

        /** Shows a screen of the manager, with Return and ok when it has one; its commands come back here. */
        private void ask(Displayable d, Command ok) {
            d.addCommand(new Command(canvas.dialogs()[40], Command.BACK, 1));
            if (ok != null) {
                d.addCommand(ok);
            }
            d.setCommandListener(this);
            canvas.display.setCurrent(d);
        }

        /** OK of Delete removes the download, and its file when Delete Source File is chosen; OK of New Task asks where to save the address. */
        public void commandAction(Command c, Displayable d) {
            canvas.display.setCurrent(canvas);
            if (c.getCommandType() == Command.BACK) {
                return;
            }
            if (d instanceof TextBox) {
                canvas.saveFile(((TextBox) d).getString());
                return;
            }
            boolean[] source = new boolean[1];
            ((ChoiceGroup) ((Form) d).get(1)).getSelectedFlags(source);
            stop(acting);
            tasks.removeElement(acting);
            if (source[0]) {
                delete(acting.file);
            }
            save();
            reshow();
        }

        /** Deletes the file at url (file:///...), when there is one. */
        static void delete(String url) {
            FileAccess file = FileAccess.forPhone();
            try {
                file.open(url, Connector.READ_WRITE);
                file.delete();
                file.close();
            } catch (Exception e) {
            }
        }

        /** The manager's page in its tab is made again, after a change of the downloads. */
        private void reshow() {
            if (selected >= tasks.size()) {
                selected = tasks.size() - 1;
            }
            if (view != null) {
                view.history[view.historyHead] = page();
            }
            canvas.flushRepaint();
        }

        /** Shows the manager's page in tab and takes the tab's keys. */
        public void show(PageView tab) {
            if (view == tab) {
                reshow();
                return;
            }
            view = tab;
            tab.pushPage(page());
            tab.attachController(this);
            tab.setCommands(canvas.menuCmd, rightCommand);
            canvas.flushRepaint();
        }

        /** Hands the tab back, on the page it showed before. */
        void leave() {
            PageView tab = view;
            int shown = tab.historyHead;
            view = null;
            tab.controller = null;
            tab.screen = canvas.mainMenu;
            tab.setCommands(canvas.menuCmd, null);
            if (tab.tryNavigate((byte) -1)) {
                tab.history[shown] = null;
                tab.historyTail = tab.historyHead;
            }
            canvas.flushRepaint();
        }

        /** The page: the manager's title and a row per download; SKYLARK's under Downloading, then Downloaded. */
        private ScriptContext page() {
            ScriptContext page = new ScriptContext();
            page.url = "ext:download_sys";
            boolean grouped = labels.length > 29 && tasks.size() > 0;
            try {
                TypesetEngine engine = TypesetEngine.create(page);
                engine.setupPage(256, 1);
                engine.setTitle(Util.stringToBytes(labels[2]));
                engine.finishLine(false);
                for (int group = 0; group < 2; group++) {
                    if (grouped) {
                        engine.writeString(labels[28 + group]);
                        engine.endBlock();
                    }
                    for (int i = 0; i < tasks.size(); i++) {
                        if (grouped ? (((Task) tasks.elementAt(i)).state == DONE) == (group == 1) : group == 0) {
                            engine.addRule(i);
                        }
                    }
                }
                engine.updateScrollPos();
            } catch (Exception e) {
            }
            return page;
        }

        public void handleCommand(int command) {
            if (screen.active == 1 || view.popupState == 1) {
                view.executeCommand(command, 0);
                return;
            }
            switch (command) {
                case Canvas.UP:
                case Canvas.DOWN:
                    select(command == Canvas.UP ? -1 : 1);
                    break;
                case Canvas.FIRE:
                    if (selected >= 0 && selected < tasks.size()) {
                        Task task = (Task) tasks.elementAt(selected);
                        run(task.state == RUNNING ? 3 : 4);
                    }
                    break;
                case -6:
                    handleCommand(canvas.menuCmd);
                    break;
                case -7:
                    handleCommand(rightCommand);
                    break;
                default:
                    break;
            }
            canvas.flushRepaint();
        }

        public void handleCommand(MenuCommand command) {
            if (command == canvas.menuCmd) {
                screen.open(view);
            } else if (command == rightCommand) {
                leave();
            }
        }

        /** Moves the selection a row of the page, round the ends, and scrolls its row into the view. */
        private void select(int delta) {
            if (tasks.size() == 0) {
                return;
            }
            ScriptContext page = view.currentPage();
            Vector rows = new Vector();
            for (int i = 0; i < page.count; i++) {
                if (page.codes[i] == -122) {
                    rows.addElement(new Integer(page.boxFlags[i]));
                }
            }
            int at = rows.indexOf(new Integer(selected));
            selected = ((Integer) rows.elementAt((at + delta + rows.size()) % rows.size())).intValue();
            for (int i = 0; i < page.count; i++) {
                if (page.codes[i] == -122 && page.boxFlags[i] == selected) {
                    if (page.ys[i] < page.scrollTarget) {
                        view.scrollToOffset(page, page.ys[i]);
                    } else if (page.ys[i] + page.heights[i] > page.scrollTarget + BrowserCanvas.viewHeight) {
                        view.scrollTo(page, page.ys[i] + page.heights[i]);
                    }
                }
            }
        }

        /** A download's row: its file name and state, and a progress bar under them. */
        public void drawCustom(GraphicsContext g, ScriptContext page, int index, int color) {
            int i = page.boxFlags[index];
            if (i >= tasks.size()) {
                return;
            }
            Task task = (Task) tasks.elementAt(i);
            int x = page.xs[index], y = page.ys[index], w = page.widths[index], h = page.heights[index];
            g.setColor(i == selected ? color : 0xFFFFFF);
            g.fillRect(x, y, w, h);
            g.setColor(0x7F9DB9);
            g.drawRect(x, y, w - 1, h - 1);
            if (task.total > 0) {
                g.setColor(0x5BAF2E);
                g.fillRect(x + 2, y + h - 4, (int) ((long) (w - 4) * task.done / task.total), 2);
            }
            String state = task.state == RUNNING ? Util.formatSize(task.done)
                    : labels[task.state == STOPPED ? 3 : task.state == DONE ? 9 : task.state == WAITING ? 7 : task.error];
            int room = w - g.getFont().stringWidth(state) - 10;
            g.setColor(0);
            g.drawString(Util.fitText(FileHandle.baseName(task.file), room, g.getFont(), ".."), x + 3, y + 2, Graphics.TOP | Graphics.LEFT);
            g.drawString(state, x + w - 3, y + 2, Graphics.TOP | Graphics.RIGHT);
        }

        /** No downloads: the page says so. */
        public void drawOverlay(GraphicsContext g) {
            if (tasks.size() == 0) {
                g.setColor(0);
                g.drawString(empty, 4, 4, Graphics.TOP | Graphics.LEFT);
            }
        }

        /** A download moved on by count bytes: its row is drawn again, now and then, and stored. */
        void progress(Task task, int count) {
            long now = System.currentTimeMillis();
            if (view != null && now - lastPaint > 200L) {
                lastPaint = now;
                canvas.flushRepaint();
            }
            if ((task.done & 0xFFFF) < count) {
                save();
            }
        }

        /**
         * A run ended: the next waiting download starts. A download of an OMA descriptor that is
         * done or failed posts its status to the descriptor's InstallNotifyURI, then its NextURI
         * opens in the tab.
         */
        void ended(Task task) {
            for (int i = 0; i < tasks.size(); i++) {
                if (((Task) tasks.elementAt(i)).state == WAITING) {
                    start((Task) tasks.elementAt(i));
                    break;
                }
            }
            save();
            reshow();
            if (task.notify != null && (task.state == DONE || task.state == FAILED)) {
                try {
                    HttpConnection http = PageFetcher.open(canvas, task.notify);
                    http.setRequestMethod(HttpConnection.POST);
                    OutputStream out = http.openOutputStream();
                    out.write((task.state == DONE ? "900 Success" : "952 Device Aborted").getBytes());
                    out.close();
                    http.getResponseCode();
                    http.close();
                } catch (Exception e) {
                }
                task.notify = null;
                if (task.next != null) {
                    if (view != null) {
                        leave();
                    }
                    canvas.load(canvas.currentTab(), task.next, null, (byte) 0, false);
                }
            }
        }
    }

    /**
     * One download: from url into file, total bytes (-1 until known) and done so far. Running, it
     * asks for the bytes from done on and writes them at done in the file, so a resumed download
     * appends; a server that sends the whole file again has it written from the start. It goes
 * through the proxy as pages do.
     */
    public static final class Task implements Runnable {
        public final String url, file;
        public int total = -1, done = 0;
        public byte state = Manager.STOPPED;
        /** The download label of a failed run: Error, or that the file can't be created or the disk is full. */
        public int error = 10;
        /** An OMA download's InstallNotifyURI and NextURI. */
        public String notify = null, next = null;
        /** When the latest run started and ended, and the bytes there were at its start. */
        long started = 0L, ended = 0L;
        int from = 0;
        private final Manager manager;
        /** The connection of the latest run, and how many runs were started: a stopped run ends. */
        private HttpConnection connection = null;
        private InputStream in = null;
        private int runs = 0;

        Task(Manager manager, String url, String file) {
            this.manager = manager;
            this.url = url;
            this.file = file;
        }

        public void run() {
            int run = runs;
            FileAccess target = null;
            OutputStream out = null;
            HttpConnection http = null;
            InputStream body = null;
            try {
                connection = http = PageFetcher.open(manager.canvas, url);
                if (done > 0) {
                    http.setRequestProperty("Range", "bytes=" + done + "-");
                }
                int status = http.getResponseCode();
                if (status != HttpConnection.HTTP_PARTIAL) {
                    done = 0;
                }
                if (status != HttpConnection.HTTP_OK && status != HttpConnection.HTTP_PARTIAL) {
                    throw new IOException(String.valueOf(status));
                }
                long length = http.getLength();
                total = length < 0 ? -1 : (int) length + done;
                target = FileAccess.forPhone();
                error = 23;
                target.open(file, Connector.READ_WRITE);
                if (done == 0) {
                    if (target.exists()) {
                        target.delete();
                    }
                    target.create();
                    out = target.openOutputStream();
                } else {
                    out = target.openOutputStreamAt(done);
                }
                error = 25;
                long free = target.availableSize();
                if (free >= 0 && length > free) {
                    throw new IOException(file);
                }
                error = 10;
                in = body = new CountingInputStream(http.openInputStream());
                byte[] buffer = new byte[1024];
                for (int n; (n = body.read(buffer)) > 0 && state == Manager.RUNNING && run == runs;) {
                    out.write(buffer, 0, n);
                    done += n;
                    manager.progress(this, n);
                }
                if (state == Manager.RUNNING && run == runs) {
                    state = Manager.DONE;
                    total = done;
                }
            } catch (Exception e) {
                if (state == Manager.RUNNING && run == runs) {
                    state = Manager.FAILED;
                }
            } finally {
                try {
                    if (out != null) {
                        out.close();
                    }
                    if (target != null) {
                        target.close();
                    }
                    if (body != null) {
                        body.close();
                    }
                    if (http != null) {
                        http.close();
                    }
                } catch (Exception e) {
                }
                if (state == Manager.FAILED && done == 0) {
                    // Nothing of it is kept: the file made for it goes, so that a retry may take its name.
                    Manager.delete(file);
                }
                ended = System.currentTimeMillis();
                manager.ended(this);
            }
        }

        /** Lets the connection go, which also ends a read that waits on it. */
        void hangUp() {
            try {
                if (in != null) {
                    in.close();
                }
                if (connection != null) {
                    connection.close();
                }
            } catch (Exception e) {
            }
        }
    }
}
