package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 * Application entry point. All setup happens in initialize(), which startApp runs once; the static
 * arrays below hold the interface text.
 */
public class WebClient extends MIDlet {
    public static final String[] menuItems;
    public boolean firstRun = true;
    public boolean paused;
    public Browser browser;
    public Display display;
    public LoadingScreen loadingScreen;

    public static final String[] loadingMessages;

    public static final String[] commonLabels;

    /**
     * Order matters: the loading screen needs the display, and each setStep call follows the stage
     * it reports, so steps 1 to 3 mark browser construction, the blank tab and the session load.
     * Any Exception ends startup at that stage, the remaining stages are skipped without notice,
     * and fields not yet assigned keep their defaults.
     */
    private void initialize() {

        try {
            display = Display.getDisplay(this);
                            loadingScreen = new LoadingScreen(this);
            Config.setup(this);
                    	loadingScreen.setStep(1);

                    	browser = new Browser(this);

                    	loadingScreen.setStep(2);

                    	browser.openBlankTab();

                    	loadingScreen.setStep(3);

                    	browser.loadSession();

            // A start URL that is null or empty counts as no previous session.
            boolean noPreviousSession = (Browser.startUrl == null) || (Browser.startUrl.length() == 0);

                            // The session is saved again and key code 99 sent to the tab only when
                            // a start URL exists and lastUpdateTime is non-zero; otherwise nothing
                            // further runs here.
                            if( !noPreviousSession && (browser.lastUpdateTime != 0) ) {
                    	                        browser.saveSession(false);
                        browser.sendKeyToTab( 99 );
                    }
                    else if( !browser.needsRefresh() ) {
                                            }
                            }
        catch (Exception e) {
            // startup errors are ignored
                    }
                                    }

    public static final String[] editLabels;

    public final void startApp() throws MIDletStateChangeException{


                    if( firstRun )
            {
                // Cleared before initialize() so that a resume after pauseApp never repeats setup,
                // even when setup ended in an exception.
                firstRun = false;
                initialize();
            }

                    // On resume only the flag is cleared; nothing here restarts the browser after
                    // suspend().
                    if( paused ) {
                paused = false;
                                return;
            }
            }

    /**
     * The paused flag tells the next startApp that this is a resume rather than the first start.
     */
    public final void pauseApp() {
        paused = true;
        browser.suspend();
                }

    public static final String[] loadingStatus;

    /**
     * Suspends the browser whether or not the destroy is unconditional; this method never refuses
     * with MIDletStateChangeException itself.
     */
    public final void destroyApp(boolean unconditional) throws MIDletStateChangeException {

                        browser.suspend();

                }

    public static final String[] errorMessages;

    public static final String[] settingsLabels;

    public static final String[] generalLabels;

    public static final String[] bookmarkLabels;

    public static final String[] shortcutLabels;

    public static final String[] fileLabels;

    public static final String[] downloadLabels;

    static {
        // Repeated texts such as "Forward", "Back", "New Tab", "Open" and "Reload" sit at distinct
        // positions, so any caller that picks entries by position depends on this exact order and
        // on no entry being merged. Trailing spaces are part of the displayed text.
        menuItems = new String[] {
                                        "Open",
                "Navigation",
                "Tools",
                "Phone ",
				"Settings",
				"Exit",

				"Home",
				"Web site",
				"Recommend",
				"Bookmarks",
				"Search",
				"Site",
				"Help",
				"Reload",

				"Back",
				"Forward",
				"Save Target",

				"System settings",
				"Display settings ",
				"Network settings",
				"Browser settings ",

				"Forward",
				"Back",
                "Window",
				"Next",
				"Previous",
				"New Tab",
				"Close",
				"Background tab",
				"New Tab",
				"Open",
				"Add to Bookmarks",
				"Reload",
				"Send SMS",
				"Personal settings",
				"Copy",
				"Selected text",
				"Selected link",
				"Current screen",
				"File browser",
				"File",
				"Download Manager",
				"Save Target As ...",
				"Shortcuts",
				"Restore the default ",
				"Clear History",
				"View",
				"Enlarge pictures",
				"RSS subscription",
				"Save to Online Disk",
				"Make Call",
				"Dark / Light",
				"Switch",
				"Rotate page",
        };

                // "Cancel" appears at index 1 and again at index 6; each is a separate entry.
                commonLabels = new String[] {
                "Menu",
                "Cancel",

				"Save",
				"Forward",
				"Back",
				"OK",
				"Cancel",
				"Return",

				"Switch",
        };

                editLabels = new String[] {
                                                                    "OK",
                "Cancel",
                "Clear",
				"Paste ",
				"Input history",
        };

                loadingMessages = new String[] {
				"connected network...",
				"Analysing data...",
                "Loading data...",
                "Loading finished",
				"Re typesetting ...",
				"Loading images...",
				"connect to the network[2]...",
				"connection failed...",
                "Sending requests...",
				"Analysing WAP data...",
				"Loading WAP data...",
				"Redirecting...",
        };

                errorMessages = new String[] {
				"JAVA produced abnormal operating procedures",
				"Connection failure [common], please adjust network configuration ",
				"Connection failure [dispatch], please adjust network configuration ",
				"Connection failure [foxyserver], please adjust network configuration ",
				"Memory full, please remove cache, or close useless tab",
        };

                // Each heading is followed by its choices, e.g. "Font size" at 0 with "Small",
                // "Medium" and "Large" at 1 to 3, then "Image quality" at 4 with its five choices
                // at 5 to 9.
                settingsLabels = new String[] {
				"Font size",
				"Small",
				"Medium",
				"Large",
				"Image quality",
				"No image",
				"Thumbnail",
				"Low",
				"Standard",
				"High",
				"Connection type",
				"MONTERNET",
				"Direct Internet",
				"Cache size(page)",
				"Text Sectional",
				"Download method",
				"Built-in browser",
				"Resumable",
				"Pre-read type ",
				"Advance warning Reading ",
				"Words",
				"Text and picture",
				"Smooth scrolling",
				"Fullscreen",
				"System settings",
				"Advanced ",
				"Second Link",
				"Save landing information ",
				"Automatic Login",
				"Browser type ",
				"User-Agent",
				"Using WAP acceleration",
				"Browser ",
				"Page optimization ",
				"Content folding",
				"non-use of subparagraph_31",
				"Do not use",
				"UA types",
				"Shadow connection",
				"Security settings",
        };

                // Several texts repeat, such as "Attention", "Registration", "Page URL:" and
                // "Return", each at its own index.
                generalLabels = new String[] {
				"Button",
				"Reset",
				"www.",
				"Search",
				"Recommend",
				"E-mail ",
				"CRBT",
				"Drives",
				"Ranked",
				"Bookmarks",
				"History",
				"SKYLARK Forum",
				"Recommend friends",
				"Recommended site",
				"Login",
				"Username",
				"Password",
				"Landing",
				"Registration",
				"Unnamed",
				"Please enter the keyword",
				"Traffic Statistics",
				"Figure",
				"Phone number:",
				"Message:",
				"Send",
				"Please recommend to friends, this is SKYLARK progressive and dynamic source of",
				"Recommended SKYLARK phone browser, Internet browser / search / download, with attachments such as Email, cell phone use as a PC, can be downloaded in http://wap.skylark.example ",
				"SMS sent",
				"Attention",
				"Are you sure to exit SKYLARK? ",
				"[#*Open]",
				"Attention",
				"Replication failure",
				"Clipboard is empty!",
				"Clipboard",
				"OK",
				"Edit",
				"Delete",
				"Delete all",
				"Return",
				"Registration",
				"Page info",
				"Page URL:",
				"Link URL ",
				"Image URL",
				"can Memory_81",
				"Total memory ",
				"Operation success!",
				"Confirmed for this operation? ",
				"Operation failed!",
				"View...",
				"No importation records!",
				"Page URL:",
				"Selected Image URL:",
				"Selected link URL:",
				"Title:",
				"Image size:",
				"Object number:",
				"JAVA HEAP memory",
				"Available memory",
				"Upload",
				"Download",
				"Cached Pages",
				"Input history",
				"Visited history",
				"Reset traffic meter",
				"COOKIE",
				"Remove success! ",
				"Editor ",
				"Error ",
				"Search Engine",
				"window is restricted to a number of ",
				"system will call a built-in browser application installation, after the completion of the installation of closed can be returned to the built-in browser, according to determine continue! ",
				"Welcome to SKYLARK",
				"Original image",
        };

                bookmarkLabels = new String[] {
				"Bookmarks",
				"Menu",
				"Return",
				"Open",
				"New",
				"Bookmarks",
				"Folder",
				"Manage",
				"Edit",
				"Move Up",
				"Move Down",
				"Move to folder",
				"Synchronization Manager",
				"Delete",
				"Delete all",
				"Derived",
				"Introduction",
				"New bookmarks",
				"New directory",
				"Heading",
				"Path",
				"Save",
				"Edit Bookmarks",
				"Revised directory ",
				"OK",
				"Delete bookmarks?",
				"Folder",
				"/",
				"Delete all bookmarks? ",
				"Input incomplete, please complete integrity after!",
				"Synchronize Bookmarks",
        };

                shortcutLabels = new String[] {
				"Restore the default ",
				"Air keys",
				"This shortcut can not be changed!",
				"Saved.",
        };

                fileLabels = new String[] {
				"File System",
				"Return",
				"Menu",
				"Open",
				"Delete",
				"Copy",
				"Paste ",
				"Rename ",
				"Manage",
				"Propertise",
				"Location",
				"Size",
				"Date Modified",
				"Readable ",
				"Writable ",
				"Hidden ",
				"Name",
				"Go to target folder and select paste.",
				"Please copy paper!",
				"Choose directory ",
				"Exit",
				"Select files ",
				"File operations fail!",
        };

                // Index 0 holds a single space, so even a blank status is a non-empty string; the
                // trailing comments mark indexes.
                loadingStatus = new String[] {
                                " ", //0
				"Loading SKYLARK",
				"Loading config. Data", //2
				"Loading Dynamic Data",
				"Updating", //4
				"Loading updated data", //5
				"Loading completed", //6
				"Canceling", //7
				"Testing Network", //8
        };
                // "Completed" and "Pending " each appear twice, at different indexes.
                downloadLabels  = new String[] {
				"Switch",
				"Exit",
				"Download Manager",
				"Cancel download",
				"Resume download",
                "Re-download ",
				"Delete tasks",
				"Pending ",
				"Cancel",
				"Completed",
				"Error ",
				"Delete source file",
				"Task",
				"Completed",
				"Pending ",
				"Details..",
				"Save to ",
				"File Size",
                "Downloaded",
				"Speed ",
                "File browser",
				"Resumable",
                "Delete all",
				"Failed to create file",
				"Uploading data...",
				};

            };
}
