/*
 * Lets the first level's clock run out. The result table must show state 1 with no highlighted
 * row, string 84 must read Time is up!, and row 1 must stay locked.
 */
package game;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TimeUpTest {
    @Test
    public void aLevelIsLostWhenItsTimeRunsOut() {
        Phone phone = new Phone().start(3).openFirstLevel();
        // Level 0 of section 0 gets 30 s in GameEngine.load. After 29 s of sleep, waitForTable
        // covers the rest.
        Phone.sleep(29000);
        Phone.waitForTable();
        assertEquals(1, Phone.field(Phone.screen(), "nextState"));
        assertEquals(-1, Phone.field(Phone.screen(), "selectedRow"));
        assertEquals("Time is up!", Phone.string(84));
        phone.press(AppMidlet.keyFire);
        phone.waitFor(9, 2000);
        assertEquals(0, ((Object[][]) Phone.field(Phone.screen(), "rows"))[1][2]);
        phone.stop();
    }
}
