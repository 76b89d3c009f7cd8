package game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;

import java.util.Arrays;

import org.junit.Test;

public class StartTest {
    @Test
    public void startShowsTheCopyrightThenLoadsIntoTheMainMenuOverTheDemoWithMusic() {
        Phone phone = new Phone().start(0);
        assertArrayEquals((String[]) Phone.get("copyrightLines"), (String[]) Phone.field(Phone.screen(), "lines"));
        phone.waitFor(1, 6000);
        phone.waitFor(3, 6000);
        assertEquals(Arrays.asList("Play", "Continue", "Records", "Options", "Help", "Exit"), Phone.labels());
        assertEquals(0, ((Object[][]) Phone.field(Phone.screen(), "rows"))[1][2]);
        assertEquals(0, Phone.get("currentTrack"));
        assertNotNull(Phone.get("musicPlayer"));
        Object demo = Phone.field(Phone.midlet(), "gameEngine");
        // Joining x and y into one string catches a move on either axis.
        String before = Phone.field(demo, "x") + "," + Phone.field(demo, "y");
        String now = before;
        // Polls up to 30 times, 100 ms apart, so the marble has about 3 s to move.
        for (int i = 0; i < 30 && now.equals(before); i++) {
            Phone.sleep(100);
            now = Phone.field(demo, "x") + "," + Phone.field(demo, "y");
        }
        assertNotEquals("the demo marble rolls", before, now);
        phone.stop();
    }
}
