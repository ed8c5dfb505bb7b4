/*
 * Drives the launcher activity through its whole life under Robolectric. It checks that the
 * activity registers itself in HeContext, answers a login check and a deep-link intent through
 * messages captured by the GameRun rule, and unregisters again on destroy.
 */
package com.misarel.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.misarel.tsumtsum.GameRun;
import com.misarel.tsumtsum.sdks.PlatformWrapper;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import standin.AndroidHost;

@RunWith(RobolectricTestRunner.class)
public class GameActivityTest {
    /**
     * The rule records messages sent toward Unity, and take returns the payload sent under the
     * given method name.
     */
    @Rule public GameRun unity = new GameRun();

    @Test
    public void gameStartSetsEverythingGoingAndForwardsEvents() throws Exception {
        ActivityController<? extends Activity> game = AndroidHost.start(AndroidHost.launcherIntent());
        assertSame(game.get(), HeContext.getActivity());

        PlatformWrapper.checkLogin("Xiaomi");
        assertEquals("0", unity.take("OnSdkCheckLogin"));

        // newIntent hands the link to the activity that is already running, so this pull-up
        // message comes from that path and not from a fresh start.
        game.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("tsumtsum://open")));
        assertEquals("{\"scheme\":\"tsumtsum\",\"host\":\"open\"}", unity.take("OnSdkPullUp"));

        game.pause().stop().destroy();
        assertNull(HeContext.getActivity());
    }
}
