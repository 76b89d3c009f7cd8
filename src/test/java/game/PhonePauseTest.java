/*
 * Drives a pause and resume of a running level through the emulator's MIDlet bridge. On resume the
 * canvas clears its own paused flag, but the level object keeps its flag while screen id 0 shows.
 */
package game;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class PhonePauseTest {
    @Test
    public void aLevelPausedByThePhoneShowsThePauseMenuOnResume() throws Exception {
        Phone phone = new Phone().start(3).openFirstLevel();
        Object level = Phone.screen();
        MIDletBridge.getMIDletAccess().pauseApp();
        assertEquals(true, Phone.field(Phone.get("canvas"), "paused"));
        MIDletBridge.getMIDletAccess().startApp();
        assertEquals(false, Phone.field(Phone.get("canvas"), "paused"));
        assertEquals(0, Phone.screenId());
        assertEquals(true, Phone.field(level, "paused"));
        // The right soft key leaves screen 0 and returns to the very same level object, not a new
        // one.
        phone.press(AppMidlet.keySoftRight);
        assertEquals(level, Phone.screen());
        phone.stop();
    }
}
