/*
 * Checks where GameConfig reads its values from: a config.json in the app's files dir is used
 * before the bundled one, an unparsable local file leaves the config null without stopping
 * application start, and with no local file the asset values apply. The three steps share one file
 * in order, so each depends on what the step before left behind.
 */
package com.misarel.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.misarel.gsp.android.BasicEnvironment;

import java.io.File;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class GameConfigTest {
    @Test
    public void configInTheFilesDirWinsOverTheAssets() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File local = new File(app.getFilesDir(), "config.json");
        FileUtils.writeStringToFile(local, "{\"channel\":\"beta\",\"development\":false}", "UTF-8");
        GameConfig.init(app);
        assertEquals("beta", GameConfig.getInstance().getChannelName());
        assertFalse(GameConfig.getInstance().isDevelopment());

        FileUtils.writeStringToFile(local, "{broken", "UTF-8");
        // Clearing the BasicEnvironment singleton lets onCreate build it again, so the
        // assertNotNull below proves that start-up went past the broken JSON.
        ReflectionHelpers.setStaticField(BasicEnvironment.class, "instance", null); // as at a new process start
        app.onCreate(); // the start goes on without a config
        assertNull(GameConfig.getInstance().getConfig());
        assertNotNull(BasicEnvironment.getInstance());

        assertTrue(local.delete());
        GameConfig.init(app);
        // With the local file deleted, the channel, dev key and development flag come from the
        // assets copy.
        assertEquals("misarel", GameConfig.getInstance().getChannelName());
        assertEquals("tsumtsum-dev", GameConfig.getInstance().getDcUniqueKey());
        assertTrue(GameConfig.getInstance().isDevelopment());
    }
}
