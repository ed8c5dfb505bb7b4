/*
 * Abstract base for a payment channel. init keeps the activity and bridge callback for subclasses,
 * and the login platform is injected separately. Each subclass supplies payment, order completion,
 * setup and order lookup; CheckRepairPay and onDestroy do nothing unless overridden.
 */
package com.misarel.tsumtsum.platform.pay;

import android.app.Activity;

import com.misarel.tsumtsum.platform.BasePlatform;
import com.misarel.tsumtsum.platform.LoginPlatform;
import com.misarel.tsumtsum.platform.PlatformBridgeCallback;

public abstract class PayBase extends BasePlatform
{
    protected LoginPlatform loginPlatform = null;
    protected PlatformBridgeCallback payCallback = null;
    protected Activity gameActivity = null;

    @Override
    public void init(Activity activity, PlatformBridgeCallback callback) {
        payCallback = callback;
        gameActivity = activity;
    }

    public void setLoginPlatform(LoginPlatform loginPlatform) {
        this.loginPlatform = loginPlatform;
    }

    public abstract void Pay(OrderInfo orderInfo);

    public void CheckRepairPay() { }

    public abstract void CompleteOrder(String orderId);

    /**
     * Builds a small JSON failure payload; for example, code 3 gives { "code":3}.
     */
    protected String getFailCodeStr(int code) {
        return "{ \"code\":" + code + "}";
    }

    public abstract void initPay();

    public abstract void GetOrderInfo(String orderId);

    @Override
    public void onDestroy() {
    }
}
