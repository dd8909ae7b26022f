// Stand-in for the Motorola phones' file system registry, served by JSR-75 on this host. wrap
// gives the Motorola view of a file connection that Connector opened, which here is JSR-75's.
package com.motorola.io;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connection;

/**
 * Serves Motorola-style file calls from JSR-75: listRoots and the wrapped list copy each
 * enumerated name into a String array, and wrap returns a connection that already implements the
 * Motorola interface as it is, otherwise casting it to a JSR-75 connection and forwarding each
 * call to it.
 */
public class FileSystemRegistry {
    public static String[] listRoots() {
        return names(javax.microedition.io.file.FileSystemRegistry.listRoots());
    }

    private static String[] names(Enumeration e) {
        Vector roots = new Vector();
        while (e.hasMoreElements()) {
            roots.addElement(e.nextElement());
        }
        String[] names = new String[roots.size()];
        roots.copyInto(names);
        return names;
    }

    public static FileConnection wrap(Connection c) {
        if (c instanceof FileConnection) {
            return (FileConnection) c;
        }
        final javax.microedition.io.file.FileConnection f = (javax.microedition.io.file.FileConnection) c;
        return new FileConnection() {
            public String[] list() throws IOException {
                return names(f.list());
            }

            public boolean exists() {
                return f.exists();
            }

            public long fileSize() throws IOException {
                return f.fileSize();
            }

            public OutputStream openOutputStream(long offset) throws IOException {
                return f.openOutputStream(offset);
            }

            public void delete() throws IOException {
                f.delete();
            }

            public void create() throws IOException {
                f.create();
            }

            public boolean isDirectory() {
                return f.isDirectory();
            }

            public boolean canRead() {
                return f.canRead();
            }

            public boolean canWrite() {
                return f.canWrite();
            }

            public boolean isHidden() {
                return f.isHidden();
            }

            public long lastModified() {
                return f.lastModified();
            }

            public void rename(String newName) throws IOException {
                f.rename(newName);
            }

            public long availableSize() {
                return f.availableSize();
            }

            public InputStream openInputStream() throws IOException {
                return f.openInputStream();
            }

            public DataInputStream openDataInputStream() throws IOException {
                return f.openDataInputStream();
            }

            public OutputStream openOutputStream() throws IOException {
                return f.openOutputStream();
            }

            public DataOutputStream openDataOutputStream() throws IOException {
                return f.openDataOutputStream();
            }

            public void close() throws IOException {
                f.close();
            }
        };
    }
}
