/*
 * Starts the device-identifier SDK and hands the OAID, VAID and AAID it reports to the listener
 * held by the MiitHelper singleton. InitSdk registers this object as the SDK's listener, so
 * OnSupport is where the supplier arrives.
 */
package com.misarel.gsp.android.utils;

import android.app.Application;
import android.os.Build;
import android.util.Log;

import com.bun.miitmdid.core.IIdentifierListener;
import com.bun.miitmdid.core.JLibrary;
import com.bun.miitmdid.core.MdidSdkHelper;
import com.bun.miitmdid.supplier.IdSupplier;
import com.misarel.gsp.android.BasicEnvironment;

public class MdidHelper implements IIdentifierListener{

    /**
     * A failure in JLibrary.InitEntry is only printed, so MdidSdkHelper.InitSdk still runs; its
     * result code is logged and returned unchanged.
     */
    public int InitSdk() {
        Application app = BasicEnvironment.getInstance().getApplication();
        try{
            // 仅在API 26及以上调用JLibrary.InitEntry
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {
                JLibrary.InitEntry(app);
            }
        } catch (Exception e ) {
            e.printStackTrace();
        }
        int code = MdidSdkHelper.InitSdk(app, true, this);
        Log.i("MdidHelper", "MdidSdkHelper InitSdk Code : " + String.valueOf(code));
        return code;
    }

    @Override
    public void OnSupport(boolean isSupport, IdSupplier supplier) {
        if (supplier == null) {
            return; //防止异常空指针
        }

        String oaid = supplier.getOAID();
        String vaid = supplier.getVAID();
        String aaid = supplier.getAAID();

        // isSupport is not checked: the three ids are forwarded as the supplier returns them, and
        // nothing is sent when no listener is registered.
        MiitHelper.DeviceIdsUpdater updater = MiitHelper.getInstance().getListener();
        if (updater != null) {
            updater.onOaidAvailable(oaid);
            updater.onVaidAvailable(vaid);
            updater.onAaidAvailable(aaid);
        }
    }
}
