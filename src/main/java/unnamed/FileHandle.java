package unnamed;

import com.motorola.io.FileConnection;
import com.motorola.io.FileSystemRegistry;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;

/**
 * Wraps one FileConnection; connection stays null until open() succeeds.
 */
public final class FileHandle extends  FileAccess { 
    private FileConnection connection;

    public FileHandle() {
                
    }

    /**
     * A new object has no connection yet, so this always opens the URL.
     */
    public FileHandle(final String url, final int mode) throws Exception {
        if (isClosed()) {
            open(url, mode);
        }
    }

    /**
     * True only before any successful open(). close() does not clear connection, so this stays
     * false afterwards.
     */
    public final boolean isClosed() {
        if (connection == null) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Opens a file with the specified URL in the specified mode.
     *
     * @param url URL of the file to open
     *
     * @param mode One of  <code>Connector.READ</code>,
     *                     <code>Connector.WRITE</code> or
     *                     <code>Connector.READ_WRITE</code>
     * @exception Exception throws an implementation exception.
     */
        public final void open(final String url, final int mode) throws Exception {
        // Fails with ClassCastException when the URL does not yield a file connection.
        connection = FileSystemRegistry.wrap(Connector.open(url, mode));
    }

    /**
     * Lists the entries of the opened directory.
     *
     * @return the base names of the entries; directories keep a
     *         trailing '/'.
     * @exception Exception throws an implementation exception.
     */
        public final String[] list() throws Exception{
        // Directory entries keep their trailing '/', so callers can tell them apart from files.
        return toBaseNames(connection.list());
    }

    /**
     * To determine if the file exists.
     *
     * @return If this file exists then this method returns true, otherwise
     *         returns false.
     * @exception Exception throws an implementation exception.
     */
        public final boolean exists() throws Exception{
        return connection.exists();
    }

    /**
     * Gets the size of the file in bytes.
     *
     * @return the file size as a <code>long</code>.
     * @exception Exception throws an implementation exception.
     */
        public final long size() throws Exception {
        return connection.fileSize();
    }

    /**
     * Opens an input stream on the file.
     *
     * @return open a byte input stream.
     * @exception Exception throws an implementation exception.
     */
        public final InputStream openInputStream() throws Exception {
        return connection.openInputStream();
    }

    /**
     * Opens an output stream on the file.
     *
     * @return open a byte output stream
     * @exception Exception throws an implementation exception
     */
        public final OutputStream openOutputStream() throws Exception {
        return connection.openOutputStream();
    }
        /**
         * Writing starts at byte offset of the existing file rather than at its beginning.
         */
        public final OutputStream openOutputStreamAt( final long offset ) throws Exception {
        return connection.openOutputStream(offset);
    }

    /**
     * Closes the connection.
     *
     * @exception IOException throws an implementation IOException.
     */
        public final void close() throws IOException {
        connection.close();
    }

    /**
     * Deletes the file or directory represented by this connection.
     *
     * @exception Exception throws an implementation exception
     */
        public final void delete() throws Exception{
        connection.delete();
    }

    /**
     * Creates a file or directory represented by this open file connection.
     *
     * @exception Exception throws an implementation exception.
     */
        public final void create() throws Exception{
        connection.create();
    }
    
    public final boolean isDirectory() throws Exception{
        return connection.isDirectory();
    }

    public final boolean canRead() throws Exception{
        return connection.canRead();
    }
    
    public final boolean canWrite() throws Exception{
        return connection.canWrite();
    }
    
    public final boolean isHidden() throws Exception{
        return connection.isHidden();
    }

    public final long lastModified() throws Exception{
        return connection.lastModified();
    }

    public final void rename(final String name) throws Exception{
        connection.rename(name);
    }

    /**
     * Served by FileSystemRegistry, so it works without an open connection.
     */
    public final String[] listRoots() throws Exception{
        return FileSystemRegistry.listRoots();
    }
    
    public final long availableSize(){
        return connection.availableSize();
    }


    /**
     * Rewrites the given array in place and returns the same array. Here isFile is true for
     * entries without a trailing '/'. For example, "docs/" is cut to "docs", reduced to its base
     * name "docs", and gets its '/' back, while "a/b.txt" becomes "b.txt".
     */
    private static final String[] toBaseNames(String[] names) {
        String name;
        boolean isFile;
        String base;

        for (int i = 0; i < names.length; i++) {
            name = names[i];
            isFile = name.endsWith("/") == false;
            if (!isFile) {
                name = name.substring(0, name.length() - 1);
            }
            base = baseName(name);
            if (!isFile) {
                base = new StringBuffer(base).append('/').toString();
            }
            names[i] = base;
        }
        return names;
    }

    /**
     * Returns the text after the last '/'. A path ending in '/' gives "", and a path with no '/'
     * is returned unchanged; for example, "root/dir/f.txt" gives "f.txt".
     */
    public final static String baseName(final String path) {
        if (path.indexOf("/") == -1) {
            return path;
        }
        // Scans from the end so that the last '/' wins; the final return is reached only when no
        // '/' exists, a case the check above already handles.
        for (int i = path.length() - 1; i >= 0; i--) {
            if (path.charAt(i) == '/') {
                return path.substring(i + 1, path.length());
            }
        }
        return path;
    }
}
