/*
 * Calls the private static AppMidlet.insertRecord by reflection on a full table of five rows,
 * scored 1000, 900, 800, 700 and 600. It checks the returned index, where the new row lands, and
 * which row falls off the end.
 */
package game;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Method;

import org.junit.Test;

public class RecordRulesTest {
    /**
     * Returns the index the record went to, or -1 when it stayed out. The table is changed in
     * place, so each assertion builds on the previous one.
     */
    private static int insert(Object[][] records, String name, int score) throws Exception {
        Method m = AppMidlet.class.getDeclaredMethod("insertRecord", String.class, int.class, Object[][].class);
        m.setAccessible(true);
        return (Integer) m.invoke(null, name, score, records);
    }

    private static Object[][] table() {
        Object[][] records = new Object[AppMidlet.recordCount][];
        for (int i = 0; i < records.length; i++) {
            records[i] = new Object[] { "N" + i, Integer.valueOf(1000 - 100 * i) };
        }
        return records;
    }

    @Test
    public void aNewScoreGoesAboveTheFirstItBeatsTiesRankBelowAndTheLastDrops() throws Exception {
        Object[][] records = table();
        // 950 beats N1's 900, so A goes in at index 1 and N4 drops.
        assertEquals(1, insert(records, "A", 950));
        assertEquals("N0,A,N1,N2,N3", names(records));
        // 900 ties N1's 900, so B ranks below it at index 3, pushing N3 off the end.
        assertEquals(3, insert(records, "B", 900));
        assertEquals("N0,A,N1,B,N2", names(records));
        // 800 only ties the last row, N2, so it ranks below the whole table and nothing changes.
        assertEquals(-1, insert(records, "C", 800));
        assertEquals("N0,A,N1,B,N2", names(records));
    }

    private static String names(Object[][] records) {
        String s = "";
        for (Object[] r : records) {
            s += (s.isEmpty() ? "" : ",") + r[0];
        }
        return s;
    }
}
