package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class HelpTest {
    @Test
    public void helpScrollsItsTextWhileDownIsHeldAndGoesBack() {
        Phone phone = new Phone().start(3);
        phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE);
        phone.waitFor(7, 2000);
        assertEquals(Phone.string(35), Phone.field(Phone.screen(), "text"));
        phone.down(Phone.DOWN);
        Phone.sleep(400);
        phone.up(Phone.DOWN);
        int dy = (Integer) Phone.field(Phone.screen(), "dy");
        assertTrue("scrolled " + dy, dy > 0);
        Phone.sleep(300);
        assertEquals(dy, Phone.field(Phone.screen(), "dy"));
        phone.press(Phone.SOFT_RIGHT);
        phone.waitFor(3, 2000);
        phone.stop();
    }
}
