/*
 * Runs the game inside MicroEmulator with no window and acts as its user. The constructor
 * configures the emulator once, and each start makes a new instance of the game with a new class
 * loader. The in-memory record stores outlive that instance, so a restart sees what was saved
 * before. Keys go through the emulator's display access as real key events. The static helpers
 * read the game's state by reflection through the current MIDlet's class loader, polling until a
 * screen or state shows up or a time limit passes.
 */
package game;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * A phone in MicroEmulator without a window: it starts the game from target/classes in a class
 * loader of its own at each start, as a phone does, keeps its record stores in memory across
 * starts, and presses the phone's keys. The game's state is read through that class loader.
 */
final class Phone {
    private final Common common;

    Phone(String jad) {
        // Only what the emulator needs: a display with no UI, plain input and fonts, and resources
        // looked up from the MIDlet's own class.
        EmulatorContext context = new EmulatorContext() {
            private final DisplayComponent displayComponent = new NoUiDisplayComponent();
            private final InputMethod inputMethod = new J2SEInputMethod();
            private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
            private final FontManager fontManager = new J2SEFontManager();

            public DisplayComponent getDisplayComponent() {
                return displayComponent;
            }

            public InputMethod getDeviceInputMethod() {
                return inputMethod;
            }

            public DeviceDisplay getDeviceDisplay() {
                return deviceDisplay;
            }

            public FontManager getDeviceFontManager() {
                return fontManager;
            }

            public InputStream getResourceAsStream(String name) {
                return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
            }

            // Every request for an outside URL is refused.
            public boolean platformRequest(String url) {
                return false;
            }
        };
        common = new Common(context);
        // Record stores in memory, the file connection API backed by a folder under the user's
        // home, the game from target/classes, and the properties of the named JAD.
        List<String> params = new ArrayList<>(Arrays.asList("--rms", "memory", "--impl", "org.microemu.cldc.file.FileSystem",
                "--appclasspath", new File("target/classes").getAbsolutePath(), "game.AppMidlet",
                "--propertiesjad", new File("target/test-classes/" + jad).getAbsolutePath()));
        common.initParams(params, new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
    }

    Phone() {
        this("game.jad");
    }

    /**
     * Starts the game and waits until it shows the screen.
     */
    Phone start(int screenId) {
        // true starts a new instance each time; the first screen has 20 s to show, as the splash
        // runs first.
        common.initMIDlet(true);
        waitFor(screenId, 20000);
        return this;
    }

    static MIDlet midlet() {
        return MIDletBridge.getCurrentMIDlet();
    }

    /**
     * Each key is pressed and released, then 120 ms let the frame loop see the change.
     */
    void press(int... keys) {
        for (int key : keys) {
            down(key);
            up(key);
            sleep(120);
        }
    }

    void down(int key) {
        // A down with no up leaves the key held, as win and the help test need.
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(key);
    }

    void up(int key) {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(key);
    }

    /**
     * Presses a key in the frame where the screen's progress stands at the given value: the test
     * holds the canvas, as its frame loop does, and hands it the key, as the phone does.
     */
    void pressAtProgress(int key, int progress) {
        Object canvas = get("canvas");
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            // No frame runs while the test holds the canvas lock, so progress can't change between
            // the check and the key.
            synchronized (canvas) {
                if ((Integer) field(screen(), "progress") == progress) {
                    try {
                        // keyPressed is protected; it takes the canvas lock again, which a Java
                        // monitor allows to the thread already holding it.
                        Method keyPressed = canvas.getClass().getDeclaredMethod("keyPressed", int.class);
                        keyPressed.setAccessible(true);
                        keyPressed.invoke(canvas, key);
                    } catch (Exception e) {
                        throw new AssertionError(e);
                    }
                    return;
                }
            }
            // Polls every millisecond, for at most 10 s.
            sleep(1);
        }
        throw new AssertionError("progress never stood at " + progress);
    }

    /**
     * Ends the game as the phone does when it closes a MIDlet.
     */
    void stop() {
        try {
            // true is unconditional, so the MIDlet can't refuse to end; 200 ms pass before the
            // test goes on.
            MIDletBridge.getMIDletAccess().destroyApp(true);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        sleep(200);
    }

    /**
     * A static field of a class of the running game.
     */
    static Object get(String className, String name) {
        try {
            // Loaded through the running MIDlet's class loader, so it reads the statics of this
            // start's classes.
            Field f = midlet().getClass().getClassLoader().loadClass("game." + className).getDeclaredField(name);
            f.setAccessible(true);
            return f.get(null);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    static Object get(String name) {
        return get("AppMidlet", name);
    }

    /**
     * A field of an object of the running game.
     */
    static Object field(Object target, String name) {
        try {
            // Walks up through the superclasses so fields declared in a base class such as Screen
            // are found; a subclass field of the same name wins.
            for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
                for (Field f : c.getDeclaredFields()) {
                    if (f.getName().equals(name)) {
                        f.setAccessible(true);
                        return f.get(target);
                    }
                }
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        throw new AssertionError("no field " + name);
    }

    static Object screen() {
        return field(get("canvas"), "screen");
    }

    static int screenId() {
        Object s = screen();
        // -1 when no screen is set.
        return s == null ? -1 : (Integer) field(s, "screenId");
    }

    static String string(int index) {
        return ((String[]) get("ResourceLoader", "strings"))[index];
    }

    /**
     * The labels of the current frame's rows.
     */
    static List<String> labels() {
        List<String> labels = new ArrayList<>();
        // The label is element 1 of each row.
        for (Object[] row : (Object[][]) field(screen(), "rows")) {
            labels.add((String) row[1]);
        }
        return labels;
    }

    static int selected() {
        return (Integer) field(screen(), "selected");
    }

    /**
     * From the main menu: Play, Section 1, Levels, and the first level, until its intro loads.
     */
    Phone openFirstIntro() {
        // Three fires choose the first row on three screens in turn; the intro is screen
        // levelItemId(0, 0).
        press(AppMidlet.keyFire, AppMidlet.keyFire, AppMidlet.keyFire);
        waitFor(9, 2000);
        press(AppMidlet.keyFire);
        waitFor(AppMidlet.levelItemId(0, 0), 2000);
        return this;
    }

    /**
     * As openFirstIntro, until the level runs.
     */
    Phone openFirstLevel() {
        openFirstIntro();
        // The running level must replace the intro within 5 s.
        waitFor(AppMidlet.levelItemAltId(0, 0), 5000);
        return this;
    }

    /**
     * Holds left and down, which roll the marble into the goal, until the level ends.
     */
    void win() {
        Object level = screen();
        down(AppMidlet.keyLeft);
        down(AppMidlet.keyDown);
        long end = System.currentTimeMillis() + 15000;
        // Ends when the screen changes, when state leaves 0 or after 15 s, so returning does not
        // by itself prove a win.
        while (screen() == level && (Integer) field(level, "state") == 0 && System.currentTimeMillis() < end) {
            sleep(50);
        }
        up(AppMidlet.keyLeft);
        up(AppMidlet.keyDown);
        sleep(150);
    }

    /**
     * Waits for the result table of the level shown now.
     */
    static void waitForTable() {
        long end = System.currentTimeMillis() + 10000;
        // Reads state from whatever screen is current, which must have a state field.
        while ((Integer) field(screen(), "state") != 1) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("no result table");
            }
            sleep(50);
        }
    }

    void waitFor(int screenId, long ms) {
        long end = System.currentTimeMillis() + ms;
        while (screenId() != screenId) {
            if (System.currentTimeMillis() > end) {
                // The message names the screen shown instead.
                throw new AssertionError("screen " + screenId() + " instead of " + screenId);
            }
            sleep(50);
        }
        // Another 150 ms pass, so the new screen's first frames have run before the test goes on.
        sleep(150);
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}
