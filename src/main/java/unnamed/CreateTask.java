/*
 * Runnable that FileView.createAsync starts on a new thread. It makes the file or folder, then
 * relists the view so the new entry shows up.
 */
package unnamed;

import multime.MultiME;

public final class CreateTask implements Runnable
{
    private final String path;
    private final boolean isDirectory;
    private final FileView view;

    static {
        MultiME.classLoaded("ew");
    }
    
    public CreateTask(FileView view, String path, boolean isDirectory)
    {
        this.view = view;
        this.path = path;
        this.isDirectory = isDirectory;
    }
    
    public final void run()
    {
        view.createItemAt(path, isDirectory);
        view.reload();
    }

    /**
     * Repeats the static block's classLoaded call with the same tag.
     */
    public static void staticClinitSuperClone()
    {
        MultiME.classLoaded("ew");
    }

    public static void staticSuperCleaningRoutine()
    {
    }
}
