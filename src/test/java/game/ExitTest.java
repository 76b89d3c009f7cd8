/*
 * Checks that the game stops its frame loop and is no longer the current MIDlet when soft-right is
 * pressed on the main menu, and also when fire is pressed on the row that up reaches from the
 * first one.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;

public class ExitTest {
    @Test
    public void exitAndSoftRightEndTheMidlet() {
        Phone phone = new Phone().start(3);
        // Taken before the exit, as each start brings a new canvas.
        Object canvas = Phone.get("canvas");
        // The game ends while the key is down, so the key is never released.
        phone.down(AppMidlet.keySoftRight);
        Phone.sleep(300);
        assertEquals(false, Phone.field(canvas, "running"));
        assertNotEquals("game.AppMidlet", Phone.midlet().getClass().getName());
        phone.start(3);
        canvas = Phone.get("canvas");
        phone.press(AppMidlet.keyUp);
        phone.down(AppMidlet.keyFire);
        Phone.sleep(300);
        assertEquals(false, Phone.field(canvas, "running"));
        assertNotEquals("game.AppMidlet", Phone.midlet().getClass().getName());
    }
}
