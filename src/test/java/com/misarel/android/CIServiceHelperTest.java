/*
 * Runs the update check end to end against a local HTTP server. It places version 9.9.9 of the APK
 * in the served directory and starts the launcher activity. It waits for the new-version dialog
 * and confirms the server recorded a report for version 1.0.0. It then accepts the dialog and
 * checks that the installer intent opens the downloaded file.
 */
package com.misarel.android;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import standin.AndroidHost;

@RunWith(RobolectricTestRunner.class)
public class CIServiceHelperTest {
    // the stand-in server's root (stubs/with-server.sh)
    private final File version = new File("target/standin-www/projects/com.misarel.tsumtsum/9.9.9");

    @Before
    public void forgetEarlierGames() throws Exception {
        // The static singleton is cleared by reflection, so each test builds a fresh
        // CIServiceHelper instead of reusing state from an earlier run.
        Field instance = CIServiceHelper.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    @After
    public void removeVersion() throws Exception {
        // Deleting the version directory keeps later tests from seeing 9.9.9 as an available
        // update.
        FileUtils.deleteDirectory(version);
    }

    @Test
    public void newVersionIsReportedOfferedDownloadedAndOpened() throws Exception {
        FileUtils.writeStringToFile(new File(version, "com.misarel.tsumtsum.apk"), "apk 9.9.9", "UTF-8");
        AndroidHost.start(AndroidHost.launcherIntent());

        AlertDialog dialog = null;
        // Polls up to 100 times at 100 ms, about ten seconds. Sleeping lets the background check
        // progress, and idle() runs the tasks it posted to the main looper, where the dialog is
        // shown.
        for (int i = 0; i < 100 && dialog == null; i++) {
            Thread.sleep(100);
            shadowOf(getMainLooper()).idle();
            dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        }
        assertNotNull("no new version offered", dialog);
        assertTrue(shadowOf(dialog).getMessage().toString().contains("'9.9.9'"));
        try (InputStream in = new URL(GameConfig.getInstance().getCiURL() + "/reports").openStream()) {
            // The report query shows the running app sent its project and current version 1.0.0
            // before any update.
            assertTrue(IOUtils.toString(in, "UTF-8").contains("project=com.misarel.tsumtsum&version=1.0.0"));
        }

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent installer = null;
        for (int i = 0; i < 100 && installer == null; i++) {
            Thread.sleep(100);
            shadowOf(getMainLooper()).idle();
            installer = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        assertNotNull("installer not opened", installer);
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals("application/vnd.android.package-archive", installer.getType());
        // The installer's data URI must point to a local file whose content matches the served
        // APK, proving the download finished before the installer opened.
        assertEquals("apk 9.9.9", FileUtils.readFileToString(new File(installer.getData().getPath()), "UTF-8"));
    }
}
