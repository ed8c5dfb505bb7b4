/*
 * Shares a Weibo post made of text, an image and a web page card through the Weibo SDK. init
 * installs the SDK with the app key, redirect URL and empty scope and registers a share handler,
 * so it must run before shareToSession. shareToSession stores the caller's callback, builds the
 * message from the content JSON, shrinks the image into a JPEG thumbnail and sends the message on
 * the UI thread. onActivityResult passes results to the handler, which calls this object's
 * WbShareCallback methods; those report to the stored callback on the UI thread.
 */
package com.misarel.tsumtsum.share;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.misarel.tsumtsum.platform.BasePlatform;
import com.misarel.tsumtsum.platform.BridgeCallbackCode;
import com.misarel.tsumtsum.platform.PlatformBridgeCallback;
import com.misarel.tsumtsum.util.CommonCallback;
import com.misarel.tsumtsum.util.CommonUtil;
import com.sina.weibo.sdk.WbSdk;
import com.sina.weibo.sdk.api.ImageObject;
import com.sina.weibo.sdk.api.TextObject;
import com.sina.weibo.sdk.api.WebpageObject;
import com.sina.weibo.sdk.api.WeiboMultiMessage;
import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.share.WbShareCallback;
import com.sina.weibo.sdk.share.WbShareHandler;
import com.sina.weibo.sdk.utils.Utility;

import java.io.ByteArrayOutputStream;

import org.json.JSONObject;

public class SharePlatformForWB extends BasePlatform implements WbShareCallback {

    private static String TAG = "SharePlatformForWB";

    /**
     * Set only by init; null before that.
     */
    private static SharePlatformForWB _instance;

    public static SharePlatformForWB getInstance() { return _instance; }

    private static void setInstance(SharePlatformForWB instance) { _instance = instance; }

    private WbShareHandler shareHandler;

    /**
     * Replaced on each share; the WbShareCallback methods report to the latest one.
     */
    private CommonCallback shareCallback;

    private static final String APP_KEY = "YOUR_WEIBO_APP_KEY";

    /**
     * 微博授权时需要的权限列表
     */
    private static final String SCOPE = "";

    /**
     * 微博授权页的回调地址
     */
    private static final String REDIRECT_URL = "https://api.weibo.com/oauth2/default.html";

    /**
     * 缩略图最大边长
     */
    private static final int THUMB_SIZE = 200;

    /**
     * 压缩后缩略图数据的最大字节数
     */
    private static final int IMAGE_SIZE = 32 * 1024;

    public void init(Activity activity, PlatformBridgeCallback bridgeCallback) {
        setInstance(this);
        WbSdk.install(activity,new AuthInfo(activity, APP_KEY, REDIRECT_URL, SCOPE));
        shareHandler = new WbShareHandler(activity);
        shareHandler.registerApp();
        // ARGB colour for the handler's progress indicator.
        shareHandler.setProgressColor(0xff33b5e5);
    }

    public void shareToSession(String contentJson,CommonCallback callback) {
        shareCallback = callback;
        // 判断本地是否安装客户端，没有安装不调用三方的应用
        boolean isWbInstall = WbSdk.isWbInstall(activity);
        if (!isWbInstall) {
            // A missing client is reported right away, with the BridgeCallbackCode value as text.
            shareCallback.onFail(String.valueOf(BridgeCallbackCode.SHARE_ERROR_NOT_WB_INSTALL));
            return;
        }
        // 直接调用三方应用分享
        JSONObject jsonObj = CommonUtil.getJsonObject(contentJson);
        
        String imagePath = CommonUtil.getJsonValue(jsonObj,"imagePath");
        String descText = CommonUtil.getJsonValue(jsonObj,"descText");
        String linkTitle = CommonUtil.getJsonValue(jsonObj,"linkTitle");
        String linkUrl = CommonUtil.getJsonValue(jsonObj,"linkUrl");

        final WeiboMultiMessage message = new WeiboMultiMessage();
        // 添加文字
        TextObject textObject = new TextObject();
        textObject.text = descText;
        message.textObject = textObject;
        // 添加图片
        ImageObject imageObject = new ImageObject();
        // The same decoded file feeds both the attached image and the card thumbnail.
        Bitmap bitmap = BitmapFactory.decodeFile(imagePath);
        imageObject.setImageObject(bitmap);
        message.imageObject = imageObject;
        // 创建多媒体对象
        WebpageObject webpageObject = new WebpageObject();
        // 填充唯一标识
        webpageObject.identify = Utility.generateGUID();
        webpageObject.title = linkTitle;
        webpageObject.description = descText;
        // 设置缩略图，压缩后的缩略图大小不超过 32kb
        
        int sourceWidth = bitmap.getWidth();
        // Scales the image so its longer side is THUMB_SIZE and its aspect ratio holds,
        // multiplying before the integer division to keep precision. An 800x600 image gives
        // 200x150, and 600x900 gives 133x200 after truncation. A square image takes the else
        // branch and gives 200x200.
        int sourceHeight = bitmap.getHeight();
        int thumbWidth;
        int thumbHeight; 
        if(sourceWidth > sourceHeight) { // 宽大于高
            thumbWidth = THUMB_SIZE;
            thumbHeight = thumbWidth * sourceHeight / sourceWidth;
        } else {
            thumbHeight = THUMB_SIZE;
            thumbWidth = thumbHeight * sourceWidth / sourceHeight;
        } 
        Bitmap thumbBitmap = Bitmap.createScaledBitmap(bitmap, thumbWidth, thumbHeight, true);
        // needRecycle is true, so the thumbnail is freed after encoding; the full bitmap held by
        // imageObject is not.
        webpageObject.thumbData = bmpToByteArray(thumbBitmap, true);
        webpageObject.actionUrl = linkUrl;
        webpageObject.defaultText = "";
        
        message.mediaObject = webpageObject;
        activity.runOnUiThread(new Runnable() {
            public void run() {
                shareHandler.shareMessage(message, false);
            }
        });
    }

    /**
     * Encodes bmp as JPEG, first at quality 100. While the data exceeds IMAGE_SIZE, it re-encodes
     * at qualities 100, 90 and so on down to 20, stopping at the first result of at most 32 KB. If
     * quality 20 is still too large, that data is returned anyway, since the loop ends once
     * options reaches 10.
     */
    private byte[] bmpToByteArray(Bitmap bmp, boolean needRecycle) {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.JPEG, 100, output);
        int options = 100;
        while ( output.toByteArray().length > IMAGE_SIZE && options != 10) {
            
            output.reset(); // 清空 output
            bmp.compress(Bitmap.CompressFormat.JPEG, options, output); // 按 options% 压缩，把压缩后的数据存放到 output 中
            options -= 10;
        }
        
        // Recycling comes after the last compress, which still needs the pixels.
        if (needRecycle) {
            bmp.recycle();
        }
        byte[] result = output.toByteArray();
        try {
            output.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }
    
    /**
     * Each SDK result is posted to the UI thread before the stored callback runs, with an empty
     * string as data.
     */
    @Override
    public void onWbShareSuccess() {
        Log.d(TAG,"分享成功");
        activity.runOnUiThread(new Runnable() {
            public void run() {
                shareCallback.onSuccess("");
            }
        });
    }
    @Override
    public void onWbShareFail() {
        Log.d(TAG,"分享失败");
        activity.runOnUiThread(new Runnable() {
            public void run() {
                shareCallback.onFail("");
            }
        });
    }
    @Override
    public void onWbShareCancel() {
        Log.d(TAG,"分享取消");
        activity.runOnUiThread(new Runnable() {
            public void run() {
                shareCallback.onCancel("");
            }
        });
    }

    /**
     * Unlike the QQ share, every result is handed to the handler whatever its request code,
     * provided init has created the handler.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(shareHandler != null) {
            shareHandler.doResultIntent(data,this);
        }
    }
}
