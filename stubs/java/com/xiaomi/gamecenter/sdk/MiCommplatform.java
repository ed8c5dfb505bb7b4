// Stand-in for the Xiaomi game center SDK's entry class (com.xiaomi.gamecenter.sdk.MiCommplatform), a
// sign-in and billing service. Sign-in (after onUserAgreed) answers 0 with an account of this
// install's generated uid and a new session id for each sign-in. The exit dialog answers 10001
// (exit confirmed). Billing never takes money: a purchase is answered unpaid, with PAY_PARAMS_ERROR
// for an order without id or with an amount below 1, else PAY_FAILED.
package com.xiaomi.gamecenter.sdk;

import android.app.Activity;

import com.xiaomi.gamecenter.sdk.entry.MiAccountInfo;
import com.xiaomi.gamecenter.sdk.entry.MiBuyInfo;

import java.util.UUID;

public class MiCommplatform {
    static final int LOGIN_NOT_AGREED = -18007;
    static final int EXIT_CONFIRMED = 10001;
    static final int PAY_FAILED = -18003;
    static final int PAY_PARAMS_ERROR = -18002;

    private static MiCommplatform instance;

    private final String uid = String.valueOf(Math.abs(UUID.randomUUID().getMostSignificantBits() % 1_000_000_000_000L));
    private volatile boolean userAgreed;

    public static synchronized MiCommplatform getInstance() {
        if (instance == null) {
            instance = new MiCommplatform();
        }
        return instance;
    }

    public void onUserAgreed(Activity activity) {
        userAgreed = true;
    }

    public void miLogin(Activity activity, OnLoginProcessListener listener) {
        if (!userAgreed) {
            listener.finishLoginProcess(LOGIN_NOT_AGREED, null);
            return;
        }
        listener.finishLoginProcess(0, new MiAccountInfo(uid, UUID.randomUUID().toString().replace("-", "")));
    }

    public void miAppExit(Activity activity, OnExitListner listener) {
        listener.onExit(EXIT_CONFIRMED);
    }

    public void miUniPay(Activity activity, MiBuyInfo buyInfo, OnPayProcessListener listener) {
        if (buyInfo.getCpOrderId() == null || buyInfo.getCpOrderId().isEmpty() || buyInfo.getAmount() < 1) {
            listener.finishPayProcess(PAY_PARAMS_ERROR);
        } else {
            listener.finishPayProcess(PAY_FAILED);
        }
    }
}
