/*
 * Connects the game to login, pay and share platform classes that it finds by name at run time,
 * and forwards the game's calls and activity events to them. The constructor reads config.json
 * from the assets into static fields. registerCallback should come before init and
 * loadAllSharePlatforms, because each platform is handed the callback held when it loads. init
 * fills the login and pay maps, keyed by a name cut from each class name. login, checkLogin and
 * pay then pick the current platforms from those maps and post the platform work to the activity's
 * UI thread.
 */
package com.misarel.tsumtsum.platform;

import android.app.Activity;
import android.content.Intent;
import android.content.res.AssetManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.misarel.tsumtsum.platform.pay.OrderInfo;
import com.misarel.tsumtsum.platform.pay.PayBase;
import com.misarel.tsumtsum.util.ClassUtil;

import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.json.JSONObject;

public class PlatformBridge {

    /**
     * These are static, so every bridge instance shares them and each new constructor overwrites
     * them from config.json.
     */
    public static String serverUrl;
    public static String channelName;
    public static JSONObject platformConfig;
    /**
     * Set through setUnityLooper; while it is null, runOnGLThread drops its task.
     */
    public static Looper unityLooper;

    protected Activity activity;
    /**
     * Chosen by setPayPlatformByType or, after init, taken from the "default" entry; it stays
     * unchanged when a lookup finds neither.
     */
    protected PayBase currentPayPlatform;

    protected LoginPlatform currentLoginPlatform;
    protected String currentLoginPlatformName;
    /**
     * Keyed by the class-name suffix after LoginPlatformFor and created in init, so a lookup
     * before init throws NullPointerException.
     */
    protected Map<String, LoginPlatform> loginPlatformMap;
    /**
     * Keyed by the lower-cased suffix after PayPlatformFor, or by "default" for a pay class
     * without that suffix.
     */
    protected Map<String, PayBase> payPlatformMap;
    /**
     * Stays null until loadAllSharePlatforms finds at least one class, which is why
     * onActivityResult checks it.
     */
    protected Map<String, BasePlatform> sharePlatformMap;

    /**
     * init resets this to false, and login refuses to start while it is true.
     */
    protected boolean isLogin;
    protected String platformTag;
    protected PlatformBridgeCallback bridgeCallback;

    final String GAME_CONFIG_FILENAME = "config.json";

    public String getCurrentLoginPlatformName() {
        return currentLoginPlatformName;
    }

    public PlatformBridge(Activity activity){

        this.activity = activity;
        this.platformTag = "unknown";
        // platformTag is still "unknown" at this point, so config errors are logged under that
        // tag; init later replaces it with the channel name.
        initConfig();
    }

    /**
     * Any failure, such as a missing asset or invalid JSON, is only logged and leaves the static
     * fields as they were, so serverUrl and channelName can stay null.
     */
    private void initConfig() {
        try {
            AssetManager assetManager = activity.getAssets();

            String configContent;
            // try-with-resources closes the asset stream even when reading fails.
            try (InputStream inputStream = assetManager.open(GAME_CONFIG_FILENAME)) {
                configContent = IOUtils.toString(inputStream);
            }

            if (configContent != null) {
                platformConfig = new JSONObject(configContent);

                // optString returns an empty string, not null, when a key is absent.
                serverUrl = platformConfig.optString("server");
                channelName = platformConfig.optString("channel");
            }
            else {
                Log.e(platformTag, "config.json file is empty or broken");
            }
        } catch (Exception e) {
            Log.e(platformTag, "unable to read config.json", e);
        }
    }

    public  void changeServerUrl( String url) {
        serverUrl = url;
    }

    public void registerCallback(PlatformBridgeCallback callback){
        bridgeCallback = callback;
    }

    /**
     * A class that fails to load or instantiate throws, so one bad login class aborts init.
     */
    protected void loadLoginPlatforms(String platformClassName){
        Class<?> platformClass = null;
        LoginPlatform platformIns = null;

        try {
            Log.i("<bridge> load class: ", platformClassName);
            platformClass = ClassUtil.loadClass(platformClassName);
            platformIns = (LoginPlatform) platformClass.newInstance();
        } catch (Exception e) {
            String msg = "Cannot Find Login Platform: " + platformClassName;
            Log.e(platformTag, msg);
            throw new RuntimeException(msg);
        }

        // The platform is handed the callback registered at this moment, so registerCallback has
        // to come first.
        platformIns.initPlatform(activity, bridgeCallback);

        String platformName = platformClass.getName();
        // Example: com.misarel.tsumtsum.platform.LoginPlatformForDemo finds LoginPlatformFor,
        // skips its 16 characters and keeps "Demo"; case is preserved, so login must pass the name
        // exactly.
        int index = platformName.lastIndexOf("LoginPlatformFor");
        platformName = platformName.substring(index + 16);

        Log.i(platformTag, "platformName: " + platformName);

        // A second class with the same suffix replaces the first one in the map.
        loginPlatformMap.put(platformName, platformIns);
    }

    /**
     * Unlike login and share loading, a pay class that fails to load is only logged and then
     * skipped.
     */
    protected void loadPayPlatforms(String platformClassName){
        Class<?> platformClass = null;
        PayBase platformIns = null;

        try {
            Log.i("<bridge>", "load pay platform class:" + platformClassName);
            platformClass = ClassUtil.loadClass(platformClassName);
            platformIns = (PayBase) platformClass.newInstance();
        } catch (Exception e) {
            String msg = "Cannot Find Pay Platform: " + platformClassName;
            Log.e(platformTag, msg);

            return;
        }

        platformIns.initPlatform(activity, bridgeCallback);

        String payPlatformName = platformClass.getName();
        // Example: a class ending in PayPlatformForDemo becomes "demo" after the 14 characters are
        // skipped; a class named just PayPlatform has no match and is stored as "default".
        int index = payPlatformName.lastIndexOf("PayPlatformFor");
        if (index >= 0){
            payPlatformName = payPlatformName.substring(index + 14).toLowerCase();
        }
        else{
            payPlatformName = "default";
        }

        payPlatformMap.put(payPlatformName, platformIns);
    }

    /**
     * Follows the same flow as loadLoginPlatforms, taking the key after the 16-character
     * SharePlatformFor and throwing on failure.
     */
    protected void loadSharePlatforms(String platformClassName){
        Class<?> platformClass = null;
        BasePlatform platformIns = null;

        try {
            Log.i("<bridge> load class: ", platformClassName);
            platformClass = ClassUtil.loadClass(platformClassName);
            platformIns = (BasePlatform) platformClass.newInstance();
        } catch (Exception e) {
            String msg = "Cannot Find Share Platform: " + platformClassName;
            Log.e(platformTag, msg);
            throw new RuntimeException(msg);
        }

        platformIns.initPlatform(activity, bridgeCallback);

        String sharePlatformName = platformClass.getName();

        int index = sharePlatformName.lastIndexOf("SharePlatformFor");
        sharePlatformName = sharePlatformName.substring(index + 16);

        Log.i(platformTag, "sharePlatformName: " + sharePlatformName);

        sharePlatformMap.put(sharePlatformName, platformIns);
    }

    /**
     * Must run after the constructor and registerCallback, and before login, pay or onDestroy,
     * because it creates both maps.
     */
    public void init(){
        isLogin = false;
        platformTag = channelName;

        // The pattern matches LoginPlatformFor followed by word characters, or PayPlatform with an
        // optional For suffix.
        List<String> clazzList = ClassUtil.getClassName(activity, "com.misarel.tsumtsum.platform", "((LoginPlatformFor\\w+)|(PayPlatform(For\\w+)?))");

        int classCount = clazzList.size();

        if (classCount == 0) {
            Log.e(platformTag, "No Login Platform or Pay Platform");

            throw new RuntimeException("No Login Platform or Pay Platform");
        }
        else{
            // Both maps are sized for the total class count, which is an upper bound for either
            // one.
            loginPlatformMap = new HashMap<String, LoginPlatform>(classCount);

            payPlatformMap   = new HashMap<String, PayBase>(classCount);

            for (String className: clazzList) {
                // The login test comes first, so a name containing both markers goes to the login
                // loader.
                if (className.contains("LoginPlatform")) {
                    loadLoginPlatforms(className);
                } else if (className.contains("PayPlatform")) {
                    loadPayPlatforms(className);
                }
            }

            //初始化所有的支付
            for (Map.Entry<String, PayBase> entry : payPlatformMap.entrySet()) {
                // initPay runs only after every class has loaded and received initPlatform.
                entry.getValue().initPay();
            }

            // Without a default entry, currentPayPlatform stays unset until a later call selects a
            // named platform.
            if(payPlatformMap.containsKey("default")){
                currentPayPlatform = payPlatformMap.get("default");
            }
        }
    }


    /**
     * Searches the separate share package; when nothing matches, sharePlatformMap stays null.
     */
    public void loadAllSharePlatforms(){
        List<String> clazzList = ClassUtil.getClassName(activity, "com.misarel.tsumtsum.share", "(SharePlatformFor\\w+)");

        int classCount = clazzList.size();

        if (classCount > 0) {
            sharePlatformMap = new HashMap<String, BasePlatform>(classCount);

            for (String className: clazzList) {
                if (className.contains("SharePlatform")) {
                    loadSharePlatforms(className);
                }
            }
        }

    }

    public void setUnityLooper(Looper looper){
        unityLooper = looper;
    }

    /**
     * Creates a new Handler on each call and posts the task without waiting for it; if no looper
     * is set, the task is dropped without notice.
     */
    public static void runOnGLThread(Runnable r) {
        if (unityLooper != null) {
            Handler h = new Handler(unityLooper);
            h.post(r);
        }
    }

    /**
     * The checks run on the calling thread and report failures through the callback right away;
     * only the platform's own login call is posted to the UI thread.
     */
    public void login(final String platform){
        if (isLogin){
            Log.e(platformTag, "User has Logged in, platform: " + currentLoginPlatformName);

            // An unknown platform name and an existing login both report LOGIN_SDK_COMMON_ERROR.
            bridgeCallback.onLoginFail(BridgeCallbackCode.LOGIN_SDK_COMMON_ERROR);

            return;
        }
        final LoginPlatform platformIns = loginPlatformMap.get(platform);

        if(platformIns == null){
            Log.e(platformTag, "No Such Login Platform: " + platform);

            bridgeCallback.onLoginFail(BridgeCallbackCode.LOGIN_SDK_COMMON_ERROR);

            return;
        }

        // The selection is recorded before the login runs, so it stays current even if that login
        // later fails.
        currentLoginPlatform = platformIns;
        currentLoginPlatformName = platform;

        if(currentPayPlatform != null){
            currentPayPlatform.setLoginPlatform(currentLoginPlatform);
        }

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                currentLoginPlatform.login();
            }
        });
    }

    /**
     * Example: "Demo" looks up "demo". A null or unknown type falls back to "default", and if that
     * key is missing too, the previous selection is kept.
     */
    protected void setPayPlatformByType(String payType){
        if(payType == null){
            payType = "default";
        }

        Log.i("bridge", "payPlatform: " + payType);

        if(payPlatformMap.containsKey(payType.toLowerCase())){
            currentPayPlatform = payPlatformMap.get(payType.toLowerCase());

            Log.i("bridge", "get pay platform");
        }
        else if(payPlatformMap.containsKey("default")){
            currentPayPlatform = payPlatformMap.get("default");

            Log.i("bridge", "try get default pay platform");
        }
    }

    public void pay(final String payType, final String orderInfoStr){
        setPayPlatformByType(payType);

        // Returns without any callback when no pay platform could be chosen.
        if(currentPayPlatform == null){
            return;
        }
        // Passes the login platform, which is null if neither login nor checkLogin has picked one.
        currentPayPlatform.setLoginPlatform(currentLoginPlatform);

        Log.i("sdkpay",orderInfoStr);

        // The task keeps the platform chosen for this call, not one a later call selects.
        final PayBase payPlatform = currentPayPlatform;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The order string is parsed into OrderInfo inside the task, on the UI thread.
                OrderInfo orderInfo = new OrderInfo(orderInfoStr);
                payPlatform.Pay(orderInfo);
            }
        });
    }

    /**
     * Uses the same selection as pay, but does not link the chosen platform to the login platform
     * first.
     */
    public void checkRepairPay(String payType){
        setPayPlatformByType(payType);

        if(currentPayPlatform == null){
            return;
        }
        Log.i("sdkpay", "start check repairPay");

        final PayBase payPlatform = currentPayPlatform;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                payPlatform.CheckRepairPay();
            }
        });
    }

    /**
     * Hands the raw order string to the platform without building an OrderInfo.
     */
    public void completePay(String payType, final String orderInfoStr){
        setPayPlatformByType(payType);

        if(currentPayPlatform == null){
            return;
        }
        currentPayPlatform.setLoginPlatform(currentLoginPlatform);
        Log.i("sdkpay", "complete pay: " + payType + "  " + orderInfoStr);

        final PayBase payPlatform = currentPayPlatform;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                payPlatform.CompleteOrder(orderInfoStr);
            }

        });
    }

    /**
     * Forwards the result to the current login platform, then to every share platform, then to the
     * current pay platform; the other loaded login and pay platforms do not receive it.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data){
        if(currentLoginPlatform != null) {
            currentLoginPlatform.onActivityResult(requestCode, resultCode, data);
        }

        if(sharePlatformMap != null) {
            for (Map.Entry<String, BasePlatform> entry : sharePlatformMap.entrySet()) {
                entry.getValue().onActivityResult(requestCode, resultCode, data);
            }
        }

        if(currentPayPlatform != null) {
            currentPayPlatform.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Only the current login platform receives pause and resume events.
     */
    public void onActivityPause(){
        if(currentLoginPlatform != null) {
            currentLoginPlatform.onActivityPause();
        }
    }
    public void onActivityResume(){
        if(currentLoginPlatform != null) {
            currentLoginPlatform.onActivityResume();
        }
    }

    public void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults){
        if(currentLoginPlatform != null) {
            currentLoginPlatform.onRequestPermissionResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * The task reads currentLoginPlatform when it runs, so a login or checkLogin made in between
     * changes which platform logs out.
     */
    public void logout(final LogoutListener listener){
        if(currentLoginPlatform == null){
            Log.e(platformTag, "No Login Platform");

            return;
        }


        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                currentLoginPlatform.logout(listener);
            }
        });
    }

    /**
     * Unlike login, this ignores isLogin and reports an unknown name as onCheckLogin(false); a
     * known name becomes the current login platform before the check runs.
     */
    public void checkLogin(final String platform){
        final LoginPlatform platformIns = loginPlatformMap.get(platform);

        if(platformIns == null){
            Log.e(platformTag, "No Such Login Platform: " + platform);
            bridgeCallback.onCheckLogin(false);

            return;
        }

        currentLoginPlatform = platformIns;
        currentLoginPlatformName = platform;

        if(currentPayPlatform != null){
            currentPayPlatform.setLoginPlatform(currentLoginPlatform);
        }

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                currentLoginPlatform.checkLogin();
            }
        });
    }

    public void refreshToken(){

        if(currentLoginPlatform == null){
            Log.e(platformTag, "No Login Platform");

            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                currentLoginPlatform.refreshToken();
            }
        });
    }

    public void realname(String params){

        if(currentLoginPlatform == null){
            Log.e(platformTag, "No Login Platform");

            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                currentLoginPlatform.realname();
            }
        });
    }

    public void getUserInfo(){

        if(currentLoginPlatform == null){
            Log.e(platformTag, "No Login Platform");

            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                currentLoginPlatform.getUserInfo();
            }
        });
    }

    /**
     * Expects init to have run, since it iterates both maps; share platforms are not destroyed
     * here.
     */
    public void onDestroy(){
        for (Map.Entry<String, LoginPlatform> entry : loginPlatformMap.entrySet()) {
            entry.getValue().onDestroy();
        }

        for (Map.Entry<String, PayBase> entry : payPlatformMap.entrySet()) {
            entry.getValue().onDestroy();
        }
    }
}
