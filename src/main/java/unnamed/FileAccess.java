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

    public abstract boolean isDirectory() throws Exception;

    public abstract boolean canRead() throws Exception;

    public abstract boolean canWrite() throws Exception;

    public abstract boolean isHidden() throws Exception;

    public abstract long lastModified() throws Exception;

    /** A new name in the same folder; an existing file of that name may be replaced, so callers look first. */
    public abstract void rename(String name) throws Exception;

    /** The free bytes of the file system the file is on. */
    public abstract long availableSize();

    /**
     * A name the phones' file systems can hold: at most 64 characters, none of them a control
     * character or one of \ / : * ? " < > |, and not only dots and spaces (nor empty).
     */
    public static boolean isValidName(String name) {
        if (name == null || name.length() > 64 || Util.isBlank(name.replace('.', ' '))) {
            return false;
        }
        for (int i = 0; i < name.length(); i++) {
            if (name.charAt(i) < ' ' || "\\/:*?\"<>|".indexOf(name.charAt(i)) >= 0) {
                return false;
            }
        }
        return true;
    }
}
