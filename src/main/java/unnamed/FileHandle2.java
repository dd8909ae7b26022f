/*
 * Wraps one JSR-75 FileConnection opened through Connector and forwards file queries, stream
 * opening, creation, deletion and renaming to it. A handle is opened once, either by the
 * two-argument constructor or by open. Every instance method except listRoots reads the connection
 * field, so calling them before open throws a NullPointerException. listRoots asks
 * FileSystemRegistry for the mounted roots instead. Directory listings and root lists pass through
 * toStringArray to become String arrays.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;

public final class FileHandle2 extends BaseFileAccess {
   /**
    * Null until open succeeds. isClosed tests only this field, and close does not reset it, so
    * isClosed keeps returning false after close.
    */
   private FileConnection connection;

    public FileHandle2() {
    }

    /**
     * On a new object the connection is always null, so the check always passes and the
     * constructor opens url in the given Connector mode.
     */
    public FileHandle2(final String url, final int mode) throws Exception {
      if (this.isClosed()) {
         this.open(url, mode);
      }

   }

   public final boolean isClosed() {
      return this.connection == null;
   }

   public final void open(String url, int mode) throws Exception {
      this.connection = (FileConnection)Connector.open(url, mode);
   }

   public final String[] list() throws Exception {
      return toStringArray(this.connection.list());
   }

   public final boolean exists() throws Exception {
      return this.connection.exists();
   }

   public final long size() throws Exception {
      return this.connection.fileSize();
   }

   public final InputStream openInputStream() throws Exception {
      return this.connection.openInputStream();
   }

   public final OutputStream openOutputStream() throws Exception {
      return this.connection.openOutputStream();
   }

   public final OutputStream openOutputStreamAt(long offset) throws Exception {
      return this.connection.openOutputStream(offset);
   }

   public final void close() throws IOException {
      this.connection.close();
   }

   public final void delete() throws Exception {
      this.connection.delete();
   }

   public final void create() throws Exception {
      this.connection.create();
   }

   public final boolean isDirectory() throws Exception {
      return this.connection.isDirectory();
   }

   public final boolean canRead() throws Exception {
      return this.connection.canRead();
   }

   public final boolean canWrite() throws Exception {
      return this.connection.canWrite();
   }

   public final boolean isHidden() throws Exception {
      return this.connection.isHidden();
   }

   public final long lastModified() throws Exception {
      return this.connection.lastModified();
   }

   public final void rename(String newName) throws Exception {
      this.connection.rename(newName);
   }

   public final String[] listRoots() throws Exception {
      return toStringArray(FileSystemRegistry.listRoots());
   }

   public final long availableSize() {
      return this.connection.availableSize();
   }
}
