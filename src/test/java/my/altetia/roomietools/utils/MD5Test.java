/*
 * Checks the MD5 helper: calculateMD5 returns a lowercase, 32-digit hex digest of a file. checkMD5
 * compares a file against an expected digest regardless of case. It refuses a digest that differs
 * in one digit, an empty digest, and a file that does not exist.
 */
package my.altetia.roomietools.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The slideshow's image cache keeps a file only while its MD5 matches the server's. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class MD5Test {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Writes the text as UTF-8 into a new file in the temporary folder, which the rule deletes
     * after each test.
     */
    private File write(String name, String content) throws IOException {
        File file = folder.newFile(name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(content.getBytes("UTF-8"));
        }
        return file;
    }

    @Test
    public void checksTheDigestIgnoringCaseAndRefusesMissingInput() throws IOException {
        File file = write("img.png", "abc");
        // The result is lowercase, while the next line passes the same digest in uppercase to
        // prove the comparison ignores case.
        assertEquals("900150983cd24fb0d6963f7d28e17f72", MD5.calculateMD5(file));
        assertTrue(MD5.checkMD5("900150983CD24FB0D6963F7D28E17F72", file));
        assertFalse(MD5.checkMD5("900150983cd24fb0d6963f7d28e17f73", file));
        assertFalse(MD5.checkMD5("", file));
        assertFalse(MD5.checkMD5("900150983cd24fb0d6963f7d28e17f72", new File(folder.getRoot(), "missing.png")));
    }

    @Test
    public void padsDigestsWithLeadingZerosTo32Digits() throws IOException {
        // MD5("363") starts with a zero nibble: 00411460f7c92d2124a67ea0f4cb5f85
        String digest = MD5.calculateMD5(write("zero.png", "363"));
        // The length is checked separately because a hex conversion that drops leading zeros would
        // give 31 digits for this input.
        assertEquals(32, digest.length());
        assertEquals("00411460f7c92d2124a67ea0f4cb5f85", digest);
    }
}
