// Stand-in for the MSA device identifier SDK's entry (com.bun.miitmdid.core.MdidSdkHelper). InitSdk
// answers the listener at once with this device's ids: the OAID is made once per process (a random
// UUID); the VAID is derived from the OAID and the app's vendor part of its package name, the AAID
// from the OAID and the package name. It returns 0 (ok).
package com.bun.miitmdid.core;

import android.content.Context;

import com.bun.miitmdid.supplier.IdSupplier;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class MdidSdkHelper {
    public static final int INIT_OK = 0;

    private static final String OAID = UUID.randomUUID().toString();

    public static int InitSdk(Context context, boolean isGetOAID, IIdentifierListener listener) {
        String packageName = context.getPackageName();
        int lastDot = packageName.lastIndexOf('.');
        String vendor = lastDot > 0 ? packageName.substring(0, lastDot) : packageName;
        final String vaid = idFor(OAID + "/" + vendor);
        final String aaid = idFor(OAID + "/" + packageName);
        final String oaid = isGetOAID ? OAID : "";
        listener.OnSupport(true, new IdSupplier() {
            @Override
            public String getOAID() {
                return oaid;
            }

            @Override
            public String getVAID() {
                return vaid;
            }

            @Override
            public String getAAID() {
                return aaid;
            }
        });
        return INIT_OK;
    }

    private static String idFor(String seed) {
        return UUID.nameUUIDFromBytes(seed.getBytes(StandardCharsets.UTF_8)).toString();
    }
}
