/*
 * Starts the app: on the first start it builds the display, a menu view and a main canvas, reads a
 * channel id and the saved night-mode flag, and reports progress through menu view status codes 1
 * to 3. It then either tries to open a page or restores the saved session. Pausing sets a flag and
 * suspends the main view. A later start that finds that flag, with forceStart set or no menu view,
 * shows the main view directly; otherwise the menu view is shown. The UI text sits in static
 * arrays that staticClinitSuperClone rebuilds, while staticSuperCleaningRoutine clears only the
 * shared view and channel state.
 */
package unnamed;

import java.io.InputStream;

import multime.FakeDisplay;
import multime.FakeMIDlet;
import multime.MultiME;

//This class is a MIDlet class
public class by extends FakeMIDlet {
	static {
		// Reports the class load to MultiME once per class initialization; staticClinitSuperClone
		// repeats the same call when static state is rebuilt.
		MultiME.classLoaded("by");
	}

	/**
	 * Set by pauseApp and cleared only in the resume branch of startApp; while it is true, the
	 * next startApp can go straight to the main view.
	 */
	private boolean paused;
	/**
	 * Guards the one-time start-up, so later startApp calls, such as those after a pause, do not
	 * rebuild the views.
	 */
	private boolean needsInit = true;
	/**
	 * When true, a start after a pause shows the main view even though a menu view exists.
	 */
	public boolean forceStart = false;
	/**
	 * Copied from the saved night-mode setting during start-up; nothing else in this class reads
	 * it.
	 */
	public boolean nightMode = false;
	
	/**
	 * Shared through the class and null until start-up reaches the canvas constructor, which is
	 * why pauseApp and destroyApp test it first.
	 */
	public static BrowserCanvas mainView = null;
	public MenuView menuView;
	public FakeDisplay display;
	/**
	 * Set from readProperty("m_ch") in startApp; null when neither the app property nor the
	 * bundled resource supplies it.
	 */
	public static String channelId = null;
	/**
	 * Result of SettingsUtil.isChannelValid on channelId, computed before SettingsUtil.init runs.
	 */
	public static boolean channelValid = false;
		
	/**
	 * Several texts repeat ("Open", "Reload", "New Window", "Settings"), so an entry is identified
	 * by its index rather than its text. staticClinitSuperClone builds the same list from its own
	 * literal, so any change must be made in both places.
	 */
	public static String[] mainMenuLabels = {
		"Open","Navigation","Tools","Phone","Settings","Exit",
		"Start Page","Enter Address","Quick Search","Bookmarks","Search","UZone","Help","Reload","Back","Forward","Save As",
		"Settings","Appearance","Network","Browser","Forward","Back","Window","Next","Prev","New Window","Close Current",
		"Background","New Window","Open","Add Bookmark","Reload","Send SMS",
		"Personal Settings","Copy","Text","Link","Screen",
		"File Explorer","File","Download Manager","Save As\u2026",
		"Shortcuts","Restore","Clear","Find","Image Zoom","Page Content","Save To NetDisk","Call","Darknight/Normal","Window Switch","Screen Rotate",
                "Network Checking", "Minimize", "Close Others",
	};
	
	/**
	 * "Cancel" sits at both index 1 and index 6.
	 */
	public static String[] commandLabels = {
		"Menu","Cancel","Save","Forward","Back","Ok","Cancel","Return","Switch"
	};

	public static String[] editLabels = {
		"OK", "Cancel", "Clear", "Paste", "Previous Addresses"
	};

	/**
	 * Several entries keep a trailing space as part of their text.
	 */
	public static String[] progressMessages = {
		"Connecting ","Processing ","Loading Data","Loading Completed","Re-Layout ",
                "Loading Images ", "Connecting[2] ", "Connection Failed ", "Sending Request ", "Processing[WAP] ", "Loading Data[WAP] ", "Reload ", "Waiting "
	};
	
	/**
	 * Six messages; the three connection-failure texts differ only in their bracketed tag.
	 */
	public static String[] errorMessages = {
		"Runtime Exception", "Connection failed[Common],Please check network configuration.", "Connection failed[Dispatch],Please check network configuration.",
                "Connection failed[foxyserver],Please check network configuration.",
                "Out of memory,Please clear cache or close useless window.", "Lack of RMS space"
	};

	/**
	 * Repeated texts such as "No" (indices 19 and 36) and "User-Agent" (30 and 37) are told apart
	 * only by index; "Scrollbar Width" uses a non-breaking space.
	 */
	public static String[] settingsLabels = {
		"Font Size", "Small", "Medium", "Large", "Image Quality", "No-Image", "Micro", "Low", "Normal", "High",
		"Network", "WAP Proxy", "Direct", "Cache Page Numbers", "Page Segmentation", "Download Type", "Built-In Browser", "File Transfer Resuming",
		"Pre-Load", "No", "Text", "Text&Image",	"Smooth Scroll", "Full Screen", "Settings", "Done", "Twi-Request", "Save Login Info", "Auto-Login", "Browser Type",
		"User-Agent", "Transcode via server(WAP)", "Browser", "Page Optimization", "Content Folding", "Not Use", "No", "User-Agent", "Shadow Connection", "BackLight Delay",
                "Rotate Setting", "Rotate Left", "Rotate Right", "Scrollbar\u00a0Width", "Close",
	};

	/**
	 * Each hex marker gives the index of the first entry on its row; for example, row 0x1E starts
	 * at index 30 with "Confirm to exit?". Indices 11 to 17 hold empty strings, and the array ends
	 * at index 75 with "Original Image", 76 entries in all.
	 */
	public static String[] uiStrings = {
		/* 0x00 */ "Button", "Reset", "Please Enter Address", "Search", "Wap Site", "Web Site", "Network Test Completed", "Network Test Failed ", "Network initialization error,please restart Surfer.", "Bookmarks",
		/* 0x0A */ "History", "", "", "", "", "", "", "", "The build-in browser will be activated to finish download and as a result Surfer6 will be closed. Click OK to continue.", "Untitled",
		/* 0x14 */ "Please Enter Keywords", "Stat", "Image", "Phone Numbers", "Body", "Send", "Recommend To Friend", "Surfer browser,let your handset become the computer!You can surf the WWW/WAP websites faster,download the music,pictures,videos etc,you can send and receive email free.Get it from wap.surfer.example.", "Send SMS", "Tips",
		/* 0x1E */ "Confirm to exit?", "Pixels", "Tips", "Copy Failed", "No Content!", "Clipboard", "Ok", "Edit", "Delete", "Delete All",
		/* 0x28 */ "Return", "Register", "Page Information", "URL", "Link", "Image", "Free Memory", "Total Memory", "Operation  Succeeded!",
		/* 0x31 */ "Confirm to do?", "Operation Failed", "Browse...",
		/* 0x34 */ "No Items!", "URL", "Image URL", "Link URL",	"Title", "Image Numbers", "Object Numbers", "JAVA HEAP Size", "Free Memory",
		/* 0x3D */ "Upload","Download", "Cache", "Previous Addresses", "History", "Traffic", "COOKIES", "Clear Done!", "Edit", "Error",
		/* 0x47 */ "Search Engine", "Windows Allowed ", "The build-in browser will be activated to finish download and as a result Surfer6 will be closed. Click OK to continue.",
                "Surfer browser,let your handset become the computer!You can surf the WWW/WAP websites faster,download the music,pictures,videos etc,you can send and receive email free.Get it from wap.surfer.example.",
                "Original Image",
	};

	/**
	 * "Bookmark", "Title" and "Sync" each appear twice, so positions, not texts, distinguish them.
	 */
	public static String[] bookmarkLabels = {
		"Bookmark","Menu","Return","Open","New","Bookmark",
		"Directory","Manage","Edit","Move Up",
		"Move Down","Move To","Sync","Delete","Delete All","Export",
		"Import","Add Bookmark","Add Directory","Title",
		"Address","Save","Edit Bookmark","Edit Folder","OK","Delete bookmark?","Title",
		"/","Delete all bookmarks?","Content is incomplete, please fill out to continue!",
		"Sync","Open In Background"
	};

        public static String[] dataLabels = {
            "Restore", "Empty", "Cann't be modified!", "Done!"
        };

        public static String[] updateLabels = {
            "Check For Update", "Message:", "Update Content:", "Update Package URL:"
        };

        public static String[] omaLabels = {
            "OMA Download", "Download by oma?", "Type", "Name", "Size", "Vendor", "ObjectURI", "InstallNotifyURI", "NextURI", "InstallParam", "OMA Error"
        };

        public static String[] fileExplorerLabels = {
            "File Explorer", "Return", "Menu", "Open", "Delete", "Copy", "Paste", "Rename", "Operation", "Property", "Path", "Size", "Modified Time",
            "Readable", "Writable", "Hide", "Name", "Copy succeeded. Please select a directory to store.", "Please copy first!",
            "Select", "Exit", "Select", "File Operation failed!"
        };
        
	/**
	 * "Waiting" appears at indices 7 and 14.
	 */
	public static String[] downloadLabels = {
		"Switch", "Exit", "Download Manager", "Stop", "Resume", "Restart",
		"Delete", "Waiting", "Cancel", "Completed",
		"Error", "Delete Source File", "Task:",
		"Completed:", "Waiting", "Information",
		"Target Path", "Size", "Downloaded",
		"Speed:", "File Explorer", "File Transfer Resuming", "Delete All",
		"File creation failed", "Uploading..",
		"Lack of disk space", "Remain"
	};

        /**
         * Index 0 is the heading "Skin", followed by six skin names.
         */
        public static String[] skinNames = {
            "Skin", "Classic", "Simple", "Desert Yellow", "China Red", "Grass Green", "Dark Night"
        };

        /**
         * Most entries begin with a space that is part of the stored text.
         */
        public static String[] initLabels = {
            "Initialize", " Surfer ", " Configuration", " Dynamic Data", " Checking", " Upgrading", " Loading finieshed", " Cancel", " Network Test", " Welcome to Surfer ", " Initializing ", " Network Test Completed"
        };
        
	//override
	protected void startApp() {
		// needsInit is cleared before any work, so a start-up that throws part-way is not retried
		// on a later startApp.
		if (needsInit) {
			needsInit = false;
                        try {
                                this.display = FakeDisplay.getDisplay(this);
                                this.menuView = new MenuView(this);
                                // The channel id must be read here, before isChannelValid checks
                                // it on the next line.
                                channelId = this.readProperty("m_ch");
                                channelValid = SettingsUtil.isChannelValid(channelId);
                                // isChannelValid runs before init, while the night-mode flag below
                                // is loaded only after init.
                                SettingsUtil.init(this);
                                boolean night = SettingsUtil.loadBoolean(BrowserCanvas.NIGHT_MODE_KEY);
                                boolean loading = night;
                                // Night mode drives the menu view's loading flag, and ready is set
                                // to its inverse, so with night mode on the menu view starts out
                                // not ready.
                                this.nightMode = loading;
                                this.menuView.loading = loading;
                                this.menuView.ready = !this.menuView.loading;
                                // Status codes 1, 2 and 3 mark progress: views created, canvas
                                // constructed, canvas initialized.
                                this.menuView.setStatus(1);
                                
                                try {
                                        // Waits half a second only when the menu view is not
                                        // ready, that is, when night mode is on; an interrupt or
                                        // any other exception simply ends the wait.
                                        if(!this.menuView.ready) Thread.sleep(500);
                                } catch (Exception ex) { }
                                
                                mainView = new BrowserCanvas(this);
                                this.menuView.setStatus(2);
                                mainView.initialize();
                                this.menuView.setStatus(3);
                                // The session must be read before the branch below, which tests
                                // sessionTime.
                                mainView.readSession();
                                
                                // tryOpen is chosen when night mode is on or sessionTime is
                                // still 0, and only while the menu view's statusCode is not -1.
                                // Otherwise the main view is opened with false and tab 99 is
                                // selected.
                                if ((loading || mainView.sessionTime == 0L) && this.menuView.statusCode != -1) {
                                        // The boolean result of tryOpen is not acted on.
                                        if (!mainView.tryOpen(true)) {
                                        }
                                } else {
                                        mainView.openSession(false);
                                        mainView.selectTab(99);
                                }
                        } catch (Exception | Error ex) {
                                // Any Exception or Error thrown during start-up is caught here and
                                // the main view is made current. The method's last lines still run
                                // afterwards and, unless the resume branch returns first, make the
                                // menu view current instead.
                                this.display.setCurrent(mainView);
                        }
                }
                
		
		// On the first start paused is false, so this branch is reached only after pauseApp. For
		// example, a pause followed by a start with forceStart true shows the main view, while
		// forceStart false with a menu view falls through to the menu view.
		if (paused && (forceStart || menuView==null)) {
			// Fetches the display again rather than reusing the stored field.
			display = FakeDisplay.getDisplay(this);
			// Cleared only here, so a start that ends on the menu view leaves paused true for the
			// next start.
			paused = false;
                        display.setCurrent(mainView);
                        return;
		}
		display.setCurrent(menuView);
	}

	//override
	protected void pauseApp() {
		// Recorded for startApp's resume check.
		paused = true;
		if (mainView != null) {
			// Guarded because a pause can arrive before start-up has built the canvas, or after
			// start-up failed before doing so.
			mainView.suspend();
		}
	}

	//override
	protected void destroyApp(boolean force) {
		// Closes the main view whatever the force flag is, when start-up got as far as building it.
		if (mainView != null) {
			mainView.close();
		}
	}

	/**
	 * Returns the application property when it is set. Otherwise it scans the "data" resource for
	 * a name:value line ending in a carriage return. For example, bytes "m_ch:42\r\n" with
	 * propName "m_ch" buffer "m_ch", match at the colon, empty the buffer, gather "42" and return
	 * it at the '\r'. Returns null if no line matches.
	 */
	private final String readProperty(String propName) {
		// Typed as Object and cast to InputStream at each use.
		Object binDataStream = null;
                String propVal = getAppProperty(propName);
                // Holds at most 512 bytes of a name or value. A longer run throws an index
                // exception, which the catch below absorbs, leaving propVal null.
                byte[] buf = new byte[512];
                int bufIndex = 0;
		boolean foundName = false;
                
		if (propVal == null) {
                    // search for resource file
                    try {
                        // The resource is searched only when getAppProperty returned null.
                        binDataStream = MultiME.getResourceAsStream(getClass(), "data", "by");
                        readLoop:
                        while (binDataStream != null) {
                            int next = ((InputStream)binDataStream).read();
                            // The end of the resource ends the search.
                            if (next == -1) break;
                            byte byteRead = (byte)next;
                            switch (byteRead) {
                                // A line feed starts a new line, forgetting any name match and
                                // emptying the buffer, so a value ended only by '\n' with no '\r'
                                // is never returned.
                                case (byte) '\n':
                                    foundName = false;
                                    bufIndex = 0;
                                    break;

                                case (byte) '\r':
                                    // A carriage return completes a value only after a matching
                                    // name; the value is decoded as UTF-8 and the loop ends at
                                    // once.
                                    if (foundName) {
                                        propVal = new String(buf, 0, bufIndex, "UTF-8");
                                        break readLoop;
                                    }
                                    foundName = false;
                                    bufIndex = 0;
                                    break;

                                // A colon tests the buffered bytes as a name. A non-matching name
                                // stays in the buffer and the colon is not stored, so "ab:c"
                                // leaves "abc" buffered.
                                case (byte) ':':
                                    String curPropName = new String(buf, 0, bufIndex, "UTF-8");
                                    if (propName.equals(curPropName)) {
                                        foundName = true;
                                        bufIndex = 0;
                                    }
                                    break;

                                default:
                                    // Every other byte, including the bytes of a value after a
                                    // match, is appended to the buffer.
                                    buf[bufIndex++] = byteRead;
                            }
                        }
                    } catch (Exception e) {
                    }

                    // The stream is closed whether or not a value was found, and any close error
                    // is ignored.
                    if (binDataStream != null) {
                        try {
                            ((InputStream)binDataStream).close();
                        } catch (Exception e) {}
                    }
		}

		return propVal;
	}

	/**
	 * Repeats the work of the static initializer: it reports the load to MultiME again, clears the
	 * shared view and channel state, and assigns new arrays with the same contents as the field
	 * declarations, so each call replaces the earlier array objects.
	 */
	public static void staticClinitSuperClone() {
		MultiME.classLoaded("by");
		mainView = null;
		channelId = null;
		channelValid = false;

    		mainMenuLabels = new String[] {
                "Open","Navigation","Tools","Phone","Settings","Exit",
                "Start Page","Enter Address","Quick Search","Bookmarks","Search","UZone","Help","Reload","Back","Forward","Save As",
                "Settings","Appearance","Network","Browser","Forward","Back","Window","Next","Prev","New Window","Close Current",
                "Background","New Window","Open","Add Bookmark","Reload","Send SMS",
                "Personal Settings","Copy","Text","Link","Screen",
                "File Explorer","File","Download Manager","Save As\u2026",
                "Shortcuts","Restore","Clear","Find","Image Zoom","Page Content","Save To NetDisk","Call","Darknight/Normal","Window Switch","Screen Rotate",
                "Network Checking", "Minimize", "Close Others",
            };
        commandLabels = new String[] {
                "Menu","Cancel","Save","Forward","Back","Ok","Cancel","Return","Switch"
            };

        editLabels = new String[] {
                "OK", "Cancel", "Clear", "Paste", "Previous Addresses"
            };

        progressMessages = new String[] {
                "Connecting ","Processing ","Loading Data","Loading Completed","Re-Layout ",
                "Loading Images ", "Connecting[2] ", "Connection Failed ", "Sending Request ", "Processing[WAP] ", "Loading Data[WAP] ", "Reload ", "Waiting "
            };

        errorMessages = new String[] {
                "Runtime Exception", "Connection failed[Common],Please check network configuration.", "Connection failed[Dispatch],Please check network configuration.",
                "Connection failed[foxyserver],Please check network configuration.",
                "Out of memory,Please clear cache or close useless window.", "Lack of RMS space"
            };

        settingsLabels = new String[] {
                "Font Size", "Small", "Medium", "Large", "Image Quality", "No-Image", "Micro", "Low", "Normal", "High",
                "Network", "WAP Proxy", "Direct", "Cache Page Numbers", "Page Segmentation", "Download Type", "Built-In Browser", "File Transfer Resuming",
                "Pre-Load", "No", "Text", "Text&Image",	"Smooth Scroll", "Full Screen", "Settings", "Done", "Twi-Request", "Save Login Info", "Auto-Login", "Browser Type",
                "User-Agent", "Transcode via server(WAP)", "Browser", "Page Optimization", "Content Folding", "Not Use", "No", "User-Agent", "Shadow Connection", "BackLight Delay",
                "Rotate Setting", "Rotate Left", "Rotate Right", "Scrollbar\u00a0Width", "Close",
            };

        uiStrings = new String[] {
                /* 0x00 */ "Button", "Reset", "Please Enter Address", "Search", "Wap Site", "Web Site", "Network Test Completed", "Network Test Failed ", "Network initialization error,please restart Surfer.", "Bookmarks",
                /* 0x0A */ "History", "", "", "", "", "", "", "", "The build-in browser will be activated to finish download and as a result Surfer6 will be closed. Click OK to continue.", "Untitled",
                /* 0x14 */ "Please Enter Keywords", "Stat", "Image", "Phone Numbers", "Body", "Send", "Recommend To Friend", "Surfer browser,let your handset become the computer!You can surf the WWW/WAP websites faster,download the music,pictures,videos etc,you can send and receive email free.Get it from wap.surfer.example.", "Send SMS", "Tips",
                /* 0x1E */ "Confirm to exit?", "Pixels", "Tips", "Copy Failed", "No Content!", "Clipboard", "Ok", "Edit", "Delete", "Delete All",
                /* 0x28 */ "Return", "Register", "Page Information", "URL", "Link", "Image", "Free Memory", "Total Memory", "Operation  Succeeded!",
                /* 0x31 */ "Confirm to do?", "Operation Failed", "Browse...",
                /* 0x34 */ "No Items!", "URL", "Image URL", "Link URL",	"Title", "Image Numbers", "Object Numbers", "JAVA HEAP Size", "Free Memory",
                /* 0x3D */ "Upload","Download", "Cache", "Previous Addresses", "History", "Traffic", "COOKIES", "Clear Done!", "Edit", "Error",
                /* 0x47 */ "Search Engine", "Windows Allowed ", "The build-in browser will be activated to finish download and as a result Surfer6 will be closed. Click OK to continue.",
        "Surfer browser,let your handset become the computer!You can surf the WWW/WAP websites faster,download the music,pictures,videos etc,you can send and receive email free.Get it from wap.surfer.example.",
                "Original Image",
            };

        bookmarkLabels = new String[] {
                "Bookmark","Menu","Return","Open","New","Bookmark",
                "Directory","Manage","Edit","Move Up",
                "Move Down","Move To","Sync","Delete","Delete All","Export",
                "Import","Add Bookmark","Add Directory","Title",
                "Address","Save","Edit Bookmark","Edit Folder","OK","Delete bookmark?","Title",
                "/","Delete all bookmarks?","Content is incomplete, please fill out to continue!",
                "Sync","Open In Background"
            };

        dataLabels = new String[] {
            "Restore", "Empty", "Cann't be modified!", "Done!"
        };

        updateLabels = new String[] {
            "Check For Update", "Message:", "Update Content:", "Update Package URL:"
        };

        omaLabels = new String[] {
            "OMA Download", "Download by oma?", "Type", "Name", "Size", "Vendor", "ObjectURI", "InstallNotifyURI", "NextURI", "InstallParam", "OMA Error"
        };

        fileExplorerLabels = new String[] {
            "File Explorer", "Return", "Menu", "Open", "Delete", "Copy", "Paste", "Rename", "Operation", "Property", "Path", "Size", "Modified Time",
            "Readable", "Writable", "Hide", "Name", "Copy succeeded. Please select a directory to store.", "Please copy first!",
            "Select", "Exit", "Select", "File Operation failed!"
        };

	downloadLabels = new String[] {
		"Switch", "Exit", "Download Manager", "Stop", "Resume", "Restart",
		"Delete", "Waiting", "Cancel", "Completed",
		"Error", "Delete Source File", "Task:",
		"Completed:", "Waiting", "Information",
		"Target Path", "Size", "Downloaded",
		"Speed:", "File Explorer", "File Transfer Resuming", "Delete All",
		"File creation failed", "Uploading..",
		"Lack of disk space", "Remain"
	};

	skinNames = new String[] {
		"Skin", "Classic", "Simple", "Desert Yellow", "China Red", "Grass Green", "Dark Night"
	};

	initLabels = new String[] {
		"Initialize", " Surfer ", " Configuration", " Dynamic Data", " Checking", " Upgrading", " Loading finieshed", " Cancel", " Network Test", " Welcome to Surfer ", " Initializing ", " Network Test Completed"
	};
	}
	
	/**
	 * Clears only the shared main view and channel state; the string arrays keep their current
	 * objects.
	 */
	public static void staticSuperCleaningRoutine() {
		mainView = null;
		channelId = null;
		channelValid = false;
	}
}
