// Stand-in for the Motorola phones' file system registry, served by JSR-75 on this host.
package com.motorola.io;

import java.util.Enumeration;
import java.util.Vector;

public class FileSystemRegistry {
    public static String[] listRoots() {
        Vector roots = new Vector();
        for (Enumeration e = javax.microedition.io.file.FileSystemRegistry.listRoots(); e.hasMoreElements();) {
            roots.addElement(e.nextElement());
        }
        String[] names = new String[roots.size()];
        roots.copyInto(names);
        return names;
    }
}
