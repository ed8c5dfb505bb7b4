// Stand-in for the QQ open SDK's user info request (com.tencent.connect.UserInfo). It answers with
// the profile (nickname, figureurl_qq_2) that the QQ app's login result carried for the token's
// open id, and with onError when the token is not valid or no such login result was seen.
package com.tencent.connect;

import android.content.Context;

import com.tencent.connect.auth.QQToken;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import org.json.JSONException;
import org.json.JSONObject;

public class UserInfo {
    private final QQToken token;

    public UserInfo(Context context, QQToken token) {
        this.token = token;
    }

    public void getUserInfo(IUiListener listener) {
        if (token == null || !token.isSessionValid()) {
            listener.onError(new UiError(100030, "token is not valid", null));
            return;
        }
        JSONObject login = Tencent.loginResultOf(token.getOpenId());
        if (login == null || !login.has("nickname")) {
            listener.onError(new UiError(100031, "no user info for " + token.getOpenId(), null));
            return;
        }
        try {
            JSONObject info = new JSONObject();
            info.put("ret", 0);
            info.put("msg", "");
            info.put("nickname", login.optString("nickname"));
            info.put("figureurl_qq_2", login.optString("figureurl_qq_2"));
            listener.onComplete(info);
        } catch (JSONException e) {
            listener.onError(new UiError(-4, e.getMessage(), null));
        }
    }
}
