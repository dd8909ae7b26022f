// Stand-in for the Motorola phones' own file API: the members the project's FileHandle calls. It
// is served by JSR-75 (javax.microedition.io.file) on this host.
package com.motorola.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.StreamConnection;

public interface FileConnection extends StreamConnection {
    String[] list() throws IOException;

    boolean exists();

    long fileSize() throws IOException;

    OutputStream openOutputStream(long offset) throws IOException;

    void delete() throws IOException;

    void create() throws IOException;

    boolean isDirectory();

    boolean canRead();

    boolean canWrite();

    boolean isHidden();

    long lastModified();

    void rename(String newName) throws IOException;

    long availableSize();
}
