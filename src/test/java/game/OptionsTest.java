/*
 * Checks the default settings, then flips each option once and checks that the new values hold on
 * the options screen and after saving on leave and restarting.
 */
package game;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class OptionsTest {
    private static void assertSettings(boolean music, boolean sfx, boolean vibration, boolean hints, boolean widescreen) {
        assertEquals(music, Phone.get("musicOn"));
        assertEquals(sfx, Phone.get("sfxOn"));
        assertEquals(vibration, Phone.get("vibrationOn"));
        assertEquals(hints, Phone.get("hintsOn"));
        assertEquals(widescreen, Phone.get("widescreen"));
    }

    @Test
    public void eachOptionChangesAndIsSavedOnLeavingAndKeptAfterARestart() {
        Phone phone = new Phone().start(3);
        phone.press(AppMidlet.keyDown, AppMidlet.keyDown, AppMidlet.keyFire);
        phone.waitFor(4, 2000);
        assertSettings(true, true, false, true, false);
        // Right and left both flip a two-choice row, and fire steps it forward: music, sound
        // effects, vibration, hints and widescreen each change once.
        phone.press(AppMidlet.keyRight, AppMidlet.keyDown, AppMidlet.keyLeft, AppMidlet.keyDown, AppMidlet.keyFire, AppMidlet.keyDown, AppMidlet.keyRight, AppMidlet.keyDown, AppMidlet.keyRight);
        // The options screen is still screen 4 after the widescreen change, with the cursor still
        // on widescreen.
        phone.waitFor(4, 2000);
        assertSettings(false, false, true, false, true);
        assertEquals(4, Phone.selected());
        assertEquals(null, Phone.get("musicPlayer"));
        phone.press(AppMidlet.keySoftRight);
        phone.waitFor(3, 2000);
        phone.stop();
        phone.start(3);
        assertSettings(false, false, true, false, true);
        phone.stop();
    }
}
