/*
 * Signs a player in through the Xiaomi game SDK and remembers the account between runs. On
 * success, login saves the uid and session id under OPEN_ID and ACCESS_TOKEN before telling the
 * bridge. checkLogin goes back to the SDK only when such a saved OPEN_ID exists, so a player with
 * no saved login is reported as logged out without an SDK call. logout runs the SDK exit flow and
 * confirms on the GL thread. init must run first, since it sets the activity and callback that
 * login, checkLogin and logout use.
 */
package com.misarel.tsumtsum.platform;

import android.app.Activity;
import android.util.Log;

import com.xiaomi.gamecenter.sdk.MiCommplatform;
import com.xiaomi.gamecenter.sdk.OnExitListner;
import com.xiaomi.gamecenter.sdk.OnLoginProcessListener;
import com.xiaomi.gamecenter.sdk.entry.MiAccountInfo;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginPlatformForXiaomi extends LoginPlatform {
    Activity gameActivity;
    PlatformBridgeCallback callback;

    @Override
    public void init(Activity activity, PlatformBridgeCallback callback) {
        gameActivity = activity;
        this.callback = callback;
        // The SDK is told the user agreed before any login; checkLogin repeats this before its own
        // login call.
        MiCommplatform.getInstance().onUserAgreed(gameActivity);
    }

    @Override
    public void getUserInfo() {

    }

    @Override
    public void onDestroy() {

    }

    private String getLoginState(String openId, String accessToken) {
        JSONObject loginState = new JSONObject();
        try {
            loginState.put(OPEN_ID, openId);
            loginState.put(ACCESS_TOKEN, accessToken);
            // Unlike WeChat, Xiaomi logins report real-name support and an enabled real-name
            // interface. Returns null if building the JSON fails.
            loginState.put(IS_SUPPORT_REALNAME_KEY, true);
            loginState.put(IS_REALNAME_INTERFACE_ENABLED, true);
            return loginState.toString();
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public void checkLogin() {
        JSONObject localInfo = readTokens();
        // Only a saved record with OPEN_ID, as written by a successful login, leads to a new SDK
        // login; otherwise the check fails at once.
        if(localInfo == null || !localInfo.has(OPEN_ID)) {
            callback.onCheckLogin(false);
        } else {
            Log.i("<checkLogin> ", localInfo.toString());
            MiCommplatform.getInstance().onUserAgreed(gameActivity);
            MiCommplatform.getInstance().miLogin(gameActivity, new OnLoginProcessListener() {
                @Override
                public void finishLoginProcess(int code, MiAccountInfo userInfo) {
                    switch (code) {
                        case 0:
                            try {
                                JSONObject tokenInfo = new JSONObject();
                                tokenInfo.put(OPEN_ID, userInfo.getUid());
                                tokenInfo.put(ACCESS_TOKEN, userInfo.getSessionId());
                                // Tokens are saved before the bridge hears of success; if building
                                // them fails, the break leaves the switch, so no success is
                                // reported.
                                saveTokens(tokenInfo);
                            } catch(JSONException e) {
                                Log.e(platformName, e.toString());
                                callback.onCheckLogin(false);
                                break;
                            }
                            callback.onRefreshToken(getLoginState(userInfo.getUid(), userInfo.getSessionId()));
                            callback.onCheckLogin(true);
                            break;
                        // login already in progress: ignore
                        case -18006:
                            break;
                        default:
                            callback.onCheckLogin(false);
                            break;
                    }
                }
            });
        }

    }

    @Override
    public void refreshToken() {

    }

    @Override
    public void realname() {

    }

    @Override
    public void login() {
        Log.i("<misdk>","milogin start");
        MiCommplatform.getInstance().miLogin(gameActivity, new OnLoginProcessListener() {
            @Override
            public void finishLoginProcess(int code, MiAccountInfo userInfo) {
                switch (code) {
                    case 0:
                        try {
                            JSONObject tokenInfo = new JSONObject();
                            tokenInfo.put(OPEN_ID, userInfo.getUid());
                            tokenInfo.put(ACCESS_TOKEN, userInfo.getSessionId());
                            saveTokens(tokenInfo);
                        } catch (JSONException e) {
                            Log.e(platformName, e.toString());
                            callback.onLoginFail(BridgeCallbackCode.ERROR_JSON_OBJECT);
                            break;
                        }
                        callback.onLoginSuccess(getLoginState(userInfo.getUid(), userInfo.getSessionId()));
                        break;
                    // Code -12 is handled as the player backing out, not as a failure.
                    case -12:
                        callback.onLoginCancel();
                        break;
                    // login already in progress: ignore
                    case -18006:
                        break;
                    default:
                        callback.onLoginFail(BridgeCallbackCode.LOGIN_SDK_COMMON_ERROR);
                        break;
                }
            }
        });
    }

    @Override
    public void logout(final LogoutListener listener) {
        // onSetForced runs synchronously before the exit flow starts; onCancel is called on no
        // path here.
        listener.onSetForced();
        MiCommplatform.getInstance().miAppExit(gameActivity, new OnExitListner() {
            @Override
            public void onExit(int code) {
                // Only exit code 10001 confirms, and the confirmation is moved to the GL thread;
                // any other code gives the listener no further call.
                if (code == 10001) {
                    PlatformBridge.runOnGLThread(new Runnable() {
                        @Override
                        public void run() {
                            listener.onConfirm();
                        }
                    });
                }
            }
        });
    }

    @Override
    protected String getTokenFilePath() {
        // A separate file from the WeChat one, so each platform's saved tokens stay apart.
        return gameActivity.getFilesDir() + File.separator + "xiaomiToken";
    }

}
