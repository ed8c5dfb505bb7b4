/*
 * Robolectric tests that sign in through PlatformWrapper's static calls and read each outcome from
 * the messages GameRun captures on their way to Unity. WeChat answers by opening WXEntryActivity
 * with a response. QQ answers as the activity result of the intent the login started. Xiaomi
 * answers with no outside app. GameRun.take removes each message it returns, so a later take of
 * the same method needs a new message. Relaunching GameActivity within a test checks that a saved
 * token is read back.
 */
package com.misarel.tsumtsum.platform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.misarel.tsumtsum.GameActivity;
import com.misarel.tsumtsum.GameRun;
import com.misarel.tsumtsum.sdks.PlatformWrapper;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

/** Sign-in through PlatformWrapper for WeChat, QQ and Xiaomi, as the game calls it. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    /**
     * The rule swaps System.out before each test and restores it after, keeping the
     * UnitySendMessage lines that take and untaken read.
     */
    @Rule public GameRun game = new GameRun();

    /**
     * Builds an auth response with the given errCode and code, hands it to WXEntryActivity.onResp,
     * then idles the main looper so posted work runs before the next take.
     */
    private static void weChatAuth(int errCode, String code) {
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.errCode = errCode;
        resp.code = code;
        GameRun.weChatAnswers(resp);
    }

    /** The QQ app was started for requestCode and answers it with resultCode and result. */
    private static void qqAnswers(Activity activity, int requestCode, int resultCode, Intent result) {
        // Takes the oldest start-for-result the activity made and checks that it targets QQ with
        // the expected request code. It then feeds the result back to the activity as QQ's answer.
        // With no such start, started is null and the test fails.
        IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("com.tencent.mobileqq", started.intent.getPackage());
        assertEquals(requestCode, started.requestCode);
        shadowOf(activity).receiveResult(started.intent, resultCode, result);
    }

    /**
     * The nickname and figure URL are derived from openId, so getUserInfo can be checked against
     * them. expires_in is passed as a string extra.
     */
    private static Intent qqLogin(String openId, String token) {
        return new Intent().putExtra("openid", openId).putExtra("access_token", token).putExtra("expires_in", "7776000")
                .putExtra("nickname", "Tsum " + openId).putExtra("figureurl_qq_2", "http://q.example/" + openId + ".png");
    }

    @Test
    public void weChatAuthCodeIsVerifiedByTheServerAndSavedForCheckLogin() throws Exception {
        game.launch();
        PlatformWrapper.login("WX");
        assertEquals("WeChat is not installed", "1004", game.take("OnSdkLoginFailed"));

        // The nanoTime suffix makes the code, and so the derived openId, differ from run to run.
        String code = "code-" + System.nanoTime();
        weChatAuth(BaseResp.ErrCode.ERR_OK, code);
        JSONObject login = new JSONObject(game.take("OnSdkLoginSuccess"));
        // %064x keeps leading zeros, giving 64 hex digits of the SHA-256. The expected openId is
        // "o" followed by the first 27 of them, 28 characters in all.
        String sha = String.format("%064x", new BigInteger(1, MessageDigest.getInstance("SHA-256").digest(code.getBytes("UTF-8"))));
        assertEquals("o" + sha.substring(0, 27), login.getString("openId"));
        assertFalse(login.getBoolean("isSupportRealname"));

        // checkLogin must report the saved openId and token in OnSdkRefreshToken and "1" in
        // OnSdkCheckLogin. take does not enforce the order of the two messages.
        game.launch(); // a new start reads the saved token back
        PlatformWrapper.checkLogin("WX");
        JSONObject state = new JSONObject(game.take("OnSdkRefreshToken"));
        assertEquals(login.getString("openId"), state.getString("openId"));
        assertEquals(login.getString("accessToken"), state.getString("accessToken"));
        assertEquals("1", game.take("OnSdkCheckLogin"));
    }

    @Test
    public void weChatCancelDenialAndRefusedCodeDoNotSignIn() throws Exception {
        game.launch();
        weChatAuth(BaseResp.ErrCode.ERR_USER_CANCEL, null);
        // A cancelled auth sends OnSdkLoginCancel with an empty argument, while a denial fails
        // with 1000.
        assertEquals("", game.take("OnSdkLoginCancel"));
        weChatAuth(BaseResp.ErrCode.ERR_AUTH_DENIED, null);
        assertEquals("1000", game.take("OnSdkLoginFailed"));
        weChatAuth(BaseResp.ErrCode.ERR_OK, ""); // the server refuses an empty code
        assertEquals("1000", game.take("OnSdkLoginFailed"));
        // None of the three answers above may leave a saved token, so checkLogin must report "0".
        PlatformWrapper.checkLogin("WX");
        assertEquals("0", game.take("OnSdkCheckLogin"));
        PlatformWrapper.login("Weibo"); // no such login platform
        assertEquals("1000", game.take("OnSdkLoginFailed"));
    }

    @Test
    public void qqLoginComesBackAsTheActivityResultOfTheQQApp() throws Exception {
        // Registers QQ's package with Robolectric's package manager before launch, so the app
        // finds QQ installed.
        GameRun.install("com.tencent.mobileqq");
        GameActivity activity = game.launch();
        PlatformWrapper.login("QQ");
        // The login must have started QQ for result with request code 11101, and the answer
        // carries the sign-in extras.
        qqAnswers(activity, 11101, Activity.RESULT_OK, qqLogin("OPENID-A", "TOKEN-A"));
        JSONObject login = new JSONObject(game.take("OnSdkLoginSuccess"));
        assertEquals("OPENID-A", login.getString("openId"));
        assertEquals("TOKEN-A", login.getString("accessToken"));

        PlatformWrapper.checkLogin("QQ");
        assertEquals("TOKEN-A", new JSONObject(game.take("OnSdkRefreshToken")).getString("accessToken"));
        assertEquals("1", game.take("OnSdkCheckLogin"));
        PlatformWrapper.getUserInfo();
        JSONObject user = new JSONObject(game.take("OnSdkGetUserInfo"));
        assertEquals("Tsum OPENID-A", user.getString("nickName"));
        assertEquals("http://q.example/OPENID-A.png", user.getString("headUrl"));

        PlatformWrapper.refreshToken(); // the QQ app is asked again; the answer is a refresh, not a sign-in
        qqAnswers(activity, 11101, Activity.RESULT_OK, qqLogin("OPENID-A", "TOKEN-B"));
        assertEquals("TOKEN-B", new JSONObject(game.take("OnSdkRefreshToken")).getString("accessToken"));
        PlatformWrapper.realname("{}");
        List<String> steps = new ArrayList<>();
        // With no Unity looper set, logout only calls onConfirm, and neither realname nor logout
        // sends anything to Unity, so untaken must be empty.
        PlatformWrapper.logout(recorder(steps));
        assertEquals(Arrays.asList("confirm"), steps);
        assertEquals(new ArrayList<String>(), game.untaken());

        game.launch(); // a new start restores the saved token
        PlatformWrapper.checkLogin("QQ");
        assertEquals("TOKEN-B", new JSONObject(game.take("OnSdkRefreshToken")).getString("accessToken"));
        assertEquals("1", game.take("OnSdkCheckLogin"));
    }

    @Test
    public void qqCancelAndErrorAnswersDoNotSignIn() throws Exception {
        GameRun.install("com.tencent.mobileqq");
        GameActivity activity = game.launch();
        PlatformWrapper.checkLogin("QQ"); // no token yet
        assertEquals("0", game.take("OnSdkCheckLogin"));
        PlatformWrapper.login("QQ");
        qqAnswers(activity, 11101, Activity.RESULT_CANCELED, null);
        assertEquals("", game.take("OnSdkLoginCancel"));
        PlatformWrapper.login("QQ");
        // A RESULT_OK answer that carries an error extra still counts as a failure with 1000.
        qqAnswers(activity, 11101, Activity.RESULT_OK, new Intent().putExtra("error", 110405).putExtra("error_description", "denied"));
        assertEquals("1000", game.take("OnSdkLoginFailed"));
    }

    @Test
    public void xiaomiSignsInChecksWithANewSessionAndLogsOutOnTheGLThread() throws Exception {
        game.launch();
        PlatformWrapper.checkLogin("Xiaomi"); // never signed in on this install
        assertEquals("0", game.take("OnSdkCheckLogin"));
        // Xiaomi sign-in starts no outside app, and its success reports realname support.
        PlatformWrapper.login("Xiaomi");
        JSONObject login = new JSONObject(game.take("OnSdkLoginSuccess"));
        assertTrue(login.getBoolean("isSupportRealname"));
        PlatformWrapper.checkLogin("Xiaomi");
        JSONObject again = new JSONObject(game.take("OnSdkRefreshToken"));
        assertEquals(login.getString("openId"), again.getString("openId"));
        // Each checkLogin opens a new session: the openId stays the same but the token changes.
        assertNotEquals(login.getString("accessToken"), again.getString("accessToken"));
        assertEquals("1", game.take("OnSdkCheckLogin"));

        List<String> steps = new ArrayList<>();
        // With the main looper set as the Unity looper, logout calls onSetForced at once, and
        // onConfirm runs only when that looper is idled.
        PlatformWrapper.setUnityLooper(Looper.getMainLooper());
        try {
            PlatformWrapper.logout(recorder(steps));
            assertEquals(Arrays.asList("forced"), steps);
            GameRun.idle(); // the GL thread's turn
            assertEquals(Arrays.asList("forced", "confirm"), steps);
        } finally {
            // The looper is cleared in finally so later tests run logout without one, as the QQ
            // test expects.
            PlatformWrapper.setUnityLooper(null);
        }
    }

    /**
     * Records each LogoutListener callback by name in call order, so a test can assert which
     * callbacks ran and in what order.
     */
    private static LogoutListener recorder(List<String> steps) {
        return new LogoutListener() {
            @Override public void onConfirm() { steps.add("confirm"); }
            @Override public void onCancel() { steps.add("cancel"); }
            @Override public void onSetForced() { steps.add("forced"); }
        };
    }
}
