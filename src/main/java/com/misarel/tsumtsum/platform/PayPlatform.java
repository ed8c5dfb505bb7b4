/*
 * Pays an order through the Xiaomi SDK and reports the outcome to payCallback. Pay checks the
 * amount, builds a purchase from the order id and the amount, and starts the SDK payment. The
 * result arrives later in finishPayProcess, which maps it to success, cancel or failure.
 */
package com.misarel.tsumtsum.platform;

import android.util.Log;

import com.misarel.tsumtsum.platform.pay.OrderInfo;
import com.misarel.tsumtsum.platform.pay.PayBase;
import com.xiaomi.gamecenter.sdk.MiCommplatform;
import com.xiaomi.gamecenter.sdk.OnPayProcessListener;
import com.xiaomi.gamecenter.sdk.entry.MiBuyInfo;

public class PayPlatform extends PayBase {
    @Override
    public void Pay(OrderInfo orderInfo) {
        // The amount must be a positive multiple of 100: 600 passes and is sent as 6, while 650 or
        // 0 fails at once without reaching the SDK.
        if (orderInfo.amount % 100 != 0 || orderInfo.amount <= 0) {
            payCallback.onPayFail(getFailCodeStr(BridgeCallbackCode.PAY_ERROR_AMOUNT_MI));
            return;
        }

        MiBuyInfo miBuyInfo = new MiBuyInfo();
        miBuyInfo.setCpOrderId(orderInfo.orderId);
        miBuyInfo.setCpUserInfo("uselessUserInfo");
        miBuyInfo.setAmount(orderInfo.amount / 100);

        MiCommplatform.getInstance().miUniPay(gameActivity, miBuyInfo, new OnPayProcessListener() {
            @Override
            public void finishPayProcess(int code) {
                Log.i("MiSdkPay", "miUniPay ret code: " + code);
                // Code 0 is success and -18004 is a cancel; both report an empty string.
                switch (code) {
                    case 0:
                        payCallback.onPaySuccess("");
                        break;
                    case -18004:
                        payCallback.onPayCancel("");
                        break;
                    default://支付失败
                        payCallback.onPayFail(getFailCodeStr(BridgeCallbackCode.PAY_ERROR_FAIL_COMMON));
                }
            }

        });
    }

    @Override
    public void CompleteOrder(String orderID) {

    }

    @Override
    public void GetOrderInfo(String orderID) {

    }

    @Override
    public void initPay() {

    }
}
