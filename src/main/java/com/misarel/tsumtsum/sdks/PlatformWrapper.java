/*
 * Static entry points that forward calls to a single PlatformBridge and turn the bridge's
 * callbacks into Unity messages. initPlatform must run first, because it creates the bridge that
 * every other method dereferences. Each callback event is sent to the Unity object "game_main"
 * under a method named after the event, always with a string argument.
 */
package com.misarel.tsumtsum.sdks;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.util.Log;

import com.misarel.tsumtsum.platform.LogoutListener;
import com.misarel.tsumtsum.platform.PlatformBridge;
import com.misarel.tsumtsum.platform.PlatformBridgeCallback;
import com.unity3d.player.UnityPlayer;

public class PlatformWrapper {
    /**
     * Null until initPlatform runs; a later call to initPlatform replaces it.
     */
    public static PlatformBridge bridge;

    public static void initSharePlatforms() {
        bridge.loadAllSharePlatforms();
    }
    
    public static void initPlatform(Activity activity) {
        // The callback is registered before init() is called, so it is already in place while the
        // bridge initialises.
        bridge = new PlatformBridge(activity);
        bridge.registerCallback(createBridgeCallback());
        bridge.init();
    }
    
    /**
     * Builds a new anonymous callback on each call. Each handler only forwards its argument,
     * turning non-string values into strings because UnitySendMessage takes a string.
     */
    static PlatformBridgeCallback createBridgeCallback() {
        return new PlatformBridgeCallback() {
            @Override
            public void onLoginSuccess(String loginData) {
                Log.i("login", "login success, loginData:" + loginData);
                UnityPlayer.UnitySendMessage("game_main", "OnSdkLoginSuccess", loginData);
            }

            @Override
            public void onLoginFail(int errorCode) {
                // The int code is sent as its decimal text; for example, -1 becomes "-1".
                UnityPlayer.UnitySendMessage("game_main", "OnSdkLoginFailed", String.valueOf(errorCode));
            }

            @Override
            public void onLoginCancel() {
                // No data comes with a cancel, so an empty string is sent.
                UnityPlayer.UnitySendMessage("game_main", "OnSdkLoginCancel", "");
            }

            @Override
            public void onCheckLogin(boolean isLogin) {
                // The flag is encoded as "1" for logged in and "0" otherwise.
                UnityPlayer.UnitySendMessage("game_main", "OnSdkCheckLogin", isLogin ? "1" : "0");
            }

            @Override
            public void onRefreshToken(String res) {
                UnityPlayer.UnitySendMessage("game_main", "OnSdkRefreshToken", res);
            }

            @Override
            public void onPaySuccess(String orderInfo) {
                // The string from the bridge goes to Unity unchanged.
                UnityPlayer.UnitySendMessage("game_main", "OnSdkPaySuccess", orderInfo);
            }

            @Override
            public void onPayFail(String res) {
                UnityPlayer.UnitySendMessage("game_main", "OnSdkPayFail", res);
            }

            @Override
            public void onPayCancel(String res) {
                UnityPlayer.UnitySendMessage("game_main", "OnSdkPayCancel", res);
            }

            @Override
            public void onRealnameCallback(String info) {
                UnityPlayer.UnitySendMessage("game_main", "OnSdkRealnameCallback", info);
            }

            @Override
            public void onGetUserInfo(String result) {
                UnityPlayer.UnitySendMessage("game_main", "OnSdkGetUserInfo", result);
            }
        };
    }

    public static void setUnityLooper(Looper looper) {
        bridge.setUnityLooper(looper);
    }

    public static void login(String platform) {
        bridge.login(platform);
    }

    public static void logout(LogoutListener listener) {
        bridge.logout(listener);
    }

    public static void checkLogin(String platform) {
        bridge.checkLogin(platform);
    }

    public static void refreshToken() {
        bridge.refreshToken();
    }

    public static void realname(String params) {
        bridge.realname(params);
    }

    public static void getUserInfo() {
        bridge.getUserInfo();
    }

    /**
     * Activity result, lifecycle and permission calls are forwarded as-is, so the hosting activity
     * must call these for the bridge to see them.
     */
    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        bridge.onActivityResult(requestCode, resultCode, data);
    }

    public static void onActivityPause() {
        bridge.onActivityPause();
    }

    public static void onActivityResume() {
        bridge.onActivityResume();
    }

    public static void onRequestPermissionResult(int requestCode, String[] permissions,
            int[] grantResults) {
        bridge.onRequestPermissionResult(requestCode, permissions, grantResults);
    }

    /**
     * Both arguments are passed on as given; the order string is not parsed here.
     */
    public static void pay(String payType, String orderInfoStr) {
        bridge.pay(payType, orderInfoStr);
    }

    public static void checkRepairPay(String payType) {
        bridge.checkRepairPay(payType);
    }

    public static void completePay(String payType, String orderInfoStr) {
        bridge.completePay(payType, orderInfoStr);
    }
    
    public static void changeServerUrl(String url) {
        bridge.changeServerUrl(url);
    }

    /**
     * Forwards to the bridge but leaves the static field set.
     */
    public static void onDestroy() {
        bridge.onDestroy();
    }
}
