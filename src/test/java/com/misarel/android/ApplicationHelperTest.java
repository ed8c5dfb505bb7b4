/*
 * Checks that ApplicationHelper.getApkSource reads the APK named by the application's sourceDir. A
 * file that is not a zip archive yields null. A zip archive yields its archive comment.
 */
package com.misarel.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;

import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ApplicationHelperTest {
    @Test
    public void apkSourceIsTheZipComment() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File plain = File.createTempFile("plain", ".apk");
        FileUtils.writeStringToFile(plain, "not a zip archive at all", "UTF-8");
        // Pointing sourceDir at a temp file changes which file getApkSource reads.
        app.getApplicationInfo().sourceDir = plain.getPath();
        assertNull(ApplicationHelper.getApkSource(app));

        File apk = File.createTempFile("channel", ".apk");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            zip.putNextEntry(new ZipEntry("classes.dex"));
            zip.write(new byte[] {1, 2, 3});
            zip.closeEntry();
            // setComment stores the text in the end-of-central-directory record, which is written
            // when the stream closes at the end of the try block.
            zip.setComment("misarel_store");
        }
        app.getApplicationInfo().sourceDir = apk.getPath();
        assertEquals("misarel_store", ApplicationHelper.getApkSource(app));
    }
}
