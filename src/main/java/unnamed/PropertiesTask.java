/*
 * Runnable started by FileView.propertiesAsync on a new thread. Through showProperties it builds
 * and shows the properties form for one entry name.
 */
package unnamed;

import multime.MultiME;

public final class PropertiesTask implements Runnable
{
    private final String path;
    private final FileView view;

    static {
        MultiME.classLoaded("bu");
    }
    
    public PropertiesTask(FileView view, String path)
    {
        this.view = view;
        this.path = path;
    }
    
    public final void run()
    {
        view.showProperties(path);
    }

    public static void staticClinitSuperClone()
    {
        MultiME.classLoaded("bu");
    }

    public static void staticSuperCleaningRoutine()
    {
    }
}
