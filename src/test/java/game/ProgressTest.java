/*
 * Wins the first level and saves the name P, typed with key 7. It then restarts the phone and
 * checks that progressLevel, the record's name and score, and the enabled flag of row 1 all
 * survive the restart.
 */
package game;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ProgressTest {
    @Test
    public void aWonLevelStaysUnlockedAndItsRecordStaysAfterARestart() {
        Phone phone = new Phone().start(3).openFirstLevel();
        phone.win();
        Phone.waitForTable();
        // The score is read before the name is entered, so it can be compared after the restart.
        Object score = ((Object[][][][]) Phone.get("levelRecords"))[0][0][0][1];
        phone.press('7', AppMidlet.keyFire);
        phone.waitFor(9, 2000);
        phone.stop();
        phone.start(3);
        assertEquals(1, Phone.get("progressLevel"));
        Object[] record = ((Object[][][][]) Phone.get("levelRecords"))[0][0][0];
        assertEquals("P", record[0]);
        assertEquals(score, record[1]);
        phone.press(AppMidlet.keyFire, AppMidlet.keyFire, AppMidlet.keyFire);
        phone.waitFor(9, 2000);
        // Row 1 is enabled because winning level 0 moved progressLevel to 1.
        assertEquals(1, ((Object[][]) Phone.field(Phone.screen(), "rows"))[1][2]);
        phone.stop();
    }
}
