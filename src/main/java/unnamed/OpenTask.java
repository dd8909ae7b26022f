/*
 * Runnable that FileView starts on a new thread for each open request.
 */
package unnamed;

import multime.MultiME;

public final class OpenTask implements Runnable
{
    private final String path;
    private final FileView view;

    static {
        MultiME.classLoaded("ev");
    }
    
    public OpenTask(FileView view, String path)
    {
        this.view = view;
        this.path = path;
    }
    
    public final void run()
    {
        // A trailing slash or ".." means a folder move. Otherwise the file goes to the path picker
        // when a control is set, or is opened according to actionMode.
        if (path.endsWith("/") || path.equals("..")) {
			view.changeDir(path);
		} else if (FileView.getControl(view) != null) {
			view.setTargetPath(path);
		} else {
			view.openEntry(path);
		}
    }

    public static void staticClinitSuperClone()
    {
        MultiME.classLoaded("ev");
    }

    public static void staticSuperCleaningRoutine()
    {
    }
}
