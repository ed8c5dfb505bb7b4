/*
 * Receives the results that login, account and pay platforms report back to the game, with pay
 * results carrying a string payload.
 */
package com.misarel.tsumtsum.platform;

public interface PlatformBridgeCallback {

    void onLoginSuccess(String loginData);

    void onLoginCancel();

    void onLoginFail(int retCode);

    void onRealnameCallback(String params);

    void onCheckLogin(boolean isLogin);

    void onGetUserInfo(String params);

    void onRefreshToken(String params);

    void onPaySuccess(String payParams);

    void onPayFail(String payParams);

    void onPayCancel(String payParams);
}
