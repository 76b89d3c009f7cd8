/*
 * Wins the five levels of the first section, then asks twice from screen 28 for the picture. With
 * no photos folder the canvas shows string 142; once the folder exists it shows string 144, and
 * one file holds the same bytes as /res/title.jpg.
 */
package game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import org.junit.Test;

public class ExportTest {
    /**
     * A fresh folder for each run, so earlier runs leave no pictures behind.
     */
    private static final File HOME = new File("target/export-home-" + System.nanoTime()).getAbsoluteFile();

    static {
        // The emulated phone's file system lies under the user's home.
        System.setProperty("user.home", HOME.getPath());
        // The folder checked below is the one this URL names.
        System.setProperty("fileconn.dir.photos", "file:///c/pictures/");
    }

    @Test
    public void withTheSectionPassedThePictureLandsInThePhotosFolderOrTheFailureShows() throws Exception {
        File photos = new File(HOME, ".microemulator/filesystem/c/pictures");
        Phone phone = new Phone().start(3).openFirstLevel();
        for (int level = 0; level < 5; level++) {
            phone.win();
            Phone.waitForTable();
            phone.press(AppMidlet.keyFire);
            phone.waitFor(9, 2000);
            // After the last win the test stays on screen 9 for the export.
            if (level < 4) {
                phone.press(AppMidlet.keyFire);
                phone.waitFor(AppMidlet.levelItemAltId(0, level + 1), 5000);
            }
        }
        phone.press(AppMidlet.keyDown, AppMidlet.keyFire);
        phone.waitFor(28, 2000);
        phone.press(AppMidlet.keyFire);
        phone.waitFor(9, 2000);
        // Gives the export time to finish before the message is read.
        Phone.sleep(500);
        assertEquals(Phone.string(142), Phone.field(Phone.get("canvas"), "message"));
        photos.mkdirs();
        phone.press(AppMidlet.keyFire);
        phone.waitFor(28, 2000);
        phone.press(AppMidlet.keyFire);
        phone.waitFor(9, 2000);
        Phone.sleep(500);
        assertEquals(Phone.string(144), Phone.field(Phone.get("canvas"), "message"));
        File[] files = photos.listFiles();
        assertEquals(1, files.length);
        try (InputStream picture = ExportTest.class.getResourceAsStream("/res/title.jpg")) {
            assertArrayEquals(picture.readAllBytes(), Files.readAllBytes(files[0].toPath()));
        }
        phone.stop();
    }
}
