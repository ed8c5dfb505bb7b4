/*
 * Covers the start-up work and activity tracking of MainApplication. onCreate compares the stored
 * bundle_version with the APK version: it leaves Caches/bundle alone when the two match, and when
 * they differ it deletes the cache and rewrites the version. isActivityOnTop follows activities as
 * they are created and destroyed.
 */
package com.misarel.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import java.io.File;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import standin.AndroidHost;

@RunWith(RobolectricTestRunner.class)
public class MainApplicationTest {
    @Test
    public void changedBundleVersionClearsCachesAndIsWritten() throws Exception {
        MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
        File version = new File(app.getFilesDir(), "bundle_version");
        assertEquals("1.0.0", FileUtils.readFileToString(version, "UTF-8"));
        assertEquals("com.misarel.tsumtsum", MetaInfo.getPackageName());
        assertEquals("1.0.0", MetaInfo.getApkVersion());

        // Caches sits beside the files dir under the app's data directory, not inside the files
        // dir.
        File cached = new File(app.getFilesDir().getParentFile(), "Caches/bundle/a.bin");
        FileUtils.writeStringToFile(cached, "x", "UTF-8");
        app.onCreate();
        assertTrue(cached.exists());

        // Writing 0.9.0 makes the stored version differ from the APK's 1.0.0, which is the case in
        // which onCreate clears the cache.
        FileUtils.writeStringToFile(version, "0.9.0", "UTF-8");
        app.onCreate();
        assertFalse(cached.exists());
        assertEquals("1.0.0", FileUtils.readFileToString(version, "UTF-8"));
    }

    @Test
    public void activityStackKnowsTheTopActivity() throws Exception {
        MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
        Activity game = AndroidHost.start(AndroidHost.launcherIntent()).get();
        assertTrue(app.isActivityOnTop(game));

        // A newly created activity goes above the game, and destroying it makes the game the top
        // activity again.
        ActivityController<Activity> other = Robolectric.buildActivity(Activity.class).create();
        assertFalse(app.isActivityOnTop(game));
        other.destroy();
        assertTrue(app.isActivityOnTop(game));
    }
}
