/*
 * Shares an image or a link card to QQ chat, or images to QQ Zone, through the Tencent SDK, using
 * the Tencent object that LoginPlatformForQQ exposes. init records this object as the static
 * instance and fetches that Tencent object, so it must run before either share method. Each share
 * stores the caller's callback, checks that QQ is installed and supports the share, builds a
 * Bundle from the content JSON and starts the SDK call on the UI thread. Results reach one shared
 * listener, which is passed both to the share call and, in onActivityResult, to the SDK.
 */
package com.misarel.tsumtsum.share;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.misarel.tsumtsum.platform.BasePlatform;
import com.misarel.tsumtsum.platform.BridgeCallbackCode;
import com.misarel.tsumtsum.platform.LoginPlatformForQQ;
import com.misarel.tsumtsum.platform.PlatformBridgeCallback;
import com.misarel.tsumtsum.util.CommonCallback;
import com.misarel.tsumtsum.util.CommonUtil;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.lang.reflect.Method;
import java.util.ArrayList;

import org.json.JSONObject;

public class SharePlatformForQQ extends BasePlatform {

    private static String TAG = "SharePlatformForQQ";

    /**
     * Set only by init; getInstance returns null before that.
     */
    private static SharePlatformForQQ _instance;

    public static SharePlatformForQQ getInstance() { return _instance; }

    private static void setInstance(SharePlatformForQQ instance) { _instance = instance; }

    private Tencent tencent;

    /**
     * Replaced by each share call, so if two shares overlap, the listener reports both outcomes to
     * the later caller.
     */
    private CommonCallback shareCallback;

    /**
     * Maps every SDK outcome to the stored callback with an empty string; errors and warnings both
     * count as failure.
     */
    private IUiListener shareListener = new IUiListener() {
        @Override
        public void onComplete(Object result) {
            Log.d(TAG,"分享成功");
            shareCallback.onSuccess("");
        }

        @Override
        public void onError(UiError e) {
            Log.d(TAG,"分享失败");
            shareCallback.onFail("");
        }

        @Override
        public void onCancel() {
            Log.d(TAG,"分享取消");
            shareCallback.onCancel("");
        }

        @Override
        public void onWarning(int warning) {
            Log.d(TAG,"分享失败 code = "+warning);
            shareCallback.onFail("");
        }
    };

    public void init(Activity activity, PlatformBridgeCallback bridgeCallback) {
        setInstance(this);
        tencent = LoginPlatformForQQ.getTencent();
    }

    public void shareToSession(String contentJson,CommonCallback callback) {
        shareCallback = callback;
        // QQ未安装
        if(!tencent.isQQInstalled(activity)) {
            // Pre-check failures pass the BridgeCallbackCode value as text, unlike the empty
            // string used for SDK results.
            shareCallback.onFail(String.valueOf(BridgeCallbackCode.SHARE_ERROR_NOT_QQ_INSTALL));
            return;
        }
        boolean isSupported = true;
        // The check is looked up by reflection and invoked as a static method. If the lookup or
        // the call throws, isSupported stays true and the share goes ahead.
        try {
            Method m = Tencent.class.getMethod("isSupportShareToQQ",Activity.class);
            if (m != null) {
                isSupported = (boolean) m.invoke(null,activity);
            }
        } catch (Exception e) {
        }
        // QQ版本过旧
        if(!isSupported) {
            shareCallback.onFail(String.valueOf(BridgeCallbackCode.SHARE_ERROR_NOT_SUPPORT_SHARE_TO_QQ));
            return;
        }
        // Reads shareStyle and imagePath every time, and reads descText, linkTitle and linkUrl
        // only for a link share.
        JSONObject jsonObj = CommonUtil.getJsonObject(contentJson);
        final String mode = CommonUtil.getJsonValue(jsonObj,"shareStyle");
        String imagePath = CommonUtil.getJsonValue(jsonObj,"imagePath");
        final Bundle params = new Bundle();
        // Any shareStyle other than "link" falls to the image-only branch.
        if(mode.equals("link")) {
            String descText = CommonUtil.getJsonValue(jsonObj,"descText");
            String linkTitle = CommonUtil.getJsonValue(jsonObj,"linkTitle");
            String linkUrl = CommonUtil.getJsonValue(jsonObj,"linkUrl");

            // 图文链接分享
            params.putInt("req_type", 1);
            params.putString("targetUrl",linkUrl);
            params.putString("title",linkTitle);
            params.putString("summary",descText);
        } else {
            // 纯图片分享
            params.putInt("req_type",5);
        }
        // The local image path is set for both styles, as the link card's picture or as the shared
        // image.
        params.putString("imageLocalUrl",imagePath);
        params.putInt("cflag",2);
        // The SDK call is posted to the activity's UI thread, so this method returns before the
        // share starts and the outcome arrives only through shareListener.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                tencent.shareToQQ(activity, params, shareListener);
            }
        });
    }

    public void shareToZone(String contentJson,CommonCallback callback) {
        shareCallback = callback;
        // QQ未安装
        if(!tencent.isQQInstalled(activity)) {
            shareCallback.onFail(String.valueOf(BridgeCallbackCode.SHARE_ERROR_NOT_QQ_INSTALL));
            return;
        }
        boolean isSupported = true;
        try {
            // This is the same reflective check as in shareToSession, here for Zone support; if it
            // throws, sharing goes ahead.
            Method m = Tencent.class.getMethod("isSupportPushToQZone", Activity.class);
            if(m != null) {
                isSupported = (boolean)m.invoke(null,activity);
            }
            // Logged only when the check ran without throwing.
            Log.i("pushToQZone","isSupported:"+isSupported);
        } catch (Exception e) {
        }
        if(!isSupported) {
            shareCallback.onFail(String.valueOf(BridgeCallbackCode.SHARE_ERROR_NOT_SUPPORT_PUSH_TO_QZONE));
            return;
        }
        JSONObject jsonObj = CommonUtil.getJsonObject(contentJson);
        final String imagePath = CommonUtil.getJsonValue(jsonObj,"imagePath");
        // Zone takes a list of images; here it holds the single imagePath.
        final ArrayList<String> imageUrls = new ArrayList<>();
        imageUrls.add(imagePath);
        final Bundle params = new Bundle();
        params.putInt("req_type", 3);
        params.putStringArrayList("imageUrl", imageUrls);
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                tencent.publishToQzone(activity, params, shareListener);
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The superclass handles every result first; only the two QQ share codes are then handed
        // to the SDK with the shared listener.
        super.onActivityResult(requestCode, resultCode, data);
        // QQ / QQ空间分享的请求码
        if (requestCode == 10103 || requestCode == 10104) {
            Tencent.onActivityResultData(requestCode, resultCode, data ,shareListener);
        }
    }

}
