/*
 * Lets the user browse the device file system through the FileConnection API, listing the roots or
 * one folder, and act on entries: view text or images, play media, create, delete, rename, copy or
 * move, show properties, or save a pending download. Menu, key and command handlers record the
 * request in fields, then start small Runnable tasks on new threads that call back into the public
 * methods here. Entry names become file URLs through toUrl against currentDir. actionMode, the
 * clipboard fields, deletePath, pendingDownload and the shared inputField carry state between
 * steps. With control set, picking a file returns its URL instead of opening it.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

import multime.FakeDisplay;
import multime.MultiME;
import multime.misc.PublicKeys;

public class FileView extends RotatableCanvas implements CommandListener, PublicKeys {

	/**
	 * Menu entries for the selection bar. onMenuItem tells them apart by identity, so the
	 * instances added to the bar must be these same fields.
	 */
	private MapLink fileMenu = new MapLink(fx.commonLabels[43], 4, 0, null, null);
	private MapLink refreshItem = new MapLink(fx.commonLabels[52], 4, 1, null, null);
	private MapLink createItem = new MapLink(fx.editMessages[1], 4, 2, null, null);
	private MapLink deleteItem = new MapLink(fx.commonLabels[55], 4, 3, null, null);
	private MapLink propertiesItem = new MapLink(fx.fileMessages[0], 4, 4, null, null);
	private MapLink newItem = new MapLink(fx.editMessages[7], 4, 5, null, null);
	private MapLink cutItem = new MapLink(fx.fileMessages[1], 4, 6, null, null);
	private MapLink copyItem = new MapLink(fx.commonLabels[13], 4, 7, null, null);
	private MapLink pasteItem = new MapLink(fx.commonLabels[58], 4, 8, null, null);
	private MapLink renameItem = new MapLink(fx.fileMessages[2], 4, 9, null, null);
	private MapLink exitItem = new MapLink("Exit", 4, 10, null, null);
	private MapLink viewTextItem = new MapLink(fx.fileMessages[3], 4, 100, fileMenu, null);
	private MapLink viewImageItem = new MapLink(fx.commonLabels[2], 4, 101, fileMenu, null);
	private MapLink musicItem = new MapLink(fx.menuLabels[5], 4, 102, fileMenu, null);
	private MapLink videoItem = new MapLink(fx.fileMessages[4], 4, 103, fileMenu, null);
	/**
	 * menuItem and backItem are handed to the selection bar as its labels in the constructor;
	 * onMenuItem sends backItem back to previousScreen.
	 */
	private MapLink menuItem = new MapLink(fx.menuLabels[0], 3, 1, null, null);
	private MapLink backItem = new MapLink("Back", 3, 2, null, null);
	/**
	 * Back on the create, rename, new-item and properties forms. commandAction answers it with
	 * refreshAsync, whose reload puts this view back on screen.
	 */
	private Command backCommand = new Command(fx.commonLabels[36], Command.BACK, 2);

	private SelectionBar selectionBar;
	private FileList fileList;
	
	/**
	 * Y of the last pointer press. handleDrag scrolls by comparing each drag point with it.
	 */
	private int pointerY;
	/**
	 * Height of both the top path bar and the bottom menu bar: the font height plus 3 pixels. The
	 * list fills the space between them.
	 */
	private int barHeight;
	private int screenWidth;
	private int screenHeight;
	
	private Command createCommand = new Command(fx.fileMessages[5], Command.OK, 1);
	private Command renameCommand = new Command(fx.fileMessages[6], Command.OK, 1);
	private Command downloadCommand = new Command(fx.fileMessages[7], Command.OK, 1);
	/**
	 * Confirm and Cancel are added only by confirm, which serves both the delete question and the
	 * download question.
	 */
	private Command confirmCommand = new Command("Confirm", Command.OK, 1);
	private Command cancelCommand = new Command("Cancel", Command.CANCEL, 1);
	
	/**
	 * Full file URL waiting for Confirm on the delete question. onMenuItem stores it already
	 * passed through toUrl.
	 */
	private String deletePath;
	/**
	 * Plain entry name chosen for renaming. renameFile turns it into a URL against currentDir only
	 * when the task runs.
	 */
	private String renameSource;
	private Form confirmForm = null;
	/**
	 * Shared by the create, rename and new-item forms. Each form builds a fresh field, and
	 * commandAction reads whichever field was built last.
	 */
	private TextField inputField;
	/**
	 * File-or-folder choice on the create form: index 0 is a file, index 1 a folder.
	 */
	private ChoiceGroup typeChoice;
	
	private Image dirIcon;
	private Image fileIcon;
	
	/**
	 * "/" means the list of file system roots. Below that it holds a path such as "E:/Music/",
	 * with no leading slash and a trailing one; toUrl and changeDir rely on this shape.
	 */
	private String currentDir = "/";
	private FakeDisplay display;
	/**
	 * Screen shown by Back and Exit, and after a target path is picked.
	 */
	private Displayable previousScreen;
	/**
	 * When not null the view acts as a path picker: OpenTask hands a chosen file to setTargetPath
	 * instead of opening it.
	 */
	public Control control;
	/**
	 * Bytes saved by the new-item form when no download source is set.
	 */
	private byte[] uploadData;
	/**
	 * Initial text of the new-item name field when no download source is set.
	 */
	private String newItemName;
	private BrowserPage page;
	private String pathLabel;
	
	/**
	 * Set by the menu before openEntryAsync: 1 shows text, 2 shows an image, 3 plays music, 4 plays
	 * video. With 0, openEntry does nothing, so only directory changes and target-path picks take
	 * effect.
	 */
	private short actionMode = 0;
	/**
	 * Clipboard: the name and URL recorded by Copy or Cut. PasteTask reads and clears them through
	 * the static accessors below.
	 */
	private String selectedName = null;
	private String selectedUrl = null;
	/**
	 * 0 after Copy, 1 after Cut. Paste turns this into the move flag of PasteTask.
	 */
	private short clipboardMode = 0;
	
	/** URL of the object to be downloaded */
	private String sourceUrl;
	/** Title of the object to be downloaded */
	private String sourceTitle;
	/** Host string of the object to be downloaded */
	private String sourceHost;
	/**
	 * Prefilled name for the new-item form: either the name given to setSource or one derived from
	 * the source URL.
	 */
	private String suggestedName;
	/** The download waiting for "Download confirm". */
	private HistoryEntry pendingDownload;
	
	/**
	 * Whether the new-item entry goes on the menu, both here and on each folder reload.
	 */
	private boolean allowNewItem;

	static {
		MultiME.classLoaded("FileView");
	}

	/**
	 * Copies rendering state from the page, sizes the layout, fills the menu and starts a
	 * background listing. Example: a font 16 pixels high on a 320-pixel screen gives bars 19 high
	 * and a list at y 19 that is 282 high.
	 */
	public FileView(FakeDisplay display, Displayable previousScreen,
			BrowserPage page, boolean allowNewItem) {
		this.display = display;
		this.previousScreen = previousScreen;
		this.page = page;
		this.allowNewItem = allowNewItem;
		this.pathLabel = fx.commonLabels[9];
		loadImages();
		
		offscreen = page.offscreen;
		rotation = page.rotation;
        setFullScreenMode(this.page.fullScreen);
		setCommandListener(this);

		readPageSize();
		barHeight = page.font.getHeight() + 3;
		// The menu bar sits on the bottom row. Its width is the menu label plus 7 pixels, and
		// handlePress uses that width as the tap area of each soft key.
		selectionBar = new SelectionBar(page, 0, screenHeight - barHeight, 
				page.font.stringWidth(fx.menuLabels[0]) + 7, barHeight);
		selectionBar.setFont(page.font);
		selectionBar.setLabels(menuItem, backItem);
		selectionBar.clear();
		if (allowNewItem) {
			newItem.end = 0;
			selectionBar.addItem(newItem);
		}
		selectionBar.addItem(fileMenu);
		selectionBar.addItem(propertiesItem);
		selectionBar.addItem(createItem);
		selectionBar.addItem(deleteItem);
		selectionBar.addItem(viewImageItem);
		selectionBar.addItem(viewTextItem);
		selectionBar.addItem(musicItem);
		selectionBar.addItem(videoItem);
		selectionBar.addItem(renameItem);
		selectionBar.addItem(copyItem);
		selectionBar.addItem(pasteItem);
		selectionBar.addItem(cutItem);
		selectionBar.addItem(exitItem);
		selectionBar.sortItems();
		
		fileList = new FileList(0, barHeight, screenWidth, 
				screenHeight - (barHeight * 2));
		fileList.font = page.font;
		
		// The first listing runs on its own thread, so construction returns before the file system
		// is read. reload shows the view when it is done.
		refreshAsync();
	}

	/**
	 * In offscreen mode the canvas also gets the page size as its custom size.
	 */
	private void readPageSize() {
		screenHeight = page.height;
		screenWidth = page.width;
        if (page.offscreen) {
        	super.customHeight = screenHeight;
            super.customWidth = screenWidth;
        }
	}
	
    /**
	 * Sets URL of data to be saved.
	 * 
	 * @param url
	 *            URL of HTTP object to be downloaded
	 * @param title
	 *            URL title
	 * @param host
	 *            URL host string
	 * @param cd
	 *            suggested file name, or null to derive one from the URL
	 */
	public final void setSource(String url, String title, String host, String cd) {
		sourceUrl = url;
		sourceTitle = title;
		sourceHost = host;
		if (null == cd) {
			suggestedName = Utils.suggestName(url);
		} else {
			suggestedName = cd;
		}
	}

	/**
	 * Sets URL of data to be saved.
	 * 
	 * @param url
	 *            URL of HTTP object to be downloaded
	 * @param title
	 *            URL title
	 */
	public final void setSource(String url, String title) {
		// Unlike the four-argument form, this leaves sourceHost as it was.
		sourceUrl = url;
		sourceTitle = title;
		suggestedName = Utils.suggestName(url);
	}


	/**
	 * Either icon stays null if its resource cannot be read. List entries and the create form then
	 * receive a null image.
	 */
	private void loadImages() {
		try {
			dirIcon = MultiME.createImage("/3.png", "FileView");
		} catch (IOException e) {
			dirIcon = null;
		}
		
		try {
			fileIcon = MultiME.createImage("/4.png", "FileView");
		} catch (IOException e) {
			fileIcon = null;
		}
	}

	/**
	 * Moves currentDir and relists. At the root, ".." is ignored and a root name such as "E:/"
	 * becomes the whole path. Elsewhere, ".." cuts off the last folder and any other name is
	 * appended.
	 */
	public final void changeDir(String newDir) {
		if ("/".equals(this.currentDir)) {
			if (newDir.equals("..")) {
				return;
			}
			// strip leading slash if present
			if (newDir.startsWith("/")) {
				newDir = newDir.substring(1);
			}
			this.currentDir = newDir;
		} else if ("..".equals(newDir)) {
			// /
			// /dir1/
			// /dir1/dir2/
			int n = this.currentDir.lastIndexOf('/', this.currentDir.length() - 2);
			if (n != -1) {
				this.currentDir = this.currentDir.substring(0, n + 1);
			} else {
				this.currentDir = "/";
			}
		} else {
			// Avoids a doubled slash when the name carries a leading one.
			if (newDir.startsWith("/") && this.currentDir.endsWith("/")) {
				this.currentDir = this.currentDir + newDir.substring(1);
			} else {
				this.currentDir = this.currentDir + newDir;
			}
		}
		reload();
	}
	
	/**
	 * Clears the list and fills it again: the roots at "/", otherwise the entries of currentDir.
	 * It then shows this view and repaints. Read or permission errors replace the screen with an
	 * alert.
	 */
	public final void reload() {
		this.fileList.reset();
		FileConnection c = null;
		try {
			Enumeration e = null;
			Vector list = new Vector();
			String[] names;
			
			if ("/".equals(this.currentDir)) {
				e = FileSystemRegistry.listRoots();
				while (e.hasMoreElements()) {
					list.addElement(e.nextElement());
				}
				names = new String[list.size()];
				for (int i = 0; i < list.size(); ++i) {
					names[i] = (String) list.elementAt(i);
				}
			} else {
				String url = toUrl("");
				this.pathLabel = url;
				c = (FileConnection) Connector.open(url, Connector.READ);
				// A ".." entry heads every folder listing. OpenTask treats it as a step up and
				// deleteEntry refuses it.
				FileEntry parent = new FileEntry("..", url, null, "0", dirIcon);
				this.fileList.addItem(parent);
				e = c.list();
				while (e.hasMoreElements()) {
					list.addElement(e.nextElement());
				}
				names = new String[list.size()];
				for (int i = 0; i < list.size(); ++i) {
					names[i] = (String) list.elementAt(i);
				}
			}
			
			for (int i = 0; i < names.length; ++i) {
				String name = names[i];
				// Keeps only the last path part. A name ending in a slash is a folder and gets
				// type "0" with the folder icon; any other gets "1" with the file icon.
				name = stripPath(name);
				if (name.endsWith("/")) {
					FileEntry entry = new FileEntry(name, "", null, "0", dirIcon);
					this.fileList.addItem(entry);
				} else {
					FileEntry entry = new FileEntry(name, "", null, "1", fileIcon);
					this.fileList.addItem(entry);
					
				}
			}
			
			// The menu is rebuilt on each folder listing, in the same order as in the constructor.
			if (!"/".equals(this.currentDir)) {
				this.selectionBar.clear();
				if (allowNewItem) {
					this.newItem.end = 0;
					this.selectionBar.addItem(this.newItem);
				}
				this.selectionBar.addItem(this.fileMenu);
				this.selectionBar.addItem(this.propertiesItem);
				this.selectionBar.addItem(this.createItem);
				this.selectionBar.addItem(this.deleteItem);
				this.selectionBar.addItem(this.viewImageItem);
				this.selectionBar.addItem(this.viewTextItem);
				this.selectionBar.addItem(this.musicItem);
				this.selectionBar.addItem(this.videoItem);
				this.selectionBar.addItem(this.renameItem);
				this.selectionBar.addItem(this.copyItem);
				this.selectionBar.addItem(this.pasteItem);
				this.selectionBar.addItem(this.cutItem);
				this.selectionBar.addItem(this.exitItem);
				this.selectionBar.sortItems();
			}
			// Closed here on success; the finally below covers the failure path.
			if (c != null)
				c.close();
			
			display.setCurrent(this);
			redraw();
		} catch (IOException e) {
			// Read errors add the exception text to the message, while a refused permission shows
			// the message alone.
			showError(fx.fileMessages[8] + e.getMessage());
		} catch (SecurityException e) {
			showError(fx.fileMessages[8]);
		} finally {
			closeQuietly(c);
		}
	}

	/**
	 * Drops every part before a slash that is not the last character. Example: "a/b/c.txt" gives
	 * "c.txt" and "a/b/" gives "b/", so a folder keeps its trailing slash.
	 */
	public final String stripPath(String name) {
		int n;
		while ((n = name.indexOf("/")) >= 0) {
			if (n != name.length() - 1) {
				name = name.substring(n + 1);
			} else {
				break;
			}
		}
		return name;
	}

	/**
	 * Each async method below wraps one call in a task and starts a new thread, so the file access
	 * runs off the caller's thread.
	 */
	public final void refreshAsync() {
		Thread t = new Thread(new RefreshTask(this));
		t.start();
	}
	
	public final void openEntryAsync(String url) {
		Thread t = new Thread(new OpenTask(this, url));
		t.start();
	}
	
	/**
	 * Acts on a chosen file according to actionMode. Each mode returns after its own work, and
	 * mode 0 returns at once.
	 */
	public final void openEntry(String path) {
		if (this.actionMode == 0) {
			return;
		}
		
		String url = toUrl(path);
		this.page.setProgress(12000);
		
		// view image
		if (this.actionMode == 2) {
			// Image mode shows the page first, then resets it as a single-page view with an empty
			// title and the path as its URL, all before any bytes are read.
			this.display.setCurrent(this.page);
			this.page.resetPage();
			this.page.setPageMode(1);
			this.page.bookmark = new BookmarkRecord();
			this.page.page.title = "";
			this.page.page.url = path;
			this.page.applyRecord();
			
			TextPage tb = new TextPage();
			tb.init(this.page, this.page.page);
			Image img = loadImage(url);
			// A file that loadImage could not read or decode, or that was too big, is reported as
			// a text line on the page instead.
			if (img == null) {
				tb.appendText(fx.fileMessages[9] + path, null, null);
			} else {
				int width = img.getWidth();
				int height = img.getHeight();
				String alt = url + "#" + width + "," + height;
				Anchor a = new Anchor(null, "img:", false, true);
				tb.appendImage(url, width, height, false, a, "");
				tb.addAnchor(a);
				tb.putImage(url, img);
				this.page.setImageSize(img.getWidth(), img.getHeight());
			}
			this.page.flush();
			return;
		}
			
		// view text file
		if (this.actionMode == 1) {
			// Text mode prepares the page the same way, but switches the display to it only after
			// the whole file has been read.
			this.page.resetPage();
			this.page.setPageMode(1);
			this.page.bookmark = new BookmarkRecord();
			this.page.page.title = "";
			this.page.page.url = path;
			this.page.applyRecord();
			TextPage tb = new TextPage();
			tb.init(this.page, this.page.page);
			FileConnection fc = null;
			InputStream input = null;
			InputStreamReader reader = null;
			try {
				fc = (FileConnection) Connector.open(url, Connector.READ);
				if (fc.exists() == false) {
					tb.appendText(fx.fileMessages[10] + path, null, null);
				} else {
					// The page progress is set from the file size before reading starts.
					long fSize = fc.fileSize();
					this.page.setProgress(fSize);
					input = fc.openInputStream();
					// Bytes are decoded with the platform's default encoding, in chunks of up to
					// 512 characters, and the page is flushed after each chunk.
					reader = new InputStreamReader(input);
					char[] buf = new char[512];
					int size;
					while ((size = reader.read(buf)) != -1) {
						tb.appendText(new String(buf, 0, size), null, null);
						this.page.flush();
					}
					reader.close();
					input.close();
					fc.close();
				}
			} catch (final Exception e) {
				tb.appendText(fx.fileMessages[11] + path, null, null);
			} finally {
				if (reader != null) {
					try {
						reader.close();
					} catch (IOException e) {
					}
				}
				if (input != null) {
					try {
						input.close();
					} catch (IOException e) {
					}
				}
				if (fc != null) {
					try {
						fc.close();
					} catch (IOException e) {
					}
				}
			}
			this.page.flush();
			display.setCurrent(this.page);
			return;
		}
		
		// play as music
		if (this.actionMode == 3) {
			// Modes 3 and 4 differ only in the video flag passed to runOperation.
			runOperation(url, false);
			return;
		}
		
		// play as video
		if (this.actionMode == 4) {
			runOperation(url, true);
		}
	}
	

	/**
	 * Runs the player for the URL. If it reports failure, the operation is dismissed and an alert
	 * is shown.
	 */
	private void runOperation(String url, boolean video) {
		FileOperation operation = new FileOperation(BrowserController.display, this);
		if (!operation.run(url, video)) {
			operation.dismiss();
    		showError(fx.fileMessages[12]);
		}
	}
	

	/**
	 * Returns the decoded image, or null when the file is missing, too large, or any step throws.
	 */
	private Image loadImage(String src) {
		Image img = null;
		FileConnection fc = null;
		InputStream in = null;
		try {
			fc = (FileConnection) Connector.open(src, Connector.READ);
			if (fc.exists() == false) {
				return null;
			}
			long fSize = fc.fileSize();
			// skip files that are too large
			if (fSize < 1000 * 1024) {
				if (fSize < Runtime.getRuntime().freeMemory() + 10 * 1024) {
					this.page.setProgress(fSize + 10 * 1024);
					in = fc.openInputStream();
					byte[] data = new byte[(int) fSize];
					int r;
					// Reads in blocks of at most 4096 bytes. Example: 10,000 bytes take 4096, 4096
					// and then 1808. A short read just loops again, and end of stream stops the
					// loop early.
					for (int n = 0; n < fSize;) {
						if (fSize - n < 4096) {
							r = in.read(data, n, ((int) fSize) - n);
						} else {
							r = in.read(data, n, 4096);
						}
						this.page.setProgress(10 * 1024);
						if (r != -1) {
							n += r;
						} else {
							break;
						}
					}
					img = Image.createImage(data, 0, data.length);
					in.close();
					fc.close();
				}
			}
		} catch (final Exception e) {
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
				}
			}
			if (fc != null) {
				try {
					fc.close();
				} catch (IOException e) {
				}
			}
		}
		return img;
	}
	
	/**
	 * Closes a FileConnection and swallows any error; null is allowed.
	 */
	public static final void closeQuietly(Object c) {
		if (c == null)
			return;
		FileConnection fc = (FileConnection) c;
		try {
			if (fc != null) {
				fc.close();
			}
		} catch (final Exception e) {
		}
	}

	/**
	 * On success returns the stream, the size as an Integer and the connection, in that order; the
	 * caller then owns both and must close them. A missing file gives null.
	 */
	public static final Object[] openStream(String url) {
		FileConnection fc = null;
		InputStream in = null;
		Object[] data = new Object[3];
		try {
			fc = (FileConnection) Connector.open(url, Connector.READ);
			if (fc.exists() == false) {
				return null;
			}
			in = fc.openInputStream();
			data[0] = in;
			data[1] = new Integer((int) fc.fileSize());
			data[2] = fc;
		} catch (final IOException e) {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e1) {
				}
			}
			if (fc != null) {
				try {
					fc.close();
				} catch (IOException e1) {
				}
			}
		}
		return data;
	}
	
	/**
	 * Picker mode: writes the file URL into the control as both value and label, then returns to
	 * the screen that opened the view. The cast requires the control to be an AliasedEntry.
	 */
	public final void setTargetPath(String path) {
		String url = toUrl(path);
		this.control.setValue(url);
		((AliasedEntry) this.control).label = url;
		this.display.setCurrent(this.previousScreen);
	}

	public final void createAsync(String path, boolean isDirectory) {
		CreateTask task = new CreateTask(this, path, isDirectory);
		Thread t = new Thread(task);
		t.start();
	}
	
	/**
	 * Makes a file or folder under currentDir. A folder URL gets a trailing slash first, since
	 * folder URLs end with one. The list is not reloaded here; CreateTask does that.
	 */
	public final void createItemAt(String path, boolean isDirectory) {
		FileConnection fc = null;
		try {
			path = toUrl(path);
			if (isDirectory) {
				path = path + "/";
			}
			fc = (FileConnection) Connector.open(path, Connector.READ_WRITE);
			if (isDirectory) {
				fc.mkdir();
			} else {
				fc.create();
			}
		} catch (final Exception e) {
			showError(fx.fileMessages[13] + path);
		} finally {
			if (fc != null) {
				try {
					fc.close();
				} catch (IOException e) {
				}
			}
		}
	}
	
	public final void deleteAsync(String path) {
		DeleteTask task = new DeleteTask(this, path);
		Thread t = new Thread(task);
		t.start();
	}
	
	/**
	 * Takes a full file URL: onMenuItem passes it through toUrl, and PasteTask passes the
	 * clipboard URL. A trailing slash marks a folder.
	 */
	public final void deleteEntry(String path) {
		// Catches the ".." entry, whose URL still ends in ".." after toUrl.
		if (path.endsWith("..")) {
			showError(fx.fileMessages[14]);
			return;
		}
		if (path.endsWith("/")) {
			deleteDirectory(path);
		} else {
			deleteFile(path);
		}
		// Reloads even after a failed delete, so the list reflects what is on disk.
		reload();
	}
	
	/**
	 * Deletes a folder only when listing it, hidden entries included, finds nothing. Otherwise it
	 * shows an alert and leaves the folder in place.
	 */
	public final void deleteDirectory(String path) {
		FileConnection fc = null;
		try {
			fc = (FileConnection) Connector.open(path, Connector.READ_WRITE);
			Enumeration e = fc.list("*", true);
			if (!e.hasMoreElements()) {
				fc.delete();
			} else {
				showError(fx.fileMessages[15]);
			}
		} catch (final IOException e) {
			showError(fx.fileMessages[16] + path + e.getMessage());
		} finally {
			if (fc != null) {
				try {
					fc.close();
				} catch (IOException e) {
				}
			}
		}
	}

	/**
	 * Any failure, including a missing file, ends in an alert with the URL and the exception text.
	 */
	public final void deleteFile(String path) {
		FileConnection fc = null;
		try {
			fc = (FileConnection) Connector.open(path, Connector.READ_WRITE);
			fc.delete();
		} catch (final Exception e) {
			showError(fx.downloadMessages[15] + path + e.getMessage());
		} finally {
			if (fc != null) {
				try {
					fc.close();
				} catch (IOException e) {
				}
			}
		}
	}
	
	public final void writeAsync(String path, byte[] data) {
		FileWriteTask task = new FileWriteTask(this, path, data);
		Thread t = new Thread(task);
		t.start();
	}
	
	/**
	 * Saves data under a name in currentDir, replacing any old content. Errors show an alert with
	 * the exception text.
	 */
	public final void writeFile(String path, byte[] data) {
		FileConnection fc = null;
		OutputStream os = null;
		try {
			String url = toUrl(path);
			fc = (FileConnection) Connector.open(url, Connector.READ_WRITE);
			// A missing file is created first, since openOutputStream needs an existing file; an
			// existing one is cut to nothing, so no old bytes remain past the new end.
			if (!fc.exists()) {
				fc.create();
			} else {
				fc.truncate(0);
			}
			os = fc.openOutputStream();
			os.write(data);
			os.flush();
			os.close();
		} catch (final Exception e) {
			showError(fx.fileMessages[17] + e.getMessage());
		} finally {
			if (os != null) {
				try {
					os.close();
				} catch (IOException e) {
				}
			}
			if (fc != null) {
				try {
					fc.close();
				} catch (IOException e) {
				}
			}
		}
	}
	
	public final void propertiesAsync(String path) {
		PropertiesTask task = new PropertiesTask(this, path);
		Thread t = new Thread(task);
		t.start();
	}
	
	/**
	 * Builds a properties form for the entry with its folder, type, size, rights and last change.
	 * For a folder the size counts subfolders too. The ".." entry gets no form.
	 */
	public final void showProperties(String path) {
		if (path.equals("..")) {
			return;
		}
		FileConnection fc = null;
		try {
			fc = (FileConnection) Connector.open(toUrl(path), Connector.READ);
			Form propertiesForm = new Form(fx.fileMessages[0] + ": " + path);
			propertiesForm.append(fx.fileMessages[19] + this.currentDir);
			propertiesForm.append(fx.fileMessages[32] + ": " + (fc.isDirectory() ? fx.fileMessages[20] : fx.fileMessages[21]));
			propertiesForm.append(fx.fileMessages[22] + (fc.isDirectory() ? fc.directorySize(true) : fc.fileSize()));
			ChoiceGroup rights = new ChoiceGroup(fx.fileMessages[23], ChoiceGroup.MULTIPLE, fx.rightsLabels, null);
			// Flag order follows the rights labels: read, write, hidden. The boxes only show
			// state; this code never reads them back.
			boolean[] rightsChecked = new boolean[3];
			rightsChecked[0] = fc.canRead();
			rightsChecked[1] = fc.canWrite();
			rightsChecked[2] = fc.isHidden();
			rights.setSelectedFlags(rightsChecked);
			propertiesForm.append(rights);
			propertiesForm.append(fx.fileMessages[24] + formatDate(fc.lastModified()));
			// Back returns through commandAction, which relists the folder.
			propertiesForm.addCommand(backCommand);
			propertiesForm.setCommandListener(this);
			fc.close();
			display.setCurrent(propertiesForm);
		} catch (Exception e) {
			showError(fx.fileMessages[25] + path);
		} finally {
			if (fc != null) {
				try {
					fc.close();
				} catch (IOException e) {
				}
			}
		}
	}
	
	public final void renameAsync(String newName, String path) {
		RenameTask task = new RenameTask(this, newName, path);
		Thread t = new Thread(task);
		t.start();
	}
	
	/**
	 * Renames the entry named by path in currentDir to newName. Failures show an alert naming the
	 * new name. RenameTask reloads afterwards.
	 */
	public final void renameFile(String newName, String path) {
		FileConnection fc = null;
		try {
			String url = toUrl(path);
			fc = (FileConnection) Connector.open(url, Connector.READ_WRITE);
			fc.rename(newName);
		} catch (Exception e) {
			showError(fx.fileMessages[26] + newName);
		} finally {
			if (fc != null) {
				try {
					fc.close();
				} catch (IOException e) {
				}
			}
		}
	}

	/**
	 * isCut becomes PasteTask's move flag.
	 */
	private void pasteAsync(boolean isCut) {
		PasteTask task = new PasteTask(this, isCut);
		Thread t = new Thread(task);
		t.start();
	}

	/**
	 * Null or empty URLs and a missing source are ignored without any message. Other copy errors
	 * reach the caller, so a cut keeps its source.
	 */
	private void copyFile(String srcUrl, String destUrl) throws IOException {
		if (srcUrl == null || srcUrl.length() == 0) {
			return;
		}
		if (destUrl == null || destUrl.length() == 0) {
			return;
		}
		// A source URL with a trailing slash is a folder and is copied entry by entry.
		if (srcUrl.endsWith("/")) {
			copyDirectory(srcUrl, destUrl);
			return;
		}

		FileConnection sourceConnection = null;
		InputStream inputStream = null;
		FileConnection destinationConnection = null;
		OutputStream outputStream = null;
		try {

			sourceConnection = (FileConnection) Connector.open(srcUrl,
					Connector.READ);
			if (sourceConnection.exists() == false) {
				return;
			}
			inputStream = sourceConnection.openInputStream();

			destinationConnection = (FileConnection) Connector.open(destUrl,
					Connector.READ_WRITE);

			// An existing destination is deleted and created again, so it starts empty.
			if (destinationConnection.exists() == false) {
				destinationConnection.create();
			} else {
				destinationConnection.delete();
				destinationConnection.create();
			}

			outputStream = destinationConnection.openOutputStream();

			// Copies in 1024-byte blocks, flushing after each one.
			byte[] buf = new byte[1024];
			int read;
			while ((read = inputStream.read(buf)) != -1) {
				outputStream.write(buf, 0, read);
				outputStream.flush();
			}

			outputStream.close();
			inputStream.close();
			destinationConnection.close();
			sourceConnection.close();
		} finally {
			if (outputStream != null) {
				try {
					outputStream.close();
				} catch (IOException e) {
				}
			}
			if (destinationConnection != null) {
				try {
					destinationConnection.close();
				} catch (IOException e) {
				}
			}
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e) {
				}
			}
			if (sourceConnection != null) {
				try {
					sourceConnection.close();
				} catch (IOException e) {
				}
			}
		}

	}
	
	/**
	 * A folder is copied as a new folder that holds copies of its entries, hidden ones included.
	 */
	private void copyDirectory(String from, String to) throws IOException {
		// Creates the target folder if it is missing, then copies each entry through copyFile.
		// Entries ending in a slash come back here, so subfolders are copied to any depth. Both
		// URLs must end with a slash, since entry names are appended directly.
		FileConnection fc = null;
		try {
			fc = (FileConnection) Connector.open(to, Connector.READ_WRITE);
			if (!fc.exists()) {
				fc.mkdir();
			}
			// The target connection is closed before the source is opened, so fc can be reused and
			// closed once in finally.
			fc.close();
			fc = (FileConnection) Connector.open(from, Connector.READ);
			Enumeration e = fc.list("*", true);
			while (e.hasMoreElements()) {
				String name = (String) e.nextElement();
				copyFile(from + name, to + name);
			}
		} finally {
			closeQuietly(fc);
		}
	}

	/**
	 * Handles the form commands. A command claimed by MultiME's preview never reaches the branches
	 * below.
	 */
	public final void commandAction(Command c, Displayable s) {
    	if (MultiME.previewCommandAction(this, c, s)) {
    		return;
    	}
		// Create: an empty name is refused with an alert and the form stays up. Choice index 0
		// makes a file; any other index makes a folder.
		if (c == this.createCommand) {
			String text = this.inputField.getString();
			if (text == null || text.length() == 0) {
				showError(fx.fileMessages[27]);
				return;
			}
			int t = this.typeChoice.getSelectedIndex();
			createAsync(text, t != 0);
			// The commands are removed from the form still on screen, so they cannot be fired
			// again while the task runs.
			display.getCurrent().removeCommand(this.createCommand);
			display.getCurrent().removeCommand(this.backCommand);
		} else if (c == this.backCommand) {
			refreshAsync();
			return;
		} else if (c == this.confirmCommand) {
			if (this.pendingDownload != null) {
				startDownload(this.pendingDownload);
			} else {
				deleteAsync(this.deletePath);
			}
			this.pendingDownload = null;
			this.confirmForm = null;
		} else if (c == this.cancelCommand) {
			display.setCurrent(this);
			this.confirmForm = null;
			this.deletePath = null;
			this.pendingDownload = null;
			return;
		} else if (c == this.downloadCommand) {
			// With a source set, this is Save for a download; without one, it writes uploadData
			// under the typed name.
			if (sourceUrl != null) {
				String fileName = this.inputField.getString();
				if (fileName == null || fileName.length() == 0) {
					showError(fx.fileMessages[27]);
					return;
				}
				// The trimmed name is resolved against currentDir to form the target URL.
				fileName = truncateName(fileName);
				String targetUrl = toUrl(fileName);
				HistoryEntry e = new HistoryEntry(this.sourceUrl, 
						this.sourceTitle, this.sourceHost, fileName, targetUrl, 
						0L, 0L, -1);
				// For a page that was not loaded as cached the entry is only recorded and a message
				// is shown; no download starts.
				if (page.currentBookmark != null && !page.currentBookmark.cached) {
					Settings.saveDownload(e);
					showError(fx.fileMessages[28]);
					return;
				}
				// A download to the same location already in the saved list is refused.
				Vector items = Settings.loadDownloads();
				if (items != null) {
					for (int i = 0; i < items.size(); i++) {
						HistoryEntry existing = (HistoryEntry) items.elementAt(i);
						if (e.isSameLocation(existing)) {
							showError(fx.fileMessages[29]);
							return;
						}
					}
				}
				// A file already there is refused, unless the download goes on where it ends.
				if (Settings.downloadType != 0 && exists(targetUrl)) {
					showError(fx.downloadMessages[8]);
					return;
				}
				// The entry waits here until Confirm starts it or Cancel drops it.
				this.pendingDownload = e;
				confirm(fx.dialogMessages[9], fx.dialogMessages[9] + " " + fileName + fx.dialogMessages[10]);
			} else {
				String newName = this.inputField.getString();
				if (newName == null || newName.length() == 0) {
					showError(fx.fileMessages[27]);
					return;
				}
				writeAsync(newName, uploadData);
				display.getCurrent().removeCommand(this.createCommand);
				display.getCurrent().removeCommand(this.backCommand);
				refreshAsync();
			}
		} else if (c == this.renameCommand) {
			String newName = this.inputField.getString();
			if (newName == null || newName.length() == 0) {
				showError(fx.fileMessages[27]);
				return;
			}
			renameAsync(newName, this.renameSource);
			display.getCurrent().removeCommand(this.renameCommand);
			display.getCurrent().removeCommand(this.backCommand);
		}
	}
	
	/** Asks the question under title; Confirm and Cancel come back to commandAction. */
	private void confirm(String title, String question) {
		this.confirmForm = new Form(title);
		this.confirmForm.append(question);
		this.confirmForm.addCommand(this.confirmCommand);
		this.confirmForm.addCommand(this.cancelCommand);
		this.confirmForm.setCommandListener(this);
		display.setCurrent(this.confirmForm);
	}

	/** The download confirmed: it joins the download manager and starts, its status shown. */
	private void startDownload(HistoryEntry e) {
		Settings.saveDownload(e);
		DownForm f = new DownForm(this.display, e, this.page);
		f.attach(this);
		f.owner = this;
		this.page.downForm = f;

		this.display.setCurrent(f);
		f.start();
	}

	/** Whether a file is at the URL. */
	private static boolean exists(String url) {
		// Any error, including a refused permission, counts as no file.
		try {
			FileConnection fc = (FileConnection) Connector.open(url, Connector.READ);
			boolean there = fc.exists();
			fc.close();
			return there;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Cuts the name at the first '?', then at the first '#', then to 32 characters. Example:
	 * "song.mp3?id=7#top" becomes "song.mp3".
	 */
	private String truncateName(String fileName) {
		int n = fileName.indexOf("?");
		if (n != -1) {
			fileName = fileName.substring(0, n);
		}
		n = fileName.indexOf("#");
		if (n != -1) {
			fileName = fileName.substring(0, n);
		}
		if (fileName.length() > 32) {
			fileName = fileName.substring(0, 32);
		}
		return fileName;
	}
	
	/**
	 * Runs a menu entry. The open entries set actionMode before the background open; create,
	 * rename and new-item build a form; delete asks first; copy and cut only record the selection.
	 */
	public final void onMenuItem(MapLink item, Displayable s) {
		if (item == refreshItem) {
			// Mode 0 still lets a folder or ".." be entered, while a file is left alone unless the
			// view is picking a path.
			this.actionMode = 0;
			openEntryAsync(getSelectedPath(s));
		} else if (item == propertiesItem) {
			propertiesAsync(getSelectedPath(s));
		} else if (item == createItem) {
			Form createForm = new Form(fx.fileMessages[30]);
			inputField = new TextField(fx.fileMessages[31], null, 256, TextField.ANY);
			typeChoice = new ChoiceGroup(fx.fileMessages[32], ChoiceGroup.EXCLUSIVE, new String[] { fx.fileMessages[21], fx.fileMessages[20] }, new Image[] { fileIcon, dirIcon });
			createForm.append(inputField);
			createForm.append(typeChoice);
			createForm.addCommand(createCommand);
			createForm.addCommand(backCommand);
			createForm.setCommandListener(this);
			display.setCurrent(createForm);
		} else if (item == deleteItem) {
			// The delete question shows the full URL, which is also what deleteEntry later
			// receives.
			String path = toUrl(getSelectedPath(s));
			this.deletePath = path;
			confirm(fx.fileMessages[33], fx.fileMessages[33] + path + fx.fileMessages[34]);
		} else if (item == newItem) {
			Form fileForm = new Form(fx.fileMessages[35]);
			fileForm.append(fx.fileMessages[36]);
			if (this.sourceUrl != null) {
				this.inputField = new TextField(fx.fileMessages[31], this.suggestedName, 256, TextField.ANY);
			} else {
				this.inputField = new TextField(fx.fileMessages[31], this.newItemName, 256, TextField.ANY);
			}
			fileForm.append(this.inputField);
			fileForm.addCommand(this.downloadCommand);
			fileForm.addCommand(this.backCommand);
			fileForm.setCommandListener(this);
			display.setCurrent(fileForm);
		} else if (item == viewImageItem) {
			this.actionMode = 2;
			openEntryAsync(getSelectedPath(s));
		} else if (item == viewTextItem) {
			this.actionMode = 1;
			openEntryAsync(getSelectedPath(s));
		} else if (item == musicItem) {
			this.actionMode = 3;
			openEntryAsync(getSelectedPath(s));
		} else if (item == videoItem) {
			this.actionMode = 4;
			openEntryAsync(getSelectedPath(s));
		} else if (item == renameItem) {
			Form renameForm = new Form(fx.fileMessages[2]);
			this.renameSource = getSelectedPath(s);
			// The field starts with the current name.
			inputField = new TextField(fx.fileMessages[31], this.renameSource, 256, TextField.ANY);
			renameForm.append(inputField);
			renameForm.addCommand(renameCommand);
			renameForm.addCommand(backCommand);
			renameForm.setCommandListener(this);
			display.setCurrent(renameForm);
		} else if (item == this.copyItem) {
			// Copy and Cut record the name and its URL in currentDir at this moment, so a later
			// paste in another folder still reads from here. The alert shows a notice.
			this.clipboardMode = 0;
			this.selectedName = getSelectedPath(s);
			this.selectedUrl = toUrl(this.selectedName);
			this.showError(fx.fileMessages[37]);
		} else if (item == this.cutItem) {
			this.clipboardMode = 1;
			this.selectedName = getSelectedPath(s);
			this.selectedUrl = toUrl(this.selectedName);
			this.showError(fx.fileMessages[37]);
		} else if (item == this.pasteItem) {
			// Paste moves the entry when the last record came from Cut.
			if (this.clipboardMode == 0) {
				pasteAsync(false);
			} else {
				pasteAsync(true);
			}
		} else if (item == backItem) {
			// Back and Exit both return to the screen that opened the view.
			display.setCurrent(previousScreen);
		} else if (item == this.exitItem) {
			display.setCurrent(previousScreen);
		}
	}
	
	public final String toUrl(String path) {
		if (path == null) {
			return "";
		}
		if (path.startsWith("/")) {
			path = path.substring(1);
		}
		String scheme = "file:///";
		if (this.currentDir.startsWith("/")) {
			scheme = "file://";
		}
		return scheme + this.currentDir + path;
	}
	
	/**
	 * Name of the highlighted entry, or "/" when the list is empty or nothing is highlighted.
	 */
	public final String getSelectedPath(Displayable s) {
		if (this.fileList.getCount() > 0) {
			FileEntry entry = this.fileList.getSelectedItem();
			if (entry != null) {
				return entry.name;
			}
			return "/";
		}
		return "/";
	}
	
	/**
	 * Shows an alert for three seconds. It is also used for the plain notices after Copy and Cut.
	 */
	public final void showError(String text) {
		Alert alert = new Alert(fx.dialogMessages[0], text, null, AlertType.ERROR);
		alert.setTimeout(3000);
		display.setCurrent(alert);
	}

	/**
	 * Fields are not zero-padded, for example "2009/3/7 9:5:2": the phone's time moved by the hours
	 * of the Time Zone setting.
	 */
	public final String formatDate(long time) {
		Calendar c = Calendar.getInstance();
		// The setting is in hours, and 3600000 ms is one hour, so an offset of 2 adds 7,200,000
		// ms.
		Date d = new Date(time + Settings.hourOffset * 3600000L);
		c.setTime(d);

		StringBuffer sb = new StringBuffer();
		int i;

		i = c.get(Calendar.YEAR);
		sb.append(i);
		sb.append('/');

		// Calendar months are zero-based
		i = c.get(Calendar.MONTH) + 1;
		sb.append(i);
		sb.append('/');

		i = c.get(Calendar.DAY_OF_MONTH);
		sb.append(i);
		sb.append(' ');

		i = c.get(Calendar.HOUR_OF_DAY);
		sb.append(i);
		sb.append(':');

		i = c.get(Calendar.MINUTE);
		sb.append(i);
		sb.append(':');

		i = c.get(Calendar.SECOND);
		sb.append(i);

		return sb.toString();
	}

	/**
	 * Paints back to front: white ground, the list, both bar boxes with dotted dividers, the path
	 * label in the top bar, and last the menu bar, so it is drawn over everything else.
	 */
	public final void paintContent(Graphics g) {
		g.setClip(0, 0, screenWidth, screenHeight);
		g.setColor(0xffffff);
		g.fillRect(0, 0, screenWidth, screenHeight);
		
		fileList.paint(g);
		
		g.setStrokeStyle(Graphics.SOLID);
		
		g.setClip(0, 0, screenWidth, screenHeight);
		Utils.drawBox(BrowserController.colorPalette[0], g, null, 0, 
				screenWidth, 0, barHeight);
		// The bottom box is one pixel taller than the bar.
		Utils.drawBox(BrowserController.colorPalette[0], g, null, 0, 
				screenWidth, screenHeight - barHeight, barHeight + 1);
		
		g.setColor(0x999999);
		g.setStrokeStyle(Graphics.DOTTED);
		g.drawLine(0, barHeight, screenWidth, barHeight);
		g.drawLine(0, screenHeight - barHeight, screenWidth, 
				screenHeight - barHeight);

		g.setColor(BrowserController.colorPalette[22]);
		g.drawString(this.pathLabel, 2, 1, Graphics.TOP | Graphics.LEFT);
		
		selectionBar.paint(g);
	}

	private void redraw() {
		repaintAll();
	}

	/**
	 * A held key repeats the press action, so a held arrow keeps moving.
	 */
	public final void onKeyRepeated(int key) {
		onKeyPressed(key);
	}
	
	/**
	 * A key the platform cannot map to a game action gets a value that no game action equals, so
	 * only the key-code checks can match it.
	 */
	public final void onKeyPressed(int key) {
		Utils.logKey(key);
    	
    	int game;
    	try {
    		game = getGameAction(key);
    	} catch (Exception e) {
    		game = -9993999;
    	}
    	
        // common key handling
        if (key == Utils.softKeyLeft || key == KEY_NUM0) {
            setMode(selectionBar.mode == 1 ? 2 : 1);
    	} else if (key == Utils.softKeyRight) {
            MapLink item = selectionBar.rightLabel;
            if (item != null)
            {
                onMenuItem(item, this);
            }
        } else if (selectionBar.mode != 1) {
    		// handle file list navigation keys
    		if (game == Canvas.FIRE || key == KEY_NUM5) {
    			if (fileList.getSelectedItem() != null) openEntryAsync(fileList.getSelectedItem().name);
    		} else if (game == Canvas.DOWN || key == KEY_NUM8) {
    			fileList.moveDown();
    		} else if (game == Canvas.UP || key == KEY_NUM2) {
    			fileList.moveUp();
    		} else if (game == Canvas.LEFT || key == KEY_NUM4) {
    			fileList.scrollPage(false);
    		} else if (game == Canvas.RIGHT || key == KEY_NUM6) {
    			fileList.scrollPage(true);
    		} else if (key == KEY_NUM3) {
    			fileList.scrollToEnd();
    		} else if (key == KEY_NUM1) {
    			fileList.scrollToTop();
    		}
    	} else {
    		// handle option selection keys
    		if (this.selectionBar.mode == 1) {
    			handleOptionKey(key);
    		}
    	}
        redraw();
    }
	
	/**
	 * Handles keys while the menu is open. The range check relies on KEY_NUM0 to KEY_NUM9 being
	 * consecutive key codes.
	 */
	public final void handleOptionKey(int key) {
		int action;
		// number keys are kept as key codes, others become game actions
		if (key < KEY_NUM0 || key > KEY_NUM9) {
			action = getGameAction(key);
		} else {
			action = key;
		}

		// Fire on a focused entry runs it and closes the menu; with no focused entry, the bar's
		// select() is called instead.
		if (action == Canvas.FIRE || action == KEY_NUM5) { // process fire button
			MapLink item = this.selectionBar.getFocused();
			if (item != null) {
				onMenuItem(item, this);
				setMode(2);
			} else {
				this.selectionBar.select();
			}
		} else if (action == Canvas.LEFT || action == KEY_NUM4) {
			this.selectionBar.goBack();
		} else if (action == Canvas.RIGHT || action == KEY_NUM6) {
			MapLink item = this.selectionBar.getFocused();
			if (item == null) {
				this.selectionBar.select();
			}
		} else if (action == Canvas.UP || action == KEY_NUM2) { // move up
			this.selectionBar.mode = 1;
			this.selectionBar.moveUp();
		} else if (action == Canvas.DOWN || action == KEY_NUM8) { // move down
			this.selectionBar.mode = 1;
			this.selectionBar.moveDown();
		}
		redraw();
	}
	
	/**
	 * Resets the menu highlight to the first item before switching modes.
	 */
	public final void setMode(int mode) {
		this.selectionBar.selectedIndex = 0;
		this.selectionBar.setSelected(null);
		this.selectionBar.mode = mode;
		redraw();
	}
    
	/**
	 * In list mode, a tap above the bottom bar picks an entry and acts as key 5, which opens it; a
	 * tap on empty list space pages toward the tap. On the bottom bar, the left part opens the
	 * menu and the right part acts as the right soft key. In menu mode the tap goes to the menu.
	 */
	public final void handlePress(int x, int y) {
		pointerY = y;
		if (selectionBar.mode == 2) {
			// file list pressed
			if (y < screenHeight - barHeight) {
				FileEntry entry = fileList.findItemAt(x, y);
				if (entry != null) {
					fileList.selectItem(entry);
					__keyPressed(KEY_NUM5);
					redraw();
				} else {
					// A tap above the thumb pages up and one below pages down; a tap level with it
					// only repaints.
					if (fileList.thumbY > y) {
						fileList.scrollPage(false);
					} else if (fileList.thumbY < y) {
						fileList.scrollPage(true);
					}
					redraw();
				}
				return;
			}
			// softkey click
			if (y > screenHeight - barHeight) {
				if (x < selectionBar.width) {
					setMode(1);
					return;
				} else if (x > screenWidth - selectionBar.width) {
					onKeyPressed(Utils.softKeyRight);
					return;
				}
			}
		} else {
			MapLink item = selectionBar.hitTest(x, y);
			// if item hit
			if (item != null) {
				// A submenu (the nameless placeholder hitTest gives) keeps the menu open; a leaf runs
				// and closes it. A tap outside any item closes the menu.
				if (item.name == null) {
					selectionBar.mode = 1;
				} else {
					onMenuItem(item, this);
					selectionBar.mode = 2;
				}
			} else {
				selectionBar.mode = 2;
			}
			redraw();
		}
	}
	
	/**
	 * pointerY is set only on press, so each drag event pages once, by which side of the press
	 * point it lies on, not by the distance moved.
	 */
	public final void handleDrag(int x, int y) {
		if (y > pointerY) {
			fileList.scrollPage(true);
		} else if (y < pointerY) {
			fileList.scrollPage(false);
		}
		redraw();
	}

	/**
	 * These static accessors let the task classes read and change the picker control and the
	 * clipboard fields, and reach the private copy.
	 */
	public static final Control getControl(FileView view) {
		return view.control;
	}

	public static final String getSelectedName(FileView view) {
		return view.selectedName;
	}

	public static final String getSelectedUrl(FileView view) {
		return view.selectedUrl;
	}

	/**
	 * Errors pass through, so PasteTask skips deleting a cut source when the copy fails.
	 */
	public static final void copy(FileView view, String from, String to) throws IOException {
		view.copyFile(from, to);
	}

	public static final String setSelectedName(FileView view, String name) {
		view.selectedName = name;
		return name;
	}

	public static final String setSelectedUrl(FileView view, String url) {
		view.selectedUrl = url;
		return url;
	}

	/**
	 * Repeats the static initializer's classLoaded call with the same tag.
	 */
	public static void staticClinitSuperClone() {
		MultiME.classLoaded("FileView");
	}

	/**
	 * Key events go first through MultiME's global handler; the __ methods hand a key straight to
	 * the superclass.
	 */
	public void keyPressed(int keyCode) {
		MultiME.globalKeyPressed(this, keyCode);
	}

	public void __keyPressed(int k) {
		super.__keyPressed(k);
	}

	public void keyRepeated(int keyCode) {
		MultiME.globalKeyRepeated(this, keyCode);
	}

	public void __keyRepeated(int k) {
		super.__keyRepeated(k);
	}

	public void keyReleased(int keyCode) {
		MultiME.globalKeyReleased(this, keyCode);
	}

	public void __keyReleased(int k) {
		super.__keyReleased(k);
	}

	public static void staticSuperCleaningRoutine() {
	}
}
