package com.misarel.android;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.misarel.tsumtsum.sdks.PlatformWrapper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import standin.AndroidHost;

@RunWith(RobolectricTestRunner.class)
public class GameActivityTest {
    @Test
    public void gameStartSetsEverythingGoingAndForwardsEvents() throws Exception {
        try (UnityMessages unity = new UnityMessages()) {
            ActivityController<? extends Activity> game = AndroidHost.start(AndroidHost.launcherIntent());
            assertSame(game.get(), HeContext.getActivity());

            PlatformWrapper.checkLogin("Xiaomi");
            assertTrue(unity.text().contains("game_main.OnSdkCheckLogin 0"));

            game.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("tsumtsum://open")));
            assertTrue(unity.text().contains("game_main.OnSdkPullUp {\"scheme\":\"tsumtsum\",\"host\":\"open\"}"));

            game.pause().stop().destroy();
            assertNull(HeContext.getActivity());
        }
    }
}
