/*
 * Exercises data collection from report to server. GspDcAgent checks each report against a schema
 * keyed by _ac_type, calls the registered callbacks and queues accepted events, which
 * GspTestSupport then waits to find on the server under the session uuid. Other tests cover schema
 * updates and rejection, the user_active report when a known user brings an activity back to the
 * front, and DataQueue keeping unsent entries for a new instance on the same files dir.
 */
package com.misarel.gsp.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;

import com.misarel.gsp.android.dc.DataQueue;
import com.misarel.gsp.android.dc.GspDcAgent;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/** Data collection, from GspDcAgent's reports through the schema and the queue to the server. */
@RunWith(RobolectricTestRunner.class)
public class GspDcAgentTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The _ac_type value picks the schema entry that the agent checks the whole report against.
     */
    private static Map<String, String> event(String acType) {
        Map<String, String> m = new HashMap<>();
        m.put("_ac_type", acType);
        return m;
    }

    @Test
    public void reportsAreCheckedQueuedAndPostedToTheServer() throws Exception {
        BasicEnvironment env = GspTestSupport.freshEnvironment();
        GspDcAgent agent = env.getDcAgent();
        String session = env.getMetaInfo().getSessionUuid();
        List<String> called = new ArrayList<>();
        agent.addDcCallback((acType, params) -> called.add(acType));

        // A random probe ties the server-side event found below to this run alone.
        String probe = UUID.randomUUID().toString();
        Map<String, String> extra = new HashMap<>();
        extra.put("probe", probe);
        assertEquals("success", agent.dc(event("user_load"), extra));
        agent.dcNotification("msg_arrival", "viral7", "cat3", "{\"k\":1}");
        agent.dcPollServicePulse();
        // The callbacks have already run by the time each call returns, in report order, and the
        // pulse report arrives as user_zombie.
        assertEquals(List.of("user_load", "msg_arrival", "user_zombie"), called);

        // The extra values are found inside the extractmap JSON string, not as top-level fields of
        // the event.
        JSONObject load = GspTestSupport.awaitEvents(session, "user_load", 1).get(0);
        assertEquals(probe, new JSONObject(load.getString("extractmap")).getString("probe"));
        JSONObject msg = GspTestSupport.awaitEvents(session, "msg_arrival", 1).get(0);
        assertEquals("viral7", msg.getString("viral_id"));
        assertEquals("{\"k\":1}", new JSONObject(msg.getString("extractmap")).getString("extras"));
        assertEquals("noti", GspTestSupport.awaitEvents(session, "user_zombie", 1).get(0).getString("category"));

        JSONObject params = new JSONObject(agent.getDCParams());
        assertEquals("official", params.getString("sub_platform"));
        assertEquals(env.getMetaInfo().getInstallKey(), params.getString("install_key"));
    }

    @Test
    public void schemaRejectsUnknownTypesAndMissingKeysWithoutQueueing() {
        GspDcAgent agent = GspTestSupport.freshEnvironment().getDcAgent();
        List<String> called = new ArrayList<>();
        agent.addDcCallback((acType, params) -> called.add(acType));
        try {
            // A rejected report returns an error that names the unknown type instead of "success",
            // and no callback runs for it, as the final list shows.
            assertTrue(agent.dc(event("no_such_type"), null).contains("no_such_type"));

            assertEquals("success", agent.updateSchemaContentString("{\"role_new\":[\"_ac_type\",\"vip\"]}"));
            // After the update, role_new requires vip, and the error returned names that missing
            // key.
            assertTrue(agent.dc(event("role_new"), null).contains("vip"));
            Map<String, String> extra = new HashMap<>();
            extra.put("vip", "3");
            assertEquals("success", agent.dc(event("role_new"), extra));
            // A broken schema is refused and the loaded one stays.
            assertNotEquals("success", agent.updateSchemaContentArray(new String[]{"{\"user_load\":[]}", "not json"}));
            // The refused array left the schema from the string update in place, and user_load is
            // unknown in that schema.
            assertTrue(agent.dc(event("user_load"), null).contains("user_load"));
            assertEquals("success", agent.updateSchemaContentArray(new String[]{"{\"user_load\":[]}", "{\"ad_click\":[]}"}));
            assertEquals("success", agent.dc(event("ad_click"), null));
            assertEquals(List.of("role_new", "ad_click"), called);
        } finally {
            // updateSchemaSdk restores the built-in schema inside finally, so a failed assertion
            // cannot leave the custom schema behind; role_new then passes without vip.
            assertEquals("success", agent.updateSchemaSdk());
        }
        assertEquals("success", agent.dc(event("role_new"), null));
    }

    @Test
    public void comingBackToTheFrontReportsUserActiveForAKnownUser() {
        BasicEnvironment env = GspTestSupport.freshEnvironment();
        List<Map<String, String>> sent = new ArrayList<>();
        env.getDcAgent().addDcCallback((acType, params) -> {
            if (acType.equals("user_active")) sent.add(params);
        });
        ActivityController<Activity> screen = Robolectric.buildActivity(Activity.class).setup();
        // Without a game user id, a trip to the background and back reports no user_active.
        screen.pause().stop();
        screen.restart().resume();
        assertEquals(0, sent.size());

        env.changeGameUserId("u8", "Hero");
        screen.pause().stop();
        // restart alone is enough for the report, which carries gofront 1 and the user id set by
        // changeGameUserId.
        screen.restart();
        assertEquals(1, sent.size());
        assertEquals("1", sent.get(0).get("gofront"));
        assertEquals("u8", sent.get(0).get("_user_id"));
    }

    @Test
    public void unsentEventsSurviveARestartOfTheQueue() throws Exception {
        final File dir = tmp.newFolder();
        // The wrapper gives the queue a temporary files dir that belongs to this test and is
        // shared by every DataQueue created here.
        Context ctx = new ContextWrapper(RuntimeEnvironment.getApplication()) {
            @Override
            public File getFilesDir() {
                return dir;
            }
        };
        DataQueue queue = new DataQueue(ctx);
        for (int i = 0; i < 25; i++) {
            queue.push("{\"n\":" + i + "}");
        }
        List<DataQueue.Entry> batch = queue.getSendData();
        // One batch takes some but not all of the 25 entries, so a remainder is left for the
        // restarted queue.
        assertTrue(batch.size() > 0 && batch.size() < 25);
        // Deleting at the last sent index drops the whole batch, and flushToFile writes out what
        // is left so that a new instance can load it.
        queue.delSendData(batch.get(batch.size() - 1).index);
        queue.flushToFile();

        DataQueue restarted = new DataQueue(ctx);
        List<String> left = new ArrayList<>();
        while (restarted.hasData()) {
            List<DataQueue.Entry> next = restarted.getSendData();
            for (DataQueue.Entry e : next) left.add(e.data);
            restarted.delSendData(next.get(next.size() - 1).index);
        }
        assertEquals(25 - batch.size(), left.size());
        // The first remaining entry is the one numbered batch.size and the last is 24, so the
        // order survives the restart.
        assertEquals("{\"n\":" + batch.size() + "}", left.get(0));
        assertEquals("{\"n\":24}", left.get(left.size() - 1));
        // Flushing after the queue is drained leaves nothing stored, so a third instance finds no
        // data.
        restarted.flushToFile();
        assertFalse(new DataQueue(ctx).hasData());
    }
}
