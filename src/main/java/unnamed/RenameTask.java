/*
 * Runnable started by FileView.renameAsync on a new thread. It renames the entry, then relists the
 * folder so the new name shows.
 */
package unnamed;

import multime.MultiME;

public final class RenameTask implements Runnable
{
    private final String newName;
    private final String path;
    private final FileView view;

    static {
        MultiME.classLoaded("ey");
    }
    
    public RenameTask(FileView view, String newName, String path)
    {
        this.view = view;
        this.newName = newName;
        this.path = path;
    }
    
    public final void run()
    {
        view.renameFile(newName, path);
        view.reload();
    }

    public static void staticClinitSuperClone()
    {
        MultiME.classLoaded("ey");
    }

    public static void staticSuperCleaningRoutine()
    {
    }
}
