/*
 * Runnable started on a new thread by FileView.deleteAsync. It hands the confirmed URL to
 * deleteEntry, which also relists the folder.
 */
package unnamed;

import multime.MultiME;

public final class DeleteTask implements Runnable
{
    private final String path;
    private final FileView view;

    static {
        MultiME.classLoaded("ex");
    }
    
    public DeleteTask(FileView view, String path)
    {
        this.view = view;
        this.path = path;
    }
    
    public final void run()
    {
        view.deleteEntry(path);
    }

    /**
     * Same registration call as the static block.
     */
    public static void staticClinitSuperClone()
    {
        MultiME.classLoaded("ex");
    }

    public static void staticSuperCleaningRoutine()
    {
    }
}
