/*
 * Calls AppMidlet's static progress helpers directly on its static state. advanceCursor steps a
 * (section, level) pair and isBefore orders two pairs. updateRows and updateSectionRows write an
 * enabled flag into column 2 of each row. The @After hook restores progressSection, progressLevel
 * and sectionCleared, so the statics set here cannot leak into later tests.
 */
package game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

public class ProgressRulesTest {
    @After
    public void resetProgress() {
        AppMidlet.progressSection = 0;
        AppMidlet.progressLevel = 0;
        AppMidlet.sectionCleared = new boolean[3];
    }

    /**
     * advanceCursor writes the following position into its second array. Only that array is
     * returned here, so its boolean result is dropped.
     */
    private static int[] next(int section, int level) {
        int[] next = new int[2];
        AppMidlet.advanceCursor(new int[] { section, level }, next);
        return next;
    }

    @Test
    public void theNextLevelSkipsEachBonusLevelAndStopsAtTheLast() {
        assertArrayEquals(new int[] { 0, 1 }, next(0, 0));
        // From level 4 the cursor jumps to the next section and passes over level 5. In the last
        // section level 5 is reached instead, and from (2, 5) advanceCursor returns false.
        assertArrayEquals(new int[] { 1, 0 }, next(0, 4));
        assertArrayEquals(new int[] { 2, 5 }, next(2, 4));
        assertFalse(AppMidlet.advanceCursor(new int[] { 2, 5 }, new int[2]));
        assertTrue(AppMidlet.isFinalLevel(2, 5));
        assertFalse(AppMidlet.isFinalLevel(1, 5));
    }

    @Test
    public void progressMovesOnlyForward() {
        // isBefore(a, b) is true when b lies before a. The section decides first, then the level,
        // and equal pairs give false.
        assertTrue(AppMidlet.isBefore(new int[] { 1, 0 }, new int[] { 0, 5 }));
        assertTrue(AppMidlet.isBefore(new int[] { 0, 2 }, new int[] { 0, 1 }));
        assertFalse(AppMidlet.isBefore(new int[] { 0, 1 }, new int[] { 0, 1 }));
        assertFalse(AppMidlet.isBefore(new int[] { 0, 3 }, new int[] { 1, 0 }));
    }

    /**
     * Seven rows of { index, empty label, 0 }, so column 2 starts cleared before updateRows sets
     * it.
     */
    private static Object[][] rows() {
        Object[][] rows = new Object[7][];
        for (int i = 0; i < rows.length; i++) {
            rows[i] = new Object[] { Integer.valueOf(i), "", Integer.valueOf(0) };
        }
        return rows;
    }

    /**
     * Joins the column-2 flags in row order into a string such as 1110000.
     */
    private static String enabled(Object[][] rows) {
        String s = "";
        for (Object[] row : rows) {
            s += row[2];
        }
        return s;
    }

    @Test
    public void levelsUnlockUpToTheProgressTheBonusWhenClearedAndTheExportWhenPassed() {
        AppMidlet.progressLevel = 2;
        Object[][] rows = rows();
        // With progressLevel 2 in section 0, rows 0 to 2 open. Section 1 lies past
        // progressSection, so none of its rows open.
        AppMidlet.updateRows(rows, 0);
        assertEquals("1110000", enabled(rows));
        AppMidlet.updateRows(rows, 1);
        assertEquals("0000000", enabled(rows));
        // Once section 0 is cleared and progress stands in section 1, every row of section 0
        // opens, the last two included.
        AppMidlet.sectionCleared[0] = true;
        AppMidlet.progressSection = 1;
        AppMidlet.updateRows(rows, 0);
        assertEquals("1111111", enabled(rows));
        // With progressSection 1, only sections 0 and 1 open.
        Object[][] sections = rows();
        AppMidlet.updateSectionRows(sections);
        assertEquals("1100000", enabled(sections));
    }
}
