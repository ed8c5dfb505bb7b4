// Stand-in for the QQ open SDK's entry class (com.tencent.tauth.Tencent). Login and shares start
// the QQ app (package com.tencent.mobileqq) for a result; the result intent the QQ app sends back
// is turned into the listener's answer by onActivityResultData. The token set by setAccessToken /
// setOpenId decides what checkLogin answers.
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.tencent.connect.auth.QQToken;
import com.tencent.connect.common.Constants;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class Tencent {
    static final String QQ_PACKAGE = "com.tencent.mobileqq";
    static final String ACTION_LOGIN = "com.tencent.mobileqq.action.LOGIN";
    static final String ACTION_SHARE_TO_QQ = "com.tencent.mobileqq.action.SHARE_TO_QQ";
    static final String ACTION_PUBLISH_TO_QZONE = "com.tencent.mobileqq.action.PUBLISH_TO_QZONE";
    static final int REQUEST_SHARE_TO_QQ = 10103;
    static final int REQUEST_PUBLISH_TO_QZONE = 10104;

    private static boolean permissionGranted;
    /** Login results the QQ app returned, by open id; UserInfo answers from them. */
    private static final Map<String, JSONObject> loginResults = new ConcurrentHashMap<>();

    private final QQToken token;
    private final String authorities;

    private Tencent(String appId, String authorities) {
        this.token = new QQToken(appId);
        this.authorities = authorities;
    }

    public static Tencent createInstance(String appId, Context context) {
        return new Tencent(appId, null);
    }

    public static Tencent createInstance(String appId, Context context, String authorities) {
        return new Tencent(appId, authorities);
    }

    public static void setIsPermissionGranted(boolean granted) {
        permissionGranted = granted;
    }

    public QQToken getQQToken() {
        return token;
    }

    public void setAccessToken(String accessToken, String expiresIn) {
        token.setAccessToken(accessToken, expiresIn);
    }

    public void setOpenId(String openId) {
        token.setOpenId(openId);
    }

    public boolean isQQInstalled(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(QQ_PACKAGE, 0) != null;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /** Asks the QQ app to authorise this app; the answer comes back through onActivityResultData. */
    public int login(Activity activity, String scope, IUiListener listener) {
        Bundle params = new Bundle();
        params.putString("scope", scope);
        return startQQ(activity, ACTION_LOGIN, params, Constants.REQUEST_LOGIN, listener);
    }

    /** Answers {"ret":0,"msg":"success"} while an unexpired token is held, else a non-zero ret. */
    public void checkLogin(IUiListener listener) {
        JSONObject answer = new JSONObject();
        try {
            if (token.isSessionValid()) {
                answer.put("ret", 0);
                answer.put("msg", "success");
            } else {
                answer.put("ret", -1);
                answer.put("msg", "no valid token");
            }
        } catch (JSONException e) {
            listener.onError(new UiError(-4, e.getMessage(), null));
            return;
        }
        listener.onComplete(answer);
    }

    public void shareToQQ(Activity activity, Bundle params, IUiListener listener) {
        startQQ(activity, ACTION_SHARE_TO_QQ, params, REQUEST_SHARE_TO_QQ, listener);
    }

    public void publishToQzone(Activity activity, Bundle params, IUiListener listener) {
        startQQ(activity, ACTION_PUBLISH_TO_QZONE, params, REQUEST_PUBLISH_TO_QZONE, listener);
    }

    private int startQQ(Activity activity, String action, Bundle params, int requestCode, IUiListener listener) {
        if (!isQQInstalled(activity)) {
            listener.onError(new UiError(-1, "QQ is not installed", QQ_PACKAGE));
            return -1;
        }
        Intent intent = new Intent(action).setPackage(QQ_PACKAGE);
        intent.putExtras(params);
        intent.putExtra("app_id", token.getAppId());
        intent.putExtra("app_package", activity.getPackageName());
        intent.putExtra("file_provider", authorities);
        intent.putExtra("permission_granted", permissionGranted);
        activity.startActivityForResult(intent, requestCode);
        return 0;
    }

    /**
     * Turns the QQ app's answer to a login or share request into the listener's call: onCancel for
     * RESULT_CANCELED, onError when the intent is missing or carries a non-zero "error", otherwise
     * onComplete with a JSONObject of the intent's extras. Other request codes are not handled.
     */
    public static boolean onActivityResultData(int requestCode, int resultCode, Intent data, IUiListener listener) {
        boolean isLogin = requestCode == Constants.REQUEST_LOGIN || requestCode == Constants.REQUEST_APPBAR;
        if (!isLogin && requestCode != REQUEST_SHARE_TO_QQ && requestCode != REQUEST_PUBLISH_TO_QZONE) {
            return false;
        }
        if (resultCode == Activity.RESULT_CANCELED) {
            listener.onCancel();
            return true;
        }
        if (data == null) {
            listener.onError(new UiError(-6, "no answer from QQ", null));
            return true;
        }
        int error = data.getIntExtra("error", 0);
        if (error != 0) {
            listener.onError(new UiError(error, data.getStringExtra("error_description"), data.getStringExtra("error_detail")));
            return true;
        }
        JSONObject values = new JSONObject();
        Bundle extras = data.getExtras();
        try {
            if (extras != null) {
                for (String key : extras.keySet()) {
                    values.put(key, JSONObject.wrap(extras.get(key)));
                }
            }
            if (isLogin && values.has("openid")) {
                loginResults.put(values.getString("openid"), new JSONObject(values.toString()));
            }
        } catch (JSONException e) {
            listener.onError(new UiError(-4, e.getMessage(), null));
            return true;
        }
        listener.onComplete(values);
        return true;
    }

    /** The login result the QQ app returned for openId, or null; used by UserInfo. */
    public static JSONObject loginResultOf(String openId) {
        return openId == null ? null : loginResults.get(openId);
    }
}
