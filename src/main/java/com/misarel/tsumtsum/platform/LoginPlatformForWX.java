/*
 * Signs a player in through WeChat and keeps the resulting tokens across runs. init registers the
 * SDK and a broadcast receiver. login sends an auth request, and its answer comes back as a
 * broadcast. The receiver passes the auth code on for exchange, and getOpenIdOnSuccess stores
 * openId, accessToken, wxRefreshToken and an absolute expiry, both in fields and in the token
 * file. checkLogin reloads that file, trusts the stored tokens while they are unexpired, and
 * otherwise asks the WeChat refresh endpoint for new ones. init must run before login and
 * onDestroy, which use the api and receiver it creates.
 */
package com.misarel.tsumtsum.platform;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.util.Log;

import com.misarel.tsumtsum.util.OkHttpUtil;
import com.misarel.tsumtsum.util.OkHttpUtilCallback;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.File;

import org.json.JSONObject;

public class LoginPlatformForWX extends LoginPlatform {
  /**
   * Static, so getWXAPI can hand the registered instance to code that holds no reference to this
   * object; a later init replaces it.
   */
  private static IWXAPI api;
  public static String APP_ID;
  /**
   * Action of the broadcast that carries WeChat's answer; ResponseReceiver is registered only for
   * this action.
   */
  public static String loginRespIntentKey = "wx_login_resp_key";
  private String SCOPE = "snsapi_userinfo";
  private String STATE = "tsumtsum_wx_test";
  private ResponseReceiver receiver;
  private String openId;
  private String accessToken;
  private String wxRefreshToken;
  /**
   * Absolute expiry of accessToken in epoch seconds, not milliseconds; zero means no expiry is
   * known, which checkLogin treats as expired.
   */
  private long expireTime = 0;
  final String TOKEN_FILE_NAME = "wxtoken";

  @Override
  public void init(Activity activity, PlatformBridgeCallback callback) {
    platformName = "WX";
    APP_ID = getWXAppId();
    api = WXAPIFactory.createWXAPI(activity, APP_ID, false);
    api.registerApp(APP_ID);
    receiver = new ResponseReceiver();
    IntentFilter filter = new IntentFilter(loginRespIntentKey);
    // From Android 13 on, the receiver is registered as not exported, so only broadcasts sent from
    // inside this app can deliver the login answer.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      activity.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
    } else {
      activity.registerReceiver(receiver, filter);
    }
  }

  public static IWXAPI getWXAPI() {
    return api;
  }

  @Override
  public void login() {
    // When WeChat is missing, the failure is reported at once; otherwise the outcome arrives later
    // through ResponseReceiver, not from this method.
    if (!api.isWXAppInstalled()) {
      platformBridgeCallback.onLoginFail(BridgeCallbackCode.WECHAT_NOT_INSTALL);
    } else {
      SendAuth.Req req = new SendAuth.Req();
      req.scope = SCOPE;
      req.state = STATE;
      api.sendReq(req);
    }
  }

  @Override
  public void checkLogin() {
    // checkToken reloads the saved tokens into the fields first, so the tests below see the file's
    // values whenever it can be read.
    String loginState = checkToken();
    // expireTime is in seconds, so it is scaled to milliseconds. With expires_in 7200 saved at
    // second 1,000,000, expireTime is 1,007,200, and the token counts as valid while
    // currentTimeMillis is below 1,007,200,000.
    if (System.currentTimeMillis() < expireTime * 1000) {
      platformBridgeCallback.onRefreshToken(loginState);
      platformBridgeCallback.onCheckLogin(true);
    } else if (openId == null) {
      platformBridgeCallback.onCheckLogin(false);
    } else {
      doRefreshToken(new OkHttpUtilCallback() {
        @Override
        public void onFail(int errcode) {
          platformBridgeCallback.onCheckLogin(false);
        }

        @Override
        public void onSuccess(JSONObject response) {
          String loginState = onRefreshTokenSuccess(response);
          platformBridgeCallback.onRefreshToken(loginState);
          platformBridgeCallback.onCheckLogin(true);
          saveTokens(response);
        }
      });
    }
  }

  @Override
  public void refreshToken() {
    doRefreshToken(new OkHttpUtilCallback() {
      @Override
      public void onFail(int errcode) {
        // A failed refresh is only logged; the bridge gets no callback on this path.
        Log.e("WXRefreshToken", "Refresh Failed, errcode = " + errcode);
      }

      @Override
      public void onSuccess(JSONObject response) {
        String loginState = onRefreshTokenSuccess(response);
        platformBridgeCallback.onRefreshToken(loginState);
        saveTokens(response);
      }
    });
  }

  @Override
  public void getUserInfo() {
    // Uses the accessToken and openId from the last login, check or refresh; they are concatenated
    // into the query as they stand.
    String url = "https://api.weixin.qq.com/sns/userinfo" +
        "?access_token=" + accessToken +
        "&openid=" + openId;
    OkHttpUtil.call(url, new OkHttpUtilCallback() {
      @Override
      public void onSuccess(JSONObject response) {
        try {
          String nickName = response.getString("nickname");
          String headUrl = response.getString("headimgurl");

          addUserInfo(NICK_NAME, nickName);
          addUserInfo(HEAD_URL, headUrl);

          // The bridge is told only when both fields parse; a missing field or a failed request is
          // just logged.
          platformBridgeCallback.onGetUserInfo(userInfo.toString());
        } catch (Exception e) {
          Log.i("userInfoException==", e.toString());
        }
      }

      @Override
      public void onFail(int errcode) {
        Log.i("userInfoException==",String.valueOf(errcode));
      }
    });
  }

  /**
   * Takes the refresh answer into the fields and returns openId and accessToken as a JSON string.
   * On any parse error it returns an empty string, which callers still pass on as the login state.
   * wxRefreshToken is not read from the answer here.
   */
  private String onRefreshTokenSuccess(JSONObject response) {
    try {
      openId = response.getString("openid");
      accessToken = response.getString("access_token");
      int expireIn = response.getInt("expires_in");
      expireTime = System.currentTimeMillis() / 1000 + expireIn;
      // The computed absolute expiry is written into the response, so the saved file carries it
      // and checkToken can read it back as expire_time.
      response.put("expire_time", expireTime);
      saveTokens(response);

      JSONObject loginState = new JSONObject();
      loginState.put(OPEN_ID, openId);
      loginState.put(ACCESS_TOKEN, accessToken);
      return loginState.toString();
    } catch (Exception e) {
      return "";
    }
  }

  /**
   * Builds a GET query from APP_ID and the stored wxRefreshToken; the caller's callback receives
   * the result unchanged.
   */
  private void doRefreshToken(OkHttpUtilCallback httpUtilCallback) {
    String param = "?appid=" + APP_ID +
        "&grant_type=refresh_token" +
        "&refresh_token=" + wxRefreshToken;
    String url = "https://api.weixin.qq.com/sns/oauth2/refresh_token" + param;
    OkHttpUtil.call(url, httpUtilCallback);
  }

  @Override
  protected String getTokenFilePath() {
    return activity.getFilesDir() + File.separator + TOKEN_FILE_NAME;
  }

  /**
   * Returns openId and accessToken as a JSON string when all four fields parse, the raw saved JSON
   * when one is missing, and an empty string when there is no saved data. Fields read before a
   * missing key stay set.
   */
  private String checkToken() {
    JSONObject tokens = readTokens();
    if (tokens != null) {
      try {
        openId = tokens.getString("openid");
        accessToken = tokens.getString("access_token");
        expireTime = tokens.getLong("expire_time");
        wxRefreshToken = tokens.getString("refresh_token");

        JSONObject loginState = new JSONObject();
        loginState.put(OPEN_ID, openId);
        loginState.put(ACCESS_TOKEN, accessToken);
        return loginState.toString();
      } catch (Exception e) {
        return tokens.toString();
      }
    }
    return "";
  }

  @Override
  protected String getOpenIdUrl() {
    // The URL ends with an empty token parameter, so the value to verify must be appended directly
    // to it.
    return PlatformBridge.serverUrl + "/platformTokenVerify?pf=weixin&channel=" + PlatformBridge.channelName + "&token=";
  }

  @Override
  protected void getOpenIdOnSuccess(JSONObject response) {
    try {
      Log.i("WXGetToken", response.toString());
      openId = response.getString("openid");
      accessToken = response.getString("access_token");
      wxRefreshToken = response.getString("refresh_token");
      int expireIn = response.getInt("expires_in");
      expireTime = System.currentTimeMillis() / 1000 + expireIn;
      // As in the refresh path, the absolute expiry is stored with the tokens, so a later
      // checkLogin can judge them without a network call.
      response.put("expire_time", expireTime);

      JSONObject loginState = new JSONObject();
      loginState.put(OPEN_ID, openId);
      loginState.put(ACCESS_TOKEN, accessToken);
      // WeChat logins report no real-name support.
      loginState.put(IS_SUPPORT_REALNAME_KEY, false);

      saveTokens(response);
      platformBridgeCallback.onLoginSuccess(loginState.toString());

    } catch (Exception e) {
      Log.e("WXGetToken", "WX get token, parse json failed: " + e.getMessage());
      platformBridgeCallback.onLoginFail(BridgeCallbackCode.LOGIN_SDK_COMMON_ERROR);
    }
  }

  @Override
  protected void getOpenIdOnFail(int errcode) {
    Log.e("WXGetToken", "WX get token failed, errcode: " + errcode);
    platformBridgeCallback.onLoginFail(BridgeCallbackCode.LOGIN_SDK_COMMON_ERROR);
  }

  @Override
  public void onDestroy() {
    // Undoes what init registered; it expects init to have run, since api and receiver are set
    // only there.
    api.unregisterApp();
    activity.unregisterReceiver(receiver);
  }

  private class ResponseReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      // Missing extras default to type 0 and result 1, so an intent without a result is handled as
      // a failure.
      int type = intent.getIntExtra("type", 0);
      int ret = intent.getIntExtra("result", 1);
      Log.i("WXEntryResp", "On Response Receiver: " + ret + " type:" + type);

      // Results other than 0, 1 and 2 fall through with no callback.
      switch (ret) {
        case 0:
          // Only an auth answer carries an auth code to exchange for tokens.
          if (type == ConstantsAPI.COMMAND_SENDAUTH) {
            String code = intent.getStringExtra("code");
            Log.i("WXEntryResp", "code:" + code);
            getOpenIdByToken(code);
          }
          break;
        case 1:
          platformBridgeCallback.onLoginFail(BridgeCallbackCode.LOGIN_SDK_COMMON_ERROR);
          break;
        case 2:
          platformBridgeCallback.onLoginCancel();
          break;
      }
    }
  }

  @Override
  public void realname() {

  }
}
