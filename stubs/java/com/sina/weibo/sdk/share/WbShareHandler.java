// Stand-in for the Weibo SDK's share handler (com.sina.weibo.sdk.share.WbShareHandler). shareMessage
// starts the Weibo app (com.sina.weibo) for a result with the message in the intent's extras, and
// doResultIntent reads the Weibo app's answer: the extra RESULT_CODE (RESULT_OK, RESULT_CANCEL or
// RESULT_FAIL) and the transaction it answers. Intents without that extra are not Weibo answers and
// are ignored.
package com.sina.weibo.sdk.share;

import android.app.Activity;
import android.content.Intent;

import com.sina.weibo.sdk.WbSdk;
import com.sina.weibo.sdk.api.WeiboMultiMessage;
import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.utils.Utility;

public class WbShareHandler {
    public static final String ACTION_SHARE = "com.sina.weibo.action.SHARE";
    public static final int REQUEST_SHARE = 765;
    public static final String RESULT_CODE = "weibo_share_result";
    public static final String TRANSACTION = "weibo_share_transaction";
    public static final int RESULT_OK = 0;
    public static final int RESULT_CANCEL = 1;
    public static final int RESULT_FAIL = 2;

    private final Activity activity;
    private int progressColor;
    private String pendingTransaction;

    public WbShareHandler(Activity activity) {
        this.activity = activity;
    }

    public boolean registerApp() {
        return WbSdk.getAuthInfo() != null;
    }

    public void setProgressColor(int color) {
        progressColor = color;
    }

    public void shareMessage(WeiboMultiMessage message, boolean clientOnly) {
        AuthInfo auth = WbSdk.getAuthInfo();
        pendingTransaction = Utility.generateGUID();
        // The intent always names the Weibo app, so when it is not installed
        // startActivityForResult below throws ActivityNotFoundException; clientOnly only rides
        // along as an extra here, unlike the Weibo SDK, which shares through a web page instead
        // when clientOnly is false.
        Intent intent = new Intent(ACTION_SHARE).setPackage(WbSdk.WEIBO_PACKAGE);
        intent.putExtra(TRANSACTION, pendingTransaction);
        intent.putExtra("app_package", activity.getPackageName());
        intent.putExtra("app_key", auth == null ? null : auth.getAppKey());
        intent.putExtra("client_only", clientOnly);
        intent.putExtra("progress_color", progressColor);
        if (message.textObject != null) {
            intent.putExtra("text", message.textObject.text);
        }
        if (message.imageObject != null) {
            intent.putExtra("image", message.imageObject.imageData);
        }
        if (message.mediaObject != null) {
            intent.putExtra("web_identify", message.mediaObject.identify);
            intent.putExtra("web_title", message.mediaObject.title);
            intent.putExtra("web_description", message.mediaObject.description);
            intent.putExtra("web_thumb", message.mediaObject.thumbData);
            intent.putExtra("web_url", message.mediaObject.actionUrl);
            intent.putExtra("web_default_text", message.mediaObject.defaultText);
        }
        activity.startActivityForResult(intent, REQUEST_SHARE);
    }

    public void doResultIntent(Intent data, WbShareCallback callback) {
        if (data == null || !data.hasExtra(RESULT_CODE) || pendingTransaction == null) {
            return;
        }
        String transaction = data.getStringExtra(TRANSACTION);
        if (transaction != null && !transaction.equals(pendingTransaction)) {
            return;
        }
        pendingTransaction = null;
        switch (data.getIntExtra(RESULT_CODE, RESULT_FAIL)) {
            case RESULT_OK:
                callback.onWbShareSuccess();
                break;
            case RESULT_CANCEL:
                callback.onWbShareCancel();
                break;
            default:
                callback.onWbShareFail();
                break;
        }
    }
}
