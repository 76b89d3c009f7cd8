/*
 * Runs the app from commands.jad, where each screen's soft keys also appear as LCDUI Commands on
 * the canvas. The canvas's command list is read through Displayable's getCommands by reflection.
 * Commands are fired through the emulator's display access, and the test checks that choosing a
 * command acts like pressing the matching key.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class SoftKeyCommandsTest {
    /**
     * getCommands is reached with setAccessible, so the call depends on the emulator's Displayable
     * internals.
     */
    private static Vector<?> shownCommands() throws Exception {
        Method m = Displayable.class.getDeclaredMethod("getCommands");
        m.setAccessible(true);
        return (Vector<?>) m.invoke(Phone.get("canvas"));
    }

    private static void choose(Command c) {
        MIDletBridge.getMIDletAccess().getDisplayAccess().commandAction(c, (Displayable) Phone.get("canvas"));
        // Gives the app 200 ms to act on the command before the next check.
        Phone.sleep(200);
    }

    @Test
    public void theScreensCommandsShowAndActAsTheSoftKeys() throws Exception {
        new Phone("commands.jad").start(3);
        Object menu = Phone.screen();
        Command select = (Command) Phone.field(menu, "leftCommand");
        assertEquals("Yes", select.getLabel());
        assertTrue(shownCommands().contains(select));
        assertTrue(shownCommands().contains(Phone.field(menu, "rightCommand")));
        choose(select);
        assertEquals(8, Phone.screenId());
        // Screen 8 shows exactly two commands, its own left and right pair.
        assertEquals(2, shownCommands().size());
        choose((Command) Phone.field(Phone.screen(), "rightCommand"));
        assertEquals(3, Phone.screenId());
        // Returning to the menu puts its left command back on the canvas.
        assertTrue(shownCommands().contains(select));
        // The Phone instance was not kept, so the app is ended through destroyApp directly.
        MIDletBridge.getMIDletAccess().destroyApp(true);
    }
}
