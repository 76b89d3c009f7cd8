/*
 * Drives Frame directly through keyPressed, without a canvas, and records each listener call as
 * command:value.
 */
package game;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import org.junit.Test;

public class FrameTest {
    private final List<String> actions = new ArrayList<>();
    private final Callback listener = new Callback() {
        public void step(int progress) {
        }

        public void action(int action, int value) {
            actions.add(action + ":" + value);
        }
    };

    private Frame frame(int leftAction, Object[]... rows) {
        // The exit image as right icon makes clear act like soft-right; 99 is its action.
        return new Frame(5, listener, null, null, null, null, null, null, leftAction, AppMidlet.exitImage, 99, null, null, rows);
    }

    private static Object[] row(int command, int enabled) {
        // Only three elements, so the row is never an option.
        return new Object[] { Integer.valueOf(command), "row", Integer.valueOf(enabled) };
    }

    private void press(Frame frame, int... keys) {
        for (int key : keys) {
            frame.keyPressed(key, key);
        }
    }

    @Test
    public void theCursorPassesOverDimmedRowsAndWrapsUnlessToldNot() {
        Frame frame = frame(AppMidlet.keyFire, row(10, 0), row(11, 1), row(12, 0), row(13, 1));
        assertEquals(1, frame.selectedIndex());
        press(frame, AppMidlet.keyDown);
        assertEquals(3, frame.selectedIndex());
        // 56 is Canvas.KEY_NUM8, which moves down like the down key and here wraps from 3 to 1.
        press(frame, 56);
        assertEquals(1, frame.selectedIndex());
        frame.setWrap(false);
        // Without wrap, up from 1 finds 0 dimmed and stops at the start, so the cursor stays on 1.
        press(frame, AppMidlet.keyUp);
        assertEquals(1, frame.selectedIndex());
        frame.refresh();
        assertEquals(3, frame.selectedIndex());
        frame.setAction(11);
        press(frame, AppMidlet.keyFire);
        assertEquals(Arrays.asList("11:0"), actions);
    }

    @Test
    public void optionRowsCycleTheirChoiceBothWaysAndReportIt() {
        Vector<String> choices = new Vector<>(Arrays.asList("on", "off", "auto"));
        Object[] option = { Integer.valueOf(20), "option", Integer.valueOf(1), choices, Integer.valueOf(0) };
        Frame frame = frame(AppMidlet.keyFire, option);
        // Left wraps from 0 to 2, right returns to 0, and fire steps on to 1.
        press(frame, AppMidlet.keyLeft, AppMidlet.keyRight, AppMidlet.keyFire);
        assertEquals(Arrays.asList("20:2", "20:0", "20:1"), actions);
        assertEquals(1, option[4]);
    }

    @Test
    public void fireSendsAnyOtherLeftActionAndSoftRightOrClearTheRightAction() {
        Frame frame = frame(141, row(133, 1), row(133, 1));
        // Fire sends 141 with the row index 1, as 141 is not keyFire.
        press(frame, AppMidlet.keyDown, AppMidlet.keyFire, AppMidlet.keySoftRight, AppMidlet.keyClear);
        assertEquals(Arrays.asList("141:1", "99:0", "99:0"), actions);
        frame = frame(-1, row(0, 0));
        frame.setMode(1);
        // Neither key reaches a score table, so nothing more is recorded.
        press(frame, AppMidlet.keyDown, AppMidlet.keyFire);
        assertEquals(3, actions.size());
    }
}
