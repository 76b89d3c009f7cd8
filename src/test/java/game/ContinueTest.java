/*
 * Checks that quitting a level from the pause menu enables the main menu's second row, that this
 * row opens the level's intro and then the level, and that it still does so after a restart with
 * the saved record stores.
 */
package game;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ContinueTest {
    @Test
    public void continueLeadsBackToTheQuitLevelAlsoAfterARestart() {
        Phone phone = new Phone().start(3).openFirstLevel();
        phone.press(AppMidlet.keySoftRight);
        phone.waitFor(0, 2000);
        phone.press(AppMidlet.keyUp, AppMidlet.keyUp, AppMidlet.keyFire);
        phone.waitFor(3, 2000);
        assertEquals(1, ((Object[][]) Phone.field(Phone.screen(), "rows"))[1][2]);
        phone.press(AppMidlet.keyDown, AppMidlet.keyFire);
        phone.waitFor(AppMidlet.levelItemId(0, 0), 2000);
        phone.waitFor(AppMidlet.levelItemAltId(0, 0), 5000);
        phone.stop();
        phone.start(3);
        phone.press(AppMidlet.keyDown, AppMidlet.keyFire);
        phone.waitFor(AppMidlet.levelItemId(0, 0), 2000);
        phone.stop();
    }
}
