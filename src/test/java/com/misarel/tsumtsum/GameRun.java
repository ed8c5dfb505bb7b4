package com.misarel.tsumtsum;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.tencent.mm.opensdk.modelbase.BaseResp;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import standin.AndroidHost;

/** Test rule: starts GameActivity as the launcher does and reads the messages the app sends to Unity (printed to System.out). */
public class GameRun extends ExternalResource {
    private static final String PREFIX = "UnitySendMessage game_main.";
    private final ByteArrayOutputStream captured = new ByteArrayOutputStream();
    private final List<String> taken = new ArrayList<>();
    private PrintStream saved;

    @Override
    protected void before() {
        saved = System.out;
        final PrintStream original = saved;
        System.setOut(new PrintStream(new OutputStream() {
            @Override
            public void write(int b) {
                original.write(b);
                synchronized (captured) { captured.write(b); }
            }

            @Override
            public void write(byte[] b, int off, int len) {
                original.write(b, off, len);
                synchronized (captured) { captured.write(b, off, len); }
            }
        }, true));
    }

    @Override
    protected void after() {
        System.setOut(saved);
    }

    /** Launches GameActivity with the launcher intent; the app's classes stand for its split APKs. */
    public GameActivity launch() throws ClassNotFoundException {
        return (GameActivity) AndroidHost.start(AndroidHost.launcherIntent()).get();
    }

    public static void install(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    /** WeChat answers the app: WXEntryActivity is opened and gets the response. */
    public static void weChatAnswers(BaseResp resp) {
        Robolectric.buildActivity(WXEntryActivity.class, new Intent()).setup().get().onResp(resp);
        idle();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<String> messages() {
        List<String> all = new ArrayList<>();
        String text;
        synchronized (captured) { text = captured.toString(StandardCharsets.UTF_8); }
        for (String line : text.split("\n")) {
            if (line.startsWith(PREFIX)) all.add(line.substring(PREFIX.length()));
        }
        for (String t : taken) all.remove(t);
        return all;
    }

    /** The argument of the next message to Unity's method not yet taken, waiting up to 10 s for it. */
    public String take(String method) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            idle();
            for (String m : messages()) {
                if (m.startsWith(method + " ")) {
                    taken.add(m);
                    return m.substring(method.length() + 1);
                }
            }
            Thread.sleep(100);
        }
        fail("no " + method + " sent to Unity; sent: " + messages());
        return null;
    }

    /** The messages sent to Unity and not yet taken. */
    public List<String> untaken() {
        idle();
        return messages();
    }
}
