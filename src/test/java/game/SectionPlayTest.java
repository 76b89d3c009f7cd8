/*
 * Plays all six levels of section 0 in time attack. For each level it reads the intro text for the
 * level time, carried score and carried seconds, then starts and wins the level. After the last
 * level the section table must get a new top record above 6000, section 0 must be marked cleared,
 * and the name W typed with key 9 must be stored.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SectionPlayTest {
    @Test
    public void sectionPlayCarriesTimeAndScoreThroughItsLevelsAndEndsWithASectionRecord() {
        Phone phone = new Phone().start(3);
        phone.press(AppMidlet.keyFire, AppMidlet.keyFire, AppMidlet.keyDown, AppMidlet.keyFire);
        for (int level = 0; level < 6; level++) {
            phone.waitFor(AppMidlet.timeAttackItemId(0, level), 5000);
            String intro = (String) Phone.field(Phone.screen(), "text");
            // The intro shows 30 + 5·level seconds, the time GameEngine.load gives with section 0.
            // For example, level 3 shows 45s.
            assertTrue(intro, intro.contains("Level time: 0m " + (30 + 5 * level) + "s"));
            if (level > 0) {
                assertTrue(intro, intro.contains("Score: " + Phone.get("carriedScore")));
                int carried = (Integer) Phone.get("carriedSeconds");
                // From level 1 on, the time left from earlier levels carries over and is shown in
                // whole minutes.
                assertTrue(intro, carried > 0 && intro.contains("Time carried: " + carried / 60 + "m "));
            }
            // Fire acts only after the intro's last loading step.
            phone.pressAtProgress(AppMidlet.keyFire, 100);
            assertEquals(AppMidlet.timeAttackItemId(0, level), Phone.screenId());
            // Waits for loading to pass 100 before the Fire that starts the level.
            while ((Integer) Phone.field(Phone.screen(), "progress") <= 100) {
                Phone.sleep(50);
            }
            phone.press(AppMidlet.keyFire);
            phone.waitFor(AppMidlet.timeAttackItemAltId(0, level), 2000);
            assertEquals(true, Phone.field(Phone.screen(), "isTimeAttack"));
            phone.win();
        }
        Phone.waitForTable();
        assertEquals(0, Phone.field(Phone.screen(), "selectedRow"));
        // Each win scores above 1000, so six wins exceed 6000.
        assertTrue((Integer) ((Object[][][]) Phone.get("sectionRecords"))[0][0][1] > 6 * 1000);
        assertEquals(true, ((boolean[]) Phone.get("sectionCleared"))[0]);
        phone.press('9', AppMidlet.keyFire);
        phone.waitFor(8, 2000);
        assertEquals("W", ((Object[][][]) Phone.get("sectionRecords"))[0][0][0]);
        phone.press(AppMidlet.keyFire, AppMidlet.keyUp, AppMidlet.keyFire);
        phone.waitFor(9, 2000);
        // Row 5, the level advanceCursor skips, opens once section 0 is cleared.
        assertEquals(1, ((Object[][]) Phone.field(Phone.screen(), "rows"))[5][2]);
        phone.stop();
    }
}
