/*
 * Starts the program and handles its lifecycle callbacks. Class loading first registers the class
 * with MultiME and fills the static string tables that other code reads by index. The constructor
 * publishes the instance, loads settings, builds the BrowserController and starts a SplashScreen
 * on its own thread. startApp, pauseApp and destroyApp then work from the started and paused
 * flags, and exitApp reaches the running object through the static instance field.
 */
package unnamed;

import multime.FakeDisplay;
import multime.FakeMIDlet;
import multime.MultiME;

public class fx extends FakeMIDlet {
	private FakeDisplay display;
	/**
	 * Owns the views (currentView, backView, spareView) that startApp redraws and destroyApp
	 * drops.
	 */
	private BrowserController screenManager;
	/**
	 * Run on a separate thread by the constructor and cancelled by destroyApp.
	 */
	private SplashScreen startupLoader;
	/**
	 * Set by the first startApp call so that later calls know a view already exists to redraw.
	 */
	private boolean started = false;
	/**
	 * Set by pauseApp and cleared by the next startApp, which then returns without redrawing.
	 */
	private boolean paused;
	/**
	 * Assigned in the constructor and cleared by exitApp or staticSuperCleaningRoutine, so it is
	 * null before construction and after exit.
	 */
	public static fx instance;
	public static String[] initMessages;
	public static String[] passwordMessages;
	public static String[] menuLabels;
	public static String[] commonLabels;
	public static String[] parserMessages;
	public static String[] nextPageLabels;
	public static String[] dialogMessages;
	public static String[] editMessages;
	public static String[] downloadMessages;
	public static String[] rightsLabels;
	public static String[] fileMessages;
	/**
	 * Each row is a pair of key text and action text; the last six rows have an empty key.
	 */
	public static String[][] shortcutKeys;
	public static String[] favoriteLabels;
	public static String[] settingsOptions;

	static {
		// registers the class with MultiME and fills the string tables
		staticClinitSuperClone();
	}
	
	public fx() {
		// Published before anything else so code reached from the settings and screen setup below
		// can already find the running object.
		instance = this;
		this.display = FakeDisplay.getDisplay(this);
		// Settings are loaded before readValues and getSavedState are called, and before the
		// controller and splash screen are built.
		Settings.load();
		Utils.configValues = Settings.readValues();
		
		// True when no saved state comes back; the splash screen receives this flag.
		boolean bootstrapInfoMissing = Settings.getSavedState() == null;
		
		// The controller is created before the splash screen because the splash screen is given
		// it.
		screenManager = new BrowserController(display);
		startupLoader = new SplashScreen(display, screenManager, bootstrapInfoMissing);
		(new Thread(startupLoader)).start();
	}

	/**
	 * On the first call, with paused and started both false, only started becomes true. Any later
	 * call that does not follow a pause refreshes the current view and shows it again. A call that
	 * follows pauseApp only clears paused, so the screen is not redrawn on that resume.
	 */
	public final void startApp() {
		if (this.paused) {
			this.paused = false;
		} else {
			if (this.started) {
				screenManager.currentView.refreshAll();
				this.display.setCurrent(screenManager.currentView);
			}

			if (!this.started) {
				this.started = true;
			}

		}
	}

	public final void pauseApp() {
		this.paused = true;
	}

	/**
	 * Cancels the startup thread, then drops the view references held by the controller. This
	 * happens before screenManager itself is set to null, because those fields are reached through
	 * it. After this runs, startApp would dereference the null controller, so exitApp is the
	 * expected caller.
	 */
	public final void destroyApp(boolean flag) {
		startupLoader.cancel();
		if(screenManager.backView != null) {
			screenManager.backView = null;
		}
		if(screenManager.spareView != null) {
			screenManager.spareView = null;
		}
		// Cleared without a null check, unlike the two optional views above.
		screenManager.currentView = null;
		
		// Releases the shared static stream so it is not held past shutdown.
		MapData.sourceStream = null;
		
		screenManager = null;
	}
	
	/**
	 * Requires instance to be set, so it can only work once per construction. Teardown runs before
	 * notifyDestroyed, and the static reference is cleared last so that both calls can still reach
	 * the object through it.
	 */
	public static final void exitApp(boolean flag) {
		fx.instance.destroyApp(flag);
		fx.instance.notifyDestroyed();
		instance = null;
	}
	/**
	 * Called from the static initializer. The order of assignments matters: settingsOptions copies
	 * entries from editMessages, dialogMessages, downloadMessages and commonLabels, so those
	 * arrays must be filled before it.
	 */
	public static void staticClinitSuperClone() {
		MultiME.classLoaded("fx");
		initMessages = (new String[] {"Initialize network", "Initialize application", "Initialization successful"});
		passwordMessages = (new String[] {"Enter password", "", "initializing application", "Welcome, ZEPHYR is free.", "Please wait, Starting now", "SKYLARK", "Password error!"});
		menuLabels = (new String[] {"Menu", "No name", "Search", "Navigation", "eMail", "Music", "Hard disk", "Favorites", "ZEPHYR Discuss", "Recommend", "History", "Traffic account", "ZEPHYR", "Clear cache", "Connecting network...", "User", "Password", "Login", "Register", "Please recommend to your friends if you like. ZEPHYR shall go-ahead under your support!", "Phone number:", "Send", "Call", "Alert: ZEPHYR shall exit while run in some specific phones.", "Message contents:", "Selected image", "Active page", "File been linked", "Edit message", "Phone number(Devide by \',\'):", "Appended:", "Page info", "Page URL", "Unknown", "URL been linked:", "Image URL", "Free memory:", "Total memory:", "(#+*Open)", "\u2299Connection settings", "More help>>"});
		commonLabels = (new String[] {"Settings", "System", "Image", "Shortcuts", "Account", "Phone", "SMS", "MMS", "eMail", "View files", "Back end", "Rotate screen", "Tools", "Copy", "Selected contents", "Selected link", "Current screen", "Current page", "Clipboard", "Clear", "Visited history", "Traffic info", "Cache", "Input history", "Clear above items", "Clear Cookies", "Download", "Selected Item", "Save to network disk", "Save pages          ", "Zoom image", "Find", "Download manager", "Downloading status", "Navigation", "Reload", "Back", "Forward", "Add to favorites", "Top of page", "Bottom of page", "Switch windows", "Close window", "Open", "Homepage", "Enter URL", "My Zone", "Help", "RSS Subscribe", "Network disk", "Save to local", "Stop", "Select", "Upload", "Download", "Delete", "Delete all", "Chinese name", "Paste", "Image", "No image", "Thumbnail", "Low quality", "Normal quality", "High quality", "URL is empty.", "Multiple-screen", "URL is empty!", "Download can be start just by click URL", "Add to favorites", "No record, needn't update.", "Enter keyword please.", "Save successfully.", "Total Memory\uff1a", "My storage", "Has cut to:", "The content is empty", "Successful", "Copy failed, the content is too big"});
		parserMessages = (new String[] {"Parse finished", "Parsing elements...", "Multimedia data...", "Initializing data...", "Initialization finished", "Connecting network...", "Second sessions...", "Submitting data-", "Traditional Chinese", "Connecting network...", "Opening input flux...", "Parsing header info...", "Loading text-", "Loading image-", "Can't bootload the embedded browser in this phone.", "Can't bootload the embedded browser in this phone.", "Receiving data...", "Waiting for return...", "Redirecting again...", "Redirecting again...=>", "Document type...=>", "Opening file system, please wait...", "Bootloading the embedded browser, please wait...", "Receiving images...", "Error image.", "Processing...", "Process finished", "Redirecting after specific seconds...", "Redirecting...", "Reload after specific seconds ...", "Reloading...", "Connetion failed, Please check network settings!", "Receiving images-", "Loading images-", "Please check network settings."});
		nextPageLabels = (new String[] {">", "[>]", ">>", "[>>]", "[->>]", "Next", "Next page", "[Next]", "[Next page]", "Next", "[Next]", "Next page", "[Next page]", "Next page", "[Next page]", "Next", "[Next]", "Next page|", ">>Next page", ">>Next page|"});
		dialogMessages = (new String[] {"Attention", "Error>>", "Send successfully!", "Send failed!", "Send to", "Failed!Contents include invalid characters!", "URL is empty", "Large", "No name.", "Download confirm", "?", "Downloading status", "Delete", "Download list", "Name", "Folder name", "Modify bookmarks", "Folder is empty!", "Folder exists already!", "Name is empty!", "Address is empty!", "Name exists already!", "Save successfully.", "Receiving file lists...", "Get file lists failed\uff01", "Network disk", "No files!", "Prepared for uploading...", "Reading files failed", "Uploading", "View files", "Number is too short", "Try ZEPHYR! one of the best browsers to access wap and web sites for mobile phones. Get it free from http://wap.zephyr.example", "Mobile number is illegal", "No resource!", "(Multi-selected)", "[Image]", "Reset to default settings", "This shortcuts can't be modified!", "Play", "Pause", "Volume", "List", "Return", "Search", "Empty isn't permit!", "Navigation Sites", "Site name|Upper folder|URL`", "RMS memory is not enough,\u3000please carry out fragment reorganization.", "Enter keywords:", "Forum parameters", "Reset", "Submit", "Enter URL", "Selected URL"});
		editMessages = (new String[] {"Add new content", "Add", "Edit", "Paste to bottom", "Paste to top", "Input box can't be empty", "Clear", "Save", "Copy text"});
		downloadMessages = (new String[] {"Start", "Backend", "Download error", "Download stop", "Download finish", "Start new thread for download", "Please check if files exist already.", "Files already exist\uff0cPlease remove it if you want to download again.", "File already exist\uff0cplease remove it before download again.", "Downloading exists already.", "Add new file", "File error", "Response error:", "Download stop", "Redirecting...", "This file can't be removed", "Prepared to download", "Downloading by sessions...", "Downloading...", "Downloading..."});
		rightsLabels = (new String[] {"Read only", "Write only", "Hidden"});
		fileMessages = (new String[] {"Info", "Cut", "Rename", "Text", "Video", "Yes", "Yes", "Save", "Access denied. Maybe you need to signed or assign rights for it.", "Image type can\'t match or image size is too large.", "File doesn\'t exist.", "Open file failed.", "Open player failed.", "Can\'t create file.", "Can\'t remove (..)folder, it is a virtual folder.", "Can\'t remove the folder with contents.", "Remove folder", "Error while save files", "Info: ", "Position:", "Folder", "File", "Size:", "Rights:", "Update time:", "Can\'t visit file", "Can\'t create file", "Filename can\'t be empty", "Add to download lists, other files are been downloading...", "This file already exists in download manager!", "New file", "Enter name", "File type", "Delete file", "?", "Save file", "Attention\uff1a1. Jar/jad/rms files can be download for some phones.2. Filename include \"/,\\,?,#,:,$,*\" is not permit.", "Please choose aim folder to paste."});
		// Keys prefixed with "#+" are written as two-key combinations, for example "#+0" goes with
		// "Enter address".
		shortcutKeys = new String[][] {{"0", "Menu"}, {"1", "Top/Bottom of page"}, {"2", "Move"}, {"3", "Switch windows"}, {"4", "Previous page"}, {"5", "Confirm"}, {"6", "Next page"}, {"7", "Back"}, {"8", "Move down"}, {"9", "Forward"}, {"*", "Reload"}, {"#+0", "Enter address"}, {"#+1", "Navigation sites"}, {"#+2", "Favorites"}, {"#+3", "Background"}, {"#+4", "Rotate screen"}, {"#+5", "Search"}, {"#+6", "Add to favorites"}, {"#+7", "System"}, {"#+8", "Image"}, {"#+9", "Copy"}, {"#+*", "Open rolling message"}, {"#+#", "Switch toolbar"}, {"", "Slides on"}, {"", "Slides down"}, {"", "Page info"}, {"", "Clear cache"}, {"", "Download"}, {"", "Homepage"}};
		favoriteLabels = (new String[] {"Add", "Favorite", "Folder", "Edit", "Delete", "Delete all", "Move up", "Move down", "Move to folder", "Sync", "Return", "Root folder", "Select folder", "Favorites", "Edit favorite", "Confirm", "Remove all. Do you wish to continue?"});
		// Entries taken from other tables resolve as follows: editMessages[7] gives "Save",
		// dialogMessages[37] gives "Reset to default settings" and downloadMessages[0] gives
		// "Start". commonLabels[59] through [64] give "Image", "No image", "Thumbnail", "Low
		// quality", "Normal quality" and "High quality". Shifting any of those source arrays
		// changes these labels silently. Moving this line above them would throw during class
		// initialization, since the arrays would still be null.
		settingsOptions = (new String[] {editMessages[7], "Back", "Optimize memory", dialogMessages[37], downloadMessages[0], "Exit", "Advanced settings", "Confirm", "Cancel", "Cache", "Cookie", "Type connect to network", "JavaScript", commonLabels[59], "Font size", "Load content by session", "", "Self-define Dispatch Server IP", "Width of scrollbar", "Scroll smoothly", "The maxinum download traffic of gateway(kb)", "Close traffic account", "Time Zone", "Rotating screen", "Security", "Password:", "Skin", "Taskbar hidden", "Full screen", "Login password saving", "Login auto", "directly", "Display", "Backlight radiance[1-100]", "Browser type", "UA type", "Network connection", "Small Screen Render", "Background", "Background color define", "Line space", "Pre-loading", "Use Compression", "Download type", "System", "cmwap", "cmnet", "Loading by two sessions", "Small", "Medium", "Large", commonLabels[60], commonLabels[61], commonLabels[62], commonLabels[63], commonLabels[64], "Whole", "On", "On", "", "", "", "Save login password", "", "Close", "Text only", "Text and image", "Display backlight", "Max memory can be used ", "Taskbar hidden", "Resumable break downloading", "Bootloading the embedded browser", "Don\'t send UA", "Standard type", "Special type 1", "Special type 2", "", commonLabels[63], "Light color", "Lavender", "Black", "Orange yellow", "Cyan", "Clockwise", "anti-clockwise", "None", commonLabels[63], "Light green", "Shallow purple", "Black", "Use password protect", "", "Start!", "", "Do you want to reset to default settings?", "Restore settings", "Successfully!", "Failed:", "", "Scrollbar can\'t larger than screen width!", "Password is empty!", "Memory exceed!", "The value of cache must be between 0 and 9!", "Restore!", "Reorganizing now, please don\'t exit!", "reorganizing...", "Finish!"});
	}

	/**
	 * Clears only the instance reference; the string tables stay filled.
	 */
	public static void staticSuperCleaningRoutine() {
		instance = null;
	}

}
