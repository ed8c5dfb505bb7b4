/*
 * Tests the app's own FileUtils. String writes replace a file through a .tmp file that is gone
 * afterwards, MD5 is computed over file contents and compared with a hash embedded in the file
 * name, explode splits on a literal separator, and download paths prefer the external files dir.
 */
package com.misarel.android.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FileUtilsTest {
    /**
     * This is the MD5 of the five bytes "hello", which the first test confirms by hashing a file
     * that holds just that text.
     */
    private static final String HELLO_MD5 = "5d41402abc4b2a76b9719d911017c592";

    @Test
    public void writesReplaceTheFileThroughATempFile() throws Exception {
        File dir = Files.createTempDirectory("files").toFile();
        File file = new File(dir, "data.txt");
        FileUtils.writeStringToFile(file, "first");
        FileUtils.writeStringToFile(file, "hello");
        assertEquals("hello", FileUtils.readFileToString(file));
        assertFalse(new File(dir, "data.txt.tmp").exists());
        assertEquals(HELLO_MD5, FileUtils.getFileMd5(file));
    }

    @Test
    public void md5IsCheckedAgainstTheHashInTheName() throws Exception {
        File dir = Files.createTempDirectory("md5").toFile();
        byte[] hello = "hello".getBytes("UTF-8");
        // The hash in the name is compared without regard to case, because both the lower-case and
        // the upper-case forms pass.
        for (String name : new String[] {"pack." + HELLO_MD5 + ".zip", "pack." + HELLO_MD5.toUpperCase() + ".zip"}) {
            FileUtils.writeBytesToFile(new File(dir, name), hello);
            assertTrue(name, FileUtils.checkFileMd5(new File(dir, name)));
        }
        // A middle part that is not the file's hash, or a name with no middle part at all, makes
        // the check return false instead of throwing.
        for (String name : new String[] {"pack.0123.zip", "pack.zip", "pack"}) {
            FileUtils.writeBytesToFile(new File(dir, name), hello);
            assertFalse(name, FileUtils.checkFileMd5(new File(dir, name)));
        }
        File tmp = new File(dir, "pack." + HELLO_MD5 + ".zip.tmp");
        Files.write(tmp.toPath(), hello);
        // checkTmpFileMd5 accepts a name that ends in .tmp after the hash, while checkFileMd5
        // rejects that same name.
        assertTrue(FileUtils.checkTmpFileMd5(tmp));
        assertFalse(FileUtils.checkFileMd5(tmp));

        // explode keeps the empty piece between two adjacent separators, returns the whole string
        // when no separator occurs, and treats a multi-character separator as one unit.
        assertEquals(Arrays.asList("a", "", "b"), FileUtils.explode(".", "a..b"));
        assertEquals(Arrays.asList("ab"), FileUtils.explode(".", "ab"));
        assertEquals(Arrays.asList("x", "y", "z"), FileUtils.explode("::", "x::y::z"));
    }

    @Test
    public void downloadPathsUseExternalFilesFirst() {
        Application app = RuntimeEnvironment.getApplication();
        String external = app.getExternalFilesDir(null).getAbsolutePath();
        assertEquals(external, FileUtils.getDownloadPath(app));
        assertEquals(external, FileUtils.getApkDownloadPath(app));
    }
}
