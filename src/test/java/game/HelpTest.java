/*
 * Opens help from the main menu and checks that it shows string 35, that holding down scrolls its
 * text, that the scroll stops on release, and that soft-right leads back to the main menu.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class HelpTest {
    @Test
    public void helpScrollsItsTextWhileDownIsHeldAndGoesBack() {
        Phone phone = new Phone().start(3);
        phone.press(AppMidlet.keyDown, AppMidlet.keyDown, AppMidlet.keyDown, AppMidlet.keyFire);
        phone.waitFor(7, 2000);
        assertEquals(Phone.string(35), Phone.field(Phone.screen(), "text"));
        phone.down(AppMidlet.keyDown);
        Phone.sleep(400);
        phone.up(AppMidlet.keyDown);
        int dy = (Integer) Phone.field(Phone.screen(), "dy");
        assertTrue("scrolled " + dy, dy > 0);
        Phone.sleep(300);
        assertEquals(dy, Phone.field(Phone.screen(), "dy"));
        phone.press(AppMidlet.keySoftRight);
        phone.waitFor(3, 2000);
        phone.stop();
    }
}
