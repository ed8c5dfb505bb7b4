/*
 * Robolectric tests that pay through PlatformWrapper after launching GameActivity and read the
 * outcome from the OnSdkPaySuccess or OnSdkPayFail messages GameRun captures. Billing goes through
 * MiCommplatform's static instance. One test replaces it with PayingBilling through reflection,
 * and the After method sets the field back to null so the replacement does not reach later tests.
 */
package com.misarel.tsumtsum.platform;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.misarel.tsumtsum.GameRun;
import com.misarel.tsumtsum.sdks.PlatformWrapper;
import com.xiaomi.gamecenter.sdk.MiCommplatform;
import com.xiaomi.gamecenter.sdk.OnPayProcessListener;
import com.xiaomi.gamecenter.sdk.entry.MiBuyInfo;

import java.util.ArrayList;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/** Payments through PlatformWrapper: the order JSON becomes an OrderInfo that PayPlatform sends to the billing service. */
@RunWith(RobolectricTestRunner.class)
public class PayTest {
    @Rule public GameRun game = new GameRun();

    /** A billing service that takes every payment, put in the stand-in's place by the test alone. */
    static class PayingBilling extends MiCommplatform {
        @Override
        public void miUniPay(Activity activity, MiBuyInfo buyInfo, OnPayProcessListener listener) {
            // Finishing with 0 must make the app send OnSdkPaySuccess with an empty argument.
            listener.finishPayProcess(0);
        }
    }

    @After
    public void unpaid() {
        ReflectionHelpers.setStaticField(MiCommplatform.class, "instance", null);
    }

    private static String order(int amount) {
        return "{\"orderId\":\"order-" + amount + "\",\"productName\":\"gems\",\"amount\":" + amount + ",\"productCount\":1}";
    }

    /**
     * Parses the next OnSdkPayFail message's JSON and returns its code field.
     */
    private int failCode() throws Exception {
        return new JSONObject(game.take("OnSdkPayFail")).getInt("code");
    }

    @Test
    public void billingServiceRefusesThePaymentOfAValidOrder() throws Exception {
        game.launch();
        PlatformWrapper.login("Xiaomi");
        game.take("OnSdkLoginSuccess");
        // An amount of 600 passes the amount check that 650 and 0 fail, yet the billing service
        // still refuses it with 201.
        PlatformWrapper.pay(null, order(600));
        assertEquals(201, failCode());
        PlatformWrapper.checkRepairPay(null); // nothing to repair or complete on this channel
        PlatformWrapper.completePay(null, order(600));
        // checkRepairPay and completePay must send nothing to Unity.
        assertEquals(new ArrayList<String>(), game.untaken());
    }

    @Test
    public void amountsThatAreNotWholeYuanFailWith214() throws Exception {
        game.launch();
        PlatformWrapper.pay("unionpay", order(650)); // an unknown type falls back to the default platform
        assertEquals(214, failCode());
        // Zero fails with 214, the same code as 650.
        PlatformWrapper.pay(null, order(0));
        assertEquals(214, failCode());
    }

    @Test
    public void aPaymentTheBillingServiceTakesIsReportedPaid() throws Exception {
        ReflectionHelpers.setStaticField(MiCommplatform.class, "instance", new PayingBilling());
        game.launch();
        PlatformWrapper.pay(null, order(600));
        assertEquals("", game.take("OnSdkPaySuccess"));
    }
}
