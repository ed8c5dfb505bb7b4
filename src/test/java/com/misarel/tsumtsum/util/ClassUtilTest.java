/*
 * Points the app's sourceDir at the app.classes directory and adds one empty temporary split. It
 * then expects getClassName to return exactly the three share platform classes matching the
 * pattern, in this order.
 */
package com.misarel.tsumtsum.util;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ClassUtilTest {
    @Test
    public void classesOfTheBaseApkAreListedBesideTheSplits() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        app.getApplicationInfo().sourceDir = System.getProperty("app.classes");
        // The split directory is empty, so every match must come from the base source.
        app.getApplicationInfo().splitSourceDirs = new String[] {Files.createTempDirectory("split").toString()};
        assertEquals(Arrays.asList("com.misarel.tsumtsum.share.SharePlatformForQQ", "com.misarel.tsumtsum.share.SharePlatformForWB",
                "com.misarel.tsumtsum.share.SharePlatformForWX"), ClassUtil.getClassName(app, "com.misarel.tsumtsum.share", "(SharePlatformFor\\w+)"));
    }
}
