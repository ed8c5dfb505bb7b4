/*
 * Robolectric tests that call each share platform's singleton with a link-share JSON and check the
 * intent it starts and the order of results reaching a recording CommonCallback. QQ and Weibo
 * answer as activity results fed back to GameActivity through Robolectric. WeChat answers through
 * WXEntryActivity via GameRun.weChatAnswers. Each test first shares while the target app is not
 * installed and expects a failure code first in the list. Where an intent is checked, the package
 * is installed only after that first attempt.
 */
package com.misarel.tsumtsum.share;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.misarel.tsumtsum.GameActivity;
import com.misarel.tsumtsum.GameRun;
import com.misarel.tsumtsum.util.CommonCallback;
import com.sina.weibo.sdk.share.WbShareHandler;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

/** Shares to QQ, Weibo and WeChat as the game starts them; each result reaches the game's CommonCallback. */
@RunWith(RobolectricTestRunner.class)
public class ShareTest {
    @Rule public GameRun game = new GameRun();

    /**
     * Outcomes are kept in arrival order as "success", "cancel" or "fail:" plus the code. JUnit
     * builds a new test instance for each test, so every test starts with an empty list.
     */
    private final List<String> results = new ArrayList<>();
    private final CommonCallback callback = new CommonCallback() {
        @Override public void onSuccess(String content) { results.add("success"); }
        @Override public void onCancel(String content) { results.add("cancel"); }
        @Override public void onFail(String errorcode) { results.add("fail:" + errorcode); }
    };

    /** A link share of a 400x300 picture saved in the app's files. */
    private static String linkShare(Activity activity) throws Exception {
        // Writes a 400x300 PNG to the activity's files dir. The Weibo test expects a 200x150
        // thumbnail made from it.
        File image = new File(activity.getFilesDir(), "share.png");
        try (FileOutputStream out = new FileOutputStream(image)) {
            Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return new JSONObject().put("shareStyle", "link").put("imagePath", image.getPath()).put("descText", "Play with me")
                .put("linkTitle", "TsumTsum").put("linkUrl", "https://example.com/invite").toString();
    }

    private static IntentForResult started(Activity activity, String packageName) {
        // Checks that the oldest pending start-for-result targets the given package and returns
        // it, so the test can read its extras and answer it.
        IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(packageName, started.intent.getPackage());
        return started;
    }

    @Test
    public void qqShareAndQzonePublishAnswerThroughTheActivityResult() throws Exception {
        GameActivity activity = game.launch();
        String content = linkShare(activity);
        SharePlatformForQQ.getInstance().shareToSession(content, callback); // QQ is not installed
        GameRun.install("com.tencent.mobileqq");
        SharePlatformForQQ.getInstance().shareToSession(content, callback);
        IntentForResult toQQ = started(activity, "com.tencent.mobileqq");
        // The session share must use request code 10103 and req_type 1, and carry the link as
        // targetUrl.
        assertEquals(10103, toQQ.requestCode);
        assertEquals(1, toQQ.intent.getIntExtra("req_type", 0));
        assertEquals("https://example.com/invite", toQQ.intent.getStringExtra("targetUrl"));
        // An OK result with ret 0 counts as success.
        shadowOf(activity).receiveResult(toQQ.intent, Activity.RESULT_OK, new Intent().putExtra("ret", 0));

        SharePlatformForQQ.getInstance().shareToZone(content, callback);
        IntentForResult toQzone = started(activity, "com.tencent.mobileqq");
        assertEquals(10104, toQzone.requestCode);
        // Qzone must get the saved image's path as a one-item list under imageUrl.
        assertEquals(Arrays.asList(new JSONObject(content).getString("imagePath")), toQzone.intent.getStringArrayListExtra("imageUrl"));
        shadowOf(activity).receiveResult(toQzone.intent, Activity.RESULT_CANCELED, null);
        // The expected order is the failure from the attempt without QQ, then the session success,
        // then the Qzone cancel.
        assertEquals(Arrays.asList("fail:9001", "success", "cancel"), results);
    }

    @Test
    public void weiboShareSendsTextAndThumbnailAndAnswersThroughTheWeiboResult() throws Exception {
        GameActivity activity = game.launch();
        String content = linkShare(activity);
        SharePlatformForWB.getInstance().shareToSession(content, callback); // Weibo is not installed
        GameRun.install("com.sina.weibo");
        SharePlatformForWB.getInstance().shareToSession(content, callback);
        IntentForResult toWeibo = started(activity, "com.sina.weibo");
        assertEquals("Play with me", toWeibo.intent.getStringExtra("text"));
        byte[] thumb = toWeibo.intent.getByteArrayExtra("web_thumb");
        Bitmap thumbnail = BitmapFactory.decodeByteArray(thumb, 0, thumb.length);
        // The thumbnail is half of 400x300 on each side, which keeps the 4:3 shape.
        assertEquals(Arrays.asList(200, 150), Arrays.asList(thumbnail.getWidth(), thumbnail.getHeight()));
        // The answer must echo the TRANSACTION extra of the started intent along with RESULT_OK.
        shadowOf(activity).receiveResult(toWeibo.intent, Activity.RESULT_OK, new Intent()
                .putExtra(WbShareHandler.RESULT_CODE, WbShareHandler.RESULT_OK)
                .putExtra(WbShareHandler.TRANSACTION, toWeibo.intent.getStringExtra(WbShareHandler.TRANSACTION)));
        assertEquals(Arrays.asList("fail:9006", "success"), results);
    }

    @Test
    public void weChatShareNeedsWeChatAndAnswersThroughWXEntryActivity() throws Exception {
        GameActivity activity = game.launch();
        String content = linkShare(activity);
        SharePlatformForWX.getInstance().shareToSession(content, callback); // WeChat is not installed
        // Moments also needs WeChat, so both attempts fail with 9004.
        SharePlatformForWX.getInstance().shareToMoments(content, callback);
        for (int errCode : new int[] {-6, BaseResp.ErrCode.ERR_USER_CANCEL, BaseResp.ErrCode.ERR_OK}) {
            SendMessageToWX.Resp resp = new SendMessageToWX.Resp();
            resp.errCode = errCode;
            GameRun.weChatAnswers(resp);
        }
        // The three answers map in order to fail:9005, cancel and success, after the two failures
        // from the missing WeChat.
        assertEquals(Arrays.asList("fail:9004", "fail:9004", "fail:9005", "cancel", "success"), results);
    }
}
