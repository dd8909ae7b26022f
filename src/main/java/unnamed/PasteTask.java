package unnamed;

import java.io.IOException;

import multime.MultiME;

public final class PasteTask implements Runnable
{
    private final boolean move;
    private final FileView view;

    static {
        MultiME.classLoaded("ez");
    }
    
    public PasteTask(FileView view, boolean move)
    {
        this.view = view;
        this.move = move;
    }
    
    /**
     * The destination is the remembered name under the current directory. The source is deleted
     * only when move is true and the copy went through, and afterwards the remembered name and
     * URL are cleared. A failed copy is shown and keeps them for another paste.
     */
    public final void run()
    {
        String destUrl = view.toUrl(FileView.getSelectedName(view));
        // With nothing cut or copied, or a paste into the same place or into the copied folder
        // itself, there is nothing to do: a move there would delete what it copied.
        if (FileView.getSelectedUrl(view) == null || destUrl.startsWith(FileView.getSelectedUrl(view))) {
            return;
        }
        try {
            FileView.copy(view, FileView.getSelectedUrl(view), destUrl);
        } catch (IOException e) {
            view.showError(fx.fileMessages[17] + e.getMessage());
            return;
        }
        if (move) {
            view.deleteEntry(FileView.getSelectedUrl(view));
        }
        view.reload();
        FileView.setSelectedName(view, null);
        FileView.setSelectedUrl(view, null);
    }

    public static void staticClinitSuperClone()
    {
        MultiME.classLoaded("ez");
    }

    public static void staticSuperCleaningRoutine()
    {
    }
}
