/*
 * Opens the first intro, starts the level and wins it. It then checks the new top record: a score
 * above 1000 in steps of 50, and a name typed by keypad multi-tap. Finally, row 1 of the list must
 * be unlocked.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class WinLevelTest {
    @Test
    public void winningALevelTurnsTimeIntoScoreAsksForANameAndUnlocksTheNextLevel() {
        Phone phone = new Phone().start(3).openFirstIntro();
        // Fire while loading stands at 100 waits for the last loading step and its last sound.
        phone.pressAtProgress(AppMidlet.keyFire, 100);
        phone.waitFor(AppMidlet.levelItemAltId(0, 0), 5000);
        assertEquals(36, Phone.field(Phone.screen(), "soundLoadIndex"));
        phone.win();
        Phone.waitForTable();
        Object[][] table = ((Object[][][][]) Phone.get("levelRecords"))[0][0];
        assertEquals(0, Phone.field(Phone.screen(), "selectedRow"));
        int score = (Integer) table[0][1];
        // Steps of 50 match GameEngine.getTimeBonus, 50 points per second left.
        assertTrue("score " + score, score > 1000 && score % 50 == 0);
        // Pressing 2 twice gives B and 3 gives D. The right soft key then deletes D before 4 adds
        // G.
        phone.press('2', '2', '3');
        assertEquals("BD", table[0][0]);
        phone.press(AppMidlet.keySoftRight, '4');
        assertEquals("BG", table[0][0]);
        phone.press('5', '6', '7', '8', '9');
        assertEquals("BGJMPW", table[0][0]);
        // The default ANNA moved down to row 1 below the new record.
        assertEquals("ANNA", table[1][0]);
        phone.press(AppMidlet.keyFire);
        phone.waitFor(9, 2000);
        assertEquals(1, Phone.selected());
        assertEquals(1, ((Object[][]) Phone.field(Phone.screen(), "rows"))[1][2]);
        phone.stop();
    }
}
