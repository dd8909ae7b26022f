package unnamed;

import javax.microedition.lcdui.Image;

import multime.MultiME;

/**
 * One row of a FileList: a file or folder of the explorer, a download, a favourite or a
 * network-disk file. type is "0" for a folder and "1" for anything else; x, y and height are set
 * by the list when it lays the rows out.
 */
public final class FileEntry {
    public String name;
    public String label;
    public String path;
    public FileEntry parent;
    public String type;
    public Image icon;
    public String url;
    public int id;
    public boolean direct;
    public int x;
    public int y;
    public int height;

    static {
        MultiME.classLoaded("FileEntry");
    }

    public FileEntry(String name, String path, FileEntry parent, String type, Image icon) {
        this(name, path, parent, type, icon, null, -1, false);
    }

    public FileEntry(String name, String path, FileEntry parent, String type, Image icon, String url, int id, boolean direct) {
        this.name = name;
        this.label = name;
        this.path = path;
        this.parent = parent;
        this.type = type;
        this.icon = icon;
        this.url = url;
        this.id = id;
        this.direct = direct;
    }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("FileEntry");
    }

    public static void staticSuperCleaningRoutine() {
    }
}
