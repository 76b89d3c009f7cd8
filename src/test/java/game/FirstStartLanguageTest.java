/*
 * Checks that with a French default locale the first start shows the language list in English with
 * no music, and that choosing the second entry shows the main menu in German and starts track 0.
 */
package game;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.Locale;

import org.junit.Test;

public class FirstStartLanguageTest {
    @Test
    public void aDeviceLanguageWithNoStringsStartsInEnglishOnTheLanguageList() {
        Locale.setDefault(Locale.FRANCE);
        Phone phone = new Phone().start(2);
        assertEquals("Language", Phone.field(Phone.screen(), "title"));
        assertEquals(Arrays.asList("English", "Deutsch"), Phone.labels());
        assertEquals(-1, Phone.get("currentTrack"));
        phone.press(AppMidlet.keyDown, AppMidlet.keyFire);
        phone.waitFor(3, 2000);
        assertEquals(Arrays.asList("Spielen", "Weiter", "Rekorde", "Optionen", "Hilfe", "Beenden"), Phone.labels());
        assertEquals(0, Phone.get("currentTrack"));
        phone.stop();
    }
}
