package com.misarel.gsp.android;

import com.misarel.android.MainApplication;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/** Shared by the GSP tests: a fresh environment for this test's Application, and the dc server's events. */
final class GspTestSupport {
    static final String EVENTS_URL = "http://localhost:8765/dc/events";

    /** Forgets the environment an earlier test left and lets MainApplication build one, as at a process start. */
    static BasicEnvironment freshEnvironment() {
        BasicEnvironment.instance = null;
        ((MainApplication) RuntimeEnvironment.getApplication()).onCreate();
        return BasicEnvironment.getInstance();
    }

    /** The events of this session that the dc server got, waiting up to 15 s until at least `count` of them match `acType`. */
    static List<JSONObject> awaitEvents(String session, String acType, int count) throws Exception {
        List<JSONObject> found = new ArrayList<>();
        for (int i = 0; i < 75 && found.size() < count; i++) {
            Thread.sleep(200);
            HttpURLConnection conn = (HttpURLConnection) new URL(EVENTS_URL).openConnection();
            JSONArray all;
            try (InputStream in = conn.getInputStream()) {
                all = new JSONArray(IOUtils.toString(in, "UTF-8"));
            }
            found.clear();
            for (int j = 0; j < all.length(); j++) {
                JSONObject e = all.getJSONObject(j);
                if (session.equals(e.optString("dcsession_id")) && acType.equals(e.optString("_ac_type"))) {
                    found.add(e);
                }
            }
        }
        return found;
    }
}
