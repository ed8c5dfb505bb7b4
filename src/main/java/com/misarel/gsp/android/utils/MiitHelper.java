/*
 * Holds the single listener that receives device ids and starts the identifier SDK for it.
 * registerDeviceIds stores the listener and then creates a MdidHelper by reflection and calls its
 * InitSdk. When the SDK reports ids, MdidHelper reads the listener back through
 * getInstance().getListener().
 */
package com.misarel.gsp.android.utils;

import com.misarel.tsumtsum.util.ClassUtil;

/**
 * 获取OAID/VAID/AAID，结果通过DeviceIdsUpdater回调
 */
public class MiitHelper {

    public interface DeviceIdsUpdater{
        void onOaidAvailable(String oaid);
        void onVaidAvailable(String vaid);
        void onAaidAvailable(String aaid);
    }

    private static MiitHelper instance = null;
    private static final String TAG = MiitHelper.class.getName();
    private DeviceIdsUpdater listener = null;
    public DeviceIdsUpdater getListener(){return listener;};

    /**
     * Created on the first call; every later call returns the same object, so the listener stored
     * here is the one MdidHelper finds.
     */
    public static MiitHelper getInstance() {
        if (instance == null) {
            instance = new MiitHelper();
        }
        return instance;
    }

    private MiitHelper() {}

    /**
     * 注册回调并初始化SDK
     */
    public void registerDeviceIds(DeviceIdsUpdater updater) {
        // The listener must be stored before CallFromReflect, because MdidHelper.OnSupport reads
        // it through getListener. A later call replaces the earlier listener.
        listener = updater;
        CallFromReflect();
    }

    /**
     * 通过反射加载MdidHelper并调用其InitSdk
     */
    private void CallFromReflect(){
        try{

            final String CLS_Invoke = "com.misarel.gsp.android.utils.MdidHelper";

            Class<?> clsInvoke = ClassUtil.loadClass(CLS_Invoke);
            // InitSdk is looked up with no parameters and invoked on a new instance built by the
            // no-argument constructor. Any failure along the way is only printed, so the listener
            // may receive nothing.
            clsInvoke.getMethod("InitSdk").invoke(clsInvoke.newInstance());
        }catch (Exception e){
            e.printStackTrace();
        }
    }
}
