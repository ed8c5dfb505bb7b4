// Stand-in for the Android system's launcher on the Robolectric host: the app's split APKs are its
// compiled classes (listed by ShadowDexFile), and an intent starts the activity that the manifest
// resolves it to, as a tap on the icon or on a link does.
package standin;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

public final class AndroidHost {
    public static Intent launcherIntent() {
        Application app = RuntimeEnvironment.getApplication();
        return app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    }

    public static ActivityController<? extends Activity> start(Intent intent) throws ClassNotFoundException {
        Application app = RuntimeEnvironment.getApplication();
        app.getApplicationInfo().splitSourceDirs = new String[] {System.getProperty("app.classes")};
        ResolveInfo target = app.getPackageManager().resolveActivity(intent, 0);
        Class<? extends Activity> cls = Class.forName(target.activityInfo.name).asSubclass(Activity.class);
        return Robolectric.buildActivity(cls, intent).setup();
    }
}
