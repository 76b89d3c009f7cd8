/*
 * Switches the language through the options screen, then checks that the options and main menu
 * show German labels and that the locale de is kept after a restart.
 */
package game;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

public class LanguageTest {
    @Test
    public void theLanguageChosenInOptionsChangesEveryMenuAndIsKeptAfterARestart() {
        Phone phone = new Phone().start(3);
        phone.press(AppMidlet.keyDown, AppMidlet.keyDown, AppMidlet.keyFire);
        phone.waitFor(4, 2000);
        // Up wraps from the first option to the last, the language row.
        phone.press(AppMidlet.keyUp, AppMidlet.keyFire);
        phone.waitFor(14, 2000);
        phone.press(AppMidlet.keyDown, AppMidlet.keyFire);
        phone.waitFor(4, 2000);
        assertEquals(Arrays.asList("Musik", "Soundeffekte", "Vibration", "Tipps", "Breitbild", "Sprache"), Phone.labels());
        phone.press(AppMidlet.keySoftRight);
        phone.waitFor(3, 2000);
        assertEquals("Spielen", Phone.labels().get(0));
        phone.stop();
        phone.start(3);
        assertEquals("Spielen", Phone.labels().get(0));
        assertEquals("de", Phone.get("locale"));
        phone.stop();
    }
}
