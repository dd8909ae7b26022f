/*
 * Start-up screen that runs the loader's start-up steps one at a time and then opens the page. In
 * progress mode it shows a logo, a pulsing bar and a step list with check marks; otherwise it is a
 * full-screen text display. run performs the action for the current step, increments step and
 * calls itself until step reaches 6, while paint reads step to decide what to draw. The end of
 * run, Cancel and a correct password each lead to loader.activatePage. The volatile cancelled
 * flag, set by the command handler, stops the chain.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

import multime.FakeDisplay;
import multime.MultiME;
import multime.misc.PublicKeys;

public final class SplashScreen extends Canvas implements CommandListener, Runnable, PublicKeys {
    /**
     * Values 0 to 5 select a step in run and 6 means done. 100, or 101 after run's increment,
     * means the password form is waiting.
     */
    private int step = 0;
    private Form confirmForm;
    private TextField passwordField;
    private boolean showProgress = false;
    private FakeDisplay display;
    private BrowserController loader;
    private Command confirmCommand;
    private Command exitCommand;
    private Command cancelCommand = new Command("Cancel", Command.EXIT, 1);
    /**
     * Written by the command handler and read by run, so it is volatile to make the write visible
     * across threads.
     */
    private volatile boolean cancelled = false;
    private LoadTask worker;
    private TimerManager progressBar = new TimerManager();
    private Image logo;
    /**
     * The bar geometry is recomputed on each progress paint.
     */
    public int barX;
    public int barY;
    public int barWidth;
    public int barHeight;
    /**
     * Three names are used by drawSplash, one per step row.
     */
    private static String[] stepNames;

    private int tick = 0;

    static {
        MultiME.classLoaded("bg");
        stepNames = fx.initMessages;
    }

    public SplashScreen(FakeDisplay display, BrowserController loader, boolean showProgress) {
        this.display = display;
        this.loader = loader;
        this.showProgress = showProgress;
        // Without progress the canvas goes full screen and the logo is never loaded, since
        // drawIdle does not use it.
        if (!this.showProgress) {
            setFullScreenMode(true);
        } else {
            loadLogo();
        }
        // Cancel is offered in both modes.
        addCommand(cancelCommand);
        setCommandListener(this);
        repaint();
        this.display.setCurrent(this);
    }

    public final void run() {
        repaint();
        switch (step) {
            case 0:
                if (showProgress) {
                    // The pulse starts before refresh, and the worker is built after it so it gets
                    // the refreshed currentView.
                    startProgress();
                    loader.refresh();
                    worker = new LoadTask(loader.currentView, this);
                } else {
                    loader.refresh();
                }
                step++;
                break;
            case 1:
                if (showProgress) {
                    worker.loadData();
                }
                step++;
                break;
            case 2:
                if (showProgress) {
                    worker.finishLoading();
                    stopProgress();
                } else {
                    // Without progress, step 2 may show the password form, which sets step to 100.
                    // The increment below makes that 101, so steps 3 to 5 are skipped and
                    // activatePage waits for a correct password.
                    showPasswordForm();
                }
                step++;
                break;
            case 3:
            // Steps 3 and 4 only repaint, so drawSplash can show each finished step's check mark
            // before the last step.
            case 4:
                repaint();
                step++;
                break;
            case 5:
                if (showProgress) {
                    try {
                        // Half-second pause so the finished step list stays visible before the
                        // page opens, unless a Cancel in it has opened the page already.
                        Thread.sleep(500L);
                    } catch (InterruptedException e) {
                    }
                    if (!cancelled) {
                        loader.activatePage();
                    }
                } else {
                    loader.activatePage();
                }
                step++;
                break;
            default:
                break;
        }
        // advance through the remaining steps until done or cancelled
        if (step >= 0 && step < 6) {
            if (cancelled) return;
            repaint();
            run();
        }
        // Runs each time a recursion level returns.
        System.gc();
    }

    public final void cancel() {
        cancelled = true;
    }

    private void showPasswordForm() {
        // Does nothing unless a start-up password is enabled, and run then continues as usual.
        if (Settings.signatureEnabled) {
            confirmForm = new Form("");
            passwordField = new TextField(fx.passwordMessages[0], "", 10, TextField.PASSWORD);
            confirmForm.append(passwordField);
            confirmCommand = new Command("Confirm", Command.OK, 1);
            exitCommand = new Command("Exit", Command.EXIT, 1);
            confirmForm.addCommand(confirmCommand);
            confirmForm.addCommand(exitCommand);
            confirmForm.setCommandListener(this);
            // Setting step to 100 takes run's chain out of range, so no further step or
            // activatePage runs until the password is confirmed.
            step = 100;
            display.setCurrent(confirmForm);
        }
    }

    public final void paint(Graphics g) {
        if (showProgress) {
            drawSplash(g);
        } else {
            drawIdle(g);
        }
    }

    private void loadLogo() {
        logo = Utils.loadImage("/i.png");
    }

    private void drawSplash(Graphics g) {
        // White background. The logo is centred at y 2; without a logo the text starts at y 15 (10
        // + 0 + 5).
        g.setColor(16777215);
        g.fillRect(0, 0, getWidth(), getHeight());

        g.setColor(0);
        int logoX = 0;
        int logoWidth = 0;
        int logoHeight = 0;
        int logoY = 10;
        if (logo != null) {
            logoWidth = logo.getWidth();
            logoHeight = logo.getHeight();
            logoX = (getWidth() - logoWidth) / 2;
            logoY = 2;
            g.drawImage(logo, logoX, logoY, Graphics.TOP | Graphics.LEFT);
        }

        Font font = Font.getDefaultFont();
        String line1 = fx.passwordMessages[1];
        String line2 = fx.passwordMessages[2];
        int line1Width = font.stringWidth(line1);
        int line2Width = font.stringWidth(line2);
        int lineHeight = font.getHeight();
        int textY = logoY + logoHeight + 5;

        int x = (getWidth() - line1Width) / 2;
        g.drawString(line1, x, textY, Graphics.TOP | Graphics.LEFT);

        textY += font.getHeight();
        x = (getWidth() - line2Width) / 2;
        g.drawString(line2, x, textY, Graphics.TOP | Graphics.LEFT);

        barX = 2;
        // The bar is inset 2 pixels on each side, is 8 high and sits 5 pixels below the second
        // line. On a 176-pixel screen it is 172 wide.
        barY = textY + lineHeight + 5;
        barWidth = getWidth() - (barX * 2);
        barHeight = 8;
        g.drawRect(barX, barY, barWidth, barHeight);

        short pulseValue;
        // -1 means no pulse. Otherwise a 30-pixel block is drawn at pulseValue pixels from the
        // bar's left edge.
        if ((pulseValue = progressBar.getPulseValue()) != -1) {
            g.setColor(5603250);
            g.fillRect(barX + pulseValue, barY, 30, barHeight);
            g.setColor(0);
        }

        // The step list is centred as if it were six wide glyphs across, then shifted 4 left for
        // the mark. A 176-pixel screen with 12-pixel glyphs gives 48.
        int stepX = (getWidth() - (font.stringWidth("中") * 6)) / 2 - 4;
        int stepY = barY + font.getHeight();
        // Rows follow step. At 1 the first name shows ">"; at 2 it is checked and the second shows
        // ">"; at 3 both are checked; at 4 or 5 all three are checked, with the closing message
        // below.
        if (step == 1) {
            drawStep(g, stepX, stepY, stepNames[0], false);
        }

        stepY += font.getHeight();
        if (step == 2) {
            drawStep(g, stepX, stepY - font.getHeight(), stepNames[0], true);
            drawStep(g, stepX, stepY, stepNames[1], false);
        }

        if (step == 3) {
            drawStep(g, stepX, stepY - font.getHeight(), stepNames[0], true);
            drawStep(g, stepX, stepY, stepNames[1], true);
        }

        stepY += font.getHeight();
        if (step == 4 || step == 5) {
            drawStep(g, stepX, stepY - (font.getHeight() * 2), stepNames[0], true);
            drawStep(g, stepX, stepY - font.getHeight(), stepNames[1], true);
            drawStep(g, stepX, stepY, stepNames[2], true);

            String msg = fx.passwordMessages[3];
            x = (getWidth() - font.stringWidth(msg)) / 2;
            g.drawString(msg, x, stepY + font.getHeight(), Graphics.TOP | Graphics.LEFT);
        }
    }

    private void drawStep(Graphics g, int x, int y, String text, boolean completed) {
        g.setStrokeStyle(Graphics.SOLID);
        Font font = Font.getDefaultFont();
        if (completed) {
            // check mark
            int charWidth = font.charWidth('A');
            // The mark is two lines: from two thirds down the row to the bottom a quarter of a
            // character in, then up to the top three quarters of a character in.
            int lineHeight = font.getHeight();
            g.drawLine(x, y + (lineHeight * 2 / 3), x + (charWidth / 4), y + lineHeight);
            g.drawLine(x + (charWidth / 4), y + lineHeight, x + ((charWidth * 3) / 4), y);
        } else {
            g.drawChar('>', x, y, Graphics.TOP | Graphics.LEFT);
        }
        // The text starts one 'A' width to the right, whether a mark or ">" precedes it.
        g.drawString(text, x + font.charWidth('A'), y, Graphics.TOP | Graphics.LEFT);
    }

    private void drawIdle(Graphics g) {
        String suffix = "";
        if ((this.tick / 2) * 2 == (2 * this.tick) / 2) {
            suffix = "...";
        }

        String text = fx.passwordMessages[4];
        int textWidth = Font.getDefaultFont().stringWidth(text);
        int lineHeight = Font.getDefaultFont().getHeight();
        int x = (getWidth() - textWidth) / 2;
        // The text starts four line heights' worth above centre. Both coordinates clamp to 0 so
        // oversized text starts at the edge.
        int y = (getHeight() - (lineHeight * 4)) / 2;
        if (x < 0) x = 0;
        if (y < 0) y = 0;

        g.setColor(0);
        g.fillRect(0, 0, getWidth(), getHeight());
        g.setColor(16777215);
        g.drawString(text + suffix, x, y, Graphics.TOP | Graphics.LEFT);

        String line1 = "www.browser.example";
        String line2 = fx.passwordMessages[5];

        textWidth = Font.getDefaultFont().stringWidth(line1);
        x = (getWidth() - textWidth) / 2;
        if (x < 0) x = 0;
        // The two footer lines sit three and two line heights above the bottom.
        g.drawString(line1, x, (getHeight() - (lineHeight * 3)), Graphics.TOP | Graphics.LEFT);

        textWidth = Font.getDefaultFont().stringWidth(line2);
        x = (getWidth() - textWidth) / 2;
        if (x < 0) x = 0;
        g.drawString(line2, x, (getHeight() - (lineHeight * 2)), Graphics.TOP | Graphics.LEFT);
    }

    public final void commandAction(Command command, Displayable source) {
        if (MultiME.previewCommandAction(this, command, source)) return;
        // confirmCommand and exitCommand stay null until showPasswordForm runs, so these branches
        // can match only once the form exists.
        if (command == confirmCommand) {
            String password = passwordField.getString().trim();
            // The trimmed input must equal signatureText exactly. On a mismatch, an alert returns
            // to the form.
            if (Settings.signatureText.equals(password)) {
                loader.activatePage();
                return;
            }

            Utils.showAlert(display, fx.passwordMessages[6], confirmForm);
            return;
        }
        if (command == exitCommand) {
            fx.exitApp(false);
            return;
        }
        if (command == cancelCommand) {
            // Cancel stops both the worker and the step chain, then opens the page at once, or
            // asks for the start-up password first when one is set.
            if (worker != null) {
                worker.cancelled = true;
            }
            cancelled = true;
            if (Settings.signatureEnabled) {
                showPasswordForm();
                return;
            }
            loader.activatePage();
        }
    }

    public final void startProgress() {
        progressBar.startPulse(this);
    }

    public final void stopProgress() {
        progressBar.stopPulse();
    }

    /**
     * Repeats the static initializer's work.
     */
    public static void staticClinitSuperClone() {
        MultiME.classLoaded("bg");
        stepNames = fx.initMessages;
    }

    /**
     * Key events are passed to MultiME's global handlers, and the __ methods below are empty.
     */
    public void keyPressed(int keyCode) {
        MultiME.globalKeyPressed(this, keyCode);
    }

    public void __keyPressed(int keyCode) {
    }

    public void keyRepeated(int keyCode) {
        MultiME.globalKeyRepeated(this, keyCode);
    }

    public void __keyRepeated(int keyCode) {
    }

    public void keyReleased(int keyCode) {
        MultiME.globalKeyReleased(this, keyCode);
    }

    public void __keyReleased(int keyCode) {
    }

    public static void staticSuperCleaningRoutine() {
    }
}
