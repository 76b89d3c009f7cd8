/*
 * Stores a record named J by winning the first level. It then resets the records from a menu entry
 * and checks that the default first record, ANNA with 1000, is back. The check is repeated after a
 * restart, so the reset must also reach persistent storage.
 */
package game;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ResetRecordsTest {
    /**
     * Row 0 of the table for section 0, level 0, which the first level's win writes to.
     */
    private static Object[] firstRecord() {
        return ((Object[][][][]) Phone.get("levelRecords"))[0][0][0];
    }

    @Test
    public void resettingRecordsBringsBackTheDefaultNamesAndScores() {
        Phone phone = new Phone().start(3).openFirstLevel();
        phone.win();
        Phone.waitForTable();
        phone.press('5', AppMidlet.keyFire);
        phone.waitFor(9, 2000);
        assertEquals("J", firstRecord()[0]);
        phone.press(AppMidlet.keySoftRight, AppMidlet.keySoftRight, AppMidlet.keySoftRight);
        phone.waitFor(3, 2000);
        phone.press(AppMidlet.keyDown, AppMidlet.keyFire);
        phone.waitFor(19, 2000);
        phone.press(AppMidlet.keyUp, AppMidlet.keyFire);
        phone.waitFor(27, 2000);
        phone.press(AppMidlet.keyFire);
        // The reset returns to screen id 3 after the confirming Fire.
        phone.waitFor(3, 2000);
        assertEquals("ANNA", firstRecord()[0]);
        assertEquals(1000, firstRecord()[1]);
        phone.stop();
        phone.start(3);
        assertEquals("ANNA", firstRecord()[0]);
        phone.stop();
    }
}
