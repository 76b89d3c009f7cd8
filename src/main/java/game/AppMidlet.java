/*
 * Runs the game's MIDlet. On first start it restores saved progress and loads a string table for
 * the saved, detected or fallback locale. It then reads device settings from the application
 * properties and gives a GameCanvas thread a LoadingScreen that has this object as its callback,
 * so each progress value reaches step and prepareStage. Menu rows carry integer command ids that
 * come back through action into handleCommand, which turns them into screen ids for changeScreen;
 * ids with bit 0x100000 or 0x400000 set carry a level screen id or a packed section and level
 * instead. Progress and settings share one record store, each level and section keeps its own
 * high-score store, and most state is static, reached through the single instance set in the
 * constructor. A demo GameEngine replays a recorded input timeline through updateLevel and
 * renderLevel.
 */
package game;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import mm3d.GameEngine;
import mm3d.Observer;
import mm3d.ResourceReleaser;

/**
 * Main MIDlet entry point of the game.
 * <p>
 * Manages the application lifecycle, screen navigation, menus, music playback,
 * device configuration and persistent progress and records stored in RMS.
 * </p>
 */
public class AppMidlet extends MIDlet implements Callback, CommandListener, Observer {
    /**
     * Set by the constructor. Static helpers such as changeScreen and unlockSection call instance
     * methods through it, so they need the MIDlet to exist first.
     */
    public static AppMidlet instance;
    /**
     * Created and started on its own thread in initScreens. changeScreen and showScreen pass every
     * screen switch to it, so they only work after initScreens has run.
     */
    public static GameCanvas canvas;
    public static Display display;
    public static int screenMode;
    public static int pendingCount;
    /**
     * Visible area in pixels. drawScrollBar resets the clip to it, the cloud background wraps its
     * offset by the width, and drawDither tiles up to both limits.
     */
    public static int viewWidth;
    public static int viewHeight;
    /**
     * Indexed by the fontIndex argument of every text helper below; it is filled outside this
     * class.
     */
    public static Font[] fonts;
    /**
     * Tells the first call of startApp, which builds everything, from later calls after pauseApp,
     * which only resume the canvas.
     */
    private boolean firstStart = true;
    /**
     * Set when neither the saved nor the device locale had a string table. At loading stage 100 it
     * sends the player to the locale picker (screen 2) instead of the main menu (screen 3).
     */
    private boolean useDefaultLocale = false;
    /**
     * Default key codes; loadDeviceProperties sets them again to the same values.
     */
    public static int keySoftLeft = -6;
    public static int keySoftRight = -7;
    public static int keyLeft = -3;
    public static int keyRight = -4;
    public static int keyUp = -1;
    public static int keyDown = -2;
    public static int keyFire = -5;
    public static int keySelect = -8;
    public static int keyClear = -11;
    /**
     * Every registered Screen, searched in order by findScreen. A locale change replaces it with
     * an empty Vector before buildMenus refills it, so the old screens drop out of the search.
     */
    public static Vector screens;
    /**
     * Device defaults, each replaced by a numeric application property of the same kind when
     * present. deviceType also chooses the record count, the name length and the scroll bar thumb
     * offset.
     */
    public static int deviceType = 1;
    public static int deviceMemory = 1;
    public static int deviceSpeed = 1;
    /**
     * 1 builds commands labelled from the string table, 2 builds commands with blank labels, and
     * any other value leaves every command field null.
     */
    public static int needsCommands = 0;
    public static int deviceSound = 0;
    public static int deviceVibration = 0;
    public static int deviceSensor = 0;
    /**
     * Used as the string table file name (prefix + locale + suffix) and as the suffix tried first
     * for localized images. loadProgress replaces the default when a saved record exists.
     */
    public static String locale = "unknown";
    /**
     * Level count of each of the three sections. buildMenus, updateRows, advanceCursor and
     * isFinalLevel all read it, so these loops follow its lengths.
     */
    public static final int[] sectionSizes = { 6, 6, 6 };
    /**
     * When true, updateRows and updateSectionRows enable every row whatever the progress.
     */
    public static boolean allUnlocked = false;
    /**
     * startLevel reads only the first entry, to build the resource path of the demo input
     * timeline.
     */
    public static final String[][] levelIds = { { "l1", "l2", "l3", "l4", "l5", "l6" }, { "l7", "l13", "l9", "l10", "l11", "l12" }, { "l14", "l17", "l8", "l18", "l15", "l16" } };
    /**
     * At most one player is held. playMusic and stopMusic close it according to its state and set
     * it back to null.
     */
    public static Player musicPlayer = null;
    public static int currentTrack = -1;
    public static final String[] copyrightLines = {
        "Marble Madness \u00a9 1984,", "2007 Northwind Studio Corp.", "All Rights Reserved.", "MARBLE MADNESS is a trademark", "of Northwind Studio Corp.",
        "NORTHWIND and the Northwind logo", "are trademarks of", "Northwind Leisure Company.", "Distributed under license."
    };
    /**
     * Loaded at loading stage 0; when a file is missing, stage 0 substitutes another of these
     * images.
     */
    public static Image goImage;
    public static Image clearImage;
    public static Image exitImage;
    public static Image okImage;
    public static Image pauseImage;
    public static Image fallbackIcon;
    public static Image tarrowEnImage;
    public static Image tarrowDiImage;
    public static Image barrowEnImage;
    public static Image barrowDiImage;
    public static Image cloudsImage;
    public static Image ditherImage;
    /**
     * The demo engine. It is non-null from startLevel until stopLevel, which is what isPlaying
     * reports.
     */
    private GameEngine gameEngine;
    /**
     * Value of clock when the demo timeline last started. updateLevel measures timeline times from
     * it and resetLevel moves it forward to rewind.
     */
    private long baseTime;
    /**
     * Rows of {time in ms, packed input flags} read from the demo resource. updateLevel scans
     * forward from timelineIndex, so it treats the rows as sorted by rising time.
     */
    private int[][] timeline;
    private int timelineIndex;
    /**
     * Fifteen input flags handed to the demo engine. They are cleared each update and then
     * refilled from the current timeline row.
     */
    private boolean[] eventFlags = new boolean[15];
    /**
     * Built in loadDeviceProperties according to needsCommands and passed to the frames that
     * buildMenus creates; they stay null when no commands are wanted.
     */
    public Command backCommand;
    public Command selectCommand;
    public Command cancelCommand;
    public Command okCommand;
    public Command helpCommand;
    public Command menuCommand;
    public Command extraCommand;
    /**
     * Height of the ok image plus twice GameScreen.rowMargin, computed at stage 90, so goImage
     * must have loaded by then.
     */
    public static int menuHeight;
    /**
     * User settings, written by saveProgress and read by loadProgress in a fixed order.
     */
    public static boolean musicOn = true;
    public static boolean sfxOn = true;
    public static boolean vibrationOn = false;
    public static boolean hintsOn = true;
    public static boolean widescreen = false;
    /**
     * Frame times. The demo receives both relative to baseTime, and the background scroll uses
     * clock minus startTime.
     */
    public static long previousClock;
    public static long clock;
    public static long startTime;
    /**
     * Furthest unlocked section and level. updateRows and updateSectionRows enable menu rows from
     * them.
     */
    public static int progressSection;
    public static int progressLevel;
    public static boolean resumeAvailable;
    /**
     * Level being played. With gameMode 1 or 2, command 1 uses it to return to that level's intro
     * screen.
     */
    public static int currentSection;
    public static int currentLevel;
    /**
     * Running score and seconds of a section run. Commands 62, 64 and 66 reset both to zero when a
     * run starts, and showLevelInfo prints them on intro screens after the first level.
     */
    public static int carriedScore;
    public static int carriedSeconds;
    /**
     * 0 means no game in progress, 1 sends command 1 back to the section-play intro and 2 to the
     * single-level intro. Any nonzero value enables the continue row.
     */
    public static int gameMode;
    /**
     * Per section. When set, updateRows enables the sixth row of that section's level list.
     */
    public static boolean[] sectionCleared = { false, false, false };
    /**
     * Kept so refreshContinueRow can change the enabled flag of the same row array given to the
     * main menu frame.
     */
    private Object[] continueRow;
    /**
     * Option rows kept for the refresh methods. Each stays null when the device lacks the feature,
     * because buildMenus then never creates it.
     */
    private Object[] musicRow;
    private Object[] sfxRow;
    private Object[] vibrationRow;
    private Object[] hintRow;
    /**
     * Row arrays of the three level lists and of the section list, kept so refreshMenus can
     * recompute their enabled flags after progress changes.
     */
    private Object[][] section0Items;
    private Object[][] section1Items;
    private Object[][] section2Items;
    private Object[][] sectionItems;
    public static int lastLevelScore;
    /**
     * bestTimes[section][level] is a one-element array whose Integer holds the level time in
     * seconds from measureLevel. showLevelInfo splits it into minutes and seconds.
     */
    public Object[][][] bestTimes;
    /**
     * levelRecords[section][level][rank] and sectionRecords[section][rank] each hold {name,
     * Integer score}, with rank 0 the highest. initRecords sizes them by recordCount.
     */
    public static Object[][][][] levelRecords;
    public static Object[][][] sectionRecords;
    /**
     * Defaults that loadDeviceProperties replaces by device type. initRecords runs at stage 20,
     * after initScreens has read the properties, so the tables use the final sizes.
     */
    public static int recordCount = 5;
    public static int nameLength = 5;
    /**
     * A string table's path is prefix + locale id + suffix, for example "/de" + ".loc" for locale
     * "de".
     */
    private static String resourcePrefix;
    private static String resourceSuffix;
    /**
     * Background scroll speed in pixels per second, used by drawScrollingBackground.
     */
    private static int scrollSpeed;
    /**
     * Rows of {bundled resource path, target file name, Integer kind}. Kind 0 goes to the photo
     * folder and any other kind to the music folder; kind also indexes the success and failure
     * message ids in exportResource.
     */
    private static final Object[][] resourceTable;

    static {
        // Loads the list of locale pairs (id, display name) that the locale menus show. An Error
        // thrown while loading is swallowed, so class initialisation still completes.
        Class<?> resourceClass = new ResourceLoader().getClass();
        try {
            ResourceLoader.loadPairs(resourceClass.getResourceAsStream("/lang.loc"));
        } catch (Error e) {
        }
        resourcePrefix = "/";
        resourceSuffix = ".loc";
        scrollSpeed = 15;
        resourceTable = new Object[][] {
            { "/res/title.jpg", "MarbleMadness_1.jpg", new Integer(0) },
            { "/sound/intro.mid", "MarbleMadness.mid", new Integer(1) },
            { "/res/mm_reward.jpg", "MarbleMadness_2.jpg", new Integer(0) }
        };
    }

    /**
     * Each section gets six one-element slots for the level times that prepareStage fills during
     * loading.
     */
    public AppMidlet() {
        bestTimes = new Object[3][6][1];
        instance = this;
    }

    /**
     * Called when the application starts or resumes.
     * If this is the first launch, initializes display, loads progress, and sets up locale and resources.
     * Otherwise, resumes the main drawing thread if the canvas exists.
     */
    protected void startApp() throws MIDletStateChangeException {
        // First launch. The display must be fetched before anything is shown, and loadProgress
        // must run before the locale check because it restores the saved locale.
        if (firstStart) {
            firstStart = false;
            display = Display.getDisplay(this);
            loadProgress();
            // Tries the saved locale, then the device locale. If both fail it loads the "en" table
            // and flags the first-launch picker. localeExists and detectLocale load the strings as
            // a side effect, so a true result leaves that table active.
            if (!localeExists(locale) && !detectLocale()) {
                localeExists("en");
                useDefaultLocale = true;
                initScreens();
                return;
            }
            initScreens();
            return;
        }
        // Resume after pauseApp: restarts the canvas thread and repaints straight away, without
        // waiting for the next frame.
        if (canvas != null) {
            canvas.resume();
            canvas.paint(canvas.graphics);
            canvas.flushGraphics();
        }
    }

    private void initScreens() {
        // Device properties are read first because the commands they create take labels from the
        // string table already loaded, and recordCount must be final before loading stage 20.
        loadDeviceProperties();
        screens = new Vector<>();
        canvas = new GameCanvas();
        new Thread(canvas).start();
        // The loading screen gets id 1 and this object as its callback, so its progress reaches
        // step and prepareStage. The widescreen setting picks the wide title image.
        screens.addElement(new LoadingScreen(1, this, 10, widescreen ? "title_w.jpg" : "title.jpg", "menu_title.png", null, -1));
    }

    private boolean detectLocale() {
        String uiLocale;
        Class<?> clazz = new ResourceLoader().getClass();
        // Lowercases the platform locale; a value such as "en-us" is tried in full first and then
        // as its first two letters, "en".
        if ((uiLocale = System.getProperty("microedition.locale")) != null && uiLocale.length() >= 2) {
            uiLocale = uiLocale.toLowerCase();
        }
        // On success the locale is saved at once, so the next launch finds it through localeExists
        // without detecting again.
        if (ResourceLoader.loadStrings(clazz.getResourceAsStream(resourcePrefix + uiLocale + resourceSuffix))) {
            locale = uiLocale;
            saveProgress();
            return true;
        }
        if (uiLocale != null && uiLocale.length() >= 2
                && ResourceLoader.loadStrings(clazz.getResourceAsStream(resourcePrefix + uiLocale.substring(0, 2) + resourceSuffix))) {
            locale = uiLocale.substring(0, 2);
            saveProgress();
            return true;
        }
        return false;
    }

    private static boolean localeExists(String localeId) {
        Class<?> clazz = new ResourceLoader().getClass();
        // Returns whether the table loaded; a true result also leaves those strings in use, which
        // is why callers use it to switch language.
        if (ResourceLoader.loadStrings(clazz.getResourceAsStream(resourcePrefix + localeId + resourceSuffix))) {
            return true;
        }
        return false;
    }

    /**
     * Called when the application is paused.
     * Pauses the main canvas drawing thread.
     */
    protected void pauseApp() {
        canvas.pause();
    }

    /**
     * Called when the application is about to be destroyed.
     * Releases resources and cleans up the canvas.
     */
    protected void destroyApp(boolean unconditional) throws MIDletStateChangeException {
        // Engine and canvas release failures are swallowed so the display is still cleared.
        // changeScreen(255) calls this before notifyDestroyed.
        try {
            try {
                ResourceReleaser.release();
                if (canvas != null) {
                    canvas.release();
                }
            } catch (Throwable t) {
            }
            display.setCurrent(null);
        } catch (Exception e) {
        }
    }

    /**
     * Loads an image from the "res" directory, with support for localized filenames.
     */
    public static Image loadResourceImage(String name) {
        return loadImage("res", name);
    }

    /**
     * Loads an image from the specified directory, with support for localized filenames.
     * If a localized version exists, it is used; otherwise, falls back to the default.
     */
    public static Image loadImage(String dir, String name) {
        // Inserts "_" + locale before the extension; with locale "de", "go.png" in "res" is tried
        // as "/res/go_de.png" and then as "/res/go.png". A null dir means the resource root, and
        // null comes back when both loads fail.
        int dot = name.lastIndexOf('.');
        String localized = name;
        // A name with no dot, or a dot at its very end, keeps the plain name, so the same path is
        // tried twice.
        if (dot >= 0 && dot + 1 < name.length()) {
            localized = name.substring(0, dot) + "_" + locale + "." + name.substring(dot + 1);
        }
        Image img = null;
        try {
            if (dir == null) {
                img = Image.createImage("/" + localized);
            } else {
                img = Image.createImage("/" + dir + "/" + localized);
            }
        } catch (IOException e) {
        }
        if (img == null) {
            try {
                if (dir == null) {
                    img = Image.createImage("/" + name);
                } else {
                    img = Image.createImage("/" + dir + "/" + name);
                }
            } catch (IOException e) {
            }
        }
        return img;
    }

    /**
     * Sleeps the current thread for the specified number of milliseconds.
     */
    public static void sleepMillis(int ms) {
        // An interrupted or failed sleep just returns early.
        try {
            Thread.sleep(ms);
        } catch (Exception e) {
        }
    }

    /**
     * Performs one loading stage; each case corresponds to a loading progress value.
     */
    public final void prepareStage(int stage) {
        // The loading screen passes progress in steps of 10. Each stage does a share of the work,
        // and any value of 100 or more finishes loading and leaves the loading screen.
        switch (stage) {
            case 0:
                goImage = loadResourceImage("go.png");
                clearImage = loadResourceImage("clear.png");
                exitImage = loadResourceImage("exit.png");
                okImage = loadResourceImage("ok.png");
                fallbackIcon = loadResourceImage("exit.png");
                pauseImage = loadResourceImage("pause.png");
                tarrowEnImage = loadResourceImage("tarrow_en.png");
                tarrowDiImage = loadResourceImage("tarrow_di.png");
                barrowEnImage = loadResourceImage("barrow_en.png");
                barrowDiImage = loadResourceImage("barrow_di.png");
                cloudsImage = loadResourceImage("clouds.jpg");
                ditherImage = loadResourceImage("dither.png");
                // Missing images are replaced by others loaded above. fallbackIcon is itself
                // loaded from exit.png, so some slots depend on that file.
                if (okImage == null)
                    okImage = goImage;
                if (exitImage == null)
                    exitImage = fallbackIcon;
                if (pauseImage == null)
                    pauseImage = fallbackIcon;
                if (clearImage == null)
                    clearImage = fallbackIcon;
                if (tarrowDiImage == null)
                    tarrowDiImage = tarrowEnImage;
                if (barrowDiImage == null)
                    barrowDiImage = barrowEnImage;
                break;
            case 10:
                // Level times are measured two or three per stage to spread the cost of building
                // an engine for each level over the progress steps.
                bestTimes[0][0] = measureLevel(0, 0);
                bestTimes[0][1] = measureLevel(0, 1);
                break;
            case 20:
                bestTimes[0][2] = measureLevel(0, 2);
                bestTimes[0][3] = measureLevel(0, 3);
                // Records are set up after the first times; they need recordCount and nameLength
                // from loadDeviceProperties, which ran in initScreens before this screen existed.
                initRecords();
                break;
            case 30:
                bestTimes[0][4] = measureLevel(0, 4);
                bestTimes[0][5] = measureLevel(0, 5);
                bestTimes[1][0] = measureLevel(1, 0);
                break;
            case 40:
                bestTimes[1][1] = measureLevel(1, 1);
                bestTimes[1][2] = measureLevel(1, 2);
                bestTimes[1][3] = measureLevel(1, 3);
                break;
            case 50:
                bestTimes[1][4] = measureLevel(1, 4);
                bestTimes[1][5] = measureLevel(1, 5);
                break;
            case 60:
                bestTimes[2][0] = measureLevel(2, 0);
                bestTimes[2][1] = measureLevel(2, 1);
                break;
            case 70:
                bestTimes[2][2] = measureLevel(2, 2);
                bestTimes[2][3] = measureLevel(2, 3);
                break;
            case 80:
                bestTimes[2][4] = measureLevel(2, 4);
                bestTimes[2][5] = measureLevel(2, 5);
                // Starts the demo engine without music; music starts at stage 100 when the main
                // menu opens.
                startLevel(false);
                break;
            case 90:
                buildMenus();
                menuHeight = goImage.getHeight() + GameScreen.rowMargin * 2;
                break;
            default:
                // The fallback-locale path opens the locale picker without music. Otherwise music
                // starts, if enabled, and the main menu opens.
                if (stage >= 100) {
                    int next;
                    if (useDefaultLocale) {
                        next = 2;
                    } else {
                        if (musicOn) {
                            playMusic(0);
                        }
                        next = 3;
                    }
                    changeScreen(next);
                }
                break;
        }
    }

    /**
     * Callback hook called with the loading progress; it runs that loading stage.
     */
    public final void step(int progress) {
        prepareStage(progress);
    }

    /**
     * Callback hook for menu selections: action is the row's command id and value is the selected
     * option index.
     */
    public final void action(int action, int value) {
        handleCommand(action, value);
    }

    /**
     * Handles commands from user interactions, updating screens and triggering actions accordingly.
     */
    public final void handleCommand(int cmd, int sel) {
        // Command ids come from the first element of menu rows or a screen's own actions. Most
        // cases only map an id to a screen id, and the flag checks after the switch run for every
        // id except -1.
        int nextScreen;
        switch (cmd) {
            case -1:
                return;
            case 0:
                changeScreen(8);
                break;
            case 1:
                // Command 1 leaves a running game: gameMode 1 returns to the section-play intro
                // and 2 to the single-level intro of currentSection and currentLevel. With
                // gameMode 0 it does nothing.
                if (gameMode == 1) {
                    stopLevel();
                    nextScreen = timeAttackItemId(currentSection, currentLevel);
                } else if (gameMode == 2) {
                    stopLevel();
                    nextScreen = levelItemId(currentSection, currentLevel);
                } else {
                    break;
                }
                changeScreen(nextScreen);
                break;
            case 2:
                changeScreen(19);
                break;
            case 3:
                changeScreen(4);
                break;
            case 4:
                changeScreen(7);
                break;
            case 6:
                changeScreen(255);
                break;
            case 10:
                // For music, effects, vibration and hints the option lists hold strings[31] at
                // index 0, so selecting index 0 turns the setting on, matching how buildMenus
                // picks the shown index.
                musicOn = sel == 0;
                if (musicOn) {
                    playMusic(0);
                } else {
                    stopMusic();
                }
                break;
            case 11:
                sfxOn = sel == 0;
                break;
            case 12:
                vibrationOn = sel == 0;
                break;
            case 13:
                hintsOn = sel == 0;
                break;
            case 14:
                changeScreen(14);
                break;
            case 15: {
                // The widescreen list holds strings[32] first, so any index but 0 turns it on. The
                // canvas is refreshed for the new size before the options screen reopens, and 15
                // is then passed to that frame through setAction.
                widescreen = sel != 0;
                canvas.refresh();
                changeScreen(4);
                Frame frame = (Frame) findScreen(4);
                frame.setAction(15);
                break;
            }
            case 16:
                // Leaving options saves all settings in one write before returning to the main
                // menu.
                saveProgress();
                changeScreen(3);
                break;
            case 20:
                changeScreen(255);
                break;
            case 21:
            case 31:
            case 41:
            case 54:
            case 85:
                changeScreen(3);
                break;
            case 51:
                changeScreen(16);
                break;
            case 52:
                changeScreen(17);
                break;
            case 53:
                changeScreen(18);
                break;
            case 61:
                changeScreen(9);
                break;
            case 62:
                // Starting a section run from its first level: the demo stops and the carried
                // score and time restart at zero for the new run.
                stopLevel();
                carriedSeconds = 0;
                carriedScore = 0;
                changeScreen(timeAttackItemId(0, 0));
                break;
            case 63:
                changeScreen(10);
                break;
            case 64:
                stopLevel();
                carriedSeconds = 0;
                carriedScore = 0;
                changeScreen(timeAttackItemId(1, 0));
                break;
            case 65:
                changeScreen(11);
                break;
            case 66:
                stopLevel();
                carriedSeconds = 0;
                carriedScore = 0;
                changeScreen(timeAttackItemId(2, 0));
                break;
            case 67:
                changeScreen(8);
                break;
            case 71:
                changeScreen(16);
                break;
            case 72:
                changeScreen(17);
                break;
            case 73:
                changeScreen(18);
                break;
            case 81:
                changeScreen(20);
                break;
            case 82:
                changeScreen(21);
                break;
            case 83:
                changeScreen(22);
                break;
            case 84:
                changeScreen(27);
                break;
            case 86:
                changeScreen(23);
                break;
            case 87:
                // Shows the section's high scores. The back action 98, 99 or 100 returns to the
                // records menu of the same section (screens 20 to 22).
                showDialog(ResourceLoader.strings[39], sectionRecords[0], 98);
                break;
            case 88:
                changeScreen(19);
                break;
            case 89:
                changeScreen(24);
                break;
            case 90:
                showDialog(ResourceLoader.strings[41], sectionRecords[1], 99);
                break;
            case 91:
                changeScreen(19);
                break;
            case 92:
                changeScreen(25);
                break;
            case 93:
                showDialog(ResourceLoader.strings[43], sectionRecords[2], 100);
                break;
            case 94:
                changeScreen(19);
                break;
            case 95:
                changeScreen(20);
                break;
            case 96:
                changeScreen(21);
                break;
            case 97:
                changeScreen(22);
                break;
            case 98:
                changeScreen(20);
                break;
            case 99:
                changeScreen(21);
                break;
            case 100:
                changeScreen(22);
                break;
            case 101:
                changeScreen(23);
                break;
            case 102:
                changeScreen(24);
                break;
            case 103:
                changeScreen(25);
                break;
            case 104:
                // Clears every score store and rebuilds the tables from defaults; with the stores
                // gone, initRecords finds nothing to load.
                deleteRecords();
                initRecords();
                changeScreen(3);
                break;
            case 105:
                changeScreen(19);
                break;
            case 111:
                // Copies resource slot 0, 1 or 2 to the device in the background and returns at
                // once to the matching level list.
                exportResource(0);
                changeScreen(9);
                break;
            case 112:
                exportResource(1);
                changeScreen(10);
                break;
            case 113:
                exportResource(2);
                changeScreen(11);
                break;
            case 114:
                changeScreen(28);
                break;
            case 115:
                changeScreen(29);
                break;
            case 116:
                changeScreen(30);
                break;
            case 117:
                changeScreen(9);
                break;
            case 118:
                changeScreen(10);
                break;
            case 119:
                changeScreen(11);
                break;
            case 121:
            case 122:
                // The yes/no prompt sets music and effects together, 121 meaning on.
                // refreshToggles then makes the option rows show the new values.
                musicOn = cmd == 121;
                sfxOn = musicOn;
                refreshToggles();
                if (musicOn) {
                    playMusic(0);
                }
                changeScreen(3);
                break;
            case 131:
                changeScreen(4);
                break;
            case 132:
            case 133: {
                // Picker reached from options (frame 14). The pair at the selected index gives the
                // locale id. When its table loads, every screen is rebuilt from scratch so all
                // labels take the new strings.
                Frame localeFrame = (Frame) findScreen(14);
                int selected = localeFrame.selectedIndex();
                if (0 <= selected && selected < ResourceLoader.pairs.length) {
                    locale = ResourceLoader.pairs[selected][0];
                    if (localeExists(locale)) {
                        saveProgress();
                        screens = new Vector<>();
                        buildMenus();
                        changeScreen(4);
                    }
                }
                break;
            }
            case 141: {
                // First-launch picker (frame 2): the same locale switch, after which music starts
                // and the main menu opens.
                Frame localeFrame = (Frame) findScreen(2);
                int selected = localeFrame.selectedIndex();
                if (0 <= selected && selected < ResourceLoader.pairs.length) {
                    locale = ResourceLoader.pairs[selected][0];
                    if (localeExists(locale)) {
                        saveProgress();
                        screens = new Vector<>();
                        buildMenus();
                        if (musicOn) {
                            playMusic(0);
                        }
                        changeScreen(3);
                    }
                }
                break;
            }
            default:
                break;
        }
        // Level entries carry flag bits on top of the screen or packed level id
        if ((cmd & 0x100000) != 0) {
            // Strips the flag to get the screen id. For example 0x100000 | levelItemId(1, 2) gives
            // screen 1016, the loading screen of section 1, level 2; the demo stops first.
            nextScreen = cmd & ~0x100000;
            stopLevel();
            changeScreen(nextScreen);
        }
        // Unpacks a section and level for the records dialog. 0x400000 | 2003 gives {2, 3}, titled
        // by strings[59 + 3], listing levelRecords[2][3], with back action 103 returning to screen
        // 25.
        if ((cmd & 0x400000) != 0) {
            int packed = cmd & ~0x400000;
            int[] labelIds = { 45, 52, 59 };
            int[] unpacked = unpackLevel(packed);
            showDialog(ResourceLoader.strings[labelIds[unpacked[0]] + unpacked[1]], levelRecords[unpacked[0]][unpacked[1]], 101 + unpacked[0]);
        }
    }

    /**
     * Finds and returns the Screen object by its ID.
     */
    public static Screen findScreen(int id) {
        // Linear search that returns the first screen with the id, or null when none matches.
        Enumeration en = screens.elements();
        while (en.hasMoreElements()) {
            Screen s = (Screen) en.nextElement();
            if (s.screenId == id) {
                return s;
            }
        }
        return null;
    }

    /**
     * Changes the current screen by ID; ID 255 exits the application.
     */
    public static void changeScreen(int id) {
        // Screen id 255 quits: destroyApp releases resources and notifyDestroyed ends the MIDlet.
        if (id == 255) {
            try {
                instance.destroyApp(true);
            } catch (Exception e) {
            }
            instance.notifyDestroyed();
            return;
        }
        // The intro text is filled in before the screen is shown, so the first paint already has
        // current numbers.
        instance.showLevelInfo(id);
        canvas.setScreen(findScreen(id));
    }

    private void showLevelInfo(int id) {
        // Only even ids from timeAttackItemId match, from 2000 to 2034. Odd level screen ids and
        // lower ids fall through without any change.
        if (id >= 2000) {
            for (int i = 0; i < 3; i++) {
                for (int j = 0; j < 6; j++) {
                    if (timeAttackItemId(i, j) == id) {
                        int[] labelIds = { 66, 72, 78 };
                        GameScreen screen = (GameScreen) findScreen(id);
                        String title = ResourceLoader.strings[labelIds[i] + j];
                        // Splits the best time into minutes and two-digit seconds; 125 seconds
                        // shows as 2, then "05", with the unit strings 8 and 7 after them.
                        int bestTotal = (Integer) bestTimes[i][j][0];
                        int bestMin = bestTotal / 60;
                        int bestSec = bestTotal % 60;
                        String bestSecStr = "" + ((bestSec < 10) ? "0" : "") + bestSec;
                        String text = title + "\n\n" + ResourceLoader.strings[99] + ": " + bestMin + ResourceLoader.strings[8] + " " + bestSecStr + ResourceLoader.strings[7];
                        // Level 0 shows only the best time. Later levels add the score, time and
                        // last level's score of the run so far.
                        if (j != 0) {
                            text += "\n" + ResourceLoader.strings[98] + ": " + carriedScore;
                            int curMin = carriedSeconds / 60;
                            int curSec = carriedSeconds % 60;
                            String curSecStr = "" + ((curSec < 10) ? "0" : "") + curSec;
                            text += "\n" + ResourceLoader.strings[97] + ": " + curMin + ResourceLoader.strings[8] + " " + curSecStr + ResourceLoader.strings[7];
                            text += "\n" + ResourceLoader.strings[100] + ": " + lastLevelScore;
                        }
                        screen.setText(text);
                        return;
                    }
                }
            }
        }
    }

    /**
     * Shows the specified screen.
     */
    public static void showScreen(Screen s) {
        canvas.setScreen(s);
    }

    /**
     * Starts looping the music track with the given index, releasing any previous player.
     */
    public final void playMusic(int index) {
        // Does nothing when music is off or the index is -1. currentTrack is updated before
        // loading, so it names the last requested track even if loading fails.
        if (!musicOn || index == -1) {
            return;
        }
        String songPath = "";
        currentTrack = index;
        try {
            if (musicPlayer != null) {
                // The previous player is taken down according to its state: a started player is
                // stopped, a prefetched one deallocated, and then it is closed, so its resources
                // are freed before the new one is created.
                switch (musicPlayer.getState()) {
                    case Player.CLOSED:
                        musicPlayer = null;
                        break;
                    case Player.UNREALIZED:
                        musicPlayer.close();
                        musicPlayer = null;
                        break;
                    case Player.REALIZED:
                        musicPlayer.close();
                        musicPlayer = null;
                        break;
                    case Player.PREFETCHED:
                        musicPlayer.deallocate();
                        musicPlayer.close();
                        musicPlayer = null;
                        break;
                    case Player.STARTED:
                        musicPlayer.stop();
                        musicPlayer.deallocate();
                        musicPlayer.close();
                        musicPlayer = null;
                        break;
                    default:
                        break;
                }
            }
            // Collects garbage before creating the new player to free memory that the closed
            // player held.
            System.gc();
            switch (index) {
                case 0:
                    songPath = "/sound/intro";
                    break;
                case 1:
                    songPath = "/sound/outro";
                    break;
                default:
                    break;
            }
            songPath += ".mid";
            InputStream iStrm = getClass().getResourceAsStream(songPath);
            musicPlayer = Manager.createPlayer(iStrm, "audio/midi");
            // A loop count of 99999 keeps the track repeating for the rest of the session. Media
            // failures are swallowed, so the game simply runs without music.
            musicPlayer.setLoopCount(99999);
            musicPlayer.start();
        } catch (MediaException e) {
        } catch (Exception e) {
        }
    }

    /**
     * Stops the currently playing music and releases resources.
     */
    public static void stopMusic() {
        try {
            if (musicPlayer == null) {
                return;
            }
            // Same state-based teardown as in playMusic. The field ends up null, so a later
            // playMusic starts a fresh player.
            switch (musicPlayer.getState()) {
                case Player.CLOSED:
                    musicPlayer = null;
                    break;
                case Player.UNREALIZED:
                    musicPlayer.close();
                    musicPlayer = null;
                    break;
                case Player.REALIZED:
                    musicPlayer.close();
                    musicPlayer = null;
                    break;
                case Player.PREFETCHED:
                    musicPlayer.deallocate();
                    musicPlayer.close();
                    musicPlayer = null;
                    break;
                case Player.STARTED:
                    musicPlayer.stop();
                    musicPlayer.deallocate();
                    musicPlayer.close();
                    musicPlayer = null;
                    return;
                default:
                    return;
            }
        } catch (Exception e) {
        }
    }

    /**
     * Draws the specified text string using the given font, color, and alignment.
     */
    public static void drawText(Graphics g, int fontIndex, String text, int x, int y, int color, int anchor) {
        // Sets font and colour before drawing; the anchor is passed straight to drawString.
        g.setFont(fonts[fontIndex]);
        g.setColor(color);
        g.drawString(text, x, y, anchor);
    }

    /**
     * Draws white text, truncating with ellipsis if too wide.
     */
    public static void drawTextCentered(Graphics g, int fontIndex, String text, int x, int y, int maxWidth, int anchor) {
        drawClippedText(g, fontIndex, text, x, y, maxWidth, 16777215, anchor);
    }

    /**
     * Draws text, truncating with ellipsis if it exceeds the maximum width.
     */
    public static void drawClippedText(Graphics g, int fontIndex, String text, int x, int y, int maxWidth, int color, int anchor) {
        g.setFont(fonts[fontIndex]);
        g.setColor(color);
        if (textWidth(fontIndex, text) > maxWidth) {
            if (maxWidth <= 0) {
                return;
            }
            // For example, with maxWidth 50 and an ellipsis width of 12, characters are dropped
            // until the prefix is at most 38 pixels wide, and the shortened prefix is drawn
            // followed by "...".
            int ellWidth = fonts[fontIndex].stringWidth("...");
            int endIdx = text.length();
            // Drops trailing characters until the prefix plus "..." fits maxWidth, or only "..."
            // is left. With maxWidth of zero or less nothing is drawn at all.
            while (endIdx > 0 && fonts[fontIndex].substringWidth(text, 0, endIdx) + ellWidth > maxWidth) {
                endIdx--;
            }
            text = text.substring(0, endIdx) + "...";
        }
        g.drawString(text, x, y, anchor);
    }

    /**
     * Returns the pixel height of the specified font.
     */
    public static int fontHeight(int fontIndex) {
        // Index 1 is used by drawScrollBar as the minimum thumb height.
        return fonts[fontIndex].getHeight();
    }

    /**
     * Returns the pixel width of the given string for the specified font.
     */
    public static int textWidth(int fontIndex, String text) {
        return fonts[fontIndex].stringWidth(text);
    }

    /**
     * Wraps the given text to fit within the specified pixel width using the given font.
     * Returns an array of lines.
     */
    public static String[] wrapText(int fontIndex, String text, int maxWidth) {
        // Text that fits comes back as one line. Otherwise it is scanned one word at a time:
        // lastBreak holds the last delimiter that still fit, and wordCount counts the words added
        // to the current line.
        Vector lines = new Vector(3, 2);
        if (textWidth(fontIndex, text) <= maxWidth) {
            return new String[] { text };
        }
        int scanPos = 0;
        int lineStart = 0;
        int lastBreak = 0;
        int delimPos = 0;
        int wordCount = 0;
        do {
            boolean hasNewline = false;
            // delimPos becomes the next space or newline, or the last character. The segment then
            // excludes that index, so on the last word the final character is left out of the
            // width test.
            for (int i = scanPos; i < text.length(); i++) {
                char ch = text.charAt(i);
                if (ch == ' ' || ch == '\n' || i == text.length() - 1) {
                    if (ch == '\n') {
                        hasNewline = true;
                    }
                    delimPos = i;
                    break;
                }
            }
            wordCount++;
            String seg = text.substring(lineStart, delimPos);
            // With text "aa bb cc", where "aa bb" fits but "aa bb c" does not, the third scan
            // emits "aa bb" and restarts at index 6. The tail "cc" is added after the loop.
            if (textWidth(fontIndex, seg) > maxWidth) {
                int newStart;
                if (wordCount == 1) {
                    // A single word is too wide: cut it at the width limit
                    int csr = lineStart + 1;
                    String accum = "";
                    while (csr < text.length() && textWidth(fontIndex, accum) < maxWidth) {
                        accum = text.substring(lineStart, csr);
                        csr++;
                    }
                    // The loop stops once the accumulated prefix reaches maxWidth. csr is then two
                    // past the last character that was added, so the line drops the character that
                    // made it reach the limit, and the next line starts there.
                    lines.addElement(text.substring(lineStart, csr - 2));
                    newStart = csr - 2;
                } else {
                    // Emits the text up to the previous delimiter and skips that delimiter, so the
                    // word that overflowed starts the next line.
                    lines.addElement(text.substring(lineStart, lastBreak));
                    newStart = lastBreak + 1;
                }
                lineStart = newStart;
                scanPos = newStart;
                lastBreak = lineStart;
                wordCount = 0;
            } else if (hasNewline) {
                wordCount = 0;
                lines.addElement(seg);
                scanPos = lineStart = delimPos + 1;
                lastBreak = lineStart;
            } else {
                lastBreak = delimPos;
                scanPos = delimPos + 1;
            }
        } while (scanPos < text.length());
        // Whatever remains after the last break becomes the final line.
        lines.addElement(text.substring(lineStart, text.length()));
        if (lines.size() > 0) {
            String[] result = new String[lines.size()];
            lines.copyInto(result);
            return result;
        }
        return null;
    }

    /**
     * A section of 1000 leaves room for levels below 1000; (2, 3) packs to 2003, which stays clear
     * of the 0x400000 and 0x100000 flag bits.
     */
    private static int packLevel(int section, int level) {
        return section * 1000 + level;
    }

    private static int[] unpackLevel(int packed) {
        return new int[] { packed / 1000, packed % 1000 };
    }

    /**
     * Returns the item id for level select for the given section and level.
     */
    public static int levelItemId(int section, int level) {
        // Gives 1000 + 12 × section + 2 × level, two ids for each of six levels: the even id is
        // the loading screen and the odd id from levelItemAltId is the level itself. For example
        // (1, 2) gives 1016 and 1017.
        int id = 1000;
        for (int i = 0; i < section; i++) {
            id += 12;
        }
        return id + level * 2;
    }

    /**
     * Returns the alternate item id for level select for the given section and level.
     */
    public static int levelItemAltId(int section, int level) {
        return levelItemId(section, level) + 1;
    }

    /**
     * Returns the time-attack intro id for the given section and level.
     */
    public static int timeAttackItemId(int section, int level) {
        // Same layout starting at 2000: the even id is the intro GameScreen and the odd id is the
        // level. (2, 5) gives 2034, the highest even id that showLevelInfo matches.
        int id = 2000;
        for (int i = 0; i < section; i++) {
            id += 12;
        }
        return id + level * 2;
    }

    /**
     * Returns the time-attack level screen id for the given section and level.
     */
    public static int timeAttackItemAltId(int section, int level) {
        return timeAttackItemId(section, level) + 1;
    }

    /**
     * Draws a vertical scroll bar; pos is the scroll position in 1/1024 units
     * and thumbImage, if given, tiles the bar background.
     */
    public static void drawScrollBar(Graphics g, int x, int y, int totalItems, int pos, int width, int height, Image thumbImage) {
        // The thumb height is height × (height − 4) / totalItems, kept between the height of font
        // 1 and the inner height. With height 100 and totalItems 400 the thumb is 24, the travel
        // is 72, and pos 512 puts the thumb top 36 pixels down.
        int innerSbHeight = height - 4;
        int thumbHeight = height * innerSbHeight / totalItems;
        if (thumbHeight < fontHeight(1)) {
            thumbHeight = fontHeight(1);
        }
        if (thumbHeight > innerSbHeight) {
            thumbHeight = innerSbHeight;
        }
        int range = innerSbHeight - thumbHeight;
        if (thumbImage == null) {
            g.setColor(4486351);
            g.fillRect(x, y, width, height);
            g.setColor(10603502);
            g.drawRect(x + 1, y + 1, width - 3, height - 3);
            g.setColor(4420298);
            g.fillRect(x + 2, y + 2, width - 4, height - 4);
        } else {
            g.setColor(4486351);
            g.drawRect(x, y, width, height);
            g.setColor(10603502);
            g.drawRect(x + 1, y + 1, width - 3, height - 3);
            // The image is tiled inside the border under a clip, and the clip is then reset to the
            // full view, so any clip the caller had set is lost.
            g.setClip(x + 2, y + 2, width - 4, height - 4);
            for (int by = y + 2; by <= y + 2 + height - 4; by += thumbImage.getHeight()) {
                for (int bx = x + 2; bx <= x + 2 + width - 4; bx += thumbImage.getWidth()) {
                    g.drawImage(thumbImage, bx, by, 20);
                }
            }
            g.setClip(0, 0, viewWidth, viewHeight);
        }
        if (range >= 0) {
            // pos runs from 0 to 1024. Shifting pos × range right by 10 maps 0 to the top and 1024
            // to the bottom of the travel.
            int thumbY = pos * range >> 10;
            g.setColor(16777215);
            int thumbDrawW = width - 4;
            if (thumbDrawW < 1) {
                thumbDrawW = 1;
            }
            int thumbOffset = deviceType == 0 ? 1 : 2;
            int thumbTopY = y + thumbY + 2;
            // A bar too narrow for a white thumb gets a two-pixel-wide thumb in another colour,
            // moved one pixel left.
            if (thumbDrawW == 1) {
                g.setColor(2259455);
                g.fillRect(x + thumbOffset - 1, thumbTopY, thumbDrawW + 1, thumbHeight);
            } else {
                g.fillRect(x + thumbOffset, thumbTopY, thumbDrawW, thumbHeight);
            }
        }
    }

    private static void loadDeviceProperties() {
        String typeProp = AppMidlet.instance.getAppProperty("device_type");
        String memProp = AppMidlet.instance.getAppProperty("device_mem");
        String speedProp = AppMidlet.instance.getAppProperty("device_speed");
        String commandsProp = AppMidlet.instance.getAppProperty("device_needs_commands");
        String soundProp = AppMidlet.instance.getAppProperty("device_sound");
        String vibrationProp = AppMidlet.instance.getAppProperty("device_vibration");
        String sensorProp = AppMidlet.instance.getAppProperty("device_sensor");
        // Each property is parsed on its own. A missing, empty or non-numeric value keeps the
        // field's default without affecting the others.
        try {
            if (typeProp != null && typeProp.length() > 0) {
                deviceType = Integer.parseInt(typeProp);
            }
        } catch (Exception e) {
        }
        try {
            if (memProp != null && memProp.length() > 0) {
                deviceMemory = Integer.parseInt(memProp);
            }
        } catch (Exception e) {
        }
        try {
            if (speedProp != null && speedProp.length() > 0) {
                deviceSpeed = Integer.parseInt(speedProp);
            }
        } catch (Exception e) {
        }
        try {
            if (commandsProp != null && commandsProp.length() > 0) {
                needsCommands = Integer.parseInt(commandsProp);
            }
        } catch (Exception e) {
        }
        try {
            if (soundProp != null && soundProp.length() > 0) {
                deviceSound = Integer.parseInt(soundProp);
            }
        } catch (Exception e) {
        }
        try {
            if (vibrationProp != null && vibrationProp.length() > 0) {
                deviceVibration = Integer.parseInt(vibrationProp);
            }
        } catch (Exception e) {
        }
        try {
            if (sensorProp != null && sensorProp.length() > 0) {
                deviceSensor = Integer.parseInt(sensorProp);
            }
        } catch (Exception e) {
        }
        // Device type 0 keeps 5 records with 4-character names, type 1 uses 6 and 6, and type 2
        // uses 7 and 7. Other types keep the current values.
        switch (deviceType) {
            case 0:
                nameLength = 4;
                recordCount = 5;
                break;
            case 1:
                nameLength = 6;
                recordCount = 6;
                break;
            case 2:
                nameLength = 7;
                recordCount = 7;
                break;
            default:
                break;
        }
        // Labelled commands take their text from the string table, so strings must already be
        // loaded; mode 2 creates the same commands with blank labels.
        if (needsCommands == 1) {
            AppMidlet.instance.backCommand = new Command(ResourceLoader.strings[3], Command.OK, 1);
            AppMidlet.instance.selectCommand = new Command(ResourceLoader.strings[5], Command.BACK, 2);
            AppMidlet.instance.cancelCommand = new Command(ResourceLoader.strings[2], Command.OK, 1);
            AppMidlet.instance.okCommand = new Command(ResourceLoader.strings[1], Command.BACK, 2);
            AppMidlet.instance.helpCommand = new Command(" ", Command.BACK, 2);
            AppMidlet.instance.menuCommand = new Command(" ", Command.OK, 1);
            AppMidlet.instance.extraCommand = new Command(" ", Command.BACK, 2);
        } else if (needsCommands == 2) {
            AppMidlet.instance.backCommand = new Command(" ", Command.OK, 1);
            AppMidlet.instance.selectCommand = new Command(" ", Command.BACK, 2);
            AppMidlet.instance.cancelCommand = new Command(" ", Command.OK, 1);
            AppMidlet.instance.okCommand = new Command(" ", Command.BACK, 2);
            AppMidlet.instance.helpCommand = new Command(" ", Command.BACK, 2);
            AppMidlet.instance.menuCommand = new Command(" ", Command.OK, 1);
            AppMidlet.instance.extraCommand = new Command(" ", Command.BACK, 2);
        }
        keySoftLeft = -6;
        keySoftRight = -7;
        keyLeft = -3;
        keyRight = -4;
        keyUp = -1;
        keyDown = -2;
        keyFire = -5;
        keySelect = -8;
        keyClear = -11;
    }

    /**
     * Records the furthest reached section and level and saves them at once with the other
     * settings.
     */
    public final void updateProgress(int section, int level) {
        progressSection = section;
        progressLevel = level;
        saveProgress();
    }

    public final void refreshContinueRow() {
        // Enables the continue row only while a game mode is set.
        continueRow[2] = new Integer(gameMode != 0 ? 1 : 0);
    }

    /**
     * Inserts a new level record and returns its position.
     */
    public final int insertLevelRecord(String name, int score, int section, int level) {
        return insertRecord(name, score, levelRecords[section][level]);
    }

    /**
     * Inserts a new section record and returns its position.
     */
    public final int insertSectionRecord(String name, int score, int section) {
        return insertRecord(name, score, sectionRecords[section]);
    }

    /**
     * Finds the first rank whose score is strictly lower, so a tie ranks below the existing entry.
     * Lower ranks shift down one and the last is dropped. With scores 1000, 900, 800, 700, 600,
     * inserting 850 returns 2 and drops 600. Returns -1 when the score beats no entry.
     */
    private static int insertRecord(String name, int score, Object[][] records) {
        int pos = -1;
        boolean inserted = false;
        for (int i = 0; i < recordCount; i++) {
            if (score > ((Integer) records[i][1]).intValue()) {
                pos = i;
                inserted = true;
                break;
            }
        }
        if (inserted) {
            for (int i = recordCount - 1; i > pos && i > 0; i--) {
                records[i] = records[i - 1];
            }
            records[pos] = new Object[] { name, new Integer(score) };
        }
        return pos;
    }

    /**
     * Deletes all stored records from persistent storage.
     */
    public static void deleteRecords() {
        // Covers all 18 level stores and the 3 section stores. A store that does not exist throws
        // and is skipped.
        for (int i = 0; i < 3; i++) {
            for (int j = 0; j < 6; j++) {
                String recordStoreName = "MM3D.SCO_" + i + "_" + j;
                try {
                    RecordStore.deleteRecordStore(recordStoreName);
                } catch (Exception ex) {
                }
            }
            String recordStoreName = "MM3D.CSCO_" + i;
            try {
                RecordStore.deleteRecordStore(recordStoreName);
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Initializes records for all levels and sections with defaults, then loads stored ones.
     */
    public final void initRecords() {
        int defaultScore = 1000;
        // Default entries take names from strings 9 to 18, cut to nameLength, with scores 1000,
        // 900, 800 and so on. With at most 7 records the lowest default is 400, so the floor of
        // 100 is not reached.
        String[] defaultNames = { ResourceLoader.strings[9], ResourceLoader.strings[10], ResourceLoader.strings[11], ResourceLoader.strings[12], ResourceLoader.strings[13], ResourceLoader.strings[14], ResourceLoader.strings[15], ResourceLoader.strings[16], ResourceLoader.strings[17], ResourceLoader.strings[18] };
        levelRecords = new Object[3][6][recordCount][];
        sectionRecords = new Object[6][recordCount][];
        for (int i = 0; i < 3; i++) {
            for (int j = 0; j < 6; j++) {
                int score = defaultScore;
                for (int k = 0; k < defaultNames.length && k < recordCount; k++) {
                    levelRecords[i][j][k] = new Object[] { defaultNames[k].substring(0, Math.min(nameLength, defaultNames[k].length())), new Integer(score) };
                    score -= 100;
                    if (score < 100) {
                        score = 100;
                    }
                }
            }
            int score = defaultScore;
            for (int k = 0; k < defaultNames.length && k < recordCount; k++) {
                sectionRecords[i][k] = new Object[] { defaultNames[k].substring(0, Math.min(nameLength, defaultNames[k].length())), new Integer(score) };
                score -= 100;
                if (score < 100) {
                    score = 100;
                }
            }
        }
        // Stored scores replace the defaults; a store that is missing or unreadable leaves its
        // defaults in place.
        for (int i = 0; i < 3; i++) {
            String recordStoreName = "MM3D.CSCO_" + i;
            loadRecords(recordStoreName, sectionRecords[i]);
            for (int j = 0; j < 6; j++) {
                recordStoreName = "MM3D.SCO_" + i + "_" + j;
                loadRecords(recordStoreName, levelRecords[i][j]);
            }
        }
    }

    private static void loadRecords(String recordStoreName, Object[][] records) {
        RecordStore rs = null;
        try {
            // Opening without create throws for a store that was never saved, which leaves the
            // defaults.
            rs = RecordStore.openRecordStore(recordStoreName, false);
            Vector recordsVector = new Vector();
            RecordEnumeration re = rs.enumerateRecords(null, null, false);
            while (re.hasNextElement()) {
                byte[] buffer = re.nextRecord();
                ByteArrayInputStream bis = new ByteArrayInputStream(buffer);
                DataInputStream dis = new DataInputStream(bis);
                // Each record holds a rank byte, a UTF name and an int score. The rank byte, not
                // the enumeration order, decides the slot.
                byte idx = dis.readByte();
                String name = dis.readUTF();
                int score = dis.readInt();
                dis.close();
                bis.close();
                recordsVector.addElement(new Object[] { new Integer(idx), name, new Integer(score) });
            }
            // A store with a different number of entries is ignored as a whole; for example one
            // saved with 5 records on a device type that uses 6 keeps the defaults.
            if (recordsVector.size() != recordCount) {
                throw new RecordStoreException();
            }
            for (int i = 0; i < recordsVector.size(); i++) {
                Object[] rm = (Object[]) recordsVector.elementAt(i);
                records[((Integer) rm[0]).intValue()] = new Object[] { rm[1], rm[2] };
            }
        } catch (Exception e) {
        } finally {
            if (rs != null) {
                try {
                    rs.closeRecordStore();
                } catch (Exception ex) {
                }
            }
        }
    }

    private static void saveRecords(String recordStoreName, Object[][] records) {
        try {
            // The store is created first so that deleteRecordStore succeeds even when it never
            // existed; the new store then holds only the rows written here.
            RecordStore tempStoreForDeletion = RecordStore.openRecordStore(recordStoreName, true);
            tempStoreForDeletion.closeRecordStore();
            RecordStore.deleteRecordStore(recordStoreName);
            RecordStore rs = RecordStore.openRecordStore(recordStoreName, true);
            // Writes one record per rank with its index byte, in the layout loadRecords reads.
            for (int i = 0; i < recordCount; i++) {
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                DataOutputStream dos = new DataOutputStream(bos);
                dos.writeByte((byte) i);
                dos.writeUTF((String) records[i][0]);
                dos.writeInt(((Integer) records[i][1]).intValue());
                byte[] buffer = bos.toByteArray();
                dos.close();
                bos.close();
                rs.addRecord(buffer, 0, buffer.length);
            }
            rs.closeRecordStore();
        } catch (Exception e) {
        }
    }

    /**
     * Writes the table of one level to its own store named by section and level.
     */
    public final void saveLevelRecords(int section, int level) {
        String recordStoreName = "MM3D.SCO_" + section + "_" + level;
        saveRecords(recordStoreName, levelRecords[section][level]);
    }

    public final void saveSectionRecords(int section) {
        String recordStoreName = "MM3D.CSCO_" + section;
        saveRecords(recordStoreName, sectionRecords[section]);
    }

    /**
     * Loads player progress and settings from persistent storage.
     */
    public static void loadProgress() {
        // Defaults are set first, so a missing store leaves a fresh game. A read that fails
        // partway keeps the values read before the failure.
        RecordStore rs = null;
        progressSection = 0;
        progressLevel = 0;
        currentSection = 0;
        currentLevel = 0;
        carriedScore = 0;
        carriedSeconds = 0;
        gameMode = 0;
        resumeAvailable = false;
        try {
            rs = RecordStore.openRecordStore("MM3D.GEN", false);
            RecordEnumeration re = rs.enumerateRecords(null, null, false);
            if (re.hasNextElement()) {
                byte[] buffer = re.nextRecord();
                ByteArrayInputStream bis = new ByteArrayInputStream(buffer);
                DataInputStream dis = new DataInputStream(bis);

                // Field order must match saveProgress exactly: seven ints, the locale string,
                // three section flags, then six booleans, resumeAvailable first and the settings
                // after it.
                progressSection = dis.readInt();
                progressLevel = dis.readInt();
                currentSection = dis.readInt();
                currentLevel = dis.readInt();
                carriedScore = dis.readInt();
                carriedSeconds = dis.readInt();
                gameMode = dis.readInt();

                locale = dis.readUTF();

                for (int i = 0; i < 3; i++) {
                    sectionCleared[i] = dis.readBoolean();
                }

                resumeAvailable = dis.readBoolean();
                musicOn = dis.readBoolean();
                sfxOn = dis.readBoolean();
                vibrationOn = dis.readBoolean();
                hintsOn = dis.readBoolean();
                widescreen = dis.readBoolean();
                dis.close();
                bis.close();
            }
        } catch (Exception e) {
        } finally {
            if (rs != null) {
                try {
                    rs.closeRecordStore();
                } catch (Exception ex) {
                }
            }
        }
    }

    /**
     * Saves player progress and settings to persistent storage.
     */
    public static void saveProgress() {
        try {
            // Same create-then-delete step as saveRecords, so the store always ends with this
            // single record, the one loadProgress reads.
            RecordStore tempRecordStore = RecordStore.openRecordStore("MM3D.GEN", true);
            tempRecordStore.closeRecordStore();
            RecordStore.deleteRecordStore("MM3D.GEN");
            RecordStore rs = RecordStore.openRecordStore("MM3D.GEN", true);
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(bos);

            dos.writeInt(progressSection);
            dos.writeInt(progressLevel);
            dos.writeInt(currentSection);
            dos.writeInt(currentLevel);
            dos.writeInt(carriedScore);
            dos.writeInt(carriedSeconds);
            dos.writeInt(gameMode);
            dos.writeUTF(locale);
            for (int i = 0; i < 3; i++) {
                dos.writeBoolean(sectionCleared[i]);
            }
            dos.writeBoolean(resumeAvailable);
            dos.writeBoolean(musicOn);
            dos.writeBoolean(sfxOn);
            dos.writeBoolean(vibrationOn);
            dos.writeBoolean(hintsOn);
            dos.writeBoolean(widescreen);
            byte[] buffer = bos.toByteArray();
            dos.close();
            bos.close();
            rs.addRecord(buffer, 0, buffer.length);
            rs.closeRecordStore();
        } catch (Exception e) {
        }
    }

    /**
     * Builds and initializes all menu screens and their items.
     */
    private void buildMenus() {
        // --- Main menu ---
        screens.addElement(new Frame(3, this, null, null, null, "menu_title.png", null, okImage, keyFire, fallbackIcon, 6, cancelCommand, selectCommand, new Object[][] { { new Integer(0), ResourceLoader.strings[19], new Integer(1) }, continueRow = new Object[] { new Integer(1), ResourceLoader.strings[20], new Integer(gameMode != 0 ? 1 : 0) }, { new Integer(2), ResourceLoader.strings[22], new Integer(1) }, { new Integer(3), ResourceLoader.strings[21], new Integer(deviceSound == 0 && deviceVibration == 0 ? 0 : 1) }, { new Integer(4), ResourceLoader.strings[23], new Integer(1) }, { new Integer(6), ResourceLoader.strings[24], new Integer(1) } }));
        // --- Options ---
        Vector options1 = new Vector();
        // Rows are {command id, label, enabled} and option rows add {choices, selected index}.
        // Each setting gets its own choices Vector with strings[31] first; the widescreen list is
        // reversed.
        options1.addElement(ResourceLoader.strings[31]);
        options1.addElement(ResourceLoader.strings[32]);
        Vector options2 = new Vector();
        options2.addElement(ResourceLoader.strings[31]);
        options2.addElement(ResourceLoader.strings[32]);
        Vector options3 = new Vector();
        options3.addElement(ResourceLoader.strings[31]);
        options3.addElement(ResourceLoader.strings[32]);
        Vector options4 = new Vector();
        options4.addElement(ResourceLoader.strings[31]);
        options4.addElement(ResourceLoader.strings[32]);
        Vector options5 = new Vector();
        options5.addElement(ResourceLoader.strings[32]);
        options5.addElement(ResourceLoader.strings[31]);
        Vector vRows = new Vector();
        // Music and effects rows exist only when the device reports sound, vibration only with
        // vibration support, and hints only with a sensor. A missing row leaves its field null.
        if (deviceSound != 0) {
            musicRow = new Object[] { new Integer(10), ResourceLoader.strings[25], new Integer(1), options1, new Integer(musicOn ? 0 : 1) };
            sfxRow = new Object[] { new Integer(11), ResourceLoader.strings[26], new Integer(1), options2, new Integer(sfxOn ? 0 : 1) };
            vRows.addElement(musicRow);
            vRows.addElement(sfxRow);
        }
        if (deviceVibration != 0) {
            vibrationRow = new Object[] { new Integer(12), ResourceLoader.strings[27], new Integer(1), options3, new Integer(vibrationOn ? 0 : 1) };
            vRows.addElement(vibrationRow);
        }
        if (deviceSensor != 0) {
            hintRow = new Object[] { new Integer(13), ResourceLoader.strings[28], new Integer(1), options4, new Integer(hintsOn ? 0 : 1) };
            vRows.addElement(hintRow);
        }
        vRows.addElement(new Object[] { new Integer(15), ResourceLoader.strings[29], new Integer(1), options5, new Integer(widescreen ? 1 : 0) });
        vRows.addElement(new Object[] { new Integer(14), ResourceLoader.strings[30], new Integer(1) });
        Object[][] vRows2 = new Object[vRows.size()][];
        vRows.copyInto(vRows2);
        // The widescreen and language rows are always present, so the options frame never has an
        // empty list.
        screens.addElement(new Frame(4, this, null, null, null, "menu_title.png", null, okImage, keyFire, fallbackIcon, 16, cancelCommand, okCommand, vRows2));
        // --- Locale select from options, and on first launch ---
        Object items0[][] = new Object[ResourceLoader.pairs.length][];
        // Both locale frames share these rows, all with command 133. The picker handlers recover
        // the chosen locale from the frame's selected index, which matches the order of
        // ResourceLoader.pairs.
        for (int i = 0; i < ResourceLoader.pairs.length; i++) {
            items0[i] = new Object[] { new Integer(133), ResourceLoader.pairs[i][1], new Integer(1) };
        }
        screens.addElement(new Frame(14, this, null, null, null, "menu_title.png", ResourceLoader.strings[101], okImage, 132, fallbackIcon, 131, cancelCommand, okCommand, items0));
        screens.addElement(new Frame(2, this, null, null, null, "menu_title.png", ResourceLoader.strings[101], okImage, 141, null, -1, cancelCommand, null, items0));
        // --- Records ---
        screens.addElement(new Frame(19, this, null, null, null, "menu_title.png", ResourceLoader.strings[22], okImage, keyFire, fallbackIcon, 85, backCommand, okCommand, new Object[][] { { new Integer(81), ResourceLoader.strings[36], new Integer(1) }, { new Integer(82), ResourceLoader.strings[37], new Integer(1) }, { new Integer(83), ResourceLoader.strings[38], new Integer(1) }, { new Integer(84), ResourceLoader.strings[102], new Integer(1) } }));
        // Record menus of each section: one row opens its level list (commands 86, 89, 92) and one
        // shows its section scores (87, 90, 93).
        screens.addElement(new Frame(20, this, null, null, null, "menu_title.png", ResourceLoader.strings[36], okImage, keyFire, fallbackIcon, 88, backCommand, okCommand, new Object[][] { { new Integer(86), ResourceLoader.strings[40], new Integer(1) }, { new Integer(87), ResourceLoader.strings[39], new Integer(1) } }));
        screens.addElement(new Frame(21, this, null, null, null, "menu_title.png", ResourceLoader.strings[37], okImage, keyFire, fallbackIcon, 91, backCommand, okCommand, new Object[][] { { new Integer(89), ResourceLoader.strings[42], new Integer(1) }, { new Integer(90), ResourceLoader.strings[41], new Integer(1) } }));
        screens.addElement(new Frame(22, this, null, null, null, "menu_title.png", ResourceLoader.strings[38], okImage, keyFire, fallbackIcon, 94, backCommand, okCommand, new Object[][] { { new Integer(92), ResourceLoader.strings[44], new Integer(1) }, { new Integer(93), ResourceLoader.strings[43], new Integer(1) } }));
        // Each row's command packs the section and level under bit 0x400000, so handleCommand can
        // open that level's score dialog without a separate case per level.
        screens.addElement(new Frame(23, this, null, null, null, "menu_title.png", ResourceLoader.strings[40], okImage, keyFire, fallbackIcon, 95, backCommand, okCommand, new Object[][] { { new Integer(0x400000 | packLevel(0, 0)), ResourceLoader.strings[45], new Integer(1) }, { new Integer(0x400000 | packLevel(0, 1)), ResourceLoader.strings[46], new Integer(1) }, { new Integer(0x400000 | packLevel(0, 2)), ResourceLoader.strings[47], new Integer(1) }, { new Integer(0x400000 | packLevel(0, 3)), ResourceLoader.strings[48], new Integer(1) }, { new Integer(0x400000 | packLevel(0, 4)), ResourceLoader.strings[49], new Integer(1) }, { new Integer(0x400000 | packLevel(0, 5)), ResourceLoader.strings[50], new Integer(1) } }));
        screens.addElement(new Frame(24, this, null, null, null, "menu_title.png", ResourceLoader.strings[42], okImage, keyFire, fallbackIcon, 96, backCommand, okCommand, new Object[][] { { new Integer(0x400000 | packLevel(1, 0)), ResourceLoader.strings[52], new Integer(1) }, { new Integer(0x400000 | packLevel(1, 1)), ResourceLoader.strings[53], new Integer(1) }, { new Integer(0x400000 | packLevel(1, 2)), ResourceLoader.strings[54], new Integer(1) }, { new Integer(0x400000 | packLevel(1, 3)), ResourceLoader.strings[55], new Integer(1) }, { new Integer(0x400000 | packLevel(1, 4)), ResourceLoader.strings[56], new Integer(1) }, { new Integer(0x400000 | packLevel(1, 5)), ResourceLoader.strings[57], new Integer(1) } }));
        screens.addElement(new Frame(25, this, null, null, null, "menu_title.png", ResourceLoader.strings[44], okImage, keyFire, fallbackIcon, 97, backCommand, okCommand, new Object[][] { { new Integer(0x400000 | packLevel(2, 0)), ResourceLoader.strings[59], new Integer(1) }, { new Integer(0x400000 | packLevel(2, 1)), ResourceLoader.strings[60], new Integer(1) }, { new Integer(0x400000 | packLevel(2, 2)), ResourceLoader.strings[61], new Integer(1) }, { new Integer(0x400000 | packLevel(2, 3)), ResourceLoader.strings[62], new Integer(1) }, { new Integer(0x400000 | packLevel(2, 4)), ResourceLoader.strings[63], new Integer(1) }, { new Integer(0x400000 | packLevel(2, 5)), ResourceLoader.strings[64], new Integer(1) } }));
        screens.addElement(new Frame(27, this, null, null, null, "menu_title.png", ResourceLoader.strings[102], okImage, keyFire, fallbackIcon, 105, cancelCommand, okCommand, new Object[][] { { new Integer(104), ResourceLoader.strings[2], new Integer(1) }, { new Integer(105), ResourceLoader.strings[6], new Integer(1) } }));
        screens.addElement(new GameScreen(7, this, "menu_title.png", null, ResourceLoader.strings[23], ResourceLoader.strings[35], -1, null, -1, fallbackIcon, 41, null, okCommand));
        // --- Section select ---
        screens.addElement(new Frame(8, this, null, null, null, "menu_title.png", ResourceLoader.strings[19], okImage, keyFire, fallbackIcon, 54, cancelCommand, okCommand, sectionItems = new Object[][] { { new Integer(51), ResourceLoader.strings[36], new Integer(1) }, { new Integer(52), ResourceLoader.strings[37], new Integer(1) }, { new Integer(53), ResourceLoader.strings[38], new Integer(1) } }));
        // Enables section rows from the saved progress before the frame is first shown.
        updateSectionRows(sectionItems);
        screens.addElement(new Frame(16, this, null, null, null, "menu_title.png", ResourceLoader.strings[36], okImage, keyFire, fallbackIcon, 67, cancelCommand, okCommand, new Object[][] { { new Integer(61), ResourceLoader.strings[40], new Integer(1) }, { new Integer(62), ResourceLoader.strings[39], new Integer(1) } }));
        screens.addElement(new Frame(17, this, null, null, null, "menu_title.png", ResourceLoader.strings[37], okImage, keyFire, fallbackIcon, 67, cancelCommand, okCommand, new Object[][] { { new Integer(63), ResourceLoader.strings[42], new Integer(1) }, { new Integer(64), ResourceLoader.strings[41], new Integer(1) } }));
        screens.addElement(new Frame(18, this, null, null, null, "menu_title.png", ResourceLoader.strings[38], okImage, keyFire, fallbackIcon, 67, cancelCommand, okCommand, new Object[][] { { new Integer(65), ResourceLoader.strings[44], new Integer(1) }, { new Integer(66), ResourceLoader.strings[43], new Integer(1) } }));
        // --- Resource export screens ---
        screens.addElement(new GameScreen(28, this, "menu_title.png", null, null, ResourceLoader.strings[91], -1, okImage, 111, fallbackIcon, 117, cancelCommand, extraCommand));
        // Resource export prompts: confirming sends 111 to 113, which copy a file and return to
        // level lists 9 to 11.
        screens.addElement(new GameScreen(29, this, "menu_title.png", null, null, ResourceLoader.strings[93], -1, okImage, 112, fallbackIcon, 118, cancelCommand, extraCommand));
        screens.addElement(new GameScreen(30, this, "menu_title.png", null, null, ResourceLoader.strings[92], -1, okImage, 113, fallbackIcon, 119, cancelCommand, extraCommand));
        // --- Level lists of the three sections ---
        Frame f;
        // Seven rows: six levels under bit 0x100000, leading to their loading screens, and an
        // export row. The enabled flags written here are replaced right away by updateRows.
        screens.addElement(f = new Frame(9, this, null, null, null, "menu_title.png", ResourceLoader.strings[40], okImage, keyFire, fallbackIcon, 71, cancelCommand, okCommand, section0Items = new Object[][] { { new Integer(0x100000 | levelItemId(0, 0)), ResourceLoader.strings[45], new Integer(1) }, { new Integer(0x100000 | levelItemId(0, 1)), ResourceLoader.strings[46], new Integer(1) }, { new Integer(0x100000 | levelItemId(0, 2)), ResourceLoader.strings[47], new Integer(1) }, { new Integer(0x100000 | levelItemId(0, 3)), ResourceLoader.strings[48], new Integer(1) }, { new Integer(0x100000 | levelItemId(0, 4)), ResourceLoader.strings[49], new Integer(1) }, { new Integer(0x100000 | levelItemId(0, 5)), ResourceLoader.strings[50], new Integer(0) }, { new Integer(114), ResourceLoader.strings[51], new Integer(0) } }));
        f.setWrap(false);
        screens.addElement(f = new Frame(10, this, null, null, null, "menu_title.png", ResourceLoader.strings[42], okImage, keyFire, fallbackIcon, 72, cancelCommand, okCommand, section1Items = new Object[][] { { new Integer(0x100000 | levelItemId(1, 0)), ResourceLoader.strings[52], new Integer(1) }, { new Integer(0x100000 | levelItemId(1, 1)), ResourceLoader.strings[53], new Integer(1) }, { new Integer(0x100000 | levelItemId(1, 2)), ResourceLoader.strings[54], new Integer(1) }, { new Integer(0x100000 | levelItemId(1, 3)), ResourceLoader.strings[55], new Integer(1) }, { new Integer(0x100000 | levelItemId(1, 4)), ResourceLoader.strings[56], new Integer(1) }, { new Integer(0x100000 | levelItemId(1, 5)), ResourceLoader.strings[57], new Integer(0) }, { new Integer(115), ResourceLoader.strings[58], new Integer(0) } }));
        f.setWrap(false);
        screens.addElement(f = new Frame(11, this, null, null, null, "menu_title.png", ResourceLoader.strings[44], okImage, keyFire, fallbackIcon, 73, cancelCommand, okCommand, section2Items = new Object[][] { { new Integer(0x100000 | levelItemId(2, 0)), ResourceLoader.strings[59], new Integer(1) }, { new Integer(0x100000 | levelItemId(2, 1)), ResourceLoader.strings[60], new Integer(1) }, { new Integer(0x100000 | levelItemId(2, 2)), ResourceLoader.strings[61], new Integer(1) }, { new Integer(0x100000 | levelItemId(2, 3)), ResourceLoader.strings[62], new Integer(1) }, { new Integer(0x100000 | levelItemId(2, 4)), ResourceLoader.strings[63], new Integer(1) }, { new Integer(0x100000 | levelItemId(2, 5)), ResourceLoader.strings[64], new Integer(0) }, { new Integer(116), ResourceLoader.strings[65], new Integer(0) } }));
        f.setWrap(false);
        updateRows(section0Items, 0);
        updateRows(section1Items, 1);
        updateRows(section2Items, 2);
        int[] labelIds2 = { 66, 72, 78 };
        int[] labelIds3 = { 45, 52, 59 };
        // --- Intro and level screens for single level play ---
        for (int k = 0; k < sectionSizes.length; k++) {
            // The back action of each level screen is its own level list (9 + k), except the last
            // level of sections 0 and 1, which leads to the next section's list; for example k =
            // 0, m = 5 gives 10.
            for (int m = 0; m < sectionSizes[k]; m++) {
                int backAction = 9 + k;
                if (k < sectionSizes.length - 1 && m == sectionSizes[k] - 1) {
                    backAction = 9 + k + 1;
                }
                LevelScreen levelScreen = new LevelScreen(levelItemAltId(k, m), k, m, backAction, 9 + k, false);
                // The loading screen at the even id loads the level screen at the odd id and is
                // titled with the level's name.
                screens.addElement(new LoadingScreen(levelItemId(k, m), levelScreen, 2, null, "menu_title.png", ResourceLoader.strings[labelIds3[k] + m], levelScreen.screenId));
                screens.addElement(levelScreen);
            }
        }
        // --- Intro and level screens for section play ---
        for (int k = 0; k < sectionSizes.length; k++) {
            // In section play, each level's next action is the intro of the following level; after
            // the last level it is screen 8, section select. For example k = 1, m = 2 gives 2018,
            // while m = 5 gives 8.
            for (int m = 0; m < sectionSizes[k]; m++) {
                int nextAction = m < sectionSizes[k] - 1 ? timeAttackItemId(k, m + 1) : 8;
                LevelScreen levelScreen = new LevelScreen(timeAttackItemAltId(k, m), k, m, nextAction, 8, true);
                // The intro's own action is 4, and its back action is 5 + k.
                screens.addElement(new GameScreen(timeAttackItemId(k, m), levelScreen, "menu_title.png", null, null, ResourceLoader.strings[labelIds2[k] + m], 2, okImage, 4, fallbackIcon, 5 + k, cancelCommand, okCommand));
                screens.addElement(levelScreen);
            }
        }
    }

    /**
     * Shows a records dialog with the given title and records; backAction is the command issued on leaving it.
     */
    private void showDialog(String title, Object[][] items, int backAction) {
        // Each record becomes a disabled six-element row holding the name at index 1 and the score
        // at index 5.
        Vector v = new Vector();
        for (int i = 0; i < items.length; i++) {
            v.addElement(new Object[] { new Integer(0), items[i][0], new Integer(0), null, null, items[i][1] });
        }
        Object[][] rows = new Object[v.size()][];
        v.copyInto(rows);
        // The dialog always uses id 26 and is built fresh each time. It is shown directly and
        // never added to screens, so findScreen cannot return it.
        Frame f = new Frame(26, this, null, null, null, null, title, null, -1, fallbackIcon, backAction, backCommand, okCommand, rows);
        f.setMode(1);
        showScreen(f);
    }

    /**
     * Updates music and sound row toggles based on current settings.
     */
    public final void refreshToggles() {
        if (musicRow != null) {
            // A row is null when the device lacks the feature.
            musicRow[4] = new Integer(musicOn ? 0 : 1);
        }
        // Index 0 of these option lists means on, matching handleCommand, which turns a setting on
        // when index 0 is picked.
        if (sfxRow != null) {
            sfxRow[4] = new Integer(sfxOn ? 0 : 1);
        }
    }

    /**
     * Updates vibration row toggle based on current setting.
     */
    public final void refreshVibrationToggle() {
        if (vibrationRow != null) {
            vibrationRow[4] = new Integer(vibrationOn ? 0 : 1);
        }
    }

    /**
     * Updates the hint row toggle based on current setting.
     */
    public final void refreshHintToggle() {
        if (hintRow != null) {
            hintRow[4] = new Integer(hintsOn ? 0 : 1);
        }
    }

    /**
     * Refreshes all level and section rows based on current progress.
     */
    public final void refreshMenus() {
        // Called after progress or cleared sections change, for example by unlockSection, so that
        // newly reached levels become selectable.
        updateRows(section0Items, 0);
        updateRows(section1Items, 1);
        updateRows(section2Items, 2);
        updateSectionRows(sectionItems);
    }

    static void updateRows(Object[][] items, int worldIdx) {
        int i = 0;
        // Unlock levels up to current progress
        for (; i < items.length && i < 5; i++) {
            // One of the first five rows is enabled when the section lies before progressSection,
            // or is that section and the row is not past progressLevel. With progress (1, 3),
            // section 0 is fully open, section 1 opens rows 0 to 3, and section 2 stays closed.
            if ((worldIdx < progressSection && i < sectionSizes[worldIdx]) || (worldIdx == progressSection && i <= progressLevel)) {
                items[i][2] = new Integer(1);
            } else {
                items[i][2] = new Integer(0);
                if (allUnlocked) {
                    items[i][2] = new Integer(1);
                }
            }
        }
        // Unlock the bonus level if the section is cleared
        for (; i < items.length && i < 6; i++) {
            // The sixth level row depends only on that section being cleared.
            if (sectionCleared[worldIdx]) {
                items[i][2] = new Integer(1);
            } else {
                items[i][2] = new Integer(0);
                if (allUnlocked) {
                    items[i][2] = new Integer(1);
                }
            }
        }
        // Unlock the last item once the section is passed or the final level is reached
        if (i < items.length) {
            // The export row opens once a later section is reached, or once progress sits on the
            // final level of section 2.
            if (worldIdx < progressSection || isFinalLevel(progressSection, progressLevel)) {
                items[i][2] = new Integer(1);
            } else {
                items[i][2] = new Integer(0);
                if (allUnlocked) {
                    items[i][2] = new Integer(1);
                }
            }
        }
    }

    static void updateSectionRows(Object[][] items) {
        // Section i is selectable when i is at most progressSection; with progress in section 1,
        // sections 0 and 1 are open.
        for (int i = 0; i < items.length && i < 3; i++) {
            if (i <= progressSection) {
                items[i][2] = new Integer(1);
            } else {
                items[i][2] = new Integer(0);
            }
            if (allUnlocked) {
                items[i][2] = new Integer(1);
            }
        }
    }

    /**
     * Advances the given level cursor by one step, updating section and level.
     * Returns true if the cursor moved.
     */
    public static boolean advanceCursor(int[] cursor, int[] newCursor) {
        // Reaching the section's last index moves to level 0 of the next section, so the cursor
        // passes over the sixth level: (0, 3) goes to (0, 4) and (0, 4) goes to (1, 0). Past
        // section 2 it stops at (2, 5), and false comes back only when that clamp returns the same
        // position.
        newCursor[1] = cursor[1] + 1;
        newCursor[0] = cursor[0];
        if (newCursor[1] >= sectionSizes[cursor[0]] - 1) {
            newCursor[1] = 0;
            newCursor[0]++;
            if (newCursor[0] >= 3) {
                newCursor[0] = 2;
                newCursor[1] = sectionSizes[newCursor[0]] - 1;
            }
        }
        if (cursor[0] == newCursor[0] && cursor[1] == newCursor[1]) {
            return false;
        }
        return true;
    }

    public static boolean isFinalLevel(int section, int level) {
        // True only for section 2 at or past its last level index, 5.
        if (section == 2 && level >= sectionSizes[2] - 1) {
            return true;
        }
        return false;
    }

    /**
     * Returns true if level a comes after level b, based on section and level indices.
     */
    public static boolean isBefore(int[] a, int[] b) {
        // True when a's section is later, or the sections match and a's level is higher; a = (1,
        // 0) and b = (0, 5) gives true, and equal positions give false.
        if (a[0] <= b[0] && (a[0] != b[0] || a[1] <= b[1])) {
            return false;
        }
        return true;
    }

    public static void vibrate() {
        // Vibrates for 200 ms only when the device property is exactly 1 and the user setting is
        // on.
        if (deviceVibration == 1 && vibrationOn) {
            try {
                display.vibrate(200);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Blends two RGB colors by the given amount (0-1024).
     */
    public static int blendColor(int color1, int color2, int amount) {
        // Each channel is taken out, mixed in 1024ths and shifted back. With red 200 and 100 and
        // amount 256, (200 × 768 + 100 × 256) >> 10 gives 175. Amount 0 returns color1 and 1024
        // returns color2.
        int r1 = (color1 & 16711680) >> 16;
        int g1 = (color1 & 65280) >> 8;
        int b1 = color1 & 255;
        int r2 = (color2 & 16711680) >> 16;
        int g2 = (color2 & 65280) >> 8;
        int b2 = color2 & 255;
        if (amount < 0) {
            amount = 0;
        }
        if (amount > 1024) {
            amount = 1024;
        }
        int amount2 = 1024 - amount;
        if (amount2 < 0) {
            amount2 = 0;
        }
        r1 = r1 * amount2 + r2 * amount >> 10;
        g1 = g1 * amount2 + g2 * amount >> 10;
        b1 = b1 * amount2 + b2 * amount >> 10;
        return r1 << 16 | g1 << 8 | b1;
    }

    /**
     * Draws the cloud background scrolling horizontally.
     */
    public static void drawBackground(Graphics g) {
        drawScrollingBackground(g, cloudsImage);
    }

    /**
     * Draws a scrolling background image, repeating horizontally.
     */
    public static void drawScrollingBackground(Graphics g, Image img) {
        if (img == null) {
            return;
        }
        // The offset is elapsed milliseconds × scrollSpeed / 1000, wrapped into 0 to viewWidth −
        // 1; after 10 s at 15 pixels per second on a 240-pixel view it is 150.
        int scrollX = (int) ((clock - startTime) * scrollSpeed / 1000);
        scrollX %= viewWidth;
        if (scrollX < 0) {
            scrollX += viewWidth;
        }
        // Draw left side
        int px = scrollX;
        // Copies drawn with the top-right anchor end at the offset and repeat leftward until the
        // left edge is covered.
        while (px >= 0) {
            g.drawImage(img, px, 0, 24);
            px -= img.getWidth();
        }
        // Draw right side
        px = scrollX;
        // Then top-left anchored copies fill from the offset to the right edge, so the band has no
        // gap.
        while (px < viewWidth) {
            g.drawImage(img, px, 0, 20);
            px += img.getWidth();
        }
    }

    /**
     * Tiles the whole view with the dither pattern.
     */
    public static void drawDither(Graphics g) {
        // Tiles from the top-left corner to past the bottom-right edge; ditherImage must have
        // loaded at stage 0.
        int dy = 0;
        while (dy < viewHeight) {
            int dx = 0;
            while (dx < viewWidth) {
                g.drawImage(ditherImage, dx, dy, 20);
                dx += ditherImage.getWidth();
            }
            dy += ditherImage.getHeight();
        }
    }

    /**
     * Marks a section as cleared and updates menus and progress.
     */
    public static void unlockSection(int section) {
        // Updates the menus before saving, so the sixth level becomes selectable immediately and
        // the flag survives a restart.
        sectionCleared[section] = true;
        instance.refreshMenus();
        saveProgress();
    }

    /**
     * Copies a bundled resource to the device's photo or music folder in a background thread.
     */
    public final void exportResource(final int slot) {
        // Kind 0 shows strings[144] on success and strings[142] on failure; kind 1 shows 145 and
        // 143.
        final int[] successIds = { 144, 145 };
        final int[] failureIds = { 142, 143 };
        new Thread(new Runnable() {
            // The copy runs on its own thread so file I/O does not stall the caller; any exception
            // on the way shows the failure message for 4000 ms.
            public final void run() {
                try {
                    String destPath;
                    if (((Integer) AppMidlet.getResourceTable()[slot][2]).intValue() == 0) {
                        // The platform's photo or music folder property comes first, with a fixed
                        // drive path when the property is absent.
                        if ((destPath = System.getProperty("fileconn.dir.photos")) == null) {
                            destPath = "file:///c:/pictures/";
                        }
                    } else if ((destPath = System.getProperty("fileconn.dir.music")) == null) {
                        destPath = "file:///c:/music/";
                    }
                    FileConnection fc = (FileConnection) Connector.open(destPath + AppMidlet.getResourceTable()[slot][1]);
                    // A missing target file is created; an existing one is opened and written from
                    // the start.
                    if (!fc.exists()) {
                        fc.create();
                    }
                    DataInputStream dis = new DataInputStream(getClass().getResourceAsStream((String) AppMidlet.getResourceTable()[slot][0]));
                    DataOutputStream dos = fc.openDataOutputStream();
                    // Copies byte by byte until the end of the resource. An existing file is opened
                    // and written over.
                    for (int b = dis.read(); b != -1; b = dis.read()) {
                        dos.writeByte(b);
                    }
                    dos.flush();
                    dos.close();
                    dis.close();
                    fc.close();
                    AppMidlet.canvas.showMessage(ResourceLoader.strings[successIds[((Integer) AppMidlet.getResourceTable()[slot][2]).intValue()]], 4000L);
                } catch (Exception e) {
                    AppMidlet.canvas.showMessage(ResourceLoader.strings[failureIds[((Integer) AppMidlet.getResourceTable()[slot][2]).intValue()]], 4000L);
                }
            }
        }).start();
    }

    /**
     * Handles the locale list command: selects the locale or exits.
     */
    public void commandAction(Command command, Displayable displayable) {
        // Any command but EXIT takes the selected list index as an index into the locale pairs.
        // When that table loads, the locale is saved and startup continues; when it fails, or on
        // EXIT, the MIDlet quits.
        if (command.getCommandType() != Command.EXIT) {
            List l = (List) displayable;
            int selIndex = l.getSelectedIndex();
            locale = ResourceLoader.pairs[selIndex][0];
            if (ResourceLoader.loadStrings(new ResourceLoader().getClass().getResourceAsStream(resourcePrefix + locale + resourceSuffix))) {
                saveProgress();
                initScreens();
                return;
            }
        }
        changeScreen(255);
    }

    /**
     * Starts the background demo level and loads its recorded input timeline.
     */
    public final void startLevel(boolean withMusic) {
        // The demo runs level 0 of section 0, with all eleven load stages (0 to 100) run at once
        // and the engine left inactive.
        gameEngine = new GameEngine(0, 0, false);
        gameEngine.running = false;
        gameEngine.observer = this;
        for (int i = 0; i <= 100; i += 10) {
            gameEngine.load(i);
        }
        gameEngine.setActive(false);
        baseTime = clock;
        // The timeline resource holds an int count followed by that many pairs of ints, time and
        // flags. An IOException keeps whatever was read so far.
        String levelUrl = "/res/" + levelIds[0][0] + ".pb";
        timeline = null;
        try {
            DataInputStream dis = new DataInputStream(getClass().getResourceAsStream(levelUrl));
            int count = dis.readInt();
            timeline = new int[count][2];
            for (int i = 0; i < count; i++) {
                timeline[i][0] = dis.readInt();
                timeline[i][1] = dis.readInt();
            }
            dis.close();
        } catch (IOException e) {
        }
        for (int p = 0; p < 15; p++) {
            eventFlags[p] = false;
        }
        timelineIndex = 0;
        if (withMusic) {
            playMusic(0);
        }
    }

    /**
     * True while a demo GameEngine exists.
     */
    public final boolean isPlaying() {
        if (gameEngine != null) {
            return true;
        }
        return false;
    }

    /**
     * Every level entry in handleCommand calls this, which drops the demo and its music before a
     * real level starts.
     */
    public final void stopLevel() {
        gameEngine = null;
        timeline = null;
        stopMusic();
    }

    /**
     * Replays the recorded input for the current time and advances the demo.
     */
    public final void updateLevel() {
        if (timeline != null) {
            // Finds the first row not yet due, then steps back one to the latest row that is due
            // and uses its flags. With row times 0, 500 and 1200 and 700 ms elapsed, row 1
            // applies. Before the first row's time the flags stay cleared.
            int ms = (int) (clock - baseTime);
            for (int p = 0; p < 15; p++) {
                eventFlags[p] = false;
            }
            int j;
            for (j = timelineIndex; j < timeline.length && timeline[j][0] < ms; j++) {
            }
            if (j <= timeline.length && j > 0) {
                j--;
                LevelScreen.unpackFlags(eventFlags, timeline[j][1]);
            }
            timelineIndex = j;
            if (gameEngine != null) {
                gameEngine.update(eventFlags, previousClock - baseTime, clock - baseTime);
            }
            // On reaching the last row the demo rewinds to its start, so it repeats.
            if (timelineIndex == timeline.length - 1) {
                resetLevel();
            }
        }
    }

    public final void renderLevel(Graphics g) {
        if (gameEngine != null) {
            // The dither pattern is drawn over the frame after the engine paints it.
            gameEngine.paint(g, previousClock - baseTime);
            drawDither(g);
        }
    }

    /**
     * Rewinds the timeline and restarts its time base from the current clock; the engine is left
     * inactive as after startLevel.
     */
    private void resetLevel() {
        if (gameEngine != null) {
            gameEngine.setActive(false);
            timelineIndex = 0;
            baseTime = clock;
        }
    }

    /**
     * Engine observer callbacks: the end of a round or a time-out rewinds the demo instead of
     * ending it.
     */
    public final void finishRound() {
        resetLevel();
    }

    public final void onTimeUp(int state) {
        resetLevel();
    }

    /**
     * Score, sound, bump and player-start events from the demo engine need no handling here; every
     * player counts as started.
     */
    public final void addScore(int points) {
    }

    public final void queueSound(int soundId, int priority) {
    }

    public final boolean isPlayerStarted(int index) {
        return true;
    }

    public final void onBump() {
    }

    private static Object[] measureLevel(int worldIdx, int levelIdx) {
        Object[] stats = new Object[1];
        // Builds a throwaway engine for one level and loads its first two stages. getTime()
        // divided by 1000 is stored as the seconds that showLevelInfo prints.
        GameEngine m = new GameEngine(levelIdx, worldIdx, false);
        m.load(0);
        m.load(10);
        stats[0] = new Integer(m.getTime() / 1000);
        return stats;
    }

    /**
     * Lets the export thread's anonymous Runnable read the resource table.
     */
    static Object[][] getResourceTable() {
        return resourceTable;
    }
}
