package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A file or folder on the phone, through the file API the phone has: JSR-75 (FileHandle2) or the
 * Motorola API (FileHandle). Folder names end in '/', and urls are file:///root/path.
 */
public abstract class FileAccess {
    /** The file API of this phone: JSR-75 where it has it, else the Motorola one; not open yet. */
    public static FileAccess forPhone() {
        return BrowserCanvas.hasFileExplorer() ? (FileAccess) new FileHandle2() : new FileHandle();
    }

    public abstract void open(String url, int mode) throws Exception;

    public abstract String[] listRoots() throws Exception;

    public abstract String[] list() throws Exception;

    public abstract boolean exists() throws Exception;

    public abstract long size() throws Exception;

    public abstract InputStream openInputStream() throws Exception;

    public abstract OutputStream openOutputStream() throws Exception;

    /** Writing starts at byte offset of the file, so a resumed download appends. */
    public abstract OutputStream openOutputStreamAt(long offset) throws Exception;

    public abstract void create() throws Exception;

    public abstract void delete() throws Exception;

    public abstract void close() throws IOException;
}
