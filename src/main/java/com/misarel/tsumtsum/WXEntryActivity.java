/*
 * Receives callbacks from the WeChat SDK and turns them into app results. onCreate and onNewIntent
 * pass the incoming intent to the shared SharePlatformForWX API, which then calls onReq or onResp
 * on this activity. Authorization responses become a result code and are broadcast inside the
 * app's own package under LoginPlatformForWX's action, while share responses go to
 * SharePlatformForWX. The activity finishes after each callback, or at once when no share instance
 * exists or the intent is not handled.
 */
package com.misarel.tsumtsum;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.misarel.tsumtsum.platform.LoginPlatformForWX;
import com.misarel.tsumtsum.share.SharePlatformForWX;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// An exception from getApi or handleIntent is only printed, and in that case the activity
		// is not finished here.
		try {
			Intent i = getIntent();
			if (SharePlatformForWX.getInstance() == null
					|| !SharePlatformForWX.getInstance().getApi(null).handleIntent(i, this)) {
				finish();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// setIntent keeps getIntent in step with the newest WeChat intent when the activity is
		// reused.
		setIntent(intent);
		if (SharePlatformForWX.getInstance() == null
				|| !SharePlatformForWX.getInstance().getApi(null).handleIntent(intent, this)) {
			finish();
		}
	}

	@Override
	public void onReq(BaseReq baseReq) {
		// Requests coming from WeChat are not served; the activity just closes.
		finish();
	}

	@Override
	public void onResp(BaseResp baseResp) {
		int type = baseResp.getType();
		if (type == ConstantsAPI.COMMAND_SENDAUTH) {
			int result;
			String code = "";
			Log.i("WXRESP", "on resp: " + baseResp.errCode + " errStr:" + baseResp.errStr);
			// Result codes in the broadcast are 0 for success, 2 for user cancel, and 1 for denial
			// and every other error code.
			switch (baseResp.errCode) {
				case BaseResp.ErrCode.ERR_USER_CANCEL:
					result = 2;
					break;

				case BaseResp.ErrCode.ERR_OK:
					result = 0;
					// Only a successful auth response carries a code; every other case broadcasts
					// the empty string.
					code = ((SendAuth.Resp)baseResp).code;
					break;

				case BaseResp.ErrCode.ERR_AUTH_DENIED:
				default:
					result = 1;
					break;
			}
			Intent intent = new Intent(LoginPlatformForWX.loginRespIntentKey);
			// Setting the package limits delivery to receivers inside this app.
			intent.setPackage(getPackageName());
			intent.putExtra("result", result);
			intent.putExtra("code", code);
			intent.putExtra("type", type);
			sendBroadcast(intent);
		} else if (type == ConstantsAPI.COMMAND_SENDMESSAGE_TO_WX) {
			if (SharePlatformForWX.getInstance() != null) {
				SharePlatformForWX.getInstance().handleShareResp(baseResp);
			}
		}
		Log.i("WXEntryResp","finish");
		finish();
	}

}
