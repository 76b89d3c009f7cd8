/*
 * Pauses a running level with soft-right, then checks the pause menu's rows and toggles and that
 * the level timer stands still while paused. Resume must return to the same level object with its
 * timer running, and Quit must lead to the main menu.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import java.util.Arrays;

import org.junit.Test;

public class PauseMenuTest {
    @Test
    public void softRightInALevelPausesItWithResumeTogglesAndQuit() {
        Phone phone = new Phone().start(3).openFirstLevel();
        Object level = Phone.screen();
        phone.press(AppMidlet.keySoftRight);
        phone.waitFor(0, 2000);
        assertEquals(Arrays.asList("Resume", "Sound effects", "Vibration", "Hints", "Quit"), Phone.labels());
        assertEquals(1, Phone.selected());
        // Sound effects, vibration and hints each flip once; music is expected off as well.
        phone.press(AppMidlet.keyRight, AppMidlet.keyDown, AppMidlet.keyRight, AppMidlet.keyDown, AppMidlet.keyRight);
        assertEquals(false, Phone.get("sfxOn"));
        assertEquals(false, Phone.get("musicOn"));
        assertEquals(true, Phone.get("vibrationOn"));
        assertEquals(false, Phone.get("hintsOn"));
        Object timer = Phone.field(Phone.field(level, "engine"), "timer");
        Object timeLeft = Phone.field(timer, "left");
        Phone.sleep(1200);
        assertEquals(timeLeft, Phone.field(timer, "left"));
        // Three ups from hints reach Resume.
        phone.press(AppMidlet.keyUp, AppMidlet.keyUp, AppMidlet.keyUp, AppMidlet.keyFire);
        assertEquals(level, Phone.screen());
        assertEquals(false, Phone.field(level, "paused"));
        Phone.sleep(1200);
        assertNotEquals(timeLeft, Phone.field(timer, "left"));
        phone.press(AppMidlet.keySoftRight);
        phone.waitFor(0, 2000);
        phone.press(AppMidlet.keyUp, AppMidlet.keyUp, AppMidlet.keyFire);
        phone.waitFor(3, 2000);
        phone.stop();
    }
}
