/*
 * Runnable started by FileView.writeAsync on a new thread. Through writeFile it saves the bytes
 * under the given name in the view's current folder, without relisting.
 */
package unnamed;

import multime.MultiME;

public final class FileWriteTask implements Runnable
{
    private final String path;
    private final byte[] data;
    private final FileView view;

    static {
        MultiME.classLoaded("bn");
    }
    
    public FileWriteTask(FileView view, String path, byte[] data)
    {
        this.view = view;
        this.path = path;
        this.data = data;
    }
    
    public final void run()
    {
        view.writeFile(path, data);
    }

    public static void staticClinitSuperClone()
    {
        MultiME.classLoaded("bn");
    }

    public static void staticSuperCleaningRoutine()
    {
    }
}
