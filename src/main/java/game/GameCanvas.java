/*
 * Drives the game from one thread: each pass of run reads the clock, advances a running level,
 * updates and paints the current screen into the canvas's off-screen graphics, flushes it and
 * sleeps 30 ms. setScreen, the key handlers, pause and resume all lock the canvas, as the frame's
 * update and paint do, so a key or a screen change never lands in the middle of a frame. Where the
 * device needs soft-key commands, they come from the current screen and are turned back into key
 * presses.
 */
package game;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The full-screen canvas: runs the frame loop, draws the current screen and hands it the keys.
 * It sets the view size, the fonts and the clocks that every screen reads.
 */
public final class GameCanvas extends javax.microedition.lcdui.game.GameCanvas implements Runnable, CommandListener {
    /**
     * The off-screen buffer from getGraphics: refresh takes it again when the size changes, and
     * flushGraphics shows what was drawn into it.
     */
    public Graphics graphics;
    private Screen screen;
    private boolean running = true;
    private boolean paused;
    /**
     * The overlay text and, below, the time until which paint still draws it.
     */
    private String message;
    private long messageEnd;

    public GameCanvas() {
        // false leaves key events on, so keyPressed and its siblings are called.
        super(false);
        // Soft-key commands show only outside full-screen mode.
        setFullScreenMode(AppMidlet.needsCommands == 0);
        // Runs after the full-screen switch, so the size it records is that of the chosen mode.
        refresh();
        // Index 0 is for titles and labels, 1 for body text.
        AppMidlet.fonts = new Font[] { Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL), Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL) };
        // Both clocks start equal, so the first frame's time step is measured from here.
        AppMidlet.startTime = System.currentTimeMillis();
        AppMidlet.clock = AppMidlet.startTime;
        AppMidlet.previousClock = AppMidlet.startTime;
        setCommandListener(this);
        AppMidlet.display.setCurrent(this);
    }

    /**
     * The copyright lines show first, then the loading screen 1 that initScreens queues.
     */
    public void run() {
        setScreen(new SplashScreen(0, null, null, AppMidlet.copyrightLines, 1, 3000, 0));
        // The loop ends once release clears running; while paused it only sleeps.
        while (this.running) {
            if (!this.paused) {
                // Key handlers and setScreen wait on this lock until the frame is drawn.
                synchronized (this) {
                    // previousClock keeps the last frame's time, so screens get the span since
                    // then.
                    AppMidlet.previousClock = AppMidlet.clock;
                    AppMidlet.clock = System.currentTimeMillis();
                    if (AppMidlet.instance.isPlaying()) {
                        AppMidlet.instance.updateLevel();
                    }
                    if (this.screen != null) {
                        this.screen.update(AppMidlet.previousClock, AppMidlet.clock);
                    }
                    paint(this.graphics);
                }
                // Outside the lock, so keys can be handled while the buffer is shown.
                flushGraphics();
            }
            // The 30 ms come on top of the frame's own work, so frames come somewhat less often
            // than every 30 ms.
            AppMidlet.sleepMillis(30);
        }
    }

    public void paint(Graphics g) {
        if (this.screen != null) {
            this.screen.paint(g);
        }
        // clock is the time at the frame's start, so the message goes away on the first frame
        // after messageEnd.
        if (this.message != null && AppMidlet.clock < this.messageEnd) {
            String[] lines = AppMidlet.wrapText(1, this.message, AppMidlet.viewWidth - 16);
            // Text is wrapped 16 pixels narrower than the view: the panel is inset 4 on each side
            // and the text sits 4 inside it. With 2 lines of height 12, h is 32 and the panel is
            // centred vertically.
            int h = lines.length * AppMidlet.fontHeight(1) + 8;
            int y = (AppMidlet.viewHeight - h) >> 1;
            Frame.drawPanel(g, 4, y, AppMidlet.viewWidth - 8, h, 2259455, 1135803, 8565759, 4689919, 176);
            for (int i = 0; i < lines.length; i++) {
                AppMidlet.drawText(g, 1, lines[i], AppMidlet.viewWidth >> 1, y + 4 + i * AppMidlet.fontHeight(1), 16777215, 17);
            }
        }
    }

    /**
     * Releases the screen shown so far and enters the new one; null draws nothing.
     */
    public synchronized void setScreen(Screen s) {
        // The old screen lets go of its resources before the new one loads its own, as Frame drops
        // and reloads its header image.
        if (this.screen != null) {
            this.screen.release();
        }
        this.screen = s;
        if (s != null) {
            s.enter();
        }
        // Commands follow the screen, so they change with every switch.
        showCommands();
    }

    /**
     * Shows text over every screen for duration ms.
     */
    public void showMessage(String text, long duration) {
        this.message = text;
        // Set from the system clock, which the frame loop's clock follows.
        this.messageEnd = System.currentTimeMillis() + duration;
    }

    public synchronized void pause() {
        // The frame loop stops updating and drawing, and the screen gets its own pause.
        this.paused = true;
        if (this.screen != null) {
            this.screen.pause();
        }
    }

    public synchronized void resume() {
        this.paused = false;
        if (this.screen != null) {
            this.screen.resume();
        }
    }

    public void release() {
        // The loop ends after its current frame and sleep; the screen is not released.
        this.running = false;
    }

    /**
     * Takes the canvas size again, as after the widescreen option changes.
     */
    public void refresh() {
        AppMidlet.viewWidth = getWidth();
        AppMidlet.viewHeight = getHeight();
        this.graphics = getGraphics();
    }

    protected synchronized void keyPressed(int keyCode) {
        if (this.screen != null) {
            // The key code also goes as keyState.
            this.screen.keyPressed(keyCode, keyCode);
        }
    }

    protected synchronized void keyReleased(int keyCode) {
        if (this.screen != null) {
            this.screen.keyReleased(keyCode);
        }
    }

    protected synchronized void keyRepeated(int keyCode) {
        if (this.screen != null) {
            this.screen.keyRepeated(keyCode);
        }
    }

    /**
     * Where the device needs soft-key commands, the current screen's commands are shown.
     */
    private void showCommands() {
        if (AppMidlet.needsCommands == 0) {
            return;
        }
        // All seven known commands go first, so none stays from the screen before.
        removeCommand(AppMidlet.instance.backCommand);
        removeCommand(AppMidlet.instance.selectCommand);
        removeCommand(AppMidlet.instance.cancelCommand);
        removeCommand(AppMidlet.instance.okCommand);
        removeCommand(AppMidlet.instance.helpCommand);
        removeCommand(AppMidlet.instance.menuCommand);
        removeCommand(AppMidlet.instance.extraCommand);
        if (this.screen != null && this.screen.getLeftCommand() != null) {
            addCommand(this.screen.getLeftCommand());
        }
        if (this.screen != null && this.screen.getRightCommand() != null) {
            addCommand(this.screen.getRightCommand());
        }
    }

    /**
     * A chosen command acts as the key the screens know: the left one as fire, the right one as
     * soft-right.
     */
    public void commandAction(Command c, Displayable d) {
        int key;
        if (this.screen != null && c == this.screen.getLeftCommand()) {
            key = AppMidlet.keyFire;
        } else if (this.screen != null && c == this.screen.getRightCommand()) {
            key = AppMidlet.keySoftRight;
        } else {
            return;
        }
        // Through the synchronized handlers, so a command is handled between frames like a real
        // key; the release follows at once.
        keyPressed(key);
        keyReleased(key);
    }
}
