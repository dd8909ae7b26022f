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
import javax.microedition.lcdui.Graphics;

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
     * that name, one row (code -122) each, which it controls while a tab shows it. Its menu runs
     * Stop, Resume, Restart, Delete and Delete All (the download labels' indexes) through the
     * canvas's openScreen(-119, ...).
     */
    public static final class Manager extends DownloadSink implements CustomRenderer {
        public static final byte RUNNING = 0, STOPPED = 1, DONE = 2, FAILED = 3;
        private static final byte[] MENU = { 3, 4, 5, 6, 22 };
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
            for (int i = 0; i < MENU.length; i++) {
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
                    if (task.state == RUNNING) {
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

        /** A new download of url into the file at file (a file:/// url); it starts at once. */
        public Task add(String url, String file) {
            Task task = new Task(this, url, file);
            tasks.addElement(task);
            selected = tasks.size() - 1;
            start(task);
            return task;
        }

        /** Runs the download on from the bytes it has. */
        public void start(Task task) {
            task.runs++;
            task.state = RUNNING;
            save();
            new Thread(task).start();
        }

        public void stop(Task task) {
            if (task.state == RUNNING) {
                task.state = STOPPED;
                task.hangUp();
            }
            save();
        }

        /** A menu leaf: its download label index; the selected download is the one it acts on. */
        public void run(int action) {
            Task task = selected < tasks.size() ? (Task) tasks.elementAt(selected) : null;
            if (action == 22) {
                while (tasks.size() > 0) {
                    stop((Task) tasks.elementAt(0));
                    tasks.removeElementAt(0);
                }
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
                stop(task);
                tasks.removeElement(task);
            }
            save();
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
            view = tab;
            tab.pushPage(page());
            tab.attachController(this);
            tab.setCommands(canvas.backCommand, rightCommand);
            canvas.flushRepaint();
        }

        /** Hands the tab back, on the page it showed before. */
        private void leave() {
            PageView tab = view;
            int shown = tab.historyHead;
            view = null;
            tab.controller = null;
            tab.screen = canvas.mainMenu;
            tab.setCommands(canvas.backCommand, null);
            if (tab.tryNavigate((byte) -1)) {
                tab.history[shown] = null;
                tab.historyTail = tab.historyHead;
            }
            canvas.flushRepaint();
        }

        /** The page: the manager's title and a row per download. */
        private ScriptContext page() {
            ScriptContext page = new ScriptContext();
            page.label = "ext:download_sys";
            try {
                TypesetEngine engine = TypesetEngine.create(page);
                engine.setupPage(256, 1);
                engine.setExtraData(Util.stringToBytes(labels[2]));
                engine.finishLine(false);
                for (int i = 0; i < tasks.size(); i++) {
                    engine.addRule(i);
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
                case 1:
                case 6:
                    select(command == 1 ? -1 : 1);
                    break;
                case 8:
                    if (selected >= 0 && selected < tasks.size()) {
                        Task task = (Task) tasks.elementAt(selected);
                        run(task.state == RUNNING ? 3 : 4);
                    }
                    break;
                case -6:
                    handleCommand(canvas.backCommand);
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
            if (command == canvas.backCommand) {
                screen.open(view);
            } else if (command == rightCommand) {
                leave();
            }
        }

        /** Moves the selection a row, round the ends, and scrolls its row into the view. */
        private void select(int delta) {
            if (tasks.size() == 0) {
                return;
            }
            selected = (selected + delta + tasks.size()) % tasks.size();
            ScriptContext page = view.currentPage();
            for (int i = 0; i < page.count; i++) {
                if (page.codes[i] == -122 && page.flags2[i] == selected) {
                    if (page.ys[i] < page.width) {
                        view.scrollToOffset(page, page.ys[i]);
                    } else if (page.ys[i] + page.heights[i] > page.width + BrowserCanvas.viewHeight) {
                        view.scrollTo(page, page.ys[i] + page.heights[i]);
                    }
                }
            }
        }

        /** A download's row: its file name and state, and a progress bar under them. */
        public void drawCustom(GraphicsContext g, ScriptContext page, int index, int color) {
            int i = page.flags2[index];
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
            String state = task.state == RUNNING ? Util.formatSize(task.done) : labels[task.state == STOPPED ? 3 : task.state == DONE ? 9 : 10];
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

        void ended(Task task) {
            save();
            canvas.flushRepaint();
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
