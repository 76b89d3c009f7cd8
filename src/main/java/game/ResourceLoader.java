/*
 * Reads string tables from a binary stream in DataInput format: an int count followed by that many
 * UTF strings, or that many pairs of them. The results go into public static arrays. Each loader
 * returns false on any exception, which can leave its array partly filled.
 */
package game;

import java.io.DataInputStream;
import java.io.InputStream;

public final class ResourceLoader {
    public static String[] strings;
    public static String[][] pairs;

    public static boolean loadStrings(InputStream is) {
        try {
            DataInputStream dis = new DataInputStream(is);
            int count = dis.readInt();
            // The array is created only when null, so a later call writes over the same array. A
            // larger count then runs past its end, and the method returns false.
            if (strings == null) {
                strings = new String[count];
            }
            for (int i = 0; i < count; i++) {
                strings[i] = dis.readUTF();
                // Each two-character sequence of a backslash and n becomes a real newline; e.g. a,
                // backslash, n, b turns into a, a line break and b.
                int index = strings[i].indexOf("\\n");
                if (index != -1) {
                    String s = "";
                    int startIndex = 0;
                    do {
                        s = new StringBuffer().append(s).append(strings[i].substring(startIndex, index)).append("\n").toString();
                        startIndex = index + 2;
                        index = strings[i].indexOf("\\n", startIndex);
                    } while (index != -1);
                    strings[i] = new StringBuffer().append(s).append(strings[i].substring(startIndex)).toString();
                }
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean loadPairs(InputStream is) {
        try {
            DataInputStream dis = new DataInputStream(is);
            int count = dis.readInt();
            pairs = new String[count][2];
            for (int i = 0; i < count; i++) {
                pairs[i][0] = dis.readUTF();
                pairs[i][1] = dis.readUTF();
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
