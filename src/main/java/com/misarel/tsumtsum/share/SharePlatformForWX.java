/*
 * Shares an image, or a web link with an image thumbnail, to a WeChat chat or the timeline through
 * the Tencent open SDK, and reports outcomes through a CommonCallback. init must run before any
 * share: it publishes the singleton, stores the activity that getApi and the UI-thread posting
 * use, and takes the login module's API object as the cached one. Each share call stores its
 * callback in one field that handleShareResp also reads, so a newer share replaces the callback of
 * an older one. Both share paths decode the image, scale a thumbnail, shrink it with
 * bmpToByteArray, and post sendReq to the UI thread.
 */
package com.misarel.tsumtsum.share;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.misarel.tsumtsum.platform.BasePlatform;
import com.misarel.tsumtsum.platform.BridgeCallbackCode;
import com.misarel.tsumtsum.platform.LoginPlatformForWX;
import com.misarel.tsumtsum.platform.PlatformBridgeCallback;
import com.misarel.tsumtsum.util.CommonCallback;
import com.misarel.tsumtsum.util.CommonUtil;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.ByteArrayOutputStream;

import org.json.JSONObject;

public class SharePlatformForWX extends BasePlatform {
    /**
     * Longest side of the thumbnail in pixels; the other side is scaled to keep the aspect ratio.
     */
    private static final int THUMB_SIZE = 200;
    /**
     * Byte budget (32 KB) that bmpToByteArray tries to get the JPEG thumbnail under.
     */
    private static final int IMAGE_SIZE = 32768;
    private static SharePlatformForWX _instance;
    private IWXAPI _api;
    /**
     * Callback of the most recent share call; handleShareResp and the failed-send path report
     * through it.
     */
    private CommonCallback shareCallback;
    private static String TAG = "SharePlatformForWX";

    public static SharePlatformForWX getInstance() {
        return _instance;
    }

    private static void setInstance(SharePlatformForWX instance) {
        _instance = instance;
    }

    /**
     * An empty or null id returns the API cached by init if there is one; otherwise, including a
     * non-empty id, a fresh API is created and registered but not stored in _api.
     */
    public IWXAPI getApi(String appid) {
        if (appid == null || appid.isEmpty()) {
            if (_api != null) {
                return _api;
            }
        }
        IWXAPI api = WXAPIFactory.createWXAPI(activity, appid, false);
        api.registerApp(appid);
        return api;
    }

    @Override
    public void init(Activity activity, PlatformBridgeCallback callback) {
        setInstance(this);
        this.activity = activity;
        // getApi falls back to this instance when the share JSON carries no app id.
        this._api = LoginPlatformForWX.getWXAPI();
    }

    public void shareToSession(String contentJson, CommonCallback callback) {
        this.shareCallback = callback;
        final JSONObject jsonObject = CommonUtil.getJsonObject(contentJson);
        // getJsonValue yields "" for a missing key, so a share without shareStyle takes the image
        // branch below.
        String shareStyle = CommonUtil.getJsonValue(jsonObject, "shareStyle");
        String imagePath = CommonUtil.getJsonValue(jsonObject, "imagePath");
        final IWXAPI api = getApi(CommonUtil.getJsonValue(jsonObject, "wxAppId"));
        // callback must not be null, because the not-installed case calls it directly. The code 9004
        // means WeChat is not installed.
        if (!api.isWXAppInstalled()) {
            shareCallback.onFail(String.valueOf(BridgeCallbackCode.SHARE_ERROR_NOT_WX_INSTALL));
            return;
        }
        // The image is decoded for link shares too, because it always supplies the thumbnail.
        Bitmap image = BitmapFactory.decodeFile(imagePath);
        WXMediaMessage mediaMessage = null;
        String transactionName = "img";
        if (shareStyle.equals("link")) {
            String descText = CommonUtil.getJsonValue(jsonObject, "descText");
            String linkTitle = CommonUtil.getJsonValue(jsonObject, "linkTitle");
            String linkUrl = CommonUtil.getJsonValue(jsonObject, "linkUrl");
            WXWebpageObject mediaObject = new WXWebpageObject();
            mediaObject.webpageUrl = linkUrl;

            mediaMessage = new WXMediaMessage(mediaObject);
            mediaMessage.title = linkTitle;
            mediaMessage.description = descText;
            transactionName = "webpage";
        } else {
            WXImageObject mediaObject = new WXImageObject(image);
            mediaMessage = new WXMediaMessage();
            mediaMessage.mediaObject = mediaObject;
            transactionName = "img";
        }//缩略图

        int imageWidth = image.getWidth();
        int imageHeight = image.getHeight();
        int thumbWidth = THUMB_SIZE;
        int thumbHeight = THUMB_SIZE;

        // Integer math with the multiply first: a 1000x500 image gives 200x100, a 300x600 one
        // gives 100x200, and a square one goes to the else branch and stays 200x200.
        if (imageWidth > imageHeight) {
            thumbHeight = THUMB_SIZE * imageHeight / imageWidth;
        } else {
            thumbWidth = THUMB_SIZE * imageWidth / imageHeight;
        }
        Bitmap thumbBmp = Bitmap.createScaledBitmap(image, thumbWidth, thumbHeight, true);
        // This must come after createScaledBitmap, which reads the source. At the thumbnail's own
        // size the source itself comes back, and bmpToByteArray recycles it after compressing.
        if (thumbBmp != image) image.recycle();

        mediaMessage.thumbData = bmpToByteArray(thumbBmp, true);//构造一个Req
        final SendMessageToWX.Req req = new SendMessageToWX.Req();
        // Transaction id is the type followed by the current time in milliseconds, making each
        // request id distinct.
        req.transaction = buildTransaction(transactionName);
        req.message = mediaMessage;
        req.scene = SendMessageToWX.Req.WXSceneSession;

        // sendReq runs on the UI thread; a false return means the request never left, so onFail is
        // sent here with an empty code instead of waiting for handleShareResp.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!api.sendReq(req)) {
                    Log.d(TAG, "分享失败 sendReq失败 可能是传参错误");
                    if (shareCallback != null)
                        shareCallback.onFail("");
                }
            }
        });
    }

    public void shareToMoments(String contentJson, CommonCallback callback) {
        this.shareCallback = callback;
        final JSONObject jsonObject = CommonUtil.getJsonObject(contentJson);
        String imagePath = CommonUtil.getJsonValue(jsonObject, "imagePath");

        final IWXAPI api = getApi(CommonUtil.getJsonValue(jsonObject, "wxAppId"));
        if (!api.isWXAppInstalled()) {
            shareCallback.onFail(String.valueOf(BridgeCallbackCode.SHARE_ERROR_NOT_WX_INSTALL));
            return;
        }
        // Moments sharing always sends the image itself; there is no link style here.
        Bitmap image = BitmapFactory.decodeFile(imagePath);

        WXImageObject mediaObject = new WXImageObject(image);
        WXMediaMessage mediaMessage = new WXMediaMessage();
        mediaMessage.mediaObject = mediaObject;
        String transactionName = "img";

        //缩略图
        int imageWidth = image.getWidth();
        int imageHeight = image.getHeight();
        int thumbWidth = THUMB_SIZE;
        int thumbHeight = THUMB_SIZE;

        if (imageWidth > imageHeight) {
            thumbHeight = THUMB_SIZE * imageHeight / imageWidth;
        } else {
            thumbWidth = THUMB_SIZE * imageWidth / imageHeight;
        }
        Bitmap thumbBmp = Bitmap.createScaledBitmap(image, thumbWidth, thumbHeight, true);
        if (thumbBmp != image) image.recycle();

        mediaMessage.thumbData = bmpToByteArray(thumbBmp, true);//构造一个Req
        final SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = buildTransaction(transactionName);
        req.message = mediaMessage;
        // Same steps as shareToSession except for this timeline scene.
        req.scene = SendMessageToWX.Req.WXSceneTimeline;

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!api.sendReq(req)) {
                    Log.d(TAG, "分享失败 sendReq失败 可能是传参错误");
                    if (shareCallback != null)
                        shareCallback.onFail("");
                }
            }
        });
    }

    /**
     * ERR_OK calls onSuccess and a user cancel calls onCancel. ERR_BAN fails with "9005", and
     * every other failure has an empty code.
     */
    public void handleShareResp(BaseResp resp) {
        // Stays empty unless the response is a ban, so other failures report an empty code.
        String errorCode = "";

        // Each branch checks the callback for null, since a response can arrive when no share call
        // stored one.
        if (resp.errCode == BaseResp.ErrCode.ERR_OK) {
            Log.d(TAG, "分享成功");
            if (shareCallback != null)
                shareCallback.onSuccess("");

        } else if (resp.errCode == BaseResp.ErrCode.ERR_USER_CANCEL) {
            Log.d(TAG, "分享取消");
            if (shareCallback != null)
                shareCallback.onCancel("");
        } else {
            Log.d(TAG, "分享失败");
            if (resp.errCode == BaseResp.ErrCode.ERR_BAN) {
                Log.d(TAG, "分享被禁用");
                errorCode = String.valueOf(BridgeCallbackCode.SHARE_ERROR_WX_BAN);
            }
            if (shareCallback != null)
                shareCallback.onFail(errorCode);
        }
    }

    private String buildTransaction(final String type) {
        return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
    }

    /**
     * Returns JPEG bytes of the bitmap, recycling it afterwards when needRecycle is set.
     */
    private byte[] bmpToByteArray(final Bitmap bmp, final boolean needRecycle) {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.JPEG, 100, output);

        int quality = 100;
        // Qualities tried in the loop are 100, 90, down to 20; after the pass at 20 quality
        // becomes 10 and the loop stops, so the result can stay above IMAGE_SIZE.
        while (output.toByteArray().length > IMAGE_SIZE && quality != 10) {
            output.reset();
            bmp.compress(Bitmap.CompressFormat.JPEG, quality, output);
            quality -= 10;
        }

        if (needRecycle) {
            bmp.recycle();
        }

        // The bytes are copied out before close; the bitmap is already recycled by this point.
        byte[] result = output.toByteArray();
        try {
            output.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }
}
