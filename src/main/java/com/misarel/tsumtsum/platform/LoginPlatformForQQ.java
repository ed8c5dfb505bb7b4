/*
 * Wraps the Tencent QQ SDK for login. init creates one static Tencent instance with the QQ app id
 * and restores any token saved in the qqtoken file. login and refreshToken start the same SDK
 * login flow and differ only in the isLogin flag. That flag decides whether a finished login is
 * reported through onLoginSuccess or onRefreshToken. SDK results arrive through onActivityResult
 * into listeners built on BaseUiListener, which drops null and empty responses before calling
 * doComplete. checkLogin and getUserInfo query the SDK with the stored token and report through
 * the same bridge callback.
 */
package com.misarel.tsumtsum.platform;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.misarel.tsumtsum.util.CommonUtil;
import com.tencent.connect.UserInfo;
import com.tencent.connect.common.Constants;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginPlatformForQQ extends LoginPlatform {
    final String TOKEN_FILE_NAME = "qqtoken";
    private String SCOPE = "get_simple_userinfo";

    private String openId;
    private String accessToken;
    /**
     * Static, so getTencent returns the instance from the latest init, and each init replaces it.
     */
    private static Tencent mTencent;

    private boolean isLogin;

    public static Tencent getTencent() {
        return mTencent;
    }

    @Override
    public void init(Activity act,  PlatformBridgeCallback platformBridgeCallback) {
        platformName = "QQ";
        // Packages whose name ends with those suffixes get an instance with no provider
        // authorities and no permission flag; all others pass CommonUtil's authorities and mark
        // permission as granted.
        if (!act.getPackageName().endsWith("qihoo") && !act.getPackageName().endsWith("bilibili")) {
            String authorities = CommonUtil.getProviderAuthorities(act);
            mTencent = Tencent.createInstance(getQQAppId(), act, authorities);
            Tencent.setIsPermissionGranted(true);
        } else {
            // qihoo / bilibili packages: created without provider authorities
            mTencent = Tencent.createInstance(getQQAppId(), act);
        }
        // Restoring the saved token here lets checkLogin and getUserInfo work without a new login.
        checkToken();
    }

    @Override
    protected String getTokenFilePath() {
        // Resolves inside the app's private files directory, so it needs the activity that
        // initPlatform sets.
        return activity.getFilesDir() + File.separator + TOKEN_FILE_NAME;
    }

    private void checkToken() {
        JSONObject json = readTokens();
        if (json != null) {
            initOpenIdAndToken(json);
        }
    }

    @Override
    public void login() {
        // The flag records which entry started the flow; the shared loginListener reads it when
        // the flow completes.
        isLogin = true;
        mTencent.login(activity, SCOPE, loginListener);
    }

    @Override
    public void realname() {

    }

    @Override
    public void checkLogin(){
        mTencent.checkLogin(checkLoginListener);
    }

    @Override
    public void refreshToken() {
        isLogin = false;
        mTencent.login(activity, SCOPE, loginListener);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only login-related request codes are passed to the SDK; other activity results are
        // ignored here.
        if (requestCode == Constants.REQUEST_LOGIN
                || requestCode == Constants.REQUEST_APPBAR) {
            Tencent.onActivityResultData(requestCode, resultCode, data, loginListener);
        }

    }

    IUiListener loginListener = new BaseUiListener() {
        @Override
        protected void	doComplete(JSONObject values) {
            // The SDK response is applied to the Tencent instance and saved to the token file
            // before the reply is built, so the next init can restore it.
            initOpenIdAndToken(values);
            saveTokens(values);
            JSONObject loginJson = new JSONObject();
            try {
                loginJson.put(OPEN_ID, openId);
                loginJson.put(ACCESS_TOKEN, accessToken);
                //QQ没有平台助手sdk和防沉迷功能
                loginJson.put(IS_SUPPORT_REALNAME_KEY, false);
                loginJson.put(IS_REALNAME_INTERFACE_ENABLED, false);

            } catch (JSONException e) {
                Log.e("LoginJsonData", e.toString());
            }
            // login sets the flag to true and gets onLoginSuccess; refreshToken sets it to false
            // and gets onRefreshToken with the same JSON.
            if(isLogin){
                platformBridgeCallback.onLoginSuccess(loginJson.toString());
            }
            else {
                platformBridgeCallback.onRefreshToken(loginJson.toString());
            }

        }

        @Override
        public void onError(UiError e) {
            super.onError(e);
            // The base class logs the UiError details; the bridge gets only the generic code 1000.
            platformBridgeCallback.onLoginFail(BridgeCallbackCode.LOGIN_SDK_COMMON_ERROR);
        }

        @Override
        public void onCancel() {
            platformBridgeCallback.onLoginCancel();
        }
    };

    private class BaseUiListener implements IUiListener {

        @Override
        public void onComplete(Object response) {

            // A null or empty response is logged and dropped, so no bridge callback fires for it.
            if (null == response) {
                Log.e("qqlogin", "[QQListener] Response is null");
                return;
            }
            JSONObject jsonResponse = (JSONObject) response;
            if (null != jsonResponse && jsonResponse.length() == 0) {
                Log.e("qqlogin", "[QQListener] Response is empty");
                return;
            }
            doComplete(jsonResponse);
        }

        protected void doComplete(JSONObject values) {

        }

        @Override
        public void onError(UiError e) {
            Log.e("qqlogin", "onError:code:" + e.errorCode + ", msg:" + e.errorMessage + ", detail:" + e.errorDetail);
        }

        @Override
        public void onCancel() {

        }

        @Override
        public void onWarning(int warningCode) {
            Log.i("onWarning==", String.valueOf(warningCode));
        }
    }

    IUiListener checkLoginListener = new BaseUiListener() {
        @Override
        protected void	doComplete(JSONObject values) {
            Log.i("CheckLogin", values.toString());
            try {
                int ret = values.getInt("ret");
                String msg = values.getString("msg");
                // Only ret 0 together with msg "success" counts as logged in; a missing ret or msg
                // throws and is reported as false.
                if (ret == 0 && "success".equals(msg))
                {
                    // If building the JSON fails, the empty string is sent as refresh data.
                    String loginData = "";
                    try {
                        JSONObject loginJson = new JSONObject();
                        loginJson.put(OPEN_ID, openId);
                        loginJson.put(ACCESS_TOKEN, accessToken);
                        loginData = loginJson.toString();
                    } catch (JSONException ee) {
                        //ignore
                    }
                    // The refresh data carries the openId and token restored earlier, sent before
                    // onCheckLogin(true).
                    platformBridgeCallback.onRefreshToken(loginData);
                    platformBridgeCallback.onCheckLogin(true);
                }
                else
                {
                    platformBridgeCallback.onCheckLogin(false);
                }
            }
            catch (JSONException jsonException)
            {
                platformBridgeCallback.onCheckLogin(false);
            }
        }

        // An SDK error is only logged; the bridge gets no onCheckLogin result in that case.
        @Override
        public void onError(UiError e) {
            super.onError(e);
        }
    };


    public void	initOpenIdAndToken(JSONObject jsonObject) {
        try {
            // If a later key is missing, the JSONException skips the remaining steps: fields
            // already read keep their new values, but the Tencent instance is not updated.
            openId = jsonObject.getString("openid");
            accessToken = jsonObject.getString(Constants.PARAM_ACCESS_TOKEN);
            String expires = jsonObject.getString(Constants.PARAM_EXPIRES_IN);
            mTencent.setAccessToken(accessToken, expires);
            mTencent.setOpenId(openId);
        } catch(JSONException e) {
            Log.e("qqToken", "json failed");
        }
    }

    @Override
    public void getUserInfo() {
        final IUiListener userInfoListener = new IUiListener() {
            @Override
            public void onError(UiError e) {
                Log.i("userInfoError==", String.valueOf(e.errorCode));
            }

            @Override
            public void onComplete(Object response) {
                // Parsing and the bridge call run on a new thread, so onGetUserInfo arrives away
                // from the SDK's callback thread.
                new Thread() {
                    public void run() {
                        JSONObject jsonObject = (JSONObject) response;
                        try {
                            String nickName = jsonObject.getString("nickname");
                            String headUrl = jsonObject.getString("figureurl_qq_2");
                            // Writes into the shared userInfo, so repeated calls overwrite the
                            // same two keys, and the whole object, including fields added
                            // elsewhere, is sent.
                            addUserInfo(NICK_NAME, nickName);
                            addUserInfo(HEAD_URL, headUrl);
                            platformBridgeCallback.onGetUserInfo(userInfo.toString());
                        } catch (Exception e) {
                            Log.i("userInfoException==", e.toString());
                        }
                    }
                }.start();
            }

            @Override
            public void onCancel() {
                Log.i("userInfoCancel==", "");
            }

            @Override
            public void onWarning(int warningCode) {
                Log.i("onWarning==", String.valueOf(warningCode));
            }
        };
        // Uses the token that initOpenIdAndToken set on mTencent, from a restored file or a
        // completed login.
        UserInfo info = new UserInfo(activity, mTencent.getQQToken());
        info.getUserInfo(userInfoListener);
    }
}
