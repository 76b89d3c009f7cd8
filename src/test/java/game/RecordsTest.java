/*
 * Walks from the main menu into the records screens by key presses and opens the Level 2 table and
 * the Time attack table. It then backs out with the right soft key one screen at a time to screen
 * id 3. The default level table holds six rows, from ANNA at 1000 down to 500 in column 5.
 */
package game;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class RecordsTest {
    @Test
    public void recordsShowTheLevelAndSectionTablesAndGoBack() {
        Phone phone = new Phone().start(3);
        phone.press(AppMidlet.keyDown, AppMidlet.keyFire);
        phone.waitFor(19, 2000);
        phone.press(AppMidlet.keyFire);
        phone.waitFor(20, 2000);
        phone.press(AppMidlet.keyFire);
        phone.waitFor(23, 2000);
        phone.press(AppMidlet.keyDown, AppMidlet.keyFire);
        phone.waitFor(26, 2000);
        assertEquals("Level 2", Phone.field(Phone.screen(), "title"));
        Object[][] rows = (Object[][]) Phone.field(Phone.screen(), "rows");
        assertEquals(6, rows.length);
        assertEquals("ANNA", rows[0][1]);
        assertEquals(1000, rows[0][5]);
        assertEquals(500, rows[5][5]);
        // Fire on a table row does not leave screen 26.
        phone.press(AppMidlet.keyDown, AppMidlet.keyFire);
        assertEquals(26, Phone.screenId());
        phone.press(AppMidlet.keySoftRight);
        phone.waitFor(23, 2000);
        // Going back restores the selection to row 1, the entry chosen with Down before.
        assertEquals(1, Phone.selected());
        phone.press(AppMidlet.keySoftRight);
        phone.waitFor(20, 2000);
        // On screen 20, the entry below the first opens the Time attack table.
        phone.press(AppMidlet.keyDown, AppMidlet.keyFire);
        phone.waitFor(26, 2000);
        assertEquals("Time attack", Phone.field(Phone.screen(), "title"));
        phone.press(AppMidlet.keySoftRight);
        phone.waitFor(20, 2000);
        phone.press(AppMidlet.keySoftRight);
        phone.waitFor(19, 2000);
        phone.press(AppMidlet.keySoftRight);
        phone.waitFor(3, 2000);
        phone.stop();
    }
}
