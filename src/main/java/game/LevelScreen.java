/*
 * Runs one playable stage on top of a GameEngine and then shows its result. The screen has three
 * states: 0 is play, 2 is a countdown that turns the remaining seconds into score, and 1 is a
 * record table with a slide-in animation and multi-tap name entry. Loading steps arrive through
 * onProgress. Step 0 must come first, because it creates the engine that enter, resetGame, paint
 * and the pause dialog all call. During play, update subtracts the paused time from the clock and
 * feeds the engine, and the engine reports back through the observer methods. Sound effects are
 * MIDI players in a shared static array, queued by priority and started one at a time. The pause
 * dialog's choices come back through onEvent.
 */
package game;

import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

import mm3d.GameEngine;
import mm3d.Observer;

/**
 * Registered as the engine's observer in onProgress. It also serves as the callback target of the
 * pause dialog Frame built in pause, whose selections arrive in onEvent.
 */
public final class LevelScreen
extends Screen
implements Callback, Observer {
    /**
     * 0 while the table slide-in runs. 1 holds slideIn at 1024.
     */
    private int slideDone;
    /**
     * Clock value when the record table appeared; the origin for the slide-in timing.
     */
    private long tableStart;
    /**
     * Origin of the 400 ms cursor blink phase. It is reset whenever the cursor must show solid, so
     * blinking restarts in the visible phase.
     */
    private long lastInputTime;
    /**
     * Slide-in progress in 1/1024 units, from 0 (rows fully off to the sides) to 1024 (rows in
     * place).
     */
    private int slideIn;
    /**
     * Remaining whole seconds, frozen when play ends and then drained by tickCountdown.
     */
    private int secondsLeft;
    /**
     * Seconds drained per 1000 units of frame gap during the countdown; set in enterFinish.
     */
    private int countdownStep;
    /**
     * Clock value when the countdown began. The table follows 4000 ms later.
     */
    private long finishTime;
    /**
     * Number of players created by the latest preparePlayers call only, not the running total.
     */
    private int soundsLoaded;
    /**
     * First slot the next preparePlayers call loads, so loading can be spread over several
     * progress steps.
     */
    private int soundLoadIndex;
    /**
     * Indexed the same way as players. The index is the sound id passed to queueSound. ".mid" is
     * appended when loading. "/sound/bonus1" appears at indices 5 and 32, so it gets two separate
     * players.
     */
    private String[] soundPaths = new String[]{"/sound/beep1", "/sound/beep2", "/sound/bird", "/sound/black_marble", "/sound/blob", "/sound/bonus1", "/sound/broken", "/sound/cage_down", "/sound/cage_up", "/sound/catapult", "/sound/collision1", "/sound/collision2", "/sound/crawler", "/sound/dizzy", "/sound/elevator", "/sound/fall1", "/sound/fall2", "/sound/game_over", "/sound/goal", "/sound/hammer", "/sound/hoover", "/sound/jump", "/sound/jumpfield", "/sound/minis", "/sound/respawn1", "/sound/respawn2", "/sound/rods", "/sound/tube", "/sound/bomb", "/sound/info", "/sound/score", "/sound/score_ready", "/sound/bonus1", "/sound/speed", "/sound/dispenser", "/sound/colorgate"};
    /**
     * Static, so it is shared by every LevelScreen instance. A null slot is skipped by playSound.
     */
    public static Player[] players = new Player[36];
    /**
     * Only zeroed, per slot, in preparePlayers within this class.
     */
    public static int[] playerDelays = new int[36];
    /**
     * Frame sets indexed by column 0 of an effects row. allocateEffectFrames creates a single
     * outer slot.
     */
    private Image[][] effectFrames;
    /**
     * Fixed pool of 10 effect slots, created in initEffects. A slot is free when column 3 is -1.
     */
    private long[][] effects;
    /**
     * Multi-tap character tables. Index 0-9 is for the digit keys, 10 for star and 11 for pound.
     * The constructor fills only 0-9, so star and pound stay empty, and keyPressed ignores keys
     * whose table is empty.
     */
    private char[][] keyChars = new char[][]{new char[0], new char[0], new char[0], new char[0], new char[0], new char[0], new char[0], new char[0], new char[0], new char[0], new char[0], new char[0]};
    /**
     * Clock value of the last multi-tap key. -1 means no character is being cycled.
     */
    private long lastKeyTime;
    /**
     * Position within keyChars[keySlot] of the last character typed. Cycling advances it modulo
     * the table length.
     */
    private int charIndex;
    /**
     * keyChars table used by the character currently being cycled.
     */
    private int keySlot;
    /**
     * Key code of the previous key in the table state. Only a repeat of the same code cycles the
     * last character.
     */
    private int prevKey = -1;
    private int section;
    private int level;
    /**
     * 0 play, 1 record table, 2 score countdown.
     */
    private int state;
    /**
     * Outcome of the stage. finishRound sets 2, 3 or 4, and update passes 5 after an hour of play.
     * This value chooses the table hint and, on fire, whether winScreen or loseScreen follows.
     */
    private int nextState;
    /**
     * Row of currentEntries whose name is being edited. A negative value means no row was entered,
     * which disables name entry and the clear icon.
     */
    private int selectedRow;
    private int winScreen;
    private int loseScreen;
    /**
     * Selects section-wide records, gameMode 1 instead of 2, and carrying the score and time from
     * one stage to the next.
     */
    public boolean isTimeAttack;
    /**
     * Horizontal offset added per row in the slide-in, so lower rows arrive later.
     */
    private int rowStagger;
    /**
     * Inset from the screen edges used for the HUD, the icons and the table layout.
     */
    private int margin = 4;
    /**
     * Space reserved for the two seconds digits in drawTimer: twice the widest digit image.
     */
    private int digitWidth;
    /**
     * Dithered snapshot of the last play frame, drawn behind the table. It stays null when
     * deviceMemory is 0, and paint then fills a solid colour instead.
     */
    private Image background;
    /**
     * Total milliseconds spent paused. update subtracts it so that play time excludes pauses.
     */
    public long pausedTotal;
    /**
     * System time when the pause dialog opened. resumeTimer adds the span since then to
     * pausedTotal.
     */
    public long pauseStart;
    /**
     * Play time in ms at the current frame. It is not advanced outside state 0.
     */
    public long elapsedTime;
    /**
     * Play time in ms at the previous frame. The gap to elapsedTime is the engine's step and the
     * countdown's pace.
     */
    public long previousElapsed;
    /**
     * Clock value at play time 0. -1 makes the next play update set it again.
     */
    public long startTime;
    /**
     * Highest whole second of play reached so far.
     */
    public long maxSeconds;
    /**
     * True while the pause dialog is open or on its way out. update does nothing while it is set.
     */
    private boolean paused;
    /**
     * Kept between 0 and 99999 by addScore, so it fits the five-digit display.
     */
    private int score;
    /**
     * Eleven images: the digits 0-9 and, at index 10, the separator drawn between minutes and
     * seconds.
     */
    private Image[] digitFrames;
    /**
     * Fifteen held-key flags handed to the engine each play frame. The slots follow setKeyFlag.
     */
    private boolean[] keyState = new boolean[15];
    private GameEngine engine;
    /**
     * Entries are {sound id, priority, elapsedTime when queued}, ordered by descending priority.
     */
    private Vector soundQueue = new Vector();

    /**
     * startTime -1 lets the first play update take the clock as its time origin.
     */
    public LevelScreen(int screenId, int section, int level, int winScreen, int loseScreen, boolean isTimeAttack) {
        super(screenId);
        this.section = section;
        this.level = level;
        this.winScreen = winScreen;
        this.loseScreen = loseScreen;
        this.isTimeAttack = isTimeAttack;
        this.slideDone = 1;
        this.startTime = -1;
        this.soundLoadIndex = 0;
        // Device types 0 to 2 use a 3-pixel margin. Any other type keeps the default 4.
        switch (AppMidlet.deviceType) {
            case 0: {
                this.margin = 3;
                break;
            }
            case 1: {
                this.margin = 3;
                break;
            }
            case 2: {
                this.margin = 3;
                break;
            }
            default: {
                break;
            }
        }
        // Consecutive string table entries 146-155 become the tables for digit keys 0-9.
        this.keyChars[0] = ResourceLoader.strings[146].toCharArray();
        this.keyChars[1] = ResourceLoader.strings[147].toCharArray();
        this.keyChars[2] = ResourceLoader.strings[148].toCharArray();
        this.keyChars[3] = ResourceLoader.strings[149].toCharArray();
        this.keyChars[4] = ResourceLoader.strings[150].toCharArray();
        this.keyChars[5] = ResourceLoader.strings[151].toCharArray();
        this.keyChars[6] = ResourceLoader.strings[152].toCharArray();
        this.keyChars[7] = ResourceLoader.strings[153].toCharArray();
        this.keyChars[8] = ResourceLoader.strings[154].toCharArray();
        this.keyChars[9] = ResourceLoader.strings[155].toCharArray();
    }

    /**
     * Loads the HUD digit images on each entry. When the screen comes back from the pause dialog,
     * it returns early and keeps the running game. Otherwise it stores the current section, level
     * and mode as saved progress and restarts the stage. resetGame needs the engine created in
     * onProgress(0).
     */
    public final void enter() {
        // Example: viewWidth 240 gives a stagger of 24 px per row.
        this.rowStagger = AppMidlet.viewWidth / 10;
        if (this.rowStagger < 0) {
            this.rowStagger = 1;
        }
        this.digitFrames = new Image[11];
        this.digitFrames[0] = AppMidlet.loadResourceImage("0.png");
        this.digitFrames[1] = AppMidlet.loadResourceImage("1.png");
        this.digitFrames[2] = AppMidlet.loadResourceImage("2.png");
        this.digitFrames[3] = AppMidlet.loadResourceImage("3.png");
        this.digitFrames[4] = AppMidlet.loadResourceImage("4.png");
        this.digitFrames[5] = AppMidlet.loadResourceImage("5.png");
        this.digitFrames[6] = AppMidlet.loadResourceImage("6.png");
        this.digitFrames[7] = AppMidlet.loadResourceImage("7.png");
        this.digitFrames[8] = AppMidlet.loadResourceImage("8.png");
        this.digitFrames[9] = AppMidlet.loadResourceImage("9.png");
        this.digitFrames[10] = AppMidlet.loadResourceImage("dp.png");
        // Widest of the ten digit images, separator excluded, doubled. Example: a widest digit of
        // 9 px reserves 18 px.
        this.digitWidth = 0;
        for (int i = 0; i < 10; ++i) {
            if (this.digitFrames == null || this.digitFrames[i] == null || this.digitFrames[i].getWidth() <= this.digitWidth) continue;
            this.digitWidth = this.digitFrames[i].getWidth();
        }
        this.digitWidth <<= 1;
        // Returning from the pause dialog keeps the timers and engine state, so only the images
        // are reloaded.
        if (this.paused) return;
        this.startTime = -1;
        AppMidlet.currentSection = this.section;
        AppMidlet.currentLevel = this.level;
        AppMidlet.gameMode = this.isTimeAttack ? 1 : 2;
        AppMidlet.instance.refreshContinueRow();
        AppMidlet.saveProgress();
        // resetGame first resets the engine and score. resetTimers then sets startTime to -1, so
        // the next update starts play time at 0.
        this.resetGame();
        this.resetTimers();
    }

    /**
     * Drops the images and marks every effect slot inactive. The engine and the sound players are
     * left as they are. resetEffects writes into the array that initEffects created.
     */
    public final void release() {
        this.digitFrames = null;
        this.background = null;
        this.resetEffects();
        this.clearEffectFrames();
    }

    /**
     * from and to are the previous and current clock values. Only state 0 advances play time.
     * States 1 and 2 use the clock or the frozen play times.
     */
    public final void update(long from, long to) {
        if (this.paused) return;
        switch (this.state) {
            case 0: {
                // Example: startTime 10000, pausedTotal 2000 and to 15000 give elapsedTime 3000.
                if (this.startTime < 0) {
                    this.elapsedTime = 0;
                    this.previousElapsed = 0;
                    this.maxSeconds = 0;
                    this.startTime = AppMidlet.clock;
                } else {
                    this.elapsedTime = to - this.pausedTotal - this.startTime;
                    this.previousElapsed = from - this.pausedTotal - this.startTime;
                }
                long elapsedSeconds = this.elapsedTime / 1000;
                if (elapsedSeconds > this.maxSeconds) {
                    this.maxSeconds = elapsedSeconds;
                }
                // a level running for more than an hour is ended
                if ((int)(this.elapsedTime / 1000) > 3600) {
                    // Outcome 5 sends the player to loseScreen when the table is confirmed.
                    this.stopEngine();
                    this.startRound(5);
                    break;
                }
                // Sounds queued by engine callbacks during this step can start in the same frame.
                this.updateEngine(this.elapsedTime, this.previousElapsed);
                this.playSound((int)this.elapsedTime);
                break;
            }
            // With slideDone 0, slideIn ramps from 0 to 1024 over 600 ms. Example: 300 ms in gives
            // 300*1024/600 = 512. Once 600 ms have passed, slideDone becomes 1, which holds slideIn
            // at 1024 (animation finished).
            case 1: {
                int elapsed = (int)(to - this.tableStart);
                if (this.slideDone != 1 && elapsed >= 600) {
                    this.slideDone = 1;
                }
                this.slideIn = this.slideDone != 1 ? elapsed * 1024 / 600 : 1024;
                // A clock value before tableStart would give a negative value, which is clamped to
                // 0.
                if (this.slideIn >= 0) break;
                this.slideIn = 0;
                break;
            }
            // elapsedTime is frozen here, so queued sounds have age 0 in playSound and are not
            // dropped as stale.
            case 2: {
                this.tickCountdown();
                this.playSound((int)this.elapsedTime);
                break;
            }
        }
    }

    /**
     * States 0 and 2 draw the engine view with the timer. State 1 draws the record table over the
     * snapshot.
     */
    public final void paint(Graphics g) {
        switch (this.state) {
            case 0: {
                this.drawHud(g, this.engine.getTimeLeft() / 1000);
                // Anchor 36 is BOTTOM|LEFT for the pause icon in the lower-left corner. Otherwise
                // 40, BOTTOM|RIGHT, places it in the lower-right corner.
                if (AppMidlet.widescreen) {
                    g.drawImage(AppMidlet.pauseImage, this.margin, AppMidlet.viewHeight - this.margin, 36);
                    break;
                }
                g.drawImage(AppMidlet.pauseImage, AppMidlet.viewWidth - this.margin, AppMidlet.viewHeight - this.margin, 40);
                break;
            }
            case 1: {
                String hint;
                if (this.background != null) {
                    g.drawImage(this.background, 0, 0, 20);
                } else {
                    // No snapshot was taken on this device, so the table gets a plain fill.
                    g.setColor(2517163);
                    g.fillRect(0, 0, AppMidlet.viewWidth, AppMidlet.viewHeight);
                }
                hint = ResourceLoader.strings[84];
                // Outcome 1 and any unlisted value keep the default hint from entry 84.
                switch (this.nextState) {
                    case 5: {
                        hint = ResourceLoader.strings[85];
                        break;
                    }
                    case 1: {
                        hint = ResourceLoader.strings[84];
                        break;
                    }
                    case 2: {
                        hint = ResourceLoader.strings[86];
                        break;
                    }
                    case 3: {
                        hint = ResourceLoader.strings[87];
                        break;
                    }
                    case 4: {
                        hint = ResourceLoader.strings[88];
                    }
                }
                // Each row starts rowStagger further out than the row above, so lower rows
                // settle later. Example: viewWidth 240, margin 3, 3 rows gives spacing 24,
                // scrollOffset 48 and centerX 167. At slideIn 512, anim is 83 and the rows sit
                // 35, 59 and 83 px off their final place. At 1024 all reach 0.
                int scrollOffset = 0;
                Object[][] list = this.currentEntries();
                if (list.length > 0) {
                    scrollOffset = (list.length - 1) * this.rowStagger;
                }
                // Example: viewWidth 240 and margin 3 give left 3, valueX 12, boxW 116 and boxX
                // 121, so the two columns meet at the centre.
                int left = this.margin;
                int valueX = left * 4;
                int cursorX = 5;
                int boxW = AppMidlet.viewWidth / 2 - left - left / 2;
                int boxX = AppMidlet.viewWidth / 2 + left / 2;
                int centerX = AppMidlet.viewWidth / 2 - left / 2 + scrollOffset;
                // Widescreen uses fixed 25 px side insets and a 12 px half-gap instead of the
                // margin-based values.
                if (AppMidlet.widescreen) {
                    left = 25;
                    valueX = 33;
                    cursorX = 25;
                    boxW = AppMidlet.viewWidth / 2 - 25 - 12;
                    boxX = AppMidlet.viewWidth / 2 + 12;
                    centerX = AppMidlet.viewWidth / 2 - 12 + scrollOffset;
                }
                // rows slide in from the sides while the intro animation runs
                int anim = centerX * (1024 - this.slideIn) / 1024;
                int lineGap = this.margin;
                int rowHeight = AppMidlet.fontHeight(0) + lineGap;
                // The shift applies to the whole difference, so the hint (two font lines) and all
                // rows are centred above the menu bar. Example: viewHeight 320, menuHeight 40,
                // fontHeight 16, margin 3 and 3 rows give centerY 94 and startY 129.
                int centerY = AppMidlet.viewHeight - AppMidlet.menuHeight - rowHeight * list.length - AppMidlet.fontHeight(0) * 2 - lineGap >> 1;
                int startY = centerY + AppMidlet.fontHeight(0) * 2 + lineGap;
                // The hint sits just above the first row and wraps within the width between the
                // side insets.
                AppMidlet.drawTextCentered(g, 0, hint, AppMidlet.viewWidth / 2, startY - lineGap, AppMidlet.viewWidth - left * 2, 33);
                int y2 = startY;
                // scrollOffset drops by one stagger per row, so the last row has offset 0 and only
                // the clamp below stops the rows from crossing over.
                for (int i = 0; i < list.length; ++i, y2 += rowHeight, scrollOffset -= this.rowStagger) {
                    int localAnim = anim - scrollOffset;
                    if (localAnim < 0) {
                        localAnim = 0;
                    }
                    // Each record row is {name String, score Integer}.
                    String name = (String)list[i][0];
                    String scoreText = ((Integer)list[i][1]).toString();
                    if (i == this.selectedRow) {
                        // The row being edited gets its own panel colours. The left panel moves
                        // left and the right panel moves right by localAnim.
                        Frame.drawPanel(g, left - localAnim, y2, boxW, AppMidlet.fontHeight(0) + 1, 15300408, 11162146, 15905422, 15502681, 176);
                        Frame.drawPanel(g, boxX + localAnim, y2, AppMidlet.viewWidth / 2 - left - (left >> 1), AppMidlet.fontHeight(0) + 1, 15300408, 11162146, 15905422, 15502681, 176);
                    } else {
                        Frame.drawPanel(g, left - localAnim, y2, boxW, AppMidlet.fontHeight(0) + 1, 2259455, 1135803, 8565759, 4689919, 176);
                        Frame.drawPanel(g, boxX + localAnim, y2, AppMidlet.viewWidth / 2 - left - (left >> 1), AppMidlet.fontHeight(0) + 1, 2259455, 1135803, 8565759, 4689919, 176);
                    }
                    AppMidlet.drawText(g, 0, name, valueX - localAnim, y2 + (lineGap >> 1), 16777215, 20);
                    // The cursor goes 8 px past the rendered name. idx is checked against
                    // nameLength so that a full name shows no cursor.
                    int idx = name.length();
                    int width = AppMidlet.textWidth(0, name);
                    if (i == this.selectedRow) {
                        // the cursor blinks only while no key is being cycled and the name is not full
                        if (this.lastKeyTime != -1 && AppMidlet.clock - this.lastKeyTime <= 1500 || idx >= AppMidlet.nameLength) {
                            // Keeping lastInputTime at the current clock means that blinking
                            // starts in the visible phase once cycling stops.
                            this.lastInputTime = AppMidlet.clock;
                        } else {
                            // 400 ms on and 400 ms off. Example: 900 ms gives cycle 2, which is
                            // even, so the cursor is drawn.
                            int elapsed = (int)(AppMidlet.clock - this.lastInputTime);
                            int cycle = elapsed / 400;
                            if (cycle % 2 == 0) {
                                int cursorScreenX = cursorX - localAnim + width + 8;
                                g.setColor(16777215);
                                // Two adjacent lines give a 2 px wide cursor from the text top to
                                // one font height down.
                                g.drawLine(cursorScreenX, y2 + (lineGap >> 1), cursorScreenX, y2 + AppMidlet.fontHeight(0));
                                g.drawLine(cursorScreenX + 1, y2 + (lineGap >> 1), cursorScreenX + 1, y2 + AppMidlet.fontHeight(0));
                            }
                        }
                    }
                    // Anchor 24 (TOP|RIGHT) right-aligns the score valueX in from the right edge.
                    AppMidlet.drawText(g, 0, scoreText, AppMidlet.viewWidth - valueX + localAnim, y2 + (lineGap >> 1), 16777215, 24);
                }
                // The clear icon appears only while a name can be edited.
                if (this.selectedRow >= 0) {
                    if (AppMidlet.widescreen) {
                        g.drawImage(AppMidlet.clearImage, this.margin, AppMidlet.viewHeight - this.margin, 36);
                    } else {
                        g.drawImage(AppMidlet.clearImage, AppMidlet.viewWidth - this.margin, AppMidlet.viewHeight - this.margin, 40);
                    }
                }
                // Widescreen puts the OK icon at the left edge, vertically centred. Otherwise it
                // goes bottom centre.
                if (AppMidlet.widescreen) {
                    g.drawImage(AppMidlet.okImage, this.margin, AppMidlet.viewHeight >> 1, 6);
                    break;
                }
                g.drawImage(AppMidlet.okImage, AppMidlet.viewWidth >> 1, AppMidlet.viewHeight - this.margin, 33);
                break;
            }
            // The HUD shows the seconds being drained instead of the engine's remaining time.
            case 2: {
                this.drawHud(g, this.secondsLeft);
            }
        }
    }

    /**
     * Draws value in image digits, padded with leading zeros to at least places digits, and
     * returns the width drawn. Example: value 7 with places 2 draws "07". Places of 0 or less
     * still draw one digit.
     */
    private int drawNumber(Graphics g, int x, int y, int value, int places) {
        int startX = x;
        int pow = --places < 0 ? 0 : places;
        // Widens pow until the next power of ten exceeds value. Example: value 345 with places 1
        // stops at pow 2, so div starts at 100.
        while (LevelScreen.pow(10, pow + 1) <= value && pow < 10) {
            ++pow;
        }
        int div = LevelScreen.pow(10, pow);
        while (div >= 1) {
            int digit;
            // A digit outside 0-9, for example from a negative value, is skipped and adds no
            // width.
            if ((digit = value / div) >= 0 && digit < 10) {
                g.drawImage(this.digitFrames[digit], x, y, 20);
                x += this.digitFrames[digit].getWidth();
            }
            value %= div;
            div /= 10;
        }
        return x - startX;
    }

    /**
     * Uses the same digit walk as drawNumber but only sums the image widths. drawTimer relies on
     * both giving the same width to right-align the minutes.
     */
    private int measureNumber(int value, int places) {
        int width = 0;
        int pow = --places < 0 ? 0 : places;
        while (LevelScreen.pow(10, pow + 1) <= value && pow < 10) {
            ++pow;
        }
        int div = LevelScreen.pow(10, pow);
        while (div >= 1) {
            int digit;
            if ((digit = value / div) >= 0 && digit < 10) {
                width += this.digitFrames[digit].getWidth();
            }
            value %= div;
            div /= 10;
        }
        return width;
    }

    /**
     * Integer power by repeated multiplication. An exponent of 0 or less gives 1.
     */
    private static int pow(int base, int exp) {
        int result = 1;
        while (exp > 0) {
            result *= base;
            --exp;
        }
        return result;
    }

    /**
     * Maps device keys to keyState slots; unknown keys are ignored. Must stay in step with
     * keyReleased.
     */
    private void setKeyFlag(int keyCode) {
        // Slots: 0 left, 1 right, 2 up, 3 down, 4 fire, and 5-14 for digit keys 0-9. Example:
        // KEY_NUM5 sets slot 10.
        if (keyCode == AppMidlet.keyUp) {
            this.keyState[2] = true;
            return;
        } else if (keyCode == AppMidlet.keyDown) {
            keyCode = 3;
        } else if (keyCode == AppMidlet.keyLeft) {
            keyCode = 0;
        } else if (keyCode == AppMidlet.keyRight) {
            keyCode = 1;
        } else if (keyCode == AppMidlet.keyFire) {
            keyCode = 4;
        } else if (keyCode == Canvas.KEY_NUM0) {
            keyCode = 5;
        } else if (keyCode == Canvas.KEY_NUM1) {
            keyCode = 6;
        } else if (keyCode == Canvas.KEY_NUM2) {
            keyCode = 7;
        } else if (keyCode == Canvas.KEY_NUM3) {
            keyCode = 8;
        } else if (keyCode == Canvas.KEY_NUM4) {
            keyCode = 9;
        } else if (keyCode == Canvas.KEY_NUM5) {
            keyCode = 10;
        } else if (keyCode == Canvas.KEY_NUM6) {
            keyCode = 11;
        } else if (keyCode == Canvas.KEY_NUM7) {
            keyCode = 12;
        } else if (keyCode == Canvas.KEY_NUM8) {
            keyCode = 13;
        } else if (keyCode == Canvas.KEY_NUM9) {
            keyCode = 14;
        } else {
            return;
        }
        this.keyState[keyCode] = true;
    }

    /**
     * Freezes the remaining seconds for the HUD and goes straight to the result handling with the
     * given outcome, without the countdown.
     */
    public final void onTimeUp(int stateId) {
        this.secondsLeft = this.engine.getTimeLeft() / 1000;
        this.startRound(stateId);
    }

    /**
     * Key code 0 ends the round through finishRound, whatever the current state.
     */
    public final void keyRepeated(int keyCode) {
        switch (keyCode) {
            case 0: {
                this.finishRound();
            }
        }
    }

    /**
     * In play, keys set engine flags, and the right soft key or clear opens the pause dialog. In
     * the table, keys edit the entered name and fire leaves for the next screen.
     */
    public final void keyPressed(int keyCode, int gameAction) {
        switch (this.state) {
            case 0: {
                this.setKeyFlag(keyCode);
                // The flag is set even for the pause keys. resumeTimer clears every flag on
                // resume, so none stays held.
                if (keyCode != AppMidlet.keySoftRight && keyCode != AppMidlet.keyClear) break;
                this.pause();
                return;
            }
            case 1: {
                if (this.selectedRow >= 0) {
                    int mapIndex = -1;
                    // gameAction is compared with the key code constants. Digits map to tables
                    // 0-9, star to 10 and pound to 11.
                    switch (gameAction) {
                        case Canvas.KEY_NUM0: 
                        case Canvas.KEY_NUM1: 
                        case Canvas.KEY_NUM2: 
                        case Canvas.KEY_NUM3: 
                        case Canvas.KEY_NUM4: 
                        case Canvas.KEY_NUM5: 
                        case Canvas.KEY_NUM6: 
                        case Canvas.KEY_NUM7: 
                        case Canvas.KEY_NUM8: 
                        case Canvas.KEY_NUM9: {
                            mapIndex = gameAction - Canvas.KEY_NUM0;
                            break;
                        }
                        case Canvas.KEY_STAR: {
                            mapIndex = 10;
                            break;
                        }
                        case Canvas.KEY_POUND: {
                            mapIndex = 11;
                        }
                    }
                    if (mapIndex != -1 && this.keyChars[mapIndex].length > 0) {
                        StringBuffer name = new StringBuffer((String)this.currentEntries()[this.selectedRow][0]);
                        // pressing the same key again within 1.5 s cycles the last character
                        if (this.lastKeyTime != -1 && AppMidlet.clock - this.lastKeyTime <= 1500 && this.prevKey == keyCode) {
                            // Replaces the last character with the next one of the same table,
                            // wrapping around. Example: a 3-character table at charIndex 2 goes
                            // back to 0.
                            if (this.keyChars[this.keySlot].length > 0 && name.length() > 0) {
                                this.charIndex = (this.charIndex + 1) % this.keyChars[this.keySlot].length;
                                name.setCharAt(name.length() - 1, this.keyChars[this.keySlot][this.charIndex]);
                            }
                        } else {
                            // A new key starts at the first character of its table. It is appended
                            // while the name is shorter than nameLength, and otherwise overwrites
                            // the last character, so the name never grows past the limit.
                            int len = name.length();
                            this.keySlot = mapIndex;
                            this.charIndex = 0;
                            if (len < AppMidlet.nameLength) {
                                name.append(this.keyChars[this.keySlot][this.charIndex]);
                            } else {
                                name.setCharAt(name.length() - 1, this.keyChars[this.keySlot][this.charIndex]);
                            }
                        }
                        // Written into the shared record array itself, so paint shows it and a
                        // later save stores it.
                        this.currentEntries()[this.selectedRow][0] = name.toString();
                        this.lastKeyTime = AppMidlet.clock;
                    }
                    // Left, right soft and select each delete the last character. They also stop
                    // cycling, so the next key starts a new character, and restart the cursor
                    // blink.
                    if (keyCode == AppMidlet.keyLeft || keyCode == AppMidlet.keySoftRight || keyCode == AppMidlet.keySelect) {
                        String temp = (String)this.currentEntries()[this.selectedRow][0];
                        int tempLen = temp.length();
                        if (tempLen > 0) {
                            this.currentEntries()[this.selectedRow][0] = temp.substring(0, tempLen - 1);
                        }
                        this.lastKeyTime = -1;
                        this.lastInputTime = AppMidlet.clock;
                    }
                    // Any key, a deletion included, becomes the previous key, so only an immediate
                    // repeat cycles.
                    this.prevKey = keyCode;
                }
                if (keyCode != AppMidlet.keyFire) return;
                int targetScreen = -1;
                // Outcomes 1 and 5 lead to loseScreen, and 2 to 4 lead to winScreen. Records are
                // saved only when a row was entered for this result.
                switch (this.nextState) {
                    case 1: 
                    case 5: {
                        // The engine and every player are released before the screen changes.
                        // startLevel is told whether the target id is a menu.
                        this.clearEngine();
                        this.releasePlayers();
                        AppMidlet.instance.startLevel(LevelScreen.isMenu(this.loseScreen));
                        targetScreen = this.loseScreen;
                        break;
                    }
                    case 2: 
                    case 3: 
                    case 4: {
                        // Time attack saves the section table and level mode saves the table of
                        // this level, matching currentEntries.
                        if (this.selectedRow >= 0) {
                            if (this.isTimeAttack) {
                                AppMidlet.instance.saveSectionRecords(this.section);
                            } else {
                                AppMidlet.instance.saveLevelRecords(this.section, this.level);
                            }
                        }
                        this.clearEngine();
                        this.releasePlayers();
                        // In level mode, this section's level list (loseScreen) moves on to the
                        // next row except on the second-to-last stage of an uncleared section and
                        // on the last stage of section 2.
                        if (!this.isTimeAttack && (this.level != AppMidlet.sectionSizes[this.section] - 1 - 1 || AppMidlet.sectionCleared[this.section]) && (this.level != AppMidlet.sectionSizes[this.section] - 1 || this.section != 2)) {
                            ((Frame)AppMidlet.findScreen(this.loseScreen)).refresh();
                        }
                        AppMidlet.instance.startLevel(LevelScreen.isMenu(this.winScreen));
                        targetScreen = this.winScreen;
                    }
                }
                // Other outcome values leave the table on screen.
                if (targetScreen == -1) return;
                AppMidlet.changeScreen(targetScreen);
                return;
            }
        }
    }

    /**
     * Menus have ids below 1000; the demo behind them starts with music.
     */
    private static boolean isMenu(int id) {
        // Ids of 1000 or more give false, and all lower ids give true.
        if (id >= 1000) {
            return false;
        }
        if (id >= 2000) {
            return false;
        }
        return true;
    }

    /**
     * Time attack keeps one table per section, and level mode keeps one per section and level. The
     * stored array itself is returned, so writing into it changes the records that are saved.
     */
    private Object[][] currentEntries() {
        Object[][][] source;
        int n;
        if (this.isTimeAttack) {
            source = AppMidlet.sectionRecords;
            n = this.section;
        } else {
            source = AppMidlet.levelRecords[this.section];
            n = this.level;
        }
        return source[n];
    }

    /**
     * Clears the slot that setKeyFlag sets for the same key. Unknown keys are ignored.
     */
    public final void keyReleased(int keyCode) {
        if (keyCode == AppMidlet.keyUp) {
            this.keyState[2] = false;
            return;
        } else if (keyCode == AppMidlet.keyDown) {
            keyCode = 3;
        } else if (keyCode == AppMidlet.keyLeft) {
            keyCode = 0;
        } else if (keyCode == AppMidlet.keyRight) {
            keyCode = 1;
        } else if (keyCode == AppMidlet.keyFire) {
            keyCode = 4;
        } else if (keyCode == Canvas.KEY_NUM0) {
            keyCode = 5;
        } else if (keyCode == Canvas.KEY_NUM1) {
            keyCode = 6;
        } else if (keyCode == Canvas.KEY_NUM2) {
            keyCode = 7;
        } else if (keyCode == Canvas.KEY_NUM3) {
            keyCode = 8;
        } else if (keyCode == Canvas.KEY_NUM4) {
            keyCode = 9;
        } else if (keyCode == Canvas.KEY_NUM5) {
            keyCode = 10;
        } else if (keyCode == Canvas.KEY_NUM6) {
            keyCode = 11;
        } else if (keyCode == Canvas.KEY_NUM7) {
            keyCode = 12;
        } else if (keyCode == Canvas.KEY_NUM8) {
            keyCode = 13;
        } else if (keyCode == Canvas.KEY_NUM9) {
            keyCode = 14;
        } else {
            return;
        }
        this.keyState[keyCode] = false;
    }

    /**
     * In play, opens the pause dialog once and stops time and the engine. In the table, only the
     * music stops.
     */
    public final void pause() {
        switch (this.state) {
            case 0: {
                Image background;
                Frame dialog;
                if (this.paused) {
                    return;
                }
                background = null;
                // On low-memory devices the dialog gets no background snapshot.
                if (AppMidlet.deviceMemory != 0) {
                    background = Image.createImage(AppMidlet.viewWidth, AppMidlet.viewHeight);
                    Graphics g = background.getGraphics();
                    this.drawHud(g, this.engine.getTimeLeft() / 1000);
                    AppMidlet.drawDither(g);
                }
                this.paused = true;
                // Measured with System.currentTimeMillis, the same source resumeTimer subtracts.
                this.pauseStart = System.currentTimeMillis();
                this.pauseEngine();
                // Each toggle row gets its own two-option list, so their selections are
                // independent.
                Vector options = new Vector();
                options.addElement(ResourceLoader.strings[31]);
                options.addElement(ResourceLoader.strings[32]);
                Vector bonusOptions = new Vector();
                bonusOptions.addElement(ResourceLoader.strings[31]);
                bonusOptions.addElement(ResourceLoader.strings[32]);
                Vector hintOptions = new Vector();
                hintOptions.addElement(ResourceLoader.strings[31]);
                hintOptions.addElement(ResourceLoader.strings[32]);
                Vector entries = new Vector();
                // Rows are {item id, label, 1} and toggle rows add {options, selected index}. The
                // ids come back as onEvent item ids: 1 resume, 8 sound, 9 vibration, 10 hints and
                // 2 quit. Selected index 0 means on.
                entries.addElement(new Object[]{new Integer(1), ResourceLoader.strings[89], new Integer(1)});
                // Toggle rows appear only when the device reports that feature as 1.
                if (AppMidlet.deviceSound == 1) {
                    entries.addElement(new Object[]{new Integer(8), ResourceLoader.strings[94], new Integer(1), options, new Integer(AppMidlet.sfxOn ? 0 : 1)});
                }
                if (AppMidlet.deviceVibration == 1) {
                    entries.addElement(new Object[]{new Integer(9), ResourceLoader.strings[95], new Integer(1), bonusOptions, new Integer(AppMidlet.vibrationOn ? 0 : 1)});
                }
                if (AppMidlet.deviceSensor == 1) {
                    entries.addElement(new Object[]{new Integer(10), ResourceLoader.strings[96], new Integer(1), hintOptions, new Integer(AppMidlet.hintsOn ? 0 : 1)});
                }
                entries.addElement(new Object[]{new Integer(2), ResourceLoader.strings[90], new Integer(1)});
                Object[][] items = new Object[entries.size()][];
                entries.copyInto(items);
                // The dialog replaces this screen on the canvas. paused stays true, so update does
                // nothing until resume.
                dialog = new Frame(0, this, background, null, null, null, null, AppMidlet.okImage, AppMidlet.keyFire, AppMidlet.fallbackIcon, 1, AppMidlet.instance.cancelCommand, AppMidlet.instance.extraCommand, items);
                AppMidlet.canvas.setScreen(dialog);
                // Preselects row index 1, whichever item ended up second.
                dialog.select(1);
                return;
            }
            case 1: {
                AppMidlet.stopMusic();
            }
        }
    }

    /**
     * In play, restarts the time and engine only if a pause was open. The table state restarts its
     * music.
     */
    public final void resume() {
        switch (this.state) {
            case 0: {
                if (this.paused) {
                    this.resumeTimer();
                    this.resumeEngine();
                }
                break;
            }
            case 1: {
                AppMidlet.instance.playMusic(1);
            }
        }
    }

    /**
     * Clears every key flag so that keys held when the dialog opened do not stay pressed. Example:
     * a pause from 5000 to 8000 adds 3000 to pausedTotal, so play time continues where it stopped.
     */
    private void resumeTimer() {
        for (int i = 0; i < 15; ++i) {
            this.keyState[i] = false;
        }
        this.pausedTotal += System.currentTimeMillis() - this.pauseStart;
        this.paused = false;
    }

    /**
     * One loading step. Step 0 creates the engine, registers this screen as its observer and sets
     * up the effects. Each step then loads players in proportion to the step, out of 100. Example:
     * step 50 loads up to slot 18, and any step of 100 or more loads all 36. The engine gets the
     * same step.
     */
    public final void onProgress(int itemId) {
        switch (itemId) {
            case 0: {
                this.paused = false;
                this.engine = new GameEngine(this.level, this.section, this.isTimeAttack);
                this.engine.observer = this;
                this.allocateEffectFrames();
                this.initEffects();
            }
        }
        this.preparePlayers(itemId < 100 ? itemId * 36 / 100 : 36);
        this.engine.load(itemId);
    }

    /**
     * Callback entry point for loading steps, forwarded to onProgress.
     */
    public final void step(int progress) {
        this.onProgress(progress);
    }

    /**
     * Callback entry point for dialog actions, forwarded to onEvent.
     */
    public final void action(int action, int value) {
        this.onEvent(action, value);
    }

    public final void onBump() {
        AppMidlet.vibrate();
    }

    /**
     * Does nothing while sound effects are off. Any earlier entry with the same id is removed, so
     * each id is queued at most once. The new entry goes before the first entry of lower priority,
     * after equal ones. Example: priorities [90, 10] plus a new 10 give position 2.
     */
    public final void queueSound(int soundId, int priority) {
        int insertAt;
        if (!AppMidlet.sfxOn) {
            return;
        }
        int i = 0;
        while (i < this.soundQueue.size()) {
            Object[] entry = (Object[])this.soundQueue.elementAt(i);
            int existingId = (Integer)entry[0];
            if (existingId == soundId) {
                this.soundQueue.removeElementAt(i);
                continue;
            }
            ++i;
        }
        // the queue is kept sorted by descending priority
        for (insertAt = 0; insertAt < this.soundQueue.size(); ++insertAt) {
            Object[] entry = (Object[])this.soundQueue.elementAt(insertAt);
            int existingPriority = (Integer)entry[1];
            if (priority > existingPriority) break;
        }
        // The play time stored here lets playSound drop sounds that waited 1500 ms or longer.
        Object[] newEntry = new Object[]{new Integer(soundId), new Integer(priority), new Integer((int)this.elapsedTime)};
        this.soundQueue.insertElementAt(newEntry, insertAt);
    }

    /**
     * Nothing starts while any player is in the MMAPI STARTED state, so only one queued
     * sound plays at a time. The head of the queue, which has the highest priority, is popped
     * first. Stale entries and entries whose player failed to load are dropped on the way. If
     * start() throws, that entry is lost.
     */
    private void playSound(int currentTimeMs) {
        if (LevelScreen.findPlayingPlayer() >= 0) return;
        while (this.soundQueue.size() > 0) {
            Object[] entry = (Object[])this.soundQueue.elementAt(0);
            this.soundQueue.removeElementAt(0);
            int playerIndex = (Integer)entry[0];
            int startTimeMs = (Integer)entry[2];
            // Age in play-time milliseconds, compared with the time the entry was queued.
            int age = currentTimeMs - startTimeMs;
            // sounds queued more than 1.5 s ago are dropped
            if (age >= 1500) continue;
            if (LevelScreen.players[playerIndex] == null) continue;
            try {
                // start() returns once playback begins, so at most one sound is started per call.
                LevelScreen.players[playerIndex].start();
                return;
            }
            catch (MediaException e) {
                return;
            }
        }
    }

    /**
     * Returns the index of the first player in the STARTED state, or -1 if none is playing.
     */
    private static int findPlayingPlayer() {
        for (int i = 0; i < 36; ++i) {
            if (players[i] == null) continue;
            int playerState = players[i].getState();
            if (playerState != Player.STARTED) continue;
            return i;
        }
        return -1;
    }

    /**
     * index must be within 0-35. A null slot counts as not started.
     */
    public final boolean isPlayerStarted(int index) {
        if (players[index] != null) return players[index].getState() == Player.STARTED;
        return false;
    }

    /**
     * Empties the sound queue and closes every player according to its MMAPI state. PREFETCHED
     * deallocates and then falls through to close. STARTED is stopped first. CLOSED is only
     * dropped. A MediaException skips the remaining steps for that slot and leaves the player in
     * place.
     */
    private void releasePlayers() {
        this.soundQueue.removeAllElements();
        for (int i = 0; i < 36; ++i) {
            try {
                if (players[i] == null) continue;
                int playerState = players[i].getState();
                switch (playerState) {
                    case Player.CLOSED: {
                        players[i] = null;
                        break;
                    }
                    case Player.PREFETCHED: {
                        players[i].deallocate();
                    }
                    case Player.REALIZED: 
                    case Player.UNREALIZED: {
                        players[i].close();
                        players[i] = null;
                        break;
                    }
                    case Player.STARTED: {
                        players[i].stop();
                        players[i].deallocate();
                        players[i].close();
                        players[i] = null;
                    }
                }
            }
            catch (MediaException e) {}
        }
        // Resetting the load index makes the next preparePlayers load again from slot 0.
        this.soundsLoaded = 0;
        this.soundLoadIndex = 0;
    }

    /**
     * Loads slots from soundLoadIndex up to progress, at most 36. Any earlier player in a slot is
     * first torn down by its state, as in releasePlayers. Each slot then gets a prefetched MIDI
     * player from its resource. An exception in any of these steps leaves that slot null, and
     * playSound skips null slots.
     */
    private void preparePlayers(int progress) {
        String midiType = "audio/midi";
        String extension = ".mid";
        this.soundsLoaded = 0;
        int start = this.soundLoadIndex;
        for (int i = start; i < progress && i < 36; ++i) {
            InputStream is;
            String resourcePath;
            LevelScreen.playerDelays[i] = 0;
            try {
                if (LevelScreen.players[i] != null) {
                    int playerState = LevelScreen.players[i].getState();
                    switch (playerState) {
                        case Player.CLOSED: {
                            LevelScreen.players[i] = null;
                            break;
                        }
                        case Player.PREFETCHED: {
                            LevelScreen.players[i].deallocate();
                        }
                        case Player.REALIZED: 
                        case Player.UNREALIZED: {
                            LevelScreen.players[i].close();
                            LevelScreen.players[i] = null;
                            break;
                        }
                        case Player.STARTED: {
                            LevelScreen.players[i].stop();
                            LevelScreen.players[i].deallocate();
                            LevelScreen.players[i].close();
                            LevelScreen.players[i] = null;
                        }
                    }
                }
                // The resource path is soundPaths[i] with ".mid" appended.
                resourcePath = this.soundPaths[i] + extension;
                is = this.getClass().getResourceAsStream(resourcePath);
                LevelScreen.players[i] = Manager.createPlayer(is, midiType);
                LevelScreen.players[i].prefetch();
                ++this.soundsLoaded;
                continue;
            }
            catch (MediaException e) {
            }
            catch (Exception e) {
            }
            LevelScreen.players[i] = null;
        }
        // The next call continues from here. Example: steps giving 18 and then 36 load slots 0-17
        // and then 18-35.
        this.soundLoadIndex = progress < 36 ? progress : 36;
    }

    /**
     * Handles the pause dialog's item ids and the end-of-stage choices.
     */
    public final void onEvent(int itemId, int value) {
        switch (itemId) {
            case 1: {
                // Resume: this screen goes back on the canvas and the engine restarts.
                AppMidlet.canvas.setScreen(this);
                this.resume();
                return;
            }
            case 4: {
                // Changes to this screen's own id.
                AppMidlet.changeScreen(this.screenId);
                return;
            }
            case 2: {
                // Quit: clears the pause first, then stops and drops the engine and players and
                // goes to screen 3.
                this.resumeTimer();
                this.stopEngine();
                this.clearEngine();
                this.releasePlayers();
                AppMidlet.instance.startLevel(true);
                AppMidlet.changeScreen(3);
                return;
            }
            case 3: {
                // Restart the same stage: the engine and the loaded players are kept. resetGame
                // runs before resetTimers so that play time starts again from 0.
                this.resumeTimer();
                this.stopEngine();
                this.resetGame();
                AppMidlet.canvas.setScreen(this);
                this.resetTimers();
                return;
            }
            case 5: 
            case 6: 
            case 7: {
                // Saves the current section, level and mode as progress, then item ids 5, 6 and 7
                // go to screens 16, 17 and 18.
                this.clearEngine();
                this.releasePlayers();
                AppMidlet.currentSection = this.section;
                AppMidlet.currentLevel = this.level;
                AppMidlet.gameMode = this.isTimeAttack ? 1 : 2;
                AppMidlet.instance.refreshContinueRow();
                AppMidlet.saveProgress();
                AppMidlet.instance.startLevel(true);
                AppMidlet.changeScreen(16 + (itemId - 5));
                return;
            }
            case 8: {
                // Option 0 means on. The sound row switches music along with the effects.
                AppMidlet.sfxOn = value == 0;
                AppMidlet.musicOn = AppMidlet.sfxOn;
                AppMidlet.instance.refreshToggles();
                return;
            }
            case 9: {
                AppMidlet.vibrationOn = value == 0;
                AppMidlet.instance.refreshVibrationToggle();
                AppMidlet.saveProgress();
                return;
            }
            case 10: {
                AppMidlet.hintsOn = value == 0;
                AppMidlet.instance.refreshHintToggle();
                AppMidlet.saveProgress();
                if (AppMidlet.hintsOn) {
                    // Disabling hints also removes any hint already shown.
                    this.engine.enableHints();
                    return;
                }
                this.engine.disableHints();
                this.engine.hideHints();
            }
        }
    }

    /**
     * Clears keys and play time and returns to state 0 with a reset engine. Time attack starts
     * with the score and remaining seconds carried from the previous stage. Level mode starts from
     * score 0.
     */
    private void resetGame() {
        for (int i = 0; i < 15; ++i) {
            this.keyState[i] = false;
        }
        this.pausedTotal = 0;
        this.elapsedTime = 0;
        this.maxSeconds = 0;
        this.state = 0;
        this.background = null;
        this.engine.reset(AppMidlet.hintsOn);
        if (this.isTimeAttack) {
            this.score = AppMidlet.carriedScore;
            this.engine.timer.set(AppMidlet.carriedSeconds, false);
        } else {
            this.score = 0;
        }
        this.paused = false;
    }

    /**
     * Leaves play: frees the sounds and takes the dithered snapshot. Then it resets name entry and
     * updates saved progress and the carried score and time. Finally it either shows the record
     * table or, for an intermediate time attack stage, goes straight to winScreen.
     */
    private void startRound(int finishState) {
        this.nextState = finishState;
        this.releasePlayers();
        this.background = null;
        if (AppMidlet.deviceMemory != 0) {
            this.background = Image.createImage(AppMidlet.viewWidth, AppMidlet.viewHeight);
            Graphics g = this.background.getGraphics();
            this.drawHud(g, this.secondsLeft);
            AppMidlet.drawDither(g);
        }
        // Name entry starts disabled with no character being cycled. charIndex -1 is replaced
        // before any use.
        this.selectedRow = -1;
        this.lastKeyTime = -1;
        this.charIndex = -1;
        this.keySlot = 0;
        this.prevKey = -1;
        boolean doIntro = false;
        // Outcomes 2, 3 and 4 are finished stages. Any other outcome ends the run.
        if (this.nextState == 4 || this.nextState == 2 || this.nextState == 3) {
            this.advanceProgress();
            AppMidlet.gameMode = 0;
            // lastLevelScore is the score gained in this stage alone. Example: 1200 carried in and 1500
            // now gives 300. carriedScore then holds the running total for the next stage.
            AppMidlet.lastLevelScore = this.score - AppMidlet.carriedScore;
            AppMidlet.carriedScore = this.score;
            // In time attack, the next stage starts with this remaining time, through resetGame.
            AppMidlet.carriedSeconds = this.engine.getTimeLeft() / 1000;
            AppMidlet.instance.refreshContinueRow();
            AppMidlet.saveProgress();
            // True in level mode, or in time attack on the last stage of the section. A record
            // with an empty name is inserted, and the row index returned becomes the edited row.
            if (this.isTimeAttack && this.level == AppMidlet.sectionSizes[this.section] - 1 || !this.isTimeAttack) {
                this.selectedRow = this.isTimeAttack ? AppMidlet.instance.insertSectionRecord("", this.score, this.section) : AppMidlet.instance.insertLevelRecord("", this.score, this.section, this.level);
                doIntro = true;
            }
            // Time attack unlocks the section from stage index 4 onwards if it is not cleared yet.
            if (this.level >= 4 && this.isTimeAttack && !AppMidlet.sectionCleared[this.section]) {
                AppMidlet.unlockSection(this.section);
            }
        } else {
            // A failed run discards the carried score and time, so the next time attack starts
            // fresh.
            AppMidlet.gameMode = 0;
            AppMidlet.carriedScore = 0;
            AppMidlet.carriedSeconds = 0;
            AppMidlet.instance.refreshContinueRow();
            AppMidlet.saveProgress();
            if (this.isTimeAttack) {
                doIntro = true;
            }
        }
        // Level mode always shows the table. Time attack skips it after an intermediate finished
        // stage and goes straight to winScreen.
        if (!this.isTimeAttack) {
            doIntro = true;
        }
        if (doIntro) {
            // Music and state 1 start the table. The slide-in runs only when deviceSpeed is above
            // 0. Otherwise the rows appear in place.
            AppMidlet.instance.playMusic(1);
            this.state = 1;
            this.tableStart = AppMidlet.clock;
            this.lastInputTime = AppMidlet.clock;
            if (AppMidlet.deviceSpeed > 0) {
                this.slideDone = 0;
                this.slideIn = 0;
            } else {
                this.slideDone = 1;
                this.slideIn = 1024;
            }
        } else {
            // The engine is dropped without showing the table, and winScreen follows at once.
            this.clearEngine();
            AppMidlet.changeScreen(this.winScreen);
        }
    }

    /**
     * Computes the stage after this one through advanceCursor. If that succeeds and isBefore(next,
     * progress) holds, the stored progress is updated to it. Otherwise, when next is the final
     * level and resuming is not yet available, that flag is set and saved. Returns whether
     * anything changed.
     */
    private boolean advanceProgress() {
        boolean improved = false;
        int[] cursor = new int[]{this.section, this.level};
        int[] next = new int[2];
        int[] progress = new int[]{AppMidlet.progressSection, AppMidlet.progressLevel};
        if (AppMidlet.advanceCursor(cursor, next)) {
            if (AppMidlet.isBefore(next, progress)) {
                AppMidlet.instance.updateProgress(next[0], next[1]);
                AppMidlet.instance.refreshMenus();
                improved = true;
            }
        } else if (AppMidlet.isFinalLevel(next[0], next[1]) && !AppMidlet.resumeAvailable) {
            AppMidlet.resumeAvailable = true;
            AppMidlet.saveProgress();
            improved = true;
        }
        return improved;
    }

    /**
     * The engine receives the previous play time before the current one.
     */
    private void updateEngine(long elapsedMs, long previousMs) {
        this.engine.update(this.keyState, previousMs, elapsedMs);
    }

    /**
     * Drawn in layers: the engine scene, then the effects, then the timer and score on top.
     */
    private void drawHud(Graphics g, int secondsLeft) {
        this.engine.paint(g, this.elapsedTime);
        this.drawEffects(g, this.elapsedTime);
        this.drawTimer(g, secondsLeft);
    }

    /**
     * Draws M:SS at the top right and the score, padded to five digits, at the top left. Text is
     * used instead when the digit images are missing.
     */
    private void drawTimer(Graphics g, int secondsLeft) {
        int minutes = secondsLeft / 60;
        int seconds = secondsLeft % 60;
        if (this.digitFrames != null && this.digitFrames[0] != null) {
            // baseX is the separator position. Minutes end at it and the seconds follow it.
            // Example: viewWidth 240, margin 3, minute width 9 and digitWidth 18 give baseX 210,
            // with the minutes starting at 201.
            int minuteWidth = this.measureNumber(minutes, 1);
            int baseX = AppMidlet.viewWidth - minuteWidth - this.digitWidth - this.margin;
            int baseY = this.margin;
            this.drawNumber(g, baseX - minuteWidth, baseY, minutes, 1);
            g.drawImage(this.digitFrames[10], baseX, baseY, 20);
            this.drawNumber(g, baseX + this.digitFrames[10].getWidth(), baseY, seconds, 2);
            // Padded to five digits to match the 99999 cap.
            this.drawNumber(g, this.margin, baseY, this.score, 5);
        }
        if (this.digitFrames == null || this.digitFrames[0] == null) {
            // Zero-pads the score to five characters, which the addScore cap makes the longest it
            // can be.
            String scoreText = "" + this.score;
            if (this.score < 10) {
                scoreText = "0000" + scoreText;
            } else if (this.score < 100) {
                scoreText = "000" + scoreText;
            } else if (this.score < 1000) {
                scoreText = "00" + scoreText;
            } else if (this.score < 10000) {
                scoreText = "0" + scoreText;
            }
            String minuteText = "" + minutes;
            String secondText = "" + seconds;
            // The text fallback pads the minutes to two digits, while the image path uses at least
            // one.
            if (minutes < 10) {
                minuteText = "0" + minuteText;
            }
            if (seconds < 10) {
                secondText = "0" + secondText;
            }
            g.setFont(AppMidlet.fonts[0]);
            g.setColor(16777215);
            g.drawString(scoreText, this.margin, this.margin, 20);
            g.drawString(minuteText + ":" + secondText, AppMidlet.viewWidth - this.margin, this.margin, 24);
        }
    }

    /**
     * startTime -1 makes the next play update set a fresh time origin.
     */
    private void resetTimers() {
        this.pausedTotal = 0;
        this.startTime = -1;
        this.paused = false;
        this.state = 0;
    }

    /**
     * The next four methods are thin wrappers over the engine.
     */
    private void stopEngine() {
        this.engine.stop();
    }

    private void pauseEngine() {
        this.engine.pause();
    }

    private void resumeEngine() {
        this.engine.resume();
    }

    /**
     * Only onProgress(0) creates a new engine after this.
     */
    private void clearEngine() {
        this.engine = null;
    }

    /**
     * Example: 99950 plus 100 is capped to 99999, and a result below 0 becomes 0.
     */
    public final void addScore(int delta) {
        this.score += delta;
        if (this.score < 0) {
            this.score = 0;
        }
        if (this.score > 99999) {
            this.score = 99999;
        }
    }

    /**
     * The last stage of a section gives outcome 3, or 4 if it is also the last section. Any other
     * stage gives 2. Runs that end at the table go through the countdown. Intermediate time attack
     * stages skip it and keep their remaining seconds for the next stage.
     */
    public final void finishRound() {
        if (this.level == AppMidlet.sectionSizes[this.section] - 1) {
            this.nextState = this.section == AppMidlet.sectionSizes.length - 1 ? 4 : 3;
        } else {
            this.nextState = 2;
        }
        if (this.isTimeAttack && this.level == AppMidlet.sectionSizes[this.section] - 1 || !this.isTimeAttack) {
            this.enterFinish(this.nextState);
        } else {
            this.startRound(this.nextState);
        }
    }

    /**
     * The right soft command on this screen is the help command.
     */
    public final Command getRightCommand() {
        return AppMidlet.instance.helpCommand;
    }

    /**
     * countdownStep is half the remaining seconds, scaled per 1000 of frame gap in tickCountdown.
     * Example: 40 s gives 20.
     */
    private void enterFinish(int resultState) {
        this.nextState = resultState;
        // State 2 starts the countdown. finishTime begins the 4000 ms wait before the table.
        this.state = 2;
        this.secondsLeft = this.engine.getTimeLeft() / 1000;
        this.countdownStep = this.secondsLeft * 1000 / 2000;
        this.finishTime = AppMidlet.clock;
    }

    private void tickCountdown() {
        // remaining seconds are converted into score
        if (this.secondsLeft > 0) {
            // update does not advance the play times in state 2, so delta keeps the gap of the
            // last play frame and each tick takes the same step.
            int delta = (int)(this.elapsedTime - this.previousElapsed);
            // Example: 40 s left gives countdownStep 20, and a gap of 40 between the two elapsed
            // values gives 20*40/1000 = 0, which is raised to 1.
            int step = this.countdownStep * delta / 1000;
            if (step <= 0) {
                step = 1;
            }
            // The step is clamped so the count stops at 0. Example: 3 seconds left with a step of
            // 20 take 3.
            if (this.secondsLeft - step < 0) {
                step = this.secondsLeft;
            }
            this.secondsLeft -= step;
            // Each drained second is worth GameEngine.getTimeBonus() points, and addScore applies
            // the cap.
            this.addScore(step * GameEngine.getTimeBonus());
            if (this.secondsLeft == 0) {
                // A high-priority sound marks the end of the count. The low-priority tick is
                // queued only while its player is not already playing.
                this.queueSound(31, 90);
            } else if (!this.isPlayerStarted(30)) {
                this.queueSound(30, 10);
            }
        }
        // After 4000 ms the table follows even if seconds remain, and those seconds add no score.
        if (AppMidlet.clock - this.finishTime > 4000) {
            this.startRound(this.nextState);
        }
    }

    /**
     * All ten slots start at zero and are then marked inactive.
     */
    private void initEffects() {
        this.effects = new long[10][5];
        this.resetEffects();
    }

    /**
     * Marks every slot free by setting its start time to -1.
     */
    private void resetEffects() {
        for (int i = 0; i < 10; ++i) {
            this.effects[i][3] = -1;
        }
    }

    /**
     * One outer slot for frame sets. The inner array is not filled here.
     */
    private void allocateEffectFrames() {
        this.effectFrames = new Image[1][];
    }

    private void clearEffectFrames() {
        this.effectFrames = null;
    }

    private void drawEffects(Graphics g, long currentTime) {
        // each effect row: frame set, x, y, start time (-1 = inactive), duration
        for (int i = 0; i < 10; ++i) {
            // An effect is freed once more than its duration has passed since its start.
            if (this.effects[i][3] != -1 && currentTime - this.effects[i][3] > this.effects[i][4]) {
                this.effects[i][3] = -1;
            }
            if (this.effects[i][3] == -1) continue;
            // The frame is chosen in proportion to the time since the start. Example: 5 frames,
            // duration 500 and 230 ms in give frame 2. Anchor 3 centres the image on x and y.
            int frameIndex = (int)((currentTime - this.effects[i][3]) * (long)this.effectFrames[(int)this.effects[i][0]].length / this.effects[i][4]);
            if (frameIndex < 0) {
                frameIndex = 0;
            }
            if (frameIndex >= this.effectFrames[(int)this.effects[i][0]].length) {
                frameIndex = this.effectFrames[(int)this.effects[i][0]].length - 1;
            }
            g.drawImage(this.effectFrames[(int)this.effects[i][0]][frameIndex], (int)this.effects[i][1], (int)this.effects[i][2], 3);
        }
    }

    /**
     * Spreads the low 15 bits of bits over dst[0] to dst[14], matching the keyState slots. dst
     * must hold at least 15 entries. Example: bits 5 sets dst[0] and dst[2].
     */
    public static void unpackFlags(boolean[] dst, int bits) {
        int mask = 1;
        for (int i = 0; i < 15; ++i) {
            dst[i] = (bits & mask) != 0;
            mask <<= 1;
        }
    }
}
