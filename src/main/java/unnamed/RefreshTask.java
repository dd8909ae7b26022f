/*
 * Runnable that relists the view's current folder on a new thread; refreshAsync starts it.
 */
package unnamed;

import multime.MultiME;

public final class RefreshTask implements Runnable
{
    private final FileView view;

    static {
        MultiME.classLoaded("bp");
    }
    
    public RefreshTask(FileView view)
    {
        this.view = view;
    }
    
    public final void run()
    {
        view.reload();
    }

    public static void staticClinitSuperClone()
    {
        MultiME.classLoaded("bp");
    }

    public static void staticSuperCleaningRoutine()
    {
    }
}
