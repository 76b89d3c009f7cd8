/*
 * Feeds ResourceLoader's static strings and pairs from .loc streams. Such a stream is an int count
 * followed by that many writeUTF strings. A first load fills the shared array, and later loads
 * reuse it.
 */
package game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.junit.Test;

public class ResourceLoaderTest {
    /**
     * Builds a .loc stream in memory: a big-endian int count, then each string in
     * DataOutputStream's length-prefixed modified UTF-8.
     */
    private static ByteArrayInputStream loc(String... strings) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(strings.length);
        for (String s : strings) {
            out.writeUTF(s);
        }
        return new ByteArrayInputStream(bytes.toByteArray());
    }

    @Test
    public void stringsTurnBackslashNIntoNewlinesAndReuseTheFirstArray() throws IOException {
        // Clears the shared array first, because loadStrings behaves differently once an array is
        // already loaded.
        ResourceLoader.strings = null;
        // The two-character sequence backslash-n in the data becomes a real newline.
        assertTrue(ResourceLoader.loadStrings(loc("a\\nb\\n", "plain")));
        assertArrayEquals(new String[] { "a\nb\n", "plain" }, ResourceLoader.strings);
        String[] first = ResourceLoader.strings;
        // A second load returns false yet writes into the same array object, so slot 0 now holds
        // x.
        assertFalse(ResourceLoader.loadStrings(loc("x", "y", "z")));
        assertEquals(first, ResourceLoader.strings);
        assertEquals("x", first[0]);
        assertFalse(ResourceLoader.loadStrings(null));
    }

    @Test
    public void theShippedStringFilesMatchTheLanguageList() {
        ResourceLoader.strings = null;
        // lang.loc yields two pairs. Each pair's first entry names a .loc resource that must load
        // and hold 156 strings.
        assertTrue(ResourceLoader.loadPairs(getClass().getResourceAsStream("/lang.loc")));
        assertEquals(2, ResourceLoader.pairs.length);
        for (String[] pair : ResourceLoader.pairs) {
            assertTrue(pair[0], ResourceLoader.loadStrings(getClass().getResourceAsStream("/" + pair[0] + ".loc")));
            assertEquals(156, ResourceLoader.strings.length);
        }
    }
}
