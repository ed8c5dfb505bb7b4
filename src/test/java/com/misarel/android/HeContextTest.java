/*
 * Checks HeContext helpers after AndroidHost has started the game activity. A deep-link launch
 * intent is turned into a JSON object of scheme, host, path and query, that same string is sent to
 * Unity as OnSdkPullUp, and clearSchemeInfo drops it. Scheme and package lookups and storage-path
 * creation are checked against the Robolectric environment.
 */
package com.misarel.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;

import com.misarel.tsumtsum.GameRun;

import java.io.File;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.AndroidHost;

@RunWith(RobolectricTestRunner.class)
public class HeContextTest {
    @Rule public GameRun unity = new GameRun();

    @Test
    public void deepLinkReachesUnityUntilCleared() throws Exception {
        AndroidHost.start(new Intent(Intent.ACTION_VIEW, Uri.parse("tsumtsum://invite/room?id=7")));
        String json = HeContext.getSchemeInfoJson();
        JSONObject info = new JSONObject(json);
        assertEquals("tsumtsum", info.getString("scheme"));
        assertEquals("invite", info.getString("host"));
        assertEquals("/room", info.getString("path"));
        assertEquals("id=7", info.getString("query"));
        assertEquals(json, unity.take("OnSdkPullUp"));

        HeContext.clearSchemeInfo();
        assertNull(HeContext.getSchemeInfoJson());
    }

    @Test
    public void schemesPackagesAndStoragePaths() throws Exception {
        AndroidHost.start(AndroidHost.launcherIntent());
        // The tsumtsum scheme resolves in this environment and an unregistered one does not; the
        // same holds for the game's own package and an absent one.
        assertTrue(HeContext.isSchemeValid("tsumtsum://anything"));
        assertFalse(HeContext.isSchemeValid("nosuchapp://anything"));
        assertTrue(HeContext.isPackageInstalled("com.misarel.tsumtsum"));
        assertFalse(HeContext.isPackageInstalled("com.example.absent"));
        // isDirectory would be false for a path that was only computed, so getStoragePath must
        // create the named directory.
        assertTrue(new File(HeContext.getStoragePath("shots")).isDirectory());
    }
}
