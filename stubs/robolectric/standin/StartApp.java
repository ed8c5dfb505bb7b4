// The start on the Robolectric host, standing in for a device: Android creates MainApplication from
// the manifest, then the launcher intent starts GameActivity. Run it with the stand-in server (README).
package standin;

import android.app.Application;

import com.misarel.android.ApplicationHelper;

import java.io.InputStream;
import java.net.URL;

import org.apache.commons.io.IOUtils;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        AndroidHost.start(AndroidHost.launcherIntent());
        for (int i = 0; i < 10; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(300);
        }
        Application app = RuntimeEnvironment.getApplication();
        String dcUrl = new JSONObject(ApplicationHelper.getAssetFileContent(app, "config.json")).getString("dc_url");
        try (InputStream in = new URL(dcUrl + "/events").openStream()) {
            System.out.println("data-collection server holds: " + IOUtils.toString(in, "UTF-8"));
        }
    }
}
