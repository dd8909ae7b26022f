/*
 * Acts as the application's entry object. On its first start it gets the display, builds a
 * MenuView, initialises settings, then creates the shared BrowserCanvas and starts it with one
 * stored boolean. Later starts after a pause only choose which screen to show again, while
 * pauseApp and destroyApp pass suspend and close on to the canvas. The paused flag links pauseApp
 * to the next startApp call. UI text sits in public static string arrays, and two static hooks let
 * MultiME reset or release the class's static state on reload or unload.
 */
package unnamed;

import multime.FakeDisplay;
import multime.FakeMIDlet;
import multime.MultiME;

public class WebClient extends FakeMIDlet {
    static { MultiME.classLoaded( "WebClient" ); }

    /**
     * Set to false at the top of the first startApp, before any setup that can throw, so setup
     * runs at most once per instance even when it fails part way.
     */
    private boolean firstStart = true;
    /**
     * Set by pauseApp and cleared at the end of every startApp; only while it is true does
     * startApp choose a screen to show again.
     */
    private boolean paused;

    /**
     * Obtained in the first startApp and reused by the resume branch and the error handler to set
     * the current screen.
     */
    public FakeDisplay display;
    public MenuView menuView;
    /**
     * Static, so one canvas is shared across instances; it stays null until the first startApp
     * gets past building it, which is why pauseApp and destroyApp test for null first.
     */
    public static BrowserCanvas mainScreen = null;

    /**
     * When true at resume, startApp keeps the display's current screen instead of bringing the
     * menu view back.
     */
    public boolean showMenu = false;
    /**
     * Copied in the first startApp from the same stored boolean that is passed to
     * mainScreen.start.
     */
    public boolean networkReady = false;

    /**
     * Holds the most recently constructed WebClient; staticSuperCleaningRoutine sets it back to
     * null.
     */
    public static WebClient instance;

    /**
     * Entries are plain array positions, e.g. menuItems[5] is "Exit". Some texts repeat at
     * different positions, such as "Forward" at 15 and 21, so deleting or reordering an entry
     * shifts every later index.
     */
    public static String menuItems[] = {"Open", "Navigation", "Tools", "Phone", "Settings", "Exit", "Start Page", "Enter Address", "Quick Search", "Bookmarks", "Search", "UZone", "Help", "Reload", "Back", "Forward", "Save As", "General Settings", "Display", "Network", "Browser", "Forward", "Back", "Window", "Next", "Prev", "New Window", "Close Current ", "Open in background", "New Window", "Open", "Add Bookmark", "Reload", "Send SMS", "Personal Settings", "Copy", "Selected Text", "Selected Link", "Current Screen", "File Explorer", "File", "Download Manager", "Save As…", "Shortcuts", "Restore", "Clear", "Find", "Image Zoom", "Whole Page", "Save To NetDisk", "Call", "Skin", "Switch", "Screen Rotate", "Network Checking", "Minimize", "Close Others", "Save Image", "Close Current ", "History", "Context Menu", "Font Size", "Large", "Medium", "Small"};

    public static String softKeyLabels[] = {"Menu", "Cancel", "Save", "Forward", "Back", "Ok", "Cancel", "Return", "Switch", "Select"};

    public static String inputLabels[] = {"OK", "Return", "Clear", "Paste", "Input History"};

    /**
     * Index 2 holds the same text as index 1, so both positions show the same message.
     */
    public static String loadingMessages[] = {"Connecting ", "Loading Data ", "Loading Data ", "Loading Finished", "Re-Layout ", "Loading Images ", "Connecting[2] ", "Connectioning Failed ", "Sending Request ", "Processing[WAP] ", "Loading Data[WAP] ", "Reload ", "Waiting ", "Load...", "Loading cached page "};

    /**
     * Positions 1 to 3 are empty strings, which keeps the out-of-memory text at index 4 and the
     * storage text at index 5.
     */
    public static String errorMessages[] = {"Runtime Exception", "", "", "", "Out of memory,Please clear cache or close useless window.", "Lack of RMS space"};

    public static String pageErrorMessages[] = {"Open page error!", "Error code:", " *Please check the network configuration is correct", " *Please check the URL entered is correct", " *This site may be temporarily unavailable or too busy, please try again later", "Please try the following steps:", "Back", "Refresh", "Start Page", "Search", "SKYLARK error"};

    /**
     * The empty string at 21 and the five at 45 to 49 fill those positions, keeping the array at
     * 50 entries with every later index fixed.
     */
    public static String settingsLabels[] = {"Font Size", "Small", "Medium", "Large", "Image Quality", "No Image", "Micro", "Low", "Normal", "High", "Network", "WAP Proxy", "Direct", "Cache Page Numbers", "Page Subsection", "Download Type", "Built-In Browser", "File Transfer Resuming", "Pre-load Type", "Close", "Open", "", "Smooth Scrolling", "Full Screen", "General Settings", "Save Ok", "Twi-Request", "Save Login Info", "Auto-Login", "Browser Type", "User-Agent", "WAP access via server", "Browser", "Page Optimize", "Content-Folding", "Off", "Empty", "User-Agent", "Shadow Connection", "BackLight Setting", "Rotate Setting", "Left", "Right", "Scroll Width", "Close", "", "", "", "", ""};

    /**
     * Positions 14 to 17 are empty. The long install notice and the recommend text each appear
     * twice at different positions, so editing one copy leaves the other unchanged.
     */
    public static String dialogLabels[] = {"Button", "Reset", "Please Enter Address", "Search", "Wap Site", "Please Select", "Network Test Completed", "Network Test Failure ", "Please restart your SKYLARK.", "Bookmarks", "History", "More", "Empty", "Tip: less storage space, please clean-up storage data!", "", "", "", "", "It will open built-in browser to install the application,then close browser when install complete.Please press \"OK\" to continue.", "Untitled", "Please Enter Keywords", "Stat", "Image", "Phone Numbers", "Body", "Send", "Recommend To Friend", "SKYLARK browser,let your handset become the computer!You can surf the WWW/WAP websites faster,download the music,pictures,videos etc,you can send and receive email free.Get it from wap.skylark.example.", "Send SMS", "Tips", "Confirm to exit?", " Pixels", "Tips", "Copy Failed", "No Content!", "Clipboard", "Ok", "Edit", "Delete", "Delete All", "Return", "Register", "Page Information", "URL", "Link", "Image", "Free Memory", "Total Memory", "Operate Successfully!", "Confirm to do?", "Operate Failed", "Browse...", "No Items!", "Page URL: ", "Image URL: ", "Link URL: ", "Title", "Image Total", "Object Total", "JAVA HEAP Size", "Free Memory", "Upload", "Download", "Cache", "Input History", "Browse History", "Traffic", "Cookies", "Clear Ok!", "Edit", "Error", "Search Engine", "Windows have exceeded maximum number! ", "It will open built-in browser to install the application,then close browser when install complete.Please press \"OK\" to continue.", "SKYLARK browser,let your handset become the computer!You can surf the WWW/WAP websites faster,download the music,pictures,videos etc,you can send and receive email free.Get it from wap.skylark.example.", "Orgin Image", "Fit to Screen", "File Name", "Install", "Open", "Save", "Cancel", ": Call the phone built-in browser to download and install (for jad/jar files)", ": Call the phone built-in browser to download and open the file", ": Download the file and save it to your phone by SKYLARK", "Tips", ": SKYLARK will be closed and simultaneity the phone built-in browser will be actived to download the file,then automatic install it(only for jar/jad files)", ": SKYLARK will be closed and simultaneity the phone built-in browser will be actived to download the file", "Preview: You can directly view the file contents", ": Not recommended choice for advanced users", "(Recommended)", "(Not recommended)"};

    public static String bookmarkLabels[] = {"Bookmark", "Menu", "Return", "Open", "New", "Add Bookmark", "Add Folder", "Manage", "Edit", "Move Up", "Move Down", "Move To", "Sync", "Delete", "Delete All", "Export", "Import", "Add Bookmark", "Add Folder", "Title", "Path", "Save", "Edit Bookmark", "Edit Folder", "OK", "Confirm to delete?", "Folder", "/", "Confirm  to remove all?", "Content incomplete, please fill out to continue!", "", "Open in background", "Bookmark of the same name already exist,override the original bookmark?"};

    public static String restoreLabels[] = {"Restore", "Empty", "Cannot to modify!", "Save Ok!"};

    public static String omaLabels[] = {"OMA Download", "Download by oma?", "Type", "Name", "Size", "Vendor", "ObjectURI", "InstallNotifyURI", "NextURI", "InstallParam", "OMA Error"};

    public static String fileExplorerLabels[] = {"File Explorer", "Return", "Menu", "Open", "Delete", "Copy", "Paste", "Rename", "Operation", "Property", "Path", "Size", "Motified Time", "Readable", "Writable", "Hide", "Name", "Copy successfully,Please choice folder to paste.", "Please copy first!", "Choice folder", "Exit", "Select", "File operate failed!", "Download", "FileName", "Please Enter the FlieName.", "Path", "Please Select the Path.", "Download", "*Please check the filename!", " >Too long or contain improper symbols.", "The file has already existed!You can modify the filename to save it.", "Operate failed.", "Please try to modify the file permissions.", "*Or try another path."};

    public static String downloadLabels[] ={"Switch", "Exit", "Download Manager", "Stop", "Resume", "Restart", "Delete Task", "Waiting", "Cancel", "Finished", "Error", "Delete Source File", "Task", "Finished", "Wating", "Task Detail", "Target Path", "Size", "Downloaded", "Speed", "File Explorer", "File Transfer Resuming", "Delete All", "Create file failed", "Uploading..", "No enough free disk-space", "Remain", "New Task", "Downloading", "Downloaded"};

    /**
     * Index 0 holds "Skin" and the four names follow at 1 to 4.
     */
    public static String skinNames[] = {"Skin", "Black", "Pink", "Classic", "Night"};

    public static String startupMessages[] = {"Initialize", " SKYLARK ", " Configuration", " Dynamic Data", " Checking", " Upgrading", " Loading finished", " Cancel", " Network Test", " Welcome to SKYLARK ", " Initializing ", " Network Test Complete", "", "Multi-windows browse supported", "Faster speed at cheaper cost", "Powerful download management", "Easy-to-use shortcuts provided", " Network failure", "", "", "", "", "Click here to open startpage"};

    public static String contextMenuLabels[] = {"Go to", "Open in new window", "Insert symbol", "Clear", "Return", "Delete"};
    /**
     * The first call does all setup in a fixed order: display, menu view, settings, flags, an
     * optional pause, then the canvas. Any call that follows a pauseApp restores a screen, and
     * every call ends by clearing paused.
     */
    protected void startApp() {
        if (firstStart) {
            firstStart = false;
			try {
				// The display is fetched first because both the error handler and the resume
				// branch call setCurrent on it.
				display = FakeDisplay.getDisplay(this);
				// MenuView is built before SettingsUtil.init, so its constructor runs before any
				// stored value is read; its loading and ready flags are set from that value only
				// afterwards.
				menuView = new MenuView(this);


				SettingsUtil.init(this);
				// The flag is read only after SettingsUtil.init(this) has run. The same value
				// drives the menu view state, networkReady and mainScreen.start.
				boolean netCheck = SettingsUtil.loadBoolean(BrowserCanvas.NIGHT_MODE_KEY);
				// Worked example: a stored true gives loading = true, networkReady = true and
				// ready = false, then a 500 ms sleep and start(true). A stored false gives ready =
				// true, no sleep and start(false).
				this.menuView.loading = netCheck;
				this.networkReady = netCheck;
				// ready is the inverse of the stored network-check flag. When a check is
				// requested, the menu view starts not ready and loading is set. When
				// no check is requested, it starts already ready.
				this.menuView.ready = !this.menuView.loading;
				// The status is set only once loading and ready hold their startup values.
				this.menuView.setStatus(1);


				try {
					// The 500 ms pause happens only when a network check was requested, that is,
					// when ready was just set to false. An interrupt or any other exception
					// from the sleep is ignored and startup carries on.
					if (!this.menuView.ready)
						Thread.sleep(500);
				}
				catch (Exception e) {
				}

				// mainScreen is created only after the menu view has been built, had its
				// flags set and had its status set.
				mainScreen = new BrowserCanvas(this);
				// The canvas receives the same boolean that set the menu view flags, so both work
				// from a single reading of the setting.
				mainScreen.start(netCheck);
			} catch (Throwable internalError) {
				display.setCurrent(mainScreen);
			}
        }
        // On the very first start paused is still false, so this branch runs only when a pauseApp
        // call came in between.
        if (paused) {
            // While the menu is showing, or when there is no menu view, the display keeps
            // whatever it currently shows. If nothing is current, it falls back to mainScreen.
            // Otherwise the menu view is brought back.
            if ( showMenu || (menuView == null) ) {
                // Setting the current screen to itself shows it again after the pause without
                // changing which screen is active.
                if ( display.getCurrent() != null )
                    display.setCurrent( display.getCurrent() );
                else
                    display.setCurrent( mainScreen );
            } else {
                if (menuView != null)
                    display.setCurrent(menuView);
            }
        }
        // Cleared on every call, so a start that follows no pause leaves the screens as they are.
        paused = false;
    }

    /**
     * Only records the pause and suspends the canvas; which screen to show is decided on the next
     * startApp.
     */
    protected void pauseApp() {
        paused = true;
        if (mainScreen != null) {
            mainScreen.suspend();
        }
    }

    protected void destroyApp(boolean unconditional) {
		// The unconditional flag is ignored, and closing is always delegated to mainScreen, when
		// start-up got as far as building it.
		if (mainScreen != null) {
			mainScreen.close();
		}
    }

    public WebClient() {
        // Each construction overwrites the static reference, so when two objects exist the later
        // one is the one reachable through instance.
        instance = this;
    }

    // Re-runs the static initialisation when MultiME reloads the class
    public static void staticClinitSuperClone() {
        // Repeats the static block's call with the same name, so a reload is reported the same way
        // as the first load.
        MultiME.classLoaded( "WebClient" );
        // Resetting to null makes the reloaded class behave as though no canvas had been built;
        // instance is not touched by this method.
        mainScreen = null;
        // Each array here is rebuilt with the same entries as its declaration. A text changed in a
        // declaration but not here reverts after a reload. Because the arrays are public and not
        // final, rebuilding also replaces any elements changed at run time with the declared text.
        menuItems = new String[]{"Open", "Navigation", "Tools", "Phone", "Settings", "Exit", "Start Page", "Enter Address", "Quick Search", "Bookmarks", "Search", "UZone", "Help", "Reload", "Back", "Forward", "Save As", "General Settings", "Display", "Network", "Browser", "Forward", "Back", "Window", "Next", "Prev", "New Window", "Close Current ", "Open in background", "New Window", "Open", "Add Bookmark", "Reload", "Send SMS", "Personal Settings", "Copy", "Selected Text", "Selected Link", "Current Screen", "File Explorer", "File", "Download Manager", "Save As…", "Shortcuts", "Restore", "Clear", "Find", "Image Zoom", "Whole Page", "Save To NetDisk", "Call", "Skin", "Switch", "Screen Rotate", "Network Checking", "Minimize", "Close Others", "Save Image", "Close Current ", "History", "Context Menu", "Font Size", "Large", "Medium", "Small"};
        softKeyLabels = new String[]{"Menu", "Cancel", "Save", "Forward", "Back", "Ok", "Cancel", "Return", "Switch", "Select"};
        inputLabels = new String[]{"OK", "Return", "Clear", "Paste", "Input History"};
        loadingMessages = new String[]{"Connecting ", "Loading Data ", "Loading Data ", "Loading Finished", "Re-Layout ", "Loading Images ", "Connecting[2] ", "Connectioning Failed ", "Sending Request ", "Processing[WAP] ", "Loading Data[WAP] ", "Reload ", "Waiting ", "Load...", "Loading cached page "};
        errorMessages = new String[]{"Runtime Exception", "", "", "", "Out of memory,Please clear cache or close useless window.", "Lack of RMS space"};
        pageErrorMessages = new String[]{"Open page error!", "Error code:", " *Please check the network configuration is correct", " *Please check the URL entered is correct", " *This site may be temporarily unavailable or too busy, please try again later", "Please try the following steps:", "Back", "Refresh", "Start Page", "Search", "SKYLARK error"};
        settingsLabels = new String[]{"Font Size", "Small", "Medium", "Large", "Image Quality", "No Image", "Micro", "Low", "Normal", "High", "Network", "WAP Proxy", "Direct", "Cache Page Numbers", "Page Subsection", "Download Type", "Built-In Browser", "File Transfer Resuming", "Pre-load Type", "Close", "Open", "", "Smooth Scrolling", "Full Screen", "General Settings", "Save Ok", "Twi-Request", "Save Login Info", "Auto-Login", "Browser Type", "User-Agent", "WAP access via server", "Browser", "Page Optimize", "Content-Folding", "Off", "Empty", "User-Agent", "Shadow Connection", "BackLight Setting", "Rotate Setting", "Left", "Right", "Scroll Width", "Close", "", "", "", "", ""};
        dialogLabels = new String[]{"Button", "Reset", "Please Enter Address", "Search", "Wap Site", "Please Select", "Network Test Completed", "Network Test Failure ", "Please restart your SKYLARK.", "Bookmarks", "History", "More", "Empty", "Tip: less storage space, please clean-up storage data!", "", "", "", "", "It will open built-in browser to install the application,then close browser when install complete.Please press \"OK\" to continue.", "Untitled", "Please Enter Keywords", "Stat", "Image", "Phone Numbers", "Body", "Send", "Recommend To Friend", "SKYLARK browser,let your handset become the computer!You can surf the WWW/WAP websites faster,download the music,pictures,videos etc,you can send and receive email free.Get it from wap.skylark.example.", "Send SMS", "Tips", "Confirm to exit?", " Pixels", "Tips", "Copy Failed", "No Content!", "Clipboard", "Ok", "Edit", "Delete", "Delete All", "Return", "Register", "Page Information", "URL", "Link", "Image", "Free Memory", "Total Memory", "Operate Successfully!", "Confirm to do?", "Operate Failed", "Browse...", "No Items!", "Page URL: ", "Image URL: ", "Link URL: ", "Title", "Image Total", "Object Total", "JAVA HEAP Size", "Free Memory", "Upload", "Download", "Cache", "Input History", "Browse History", "Traffic", "Cookies", "Clear Ok!", "Edit", "Error", "Search Engine", "Windows have exceeded maximum number! ", "It will open built-in browser to install the application,then close browser when install complete.Please press \"OK\" to continue.", "SKYLARK browser,let your handset become the computer!You can surf the WWW/WAP websites faster,download the music,pictures,videos etc,you can send and receive email free.Get it from wap.skylark.example.", "Orgin Image", "Fit to Screen", "File Name", "Install", "Open", "Save", "Cancel", ": Call the phone built-in browser to download and install (for jad/jar files)", ": Call the phone built-in browser to download and open the file", ": Download the file and save it to your phone by SKYLARK", "Tips", ": SKYLARK will be closed and simultaneity the phone built-in browser will be actived to download the file,then automatic install it(only for jar/jad files)", ": SKYLARK will be closed and simultaneity the phone built-in browser will be actived to download the file", "Preview: You can directly view the file contents", ": Not recommended choice for advanced users", "(Recommended)", "(Not recommended)"};
        bookmarkLabels = new String[]{"Bookmark", "Menu", "Return", "Open", "New", "Add Bookmark", "Add Folder", "Manage", "Edit", "Move Up", "Move Down", "Move To", "Sync", "Delete", "Delete All", "Export", "Import", "Add Bookmark", "Add Folder", "Title", "Path", "Save", "Edit Bookmark", "Edit Folder", "OK", "Confirm to delete?", "Folder", "/", "Confirm  to remove all?", "Content incomplete, please fill out to continue!", "", "Open in background", "Bookmark of the same name already exist,override the original bookmark?"};
        restoreLabels = new String[]{"Restore", "Empty", "Cannot to modify!", "Save Ok!"};
        omaLabels = new String[]{"OMA Download", "Download by oma?", "Type", "Name", "Size", "Vendor", "ObjectURI", "InstallNotifyURI", "NextURI", "InstallParam", "OMA Error"};
        fileExplorerLabels = new String[]{"File Explorer", "Return", "Menu", "Open", "Delete", "Copy", "Paste", "Rename", "Operation", "Property", "Path", "Size", "Motified Time", "Readable", "Writable", "Hide", "Name", "Copy successfully,Please choice folder to paste.", "Please copy first!", "Choice folder", "Exit", "Select", "File operate failed!", "Download", "FileName", "Please Enter the FlieName.", "Path", "Please Select the Path.", "Download", "*Please check the filename!", " >Too long or contain improper symbols.", "The file has already existed!You can modify the filename to save it.", "Operate failed.", "Please try to modify the file permissions.", "*Or try another path."};
        downloadLabels = new String[]{"Switch", "Exit", "Download Manager", "Stop", "Resume", "Restart", "Delete Task", "Waiting", "Cancel", "Finished", "Error", "Delete Source File", "Task", "Finished", "Wating", "Task Detail", "Target Path", "Size", "Downloaded", "Speed", "File Explorer", "File Transfer Resuming", "Delete All", "Create file failed", "Uploading..", "No enough free disk-space", "Remain", "New Task", "Downloading", "Downloaded"};
        skinNames = new String[]{"Skin", "Black", "Pink", "Classic", "Night"};
        startupMessages = new String[]{"Initialize", " SKYLARK ", " Configuration", " Dynamic Data", " Checking", " Upgrading", " Loading finished", " Cancel", " Network Test", " Welcome to SKYLARK ", " Initializing ", " Network Test Complete", "", "Multi-windows browse supported", "Faster speed at cheaper cost", "Powerful download management", "Easy-to-use shortcuts provided", " Network failure", "", "", "", "", "Click here to open startpage"};
        contextMenuLabels = new String[]{"Go to", "Open in new window", "Insert symbol", "Clear", "Return", "Delete"};
    }

    // Releases static references when MultiME unloads the class
    public static void staticSuperCleaningRoutine() {
        // Only the two object references are cleared and the string arrays keep their contents. A
        // later instance rebuilds mainScreen only through its own first startApp.
        mainScreen = null;
        instance = null;
    }
}
