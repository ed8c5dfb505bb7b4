/*
 * Robolectric tests that rebuild the app's start-up through GspTestSupport.freshEnvironment and
 * then check the BasicEnvironment it makes: its application and meta info, the dc agent's platform
 * fields, the game_start event the dc server receives, user and game state carried into later
 * events and storage, and the device ids read through the MSA helper. The event check polls the dc
 * server's event list over HTTP, so that server must be running; it keeps only events of this
 * environment's session uuid, which leaves out events from earlier tests.
 */
package com.misarel.gsp.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.bun.miitmdid.core.MdidSdkHelper;
import com.bun.miitmdid.supplier.IdSupplier;
import com.misarel.gsp.android.dc.GspDcAgent;
import com.misarel.gsp.android.dc.model.DcServerNode;
import com.misarel.gsp.android.exception.GspException;
import com.misarel.gsp.android.utils.UdidHelper;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The GSP environment and device ids. */
@RunWith(RobolectricTestRunner.class)
public class GspEnvironmentTest {

    @Test
    public void mainApplicationBuildsTheEnvironmentAndGameStartReachesTheServer() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // freshEnvironment clears BasicEnvironment.instance before rerunning
        // MainApplication.onCreate, so each test gets a newly built environment rather than the
        // one another test left.
        BasicEnvironment env = GspTestSupport.freshEnvironment();
        assertSame(app, env.getApplication());
        assertEquals(app.getPackageName(), env.getMetaInfo().getPackageName());
        assertNotNull(env.getMetaHive());
        GspDcAgent agent = env.getDcAgent();
        // No channel comment in the app's APK: platform and sub-platform are config.json's.
        assertEquals("misarel", agent.getPlatform());
        assertEquals("official", agent.getSubPlatform());

        // awaitEvents polls up to 75 times, 200 ms apart, and returns as soon as one matching
        // event is found. If none arrives, it returns an empty list after about 15 s, so the size
        // assert fails before get(0) is reached.
        List<JSONObject> starts = GspTestSupport.awaitEvents(env.getMetaInfo().getSessionUuid(), "game_start", 1);
        assertEquals(1, starts.size());
        assertEquals("tsumtsum-dev", starts.get(0).getString("_uniq_key"));
        assertEquals("misarel", starts.get(0).getString("platform"));
        assertEquals(env.getMetaInfo().getInstallKey(), starts.get(0).getString("install_key"));

        // Once start-up has built the environment, a direct create call must fail with
        // GspException.
        assertThrows(GspException.class, () -> BasicEnvironment.create(app, DcServerNode.CN, "k", "p", "s"));
    }

    @Test
    public void changedUserZoneServerAndLevelGoIntoTheNextEvent() throws Exception {
        BasicEnvironment env = GspTestSupport.freshEnvironment();
        // The two overloads reject a bad id with different exceptions: an empty id gives
        // GspException, and a null id with the two-argument form gives IllegalArgumentException.
        assertThrows(GspException.class, () -> env.changeGameUserId("", "z", "s", "n", "r", "role"));
        assertThrows(IllegalArgumentException.class, () -> env.changeGameUserId(null, "role"));

        // The zone and server changes below override z1 and s1, so the event must carry z2 and s2.
        // The server name "Server 1" set here stays.
        env.changeGameUserId("u42", "z1", "s1", "Server 1", "r9", "Hero");
        env.changeGameZoneId("z2");
        env.changeGameServerId("s2");
        env.changeUserLevel("17");
        final Map<String, String> sent = new HashMap<>();
        // The callback copies every param the agent sends, so the asserts see the fields the
        // environment added, not only the _ac_type put in by the test.
        env.getDcAgent().addDcCallback((acType, params) -> sent.putAll(params));
        Map<String, String> event = new HashMap<>();
        event.put("_ac_type", "role_new");
        assertEquals("success", env.getDcAgent().dc(event, null));
        assertEquals("u42", sent.get("_user_id"));
        assertEquals("z2", sent.get("keyword_partition"));
        assertEquals("s2", sent.get("keyword_server"));
        assertEquals("r9", sent.get("role_id"));
        assertEquals("17", sent.get("keyword_level"));
        assertEquals("Server 1", env.getMetaHive().getGameServerName());

        // The user id and level are kept on disk: a new process reads them back.
        GspMetaHive next = new GspMetaHive(env, "");
        assertEquals("u42", next.getGameUserIdInStorage());
        assertEquals("17", next.getGameLevelInStorage());
    }

    @Test
    public void deviceIdsComeFromTheMsaServiceAndMakeTheUdid() throws Exception {
        BasicEnvironment env = GspTestSupport.freshEnvironment();
        final IdSupplier[] device = new IdSupplier[1];
        // The supplier is read right after InitSdk returns. The listener must therefore run before
        // InitSdk returns, or device[0] is still null at the next line.
        MdidSdkHelper.InitSdk(env.getApplication(), true, (isSupport, supplier) -> device[0] = supplier);
        GspMetaInfo info = env.getMetaInfo();
        assertNotNull(device[0].getOAID());
        assertEquals(device[0].getOAID(), info.getDeviceOaid());
        assertEquals(device[0].getVAID(), info.getDeviceVaid());
        assertEquals(device[0].getAAID(), info.getDeviceAaid());

        String udid = UdidHelper.getUdid();
        assertTrue(udid != null && !udid.isEmpty());
        assertEquals(udid, info.getUdid());
    }
}
