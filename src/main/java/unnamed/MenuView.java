/*
 * Shows start-up progress while the owner initializes. Callers move it through phases with
 * setStatus, and paintScreen turns the phase into a label, a sliding progress block and an exit
 * button. A cancel key, or a tap on that button, sets statusCode to -1; BrowserCanvas.start reads
 * that to skip its network check, and the background loop then refreshes the shown tab's fetcher
 * on each pass. When loading is set and ready is cleared, the first paint also times a
 * glyph-filled screen and lowers the sound settings on a slow device.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import multime.FakeDisplay;
import multime.FakeMIDlet;
import multime.MultiME;

/**
 * Startup canvas. A background thread repaints it every 200 ms until status reaches 99, and then
 * hands the display to the owner's main canvas. Surfer and SKYLARK share it, each with its own
 * texts.
 */
public final class MenuView
		extends BaseCanvas
		implements
Runnable {
	private FakeMIDlet browser = null;
	private String[] initLabels = null;
	private String[] commandLabels = null;
	private FakeDisplay display = null;
	private int screenWidth = 0;
	private int screenHeight = 0;
	/**
	 * The cached two-gradient background; it is dropped when the size changes and at hand-over.
	 */
	Image buffer = null;
	/**
	 * The cached moving block of the progress bar, built once at the height of the first bar
	 * drawn.
	 */
	Image progressBar = null;
	/**
	 * The start-up phase: paintScreen picks the label from it, and 99 ends the loop.
	 */
	private int status = 0;

	private int retries = 0;
	private int delay = 32;
	private int dotPhase = 0;
	/**
	 * Position of the progress block's right edge inside the bar, in pixels.
	 */
	private int scrollOffset = 0;

	Font font = null;

	/**
	 * 0, or -1 once a cancel key or a tap on the exit label was seen; nothing in this class sets
	 * it back.
	 */
	byte statusCode = 0;

	/**
	 * Shows the status line and, while ready is false, lets a paint run the glyph timing.
	 */
	boolean loading = false;

	/**
	 * True once the glyph timing has run; it starts true, so the test runs only after it is
	 * cleared.
	 */
	boolean ready = true;

	private boolean busy = false;

	static {
		MultiME.classLoaded("cc");
	}

	public MenuView(FakeMIDlet midlet) {
		this(midlet, false);
	}

	private MenuView(FakeMIDlet midlet, boolean restart) {
		try {
			// The property may be null. Any failure here leaves BrowserCanvas.platformFlags
			// unchanged.
			String platform = System.getProperty("microedition.platform");
			if (platform != null) {
				platform = platform.toLowerCase();
				// A platform name containing "p910" sets bit 0x10 of the shared
				// BrowserCanvas.platformFlags.
				if (platform.indexOf("p910") != -1)
					BrowserCanvas.platformFlags |= 0x10;
			}
		} catch (Exception e) {
		}
		browser = midlet;
		display = FakeDisplay.getDisplay(midlet);
		initLabels = midlet instanceof WebClient ? WebClient.startupMessages : by.initLabels;
		commandLabels = midlet instanceof WebClient ? WebClient.softKeyLabels : by.commandLabels;
		busy = false;

		try {
			// Full screen unless BrowserCanvas uses its full-screen bar style; any Throwable from
			// the call is ignored.
			setFullScreenMode(!BrowserCanvas.isFullScreen());
		} catch (Throwable ex) {
		}

		display.setCurrent(this);
		screenWidth = getWidth();
		screenHeight = getHeight();
		font = SettingsUtil.defaultFont();
		updateLayout();
		new Thread(this).start();
	}

	protected final void showNotify() {
	}

	/**
	 * Keeps the new size; the null buffer makes the next paint rebuild the background at that
	 * size.
	 */
	protected final void sizeChanged(final int width, final int height) {
		screenWidth = width;
		screenHeight = height;
		buffer = null;
	}

	/**
	 * These key codes mark the start-up as cancelled; every key repaints.
	 */
	public final void onKeyAction(final int key) {
		if (key == -7 || key == -22 || key == 22 || key == 67
				|| key == 68 || key == 106 || key == -203
				|| key == 112 || key == 57346)
			statusCode = -1;
		repaint();
	}

	/**
	 * A tap right of and below the exit label's corner, as the last paint placed it, also cancels.
	 */
	protected final void pointerPressed(final int x, final int y) {
		if (x > exitX && y > exitY)
			statusCode = -1;
	}

	public final void paintScreen(final GraphicsContext g) {
		int backgroundEnd = 14804986;
		int backgroundStart = 12699610;
		screenWidth = getWidth();
		screenHeight = getHeight();

		// Runs once: fills the screen with rows of glyphs, each 2 code points past the one before,
		// and if drawing took over 280 ms turns music off, sets volume to 1 and saves. For
		// example, width 176 with 12-px glyphs gives 14 per line.
		if (loading && !ready && !busy) {
			// Fill the screen with glyphs and time it; a slow device gets lighter settings
			g.setFont(font);
			int charWidth = font.stringWidth("\u5668");
			int charHeight = font.getHeight();
			final int dmWidth = getWidth();
			final int dmHeight = getHeight();
			final int charCountOnLine = dmWidth / charWidth;
			final int charCountOnColumn = dmHeight / charHeight;
			char[] line = new char[charCountOnLine];
			Thread.currentThread().yield();
			final long t0 = System.currentTimeMillis();

			char c = '\u4f60';
			int cx = 0;
			int cy = 0;
			for (int i = 0; i < charCountOnColumn; i++) {
				for (int j = 0; j < line.length; j++) {
					c = (char) ((char) (c + 2) % 65535);
					line[j] = c;
				}
				String ln = String.valueOf(line);
				g.drawString(ln, cx, cy, Graphics.TOP | Graphics.LEFT);
				cy += charHeight;
			}
			final long t1 = System.currentTimeMillis();
			long dt = t1 - t0;
			final long dtAllow = 280;
			if (dt > dtAllow) {
				SaveData.musicEnabled = false;
				SaveData.volume = 1;
				SaveData.saveGeneralSettings();
			}
			ready = true;
		}

		// A failure to create or draw the background leaves the frame without it; painting goes
		// on.
		try {
			if (buffer == null) {
				buffer = Image.createImage(screenWidth, screenHeight);
				GraphicsContext bufferGraphics = new GraphicsContext(buffer.getGraphics());
				final int centerY = screenHeight >> 1;
				final int h1 = centerY;
				final int h2 = screenHeight - centerY;
				// The upper half fades from one colour to the other and the lower half fades back,
				// so they meet at the middle.
				bufferGraphics.fillGradient(backgroundEnd, backgroundStart, 0, 0, screenWidth, h1, 0, false);
				bufferGraphics.fillGradient(backgroundStart, backgroundEnd, 0, h1, screenWidth, h2, 0, false);
			}
			g.graphics.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
		} catch (Exception e) {
		} catch (Error e) {
		}

		// The logo comes from Util, or is loaded from "i.png" on each paint while Util has none.
		Image imgLogo = null;
		if (Util.logoImage != null)
			imgLogo = Util.logoImage;
		else{
			imgLogo = SettingsUtil.loadImage("i.png");
		}
		int logoWidth = imgLogo.getWidth();
		int logoHeight = imgLogo.getHeight();
		// The logo's bottom sits at a quarter of the height: with height 208 and a 40-px logo, 104
		// - 52 - 40 = 12. A taller logo is pinned to the top.
		int logoY = (screenHeight >> 1) - (screenHeight >> 2) - logoHeight;
		if (logoY < 0){
			logoY = 0;
		}
		int logoX = screenWidth - logoWidth >> 1;
		g.graphics.drawImage(imgLogo, logoX, logoY, Graphics.TOP | Graphics.LEFT);

		int infoY = logoY + logoHeight;
		infoY += 2;

		int shadowColor = 10263708;
		int labelForeground = 1842204;

		g.setFont(font);
		String label = busy ? initLabels[8] : initLabels[9];
		int labelWidth = font.stringWidth(label);
		int labelHeight = font.getHeight();
		int labelX = screenWidth - labelWidth >> 1;

		// A shadow line is drawn 1 px lower in shadowColor first, then the text itself on top.
		g.setColor(shadowColor);
		g.graphics.drawString(label, labelX, infoY + 1, Graphics.TOP | Graphics.LEFT);
		g.setColor(labelForeground);
		g.graphics.drawString(label, labelX, infoY, Graphics.TOP | Graphics.LEFT);
		infoY += labelHeight;
		infoY += 2;

		if (!busy) {
			label = initLabels[10];
			labelWidth = font.stringWidth(label);
			labelHeight = font.getHeight();
			labelX = screenWidth - labelWidth >> 1;

			g.setColor(shadowColor);
			g.graphics.drawString(label, labelX, infoY + 1, Graphics.TOP | Graphics.LEFT);
			g.setColor(labelForeground);
			g.graphics.drawString(label, labelX, infoY, Graphics.TOP | Graphics.LEFT);

			infoY += labelHeight;
			infoY += 2;
		}
		int barBg = 16777215;
		int barFg = 0;
		// The bar is three quarters of the width (176 gives 88 + 44 = 132) and at least 13 px
		// tall.
		int barWidth = (screenWidth >> 1) + (screenWidth >> 2);
		int barHeight = labelHeight;

		if (labelHeight < 13)
			barHeight = 13;

		int barX = screenWidth - barWidth >> 1;
		int barY = infoY;

		g.graphics.setColor(barBg);
		g.graphics.fillRect(barX, barY, barWidth, barHeight);
		g.graphics.setColor(barFg);
		g.graphics.drawRect(barX, barY, barWidth, barHeight);
		infoY += barHeight;
		infoY += 2;

		int st = status;
		byte stc = statusCode;
		String prefix = busy ? "" : initLabels[0];
		String name = null;
		// A cancel shows initLabels[7] whatever the phase. Phases 20 to 23 append "[1]" to "[4]",
		// and any phase without a case shows the prefix alone.
		if (stc == -1)
			name = initLabels[7];
		else
			switch (st) {
				case 1:

					name = prefix + initLabels[1];
					break;
				case 2:

					name = prefix + initLabels[2];
					break;
				case 3:

					name = prefix + initLabels[3];
					break;
				case 20:
				case 21:
				case 22:
				case 23:
					name = prefix + initLabels[8] + "[" + (st - 19) + "]";
					break;
				case 50:

					name = prefix + initLabels[4];
					break;
				case 51:

					name = prefix + initLabels[5];
					break;
				case 99:

					name = prefix + (busy ? initLabels[11] : initLabels[6]);
					break;
				default:
					name = prefix;
					break;
			}
		label = name;
		g.setFont(font);
		labelWidth = font.stringWidth(label);
		labelHeight = font.getHeight();
		labelX = screenWidth - labelWidth >> 1;
		// One to three dots, one more on each paint, cycling.
		dotPhase++;
		dotPhase %= 3;
		final int dotCount = dotPhase + 1;
		String dot = ".";
		for (int i = 0; i < dotCount; i++)
			label += dot;

		// The status line shows only while loading or busy; the bar is always drawn.
		if (loading || busy) {
			g.setColor(shadowColor);
			g.graphics.drawString(label, labelX, infoY + 1, Graphics.TOP | Graphics.LEFT);
			g.setColor(labelForeground);
			g.graphics.drawString(label, labelX, infoY, Graphics.TOP | Graphics.LEFT);
		}

		// Clipped to the inside of the bar, so the block slides in at the left edge and out at the
		// right.
		g.setClip(barX + 2, barY, barWidth - 4, barHeight);
		if (progressBar == null) {
			int progressEndR = 2509229;
			int progressEndF = 796281;
			int progressStartF = 796281;
			int progressStartR = 2509229;
			// The block is a quarter of the bar minus 4 px wide and 3 px shorter than the bar.
			int pgh = barHeight - 3;
			int pgw = (barWidth >> 2) - 4;
			Image pg = Image.createImage(pgw, pgh);
			final int centerY = pgh >> 1;
			final int h1 = centerY;
			final int h2 = pgh - centerY;
			final GraphicsContext pgg = new GraphicsContext(pg.getGraphics());
			pgg.fillGradient(progressEndR, progressEndF, 0, 0, pgw, h1, 0, false);
			pgg.fillGradient(progressStartF, progressStartR, 0, h1, pgw, h2, 0, false);
			progressBar = pg;
		}
		// The block moves 4 px per paint plus status/25, e.g. 7 px at status 99. It wraps once it
		// has fully left the bar: for a 132-px bar and a 29-px block, that happens after 157.
		scrollOffset += 4;
		scrollOffset += status / 25 > 0 ? status / 25 : 0;
		g.graphics.drawImage(progressBar, barX + 2 + (scrollOffset - progressBar.getWidth()), barY + 2, Graphics.TOP | Graphics.LEFT);
		scrollOffset %= barWidth - 4 + progressBar.getWidth();

		g.setClip(0, 0, screenWidth, screenHeight);

		String exitLabel = commandLabels[6];
		// The exit label commandLabels[6] is drawn at the bottom right in a rounded box; its
		// corner is kept for pointerPressed.
		exitX = screenWidth - g.graphics.getFont().stringWidth(exitLabel) - 8;
		exitY = screenHeight - g.graphics.getFont().getHeight() - 8;
		g.graphics.setColor(backgroundStart);
		g.graphics.fillRoundRect(exitX - 4, exitY - 4, g.graphics.getFont().stringWidth(exitLabel) + 8, g.graphics.getFont().getHeight() + 8, 4, 4);
		g.graphics.setColor(labelForeground);
		g.graphics.drawString(exitLabel, exitX, exitY, Graphics.TOP | Graphics.LEFT);
	}

	private int exitX = 0;
	private int exitY = 0;

	/**
	 * Repaints at once, so the new phase shows before the caller's next step runs.
	 */
	public final synchronized void setStatus(final int st) {
		status = st;
		retries = 0;
		delay = 32;
		updateLayout();
		serviceRepaints();
	}

	/**
	 * The loop only leaves through the return at status 99 or through an exception. On the exception
	 * path the owner is marked as started here; at status 99 the main canvas does it once shown.
	 */
	public final void run() {
		int seq = 0;
		try {
			while (true) {
				Thread.sleep(200);
				if (retries < 5 && seq++ > delay) {
					retries++;
					delay <<= 1;
					seq = 0;
				}
				// Hand-over: waits 1 s when busy or 200 ms otherwise, shows the owner's main
				// canvas and frees the background.
				if (status == 99) {
					updateLayout();
					if (busy)
						Thread.sleep(1000);
					else
						Thread.sleep(200);
					display.setCurrent(BrowserCanvas.mainView(browser));
					buffer = null;
					return;
				}
				updateLayout();
				serviceRepaints();

				try {
					// While cancelled, each pass calls refresh(true, true) on the fetcher of the
					// main canvas's shown tab, if there is one; failures are ignored so the loop
					// keeps running.
					if ((statusCode) == -1) {
						if (BrowserCanvas.mainView(browser) != null) {
							PageView v = BrowserCanvas.mainView(browser).currentTab();
							if (v != null) {
								PageFetcher f = v.listener;
								if (f != null) {
									f.refresh(true, true);
								}
							}
						}
					}
				} catch (Exception e) {
				}
			}
		} catch (Exception ex) {
		}
		// Reached only through an exception: shows the main canvas, or, while there is none, waits
		// 10 s and sets it anyway.
		try {
			if (BrowserCanvas.mainView(browser) != null) {
				display.setCurrent(BrowserCanvas.mainView(browser));
			} else {
				Thread.sleep(10000);
				display.setCurrent(BrowserCanvas.mainView(browser));
			}
		} catch (Exception ex) {
		}

		BrowserCanvas.started(browser);
	}

	/**
	 * Reports the class to MultiME, as the static block does.
	 */
	public static void staticClinitSuperClone() {

MultiME.classLoaded("cc");
}
	public static void staticSuperCleaningRoutine() {

	}
	
	
}
