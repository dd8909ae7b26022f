/*
 * Lets the user edit the name and, for links, the address of a favourite or folder, then saves it
 * through Settings and refreshes the screen it came from. The constructor decides between folder
 * and link from an empty folder and URL, and builds the fields. The first commandAction handles
 * Save and Back on the form, and the second handles copy and paste on either text field. After a
 * save or Back, control returns to parentPage when one was given, otherwise to the store list.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.TextField;

import multime.FakeDisplay;
import multime.MultiME;

public final class BookmarkEditForm extends Form implements CommandListener, ItemCommandListener {
    private TextField nameField;
    /**
     * URL input of up to 512 characters. It can hold an address without being appended to the
     * form, and save still reads it from here.
     */
    private TextField urlField = new TextField("URL", "", 512, TextField.URL);
    /**
     * Priorities do more than order the menu: the item command handler tells paste (3) from copy
     * (4) by priority alone, so these values must stay distinct.
     */
    private Command backCommand = new Command("Back", Command.OK, 2);
    private Command saveCommand = new Command(fx.editMessages[7], Command.OK, 1);
    private Command copyCommand = new Command(fx.commonLabels[13], Command.OK, 4);
    private Command pasteCommand = new Command(fx.commonLabels[58], Command.OK, 3);
    private FakeDisplay display;
    private String name;
    private String url;
    private String folder;
    private EntryListCanvas store;
    private BrowserPage parentPage;
    private boolean isFolder = false;
    private boolean direct;
    private int entryId;

    static {
        MultiME.classLoaded("be");
    }

    public BookmarkEditForm(FakeDisplay display, String title, String name, String url, String folder, boolean direct, EntryListCanvas store, BrowserPage parentPage, int entryId) {
        super(title);

        this.display = display;
        this.parentPage = parentPage;
        this.entryId = entryId;

        if (url == null) url = "";
        this.url = url;
        this.folder = folder;
        this.direct = direct;
        this.store = store;

        if (name == null) name = "";
        if (name.length() > 20) name = name.substring(0, 19);
        this.name = name;

        String nameLabel = fx.dialogMessages[14];
        // folder must not be null here. An empty folder together with an empty URL marks a
        // folder, and save then checks folder-name uniqueness instead of the URL.
        if (folder.equals("") && url.equals("")) {
            isFolder = true;
            nameLabel = fx.dialogMessages[15];
        } else {
            isFolder = false;
        }

        // The name field takes at most 22 characters and starts with the name as adjusted above.
        nameField = new TextField(nameLabel, "", 22, TextField.ANY);
        append(nameField);
        nameField.setString(name);

        // local addresses are not shown in an editable URL field
        int filePos = url.indexOf("http://192.168.");
        // Only -1 is tested: a URL holding either marker is still stored in urlField, but the
        // field is not added to the form.
        if (filePos < 0) filePos = url.indexOf("//sh:");

        // With this title the URL field is shown even when empty. With favoriteLabels[14] below,
        // it is shown only when there is an address.
        if (title.equals(fx.favoriteLabels[1])) {
            if (filePos == -1) {
                append(urlField);
                urlField.addCommand(copyCommand);
                urlField.addCommand(pasteCommand);
                urlField.setItemCommandListener(this);
            }
            urlField.setString(url);
        }

        if (title.equals(fx.favoriteLabels[14])) {
            if (!url.equals("")) {
                if (filePos == -1) {
                    append(urlField);
                    urlField.addCommand(copyCommand);
                    urlField.addCommand(pasteCommand);
                    urlField.setItemCommandListener(this);
                }
                urlField.setString(url);
            }
        }

        // Save and Back reach the first commandAction. Copy and paste on nameField reach the item
        // handler.
        addCommand(saveCommand);
        addCommand(backCommand);
        nameField.addCommand(copyCommand);
        nameField.addCommand(pasteCommand);
        nameField.setItemCommandListener(this);

        setCommandListener(this);
    }

    public final void commandAction(Command command, Displayable ownerHint) {
        if (MultiME.previewCommandAction(this, command, ownerHint)) return;
        if (command == backCommand) {
            goBack();
            return;
        }
        if (command == saveCommand) {
            save();
        }
    }

    private void goBack() {
        // parentPage takes precedence, so store is shown only when the form was opened without a
        // page.
        if (parentPage != null) {
            display.setCurrent(parentPage);
            return;
        }
        display.setCurrent(store);
    }

    private void save() {
        // Both values are trimmed before validation, so a name of only spaces counts as empty.
        name = nameField.getString().trim();
        url = urlField.getString().trim();

        if (isFolder) {
            if (name.equals("")) {
                Utils.showAlert(display, fx.dialogMessages[17], this);
                return;
            }
            if (store.containsFolder(name)) {
                Utils.showAlert(display, fx.dialogMessages[18], this);
                return;
            }
        } else {
            if (name.equals("")) {
                Utils.showAlert(display, fx.dialogMessages[19], this);
                return;
            }
            if (url.equals("")) {
                Utils.showAlert(display, fx.dialogMessages[20], this);
                return;
            }
        }

        // Links are updated through the index that Settings returns; a folder renamed under
        // entryId retitles its children.
        int idx = Settings.saveFavorite(entryId, name, url, folder, direct);
        if (!isFolder) {
            Utils.updateFavorite(idx, name, url, direct);
        } else {
            store.updateTitle(entryId, name);
        }

        // Only the store list is reloaded here, then its search text is set to this entry's
        // folder.
        if (parentPage == null) {
            store.reload();
            store.setSearchText(folder);
        }

        // The alert then leads to the same screen that Back would show.
        Utils.showAlert(display, fx.dialogMessages[22], parentPage != null ? parentPage : store);
    }

    public final void commandAction(Command command, Item item) {
        // The cast holds because copy and paste are only added to nameField and urlField.
        TextField textField = (TextField) item;
        // Item commands are told apart by priority: 3 is pasteCommand and 4 is copyCommand.
        if (command.getPriority() == 3) {
            // Paste hands this form and the target field to ItemListScreen and shows that screen.
            ItemListScreen itemListScreen = new ItemListScreen(display, this, textField);
            display.setCurrent(itemListScreen);
            return;
        }
        if (command.getPriority() == 4) {
            // Copy sends the trimmed text through the page's controller when editing from a page,
            // otherwise through the store. Both receive this form.
            String text = textField.getString().trim();
            if (parentPage != null) {
                parentPage.controller.copyToClipboard(text, this);
                return;
            }
            store.copyToClipboard(text, this);
        }
    }

    /**
     * Repeats the static initializer's call.
     */
    public static void staticClinitSuperClone() {
        MultiME.classLoaded("be");
    }

    public static void staticSuperCleaningRoutine() {
    }
}
