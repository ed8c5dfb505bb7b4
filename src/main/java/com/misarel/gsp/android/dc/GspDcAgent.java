/*
 * Collects analytics events, adds device, player and platform fields to them, checks them against
 * a schema SDK, and stores accepted events as JSON strings in a DataQueue. dc() fills the caller's
 * map, adds fields for each event type, and runs checkSchemaDc. When the check passes, sdkDc hands
 * the map to pushData, which queues it and signals a daemon sender thread. The sender thread
 * drains the queue in batches through sendDataToServer and deletes each batch once its post
 * returns without an exception. The queue and the msgEvent/pushed pair are the state shared
 * between callers and the sender. A lifecycle adapter sends game_start, runs a heartbeat task and
 * a queue-flush task on dcTimer, cancels both when the app goes to the background, and schedules
 * them again on resume.
 */
package com.misarel.gsp.android.dc;

import android.app.Activity;
import android.app.Application;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import com.misarel.gsp.android.AppTaskManager;
import com.misarel.gsp.android.ApplicationLifeCycle;
import com.misarel.gsp.android.BasicEnvironment;
import com.misarel.gsp.android.GspLocalStorage;
import com.misarel.gsp.android.GspMetaHive;
import com.misarel.gsp.android.GspMetaInfo;
import com.misarel.gsp.android.dc.model.DcServerNode;
import com.misarel.gsp.android.utils.ListUtils;
import com.misarel.gsp.android.utils.NetworkUtils;
import com.misarel.gsp.android.utils.StringUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.json.JSONException;
import org.json.JSONObject;

public final class GspDcAgent {
    private static final String TAG = "GspDcAgent";
    /**
     * Success marker returned by the schema methods and by dc; callers compare the result against
     * it, and any other value is the schema SDK's error reason.
     */
    private static final String CHECK_RESULT = "success";
    /**
     * Monitor shared by pushData and the sender thread; pushed is read and written only while
     * holding it.
     */
    private final Object msgEvent = new Object();
    // Set by pushData under msgEvent, so a push made while the sender drains is not lost.
    private boolean pushed;
    private Application app;
    private GspMetaInfo metaInfo;
    private GspMetaHive metaHive;
    private String platform;
    private String sub_platform;
    private String channelId;
    /**
     * One daemon Timer runs both the heartbeat task and the flush task, so it does not keep the
     * process alive on its own.
     */
    private Timer dcTimer = new Timer("DcTimer", true);
    /**
     * A concurrent queue lets addDcCallback run while sdkDc is iterating the callbacks on another
     * thread.
     */
    private Queue<DcCallback> dcCallbacks = new ConcurrentLinkedQueue<>();
    /**
     * Stays null when serverNode is neither CN nor Test, including when it is null.
     */
    private String dcUrl;
    private String uniqueKey;
    private DataQueue queue;

    /**
     * The order of steps matters: queue must exist before startDcThread, because the sender thread
     * reads it at once. The thread must be running before adapter.startGame queues the game_start
     * event during construction.
     */
    public GspDcAgent(BasicEnvironment environment, DcServerNode serverNode, String uniqueKey, String platform, String subPlatform) {
        metaInfo = environment.getMetaInfo();
        metaHive = environment.getMetaHive();
        app = environment.getApplication();
        queue = new DataQueue(app);
        this.uniqueKey = uniqueKey;
        String resolvedPlatform = platform;
        String resolvedSubPlatform = subPlatform;
        // A non-empty platform read from the APK comment overrides the argument; for example,
        // passing "x" while the APK comment holds "y" yields platform "y". Sub-platform follows
        // the same rule.
        if (!TextUtils.isEmpty(metaInfo.getApkCommentPlatform())) {
            resolvedPlatform = metaInfo.getApkCommentPlatform();
        }

        if (!TextUtils.isEmpty(metaInfo.getApkCommentSubPlatform())) {
            resolvedSubPlatform = metaInfo.getApkCommentSubPlatform();
        }

        this.platform = resolvedPlatform;
        channelId = metaInfo.getApkCommentChannelId();
        this.sub_platform = resolvedSubPlatform;
        if (serverNode == DcServerNode.CN) {
            dcUrl = DcServerNode.CN.getDcUrl();
        } else if (serverNode == DcServerNode.Test) {
            dcUrl = DcServerNode.Test.getDcUrl();
        } else {
            dcUrl = null;
        }
        startDcThread();
        // Lifecycle listeners are registered only on API 14 and above. On older devices no
        // game_start event, heartbeat or periodic flush is set up here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            ApplicationLifeCycle appLifeCycle = environment.getApplicationLifeCycle();
            AppActivityAdapter adapter = new AppActivityAdapter();
            appLifeCycle.addApplicationEventListener(adapter);
            appLifeCycle.addActivityEventListener(adapter);
            // Sends game_start right away; isGameStarted in the adapter keeps the later
            // launch-activity Create event from sending it again.
            adapter.startGame(this);
        }
    }

    public static GspDcAgent getInstance() {
        // Looks the agent up through BasicEnvironment; this method does not create an instance.
        return BasicEnvironment.getInstance().getDcAgent();
    }

    /**
     * 添加额外的回调
     */
    public void addDcCallback(DcCallback dcCallback) {
        dcCallbacks.add(dcCallback);
    }

    public String getPlatform() {
        return this.platform;
    }

    public String getSubPlatform() {
        return this.sub_platform;
    }

    public String getChannelId() {
        return this.channelId;
    }

    /**
     * Initializes the schema SDK and reports the result with the same convention as dc:
     * CHECK_RESULT on success, otherwise the SDK's errorReason.
     */
    public String updateSchemaSdk() {
        SchemaSdkJava.PackageResponse packageResponse = SchemaSdkJava.init("");
        if (packageResponse.success) {
            Log.d(TAG, "<<<<<<<<<<<<<<< schema sdk init update success <<<<<<<<<<<<<<<>");
            return CHECK_RESULT;
        } else {
            Log.d(TAG, "<<<<<<<<<<<<<<< schema sdk init update failed, the reason " + packageResponse.errorReason + " <<<<<<<<<<<<<<<");
            return packageResponse.errorReason;
        }

    }

    /**
     * Loads the schema from a single content string; returns CHECK_RESULT or the SDK's error
     * reason.
     */
    public String updateSchemaContentString(String contentString) {
        SchemaSdkJava.PackageResponse packageResponse = SchemaSdkJava.initContentString(contentString);
        if (packageResponse.success) {
            Log.d(TAG, "<<<<<<<<<<<<<<< schema sdk init by string success <<<<<<<<<<<<<<<>");
            return CHECK_RESULT;
        } else {
            Log.d(TAG, "<<<<<<<<<<<<<<< schema sdk init by string failed, the reason " + packageResponse.errorReason + " <<<<<<<<<<<<<<<");
            return packageResponse.errorReason;
        }
    }

    /**
     * Loads the schema from an array of content strings; returns CHECK_RESULT or the SDK's error
     * reason.
     */
    public String updateSchemaContentArray(String[] contentArray) {
        SchemaSdkJava.PackageResponse packageResponse = SchemaSdkJava.initContentArray(contentArray);
        if (packageResponse.success) {
            Log.d(TAG, "<<<<<<<<<<<<<<< schema sdk init by array success <<<<<<<<<<<<<<<>");
            return CHECK_RESULT;
        } else {
            Log.d(TAG, "<<<<<<<<<<<<<<< schema sdk init by array failed, the reason " + packageResponse.errorReason + " <<<<<<<<<<<<<<<");
            return packageResponse.errorReason;
        }
    }

    /**
     * Sender loop. While the device is online it drains the queue and then blocks until pushData
     * signals. While offline it polls once a second, so reconnection is noticed within about a
     * second. After a failed post the data stays queued and the loop retries only after the next
     * push.
     */
    private void startDcThread() {
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                while (true) {
                    try {
                        if (NetworkUtils.isConnect(app)) {
                            sendDataToServer();
                            synchronized (msgEvent) {
                                // Clearing pushed after waking folds several pushes into one
                                // wake-up. That is enough, because sendDataToServer drains
                                // everything queued.
                                if (!pushed) msgEvent.wait();
                                pushed = false;
                            }
                        } else {
                            Thread.sleep(1000);
                        }
                    } catch (Exception e) {
                        // do nothing
                    }
                }
            }
        });
        t.setDaemon(true);
        t.start();
    }

    /**
     * Sends batch after batch until hasData is false. Entries are joined into a JSON array: for
     * example, "{a}" and "{b}" become "[{a},{b}]". The array is UTF-8 URL-encoded into the
     * _batch_value header, next to _uniq_key.
     */
    private void sendDataToServer() {
        while (queue.hasData()) {
            List<DataQueue.Entry> batch = queue.getSendData();

            try {
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("_uniq_key", uniqueKey);
                StringBuilder sb = new StringBuilder();
                for (DataQueue.Entry entry : batch) {
                    if (sb.length() > 0) {
                        sb.append(',');
                    }

                    sb.append(entry.data);
                }

                headers.put("_batch_value", StringUtils.urlEncodeUtf8("[" + sb.toString() + "]"));
                DataHelper.respFromPostDeflate(dcUrl, headers);
                // A batch is deleted, through the index of its last entry, only after the post
                // returns normally. An empty batch would make batch.get throw, and the catch below
                // would then end this drain.
                queue.delSendData(batch.get(batch.size() - 1).index);
            } catch (Exception e) {
                Log.e(TAG, "sendDataToServer() Unable to post data to dc", e);
                // Stops draining on the first failure, so later batches keep their order behind
                // the failed one.
                break;
            }
        }
    }

    /**
     * Turns the event map into one JSON object string and queues it. The push happens before the
     * signal, so a woken sender always finds the new entry.
     */
    private void pushData(Map<String, String> data) {
        if (data != null) {
            JSONObject jsonObject = new JSONObject();
            for (Map.Entry<String, String> entry : data.entrySet()) {
                try {
                    // In org.json, putting a null value removes the key, so fields whose getters
                    // return null are left out of the queued JSON. A null key throws, and only
                    // that entry is skipped.
                    jsonObject.put(entry.getKey(), entry.getValue());
                } catch (Exception e) {
                    Log.e(TAG, "Unable to put set json object, so weird", e);
                }
            }

            queue.push(jsonObject.toString());
            synchronized (msgEvent) {
                // Wakes the sender thread if it is blocked in wait(), or keeps it from waiting.
                pushed = true;
                msgEvent.notify();
            }
        } else {
            // A null map is logged and dropped; nothing is queued and the sender is not signalled.
            Log.d(TAG, ">>>>>>>>>> GspDcAgent send params is null");
        }
    }

    /**
     * Treats both null and "" as missing; for example, a null game user id becomes "0".
     */
    private String getDefaultValue(String value, String defaultValue) {
        if (TextUtils.isEmpty(value)) {
            return defaultValue;
        }
        return value;
    }

    /**
     * Builds a flat string map from the top-level keys of a JSON object. Returns null when the
     * text cannot be parsed, so callers must handle null.
     */
    private Map<String, String> jsonToMap(String jsonStr) {
        try {
            JSONObject jsonObject = new JSONObject(jsonStr);
            Iterator<?> iterator = jsonObject.keys();
            Map<String, String> paramsMap = new HashMap<>();
            while (iterator.hasNext()) {
                String key = iterator.next().toString();
                String value = jsonObject.getString(key);
                paramsMap.put(key, value);
            }
            return paramsMap;
        } catch (JSONException e) {
            Log.e(TAG, "jsonToMap() error,json:" + jsonStr, e);
            return null;
        }
    }

    /**
     * 公共的发送请求
     */
    private void sdkDc(String acType, Map<String, String> params) {
        // Without a unique key the event is neither queued nor passed to callbacks, yet dc still
        // returns CHECK_RESULT to its caller.
        if (TextUtils.isEmpty(uniqueKey)) {
            Log.e(TAG, "unique_key is null, dc exit...");
            return;
        }

        pushData(params);
        // Callbacks run on the thread that called dc, after the event is queued, and receive the
        // same map, which by then includes extractmap.
        for (DcCallback callback : dcCallbacks) {
            callback.dc(acType, params);
        }
    }

    /**
     * 公共的tlog类接口
     *
     * @param commonParams 公共参数的map,key参考具体的schema json文件
     * @param extractMap   扩展字段的map
     */
    public String dc(Map<String, String> commonParams, Map<String, String> extractMap) {
        // A null or empty extractMap is replaced by a new map, because dcsdkver is written into it
        // below.
        if (ListUtils.isEmpty(extractMap)) {
            extractMap = new HashMap<>();
        }
        // commonParams is changed in place and must be mutable. _ac_type must be present, because
        // a switch on a null String throws NullPointerException.
        String acType = commonParams.get("_ac_type");
        Log.d(TAG, ">>>>>>>>>>>>>>> dc " + acType + " begin >>>>>>>>>>>>>>>");

        // These common fields overwrite any caller value under the same key; for example, a
        // caller-supplied "platform" is replaced by the resolved platform.
        commonParams.put("_uniq_key", uniqueKey);
        commonParams.put("_user_id", getDefaultValue(metaHive.getGameUserId(), "0"));
        commonParams.put("seq_id", String.valueOf(metaInfo.getSeq_id()));
        commonParams.put("time_zone", String.valueOf(metaInfo.getTimeZone()));
        commonParams.put("client_time", metaInfo.getBeijingTimeStr());
        commonParams.put("clientpixel", metaInfo.getResolution());
        commonParams.put("clienttype", metaInfo.getDeviceModel());
        commonParams.put("clientversion", metaInfo.getOsVersion());
        commonParams.put("clientsize", metaInfo.getClientsize());
        commonParams.put("gameversion", String.valueOf(metaInfo.getApkVersion()));
        commonParams.put("dcsession_id", metaInfo.getSessionUuid());
        commonParams.put("udid", metaInfo.getUdid());
        commonParams.put("keyword_partition", getDefaultValue(metaHive.getGameZoneId(), "0"));
        commonParams.put("keyword_server", getDefaultValue(metaHive.getGameServerId(), "0"));
        commonParams.put("role_id", getDefaultValue(metaHive.getGameRoleId(), "0"));
        commonParams.put("keyword_level", getDefaultValue(metaHive.getGameLevelInStorage(), "0"));
        commonParams.put("ip", NetworkUtils.getIpAddress(app));
        commonParams.put("platform", platform);
        commonParams.put("keyword_location", metaInfo.getCountry());
        commonParams.put("networktype", NetworkUtils.getNetworkType(app));
        commonParams.put("carrier", GspMetaInfo.getCarrier(app));
        commonParams.put("equipment", metaInfo.getEquipment());
        commonParams.put("mac", metaInfo.getMacAddress());
        commonParams.put("wifi_mac", metaInfo.getWifiMac());
        commonParams.put("lang", metaInfo.getLanguage() + "_" + metaInfo.getCountry());
        commonParams.put("android_id", metaInfo.getUdid());
        // IMEI is added only below Android 10 (API 29).
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            commonParams.put("imei", metaInfo.getImei());
        }
        commonParams.put("oaid", metaInfo.getDeviceOaid());
        commonParams.put("vaid", metaInfo.getDeviceVaid());
        commonParams.put("aaid", metaInfo.getDeviceAaid());

        // The SDK version tag travels in the extract map, not among the common fields.
        extractMap.put("dcsdkver", "3.0.0");

        // Adds extra device fields for the event types listed here; any other type is sent with
        // only the common fields.
        switch (acType) {
            case "game_start": {
                // Category "11" marks the first game_start stored on this device, and later ones
                // get "2". The flag is written before the schema check, so a rejected first event
                // still makes the next one "2".
                String category = "11";
                String gameStartFlag = GspLocalStorage.getStringValueByKey(app, GspLocalStorage.KEY.dc_game_start);
                if (!TextUtils.isEmpty(gameStartFlag)) {
                    category = "2";
                } else {
                    GspLocalStorage.setStringValueByKey(app, GspLocalStorage.KEY.dc_game_start, "true");
                }
                commonParams.put("category", category);
                commonParams.put("install_key", metaInfo.getInstallKey());
                commonParams.put("serial_number", metaInfo.getSerialNumber());
                commonParams.put("simulator", metaInfo.isAndroidEmulator() ? "1" : "0");
                commonParams.put("channel_id", channelId);
                break;
            }

            // The stored flag allows the install event only once. When the flag is already set,
            // dc returns at once and nothing is queued.
            case "game_install": {
                String gameInstallFlag = GspLocalStorage.getStringValueByKey(app, GspLocalStorage.KEY.dc_game_install);
                if (!TextUtils.isEmpty(gameInstallFlag)) {
                    Log.d(TAG, "dc game_install has saved,function exit.");
                    return CHECK_RESULT;
                } else {
                    commonParams.put("install_key", metaInfo.getInstallKey());
                    commonParams.put("serial_number", metaInfo.getSerialNumber());
                    commonParams.put("simulator", metaInfo.isAndroidEmulator() ? "1" : "0");
                    // The flag is set before the schema check, so an install event the check
                    // rejects is not tried again.
                    GspLocalStorage.setStringValueByKey(app, GspLocalStorage.KEY.dc_game_install, "true");
                }
                break;
            }

            case "user_new":
                commonParams.put("install_key", metaInfo.getInstallKey());
                commonParams.put("serial_number", metaInfo.getSerialNumber());
                commonParams.put("boot_time", String.valueOf(metaInfo.getBootTimeMillis()));
                commonParams.put("browser", metaInfo.getBrowserUserAgent());
                commonParams.put("simulator", metaInfo.isAndroidEmulator() ? "1" : "0");
                commonParams.put("channel_id", channelId);
                break;

            case "user_active":
                commonParams.put("install_key", metaInfo.getInstallKey());
                commonParams.put("serial_number", metaInfo.getSerialNumber());
                commonParams.put("browser", metaInfo.getBrowserUserAgent());
                commonParams.put("simulator", metaInfo.isAndroidEmulator() ? "1" : "0");
                commonParams.put("channel_id", channelId);
                break;

            case "user_load":
                commonParams.put("install_key", metaInfo.getInstallKey());
                break;

            case "role_new":
                commonParams.put("install_key", metaInfo.getInstallKey());
                commonParams.put("serial_number", metaInfo.getSerialNumber());
                break;

            case "user_zombie":
                commonParams.put("browser", metaInfo.getBrowserUserAgent());
                break;

            case "user_old":
                commonParams.put("browser", metaInfo.getBrowserUserAgent());
                commonParams.put("install_key", metaInfo.getInstallKey());
                commonParams.put("sub_platform", sub_platform);
                commonParams.put("serial_number", metaInfo.getSerialNumber());
                break;

            case "ad_user_new":
                commonParams.put("install_key", metaInfo.getInstallKey());
                commonParams.put("boot_time", String.valueOf(metaInfo.getBootTimeMillis()));
                commonParams.put("serial_number", metaInfo.getSerialNumber());
                commonParams.put("channel_id", channelId);
                break;

            case "ad_user_active":
                commonParams.put("install_key", metaInfo.getInstallKey());
                commonParams.put("serial_number", metaInfo.getSerialNumber());
                commonParams.put("channel_id", channelId);
                break;

            case "ad_click":
                commonParams.put("serial_number", metaInfo.getSerialNumber());
                commonParams.put("channel_id", channelId);
                break;
            // Both message event types take the same extra field.
            case "msg_arrival":
            case "msg_activate":
                commonParams.put("browser", metaInfo.getBrowserUserAgent());
                break;
        }

        // The check runs on the fully filled maps. Only when it passes is extractMap stored as
        // JSON text under "extractmap" and the event queued. On failure nothing is queued and the
        // SDK's reason is returned.
        String checkResult = checkSchemaDc(acType, commonParams, extractMap);
        if (CHECK_RESULT.equals(checkResult)) {
            commonParams.put("extractmap", new JSONObject(extractMap).toString());
            sdkDc(acType, commonParams);
            Log.d(TAG, "<<<<<<<<<<<<<<<< dc " + acType + " end <<<<<<<<<<<<<<<<");
            return CHECK_RESULT;
        } else {
            return checkResult;
        }
    }

    /**
     * 校验json
     */
    private String checkSchemaDc(String acType, Map<String, String> commonParams, Map<String, String> extractMap) {
        // Returns CHECK_RESULT on success so that dc can compare the result with equals; otherwise
        // returns the SDK's errorReason as is.
        SchemaSdkJava.PackageResponse packageResponse = SchemaSdkJava.checkRequest(commonParams, extractMap);
        Log.d(TAG, ">>>>>>>>>>>>>>> ac_type " + acType + " schema sdk check result " + packageResponse.success + " >>>>>>>>>>>>>>>");

        if (packageResponse.success) {
            return CHECK_RESULT;
        } else {
            String errMsg = packageResponse.errorReason;
            Log.d(TAG, ">>>>>>>>>>>>>>> ac_type " + acType + " schema sdk check fail msg : " + errMsg + " >>>>>>>>>>>>>>>");
            return errMsg;
        }
    }

//*************** 以下是标准游戏的日志上报实现 ***************//


    public void dcPollServicePulse() {
        // Sends a user_zombie event with notification fields. The result of dc is ignored, so a
        // schema rejection is silent.
        Map<String, String> params = new HashMap<>();
        params.put("_ac_type", "user_zombie");
        params.put("category", "noti");
        params.put("pay_type", "false");
        params.put("sub_category", "noti_enter");
        dc(params, null);
    }

    /**
     * Builds a notification event. extra is attached as "extras" in the extract map only when it
     * is not null or empty.
     */
    public void dcNotification(String ac_type, String viralId, String category_id, String extra) {
        Map<String, String> params = new HashMap<>();
        params.put("_ac_type", ac_type);
        params.put("category", "noti");
        params.put("src", category_id);
        params.put("sub_category", "noti_enter");
        params.put("type", "notification");
        params.put("viral_id", viralId);
        if (StringUtils.isNullOrEmpty(extra)) {
            dc(params, null);
        } else {
            Map<String, String> extraParams = new HashMap<>();
            extraParams.put("extras", extra);
            dc(params, extraParams);
        }
    }

    /**
     * Returns a JSON snapshot of device and platform fields without queueing anything. There is no
     * schema check, no unique key and no event type. Unlike dc, it always includes sub_platform,
     * language and boot_time.
     */
    public String getDCParams() {
        Map<String, String> params = new HashMap<>();
        params.put("networktype", NetworkUtils.getNetworkType(app));
        params.put("ip", NetworkUtils.getIpAddress(app));
        params.put("platform", getPlatform());
        params.put("sub_platform", getSubPlatform());
        params.put("channel_id", getChannelId());
        params.put("simulator", metaInfo.isAndroidEmulator() ? "1" : "0");
        params.put("dcsession_id", metaInfo.getSessionUuid());
        params.put("udid", metaInfo.getUdid());
        params.put("android_id", metaInfo.getUdid());
        params.put("install_key", metaInfo.getInstallKey());
        params.put("serial_number", metaInfo.getSerialNumber());
        params.put("browser", metaInfo.getBrowserUserAgent());
        params.put("client_time", metaInfo.getBeijingTimeStr());
        params.put("clientpixel", metaInfo.getResolution());
        params.put("clienttype", metaInfo.getDeviceModel());
        params.put("clientversion", metaInfo.getOsVersion());
        params.put("clientsize", metaInfo.getClientsize());
        params.put("equipment", metaInfo.getEquipment());
        params.put("mac", metaInfo.getMacAddress());
        params.put("wifi_mac", metaInfo.getWifiMac());
        params.put("carrier", GspMetaInfo.getCarrier(app));
        params.put("language", metaInfo.getLanguage());
        params.put("keyword_location", metaInfo.getCountry());
        params.put("lang", metaInfo.getLanguage() + "_" + metaInfo.getCountry());
        params.put("oaid", metaInfo.getDeviceOaid());
        params.put("vaid", metaInfo.getDeviceVaid());
        params.put("aaid", metaInfo.getDeviceAaid());
        params.put("boot_time", String.valueOf(metaInfo.getBootTimeMillis()));
        params.put("time_zone", String.valueOf(metaInfo.getTimeZone()));
        params.put("gameversion", String.valueOf(metaInfo.getApkVersion()));
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            params.put("imei", metaInfo.getImei());
        }
        JSONObject jsonObject = new JSONObject();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            try {
                jsonObject.put(entry.getKey(), entry.getValue());
            } catch (Exception e) {
                Log.e(TAG, "Unable to put set json object, so weird", e);
            }
        }
        return jsonObject.toString();
    }


    /**
     * 游戏心跳dc
     *
     * @param cum_time 距上次心跳的秒数
     */
    private void dcHeartbeatFront(long cum_time) {
        Map<String, String> params = new HashMap<>();
        params.put("_ac_type", "heartbeat_front");
        params.put("cum_time", String.valueOf(cum_time));
        dc(params, null);
    }

    /**
     * 活跃dc
     */
    private void dcUserActive() {
        // Marks a return to the foreground with gofront set to "1".
        Map<String, String> params = new HashMap<>();
        params.put("_ac_type", "user_active");
        params.put("gofront", "1");
        dc(params, null);
    }

    /**
     * 游戏启动dc
     */
    private void dcGameStart() {
        // game_start is turned into category "11" or "2" by dc, using the stored flag.
        Map<String, String> params = new HashMap<>();
        params.put("_ac_type", "game_start");
        dc(params, null);
    }

    /**
     * Holds the periodic tasks and the once-only game_start flag. Each factory call creates a new
     * TimerTask, because java.util.Timer will not schedule a task that has already been scheduled
     * or cancelled.
     */
    private class AppActivityAdapter implements ApplicationLifeCycle.ActivityEventListener, ApplicationLifeCycle.ApplicationEventListener {
        private volatile boolean isGameStarted = false;
        private AppTaskManager heartbeatTaskManager;
        private AppTaskManager queueFlushTaskManager;

        public AppActivityAdapter() {
            heartbeatTaskManager = new AppTaskManager(dcTimer, new AppTaskManager.TaskFactory() {
                @Override
                public TimerTask createTask() {
                    return new TimerTask() {
                        // The start time is taken when the task is created. The first run
                        // therefore reports the time since scheduling, and integer division
                        // truncates: 299999 ms becomes 299.
                        private long heartbeatStartTime = SystemClock.elapsedRealtime();

                        @Override
                        public void run() {
                            long now = SystemClock.elapsedRealtime();
                            long duration = (now - heartbeatStartTime) / 1000;
                            // Reaches the agent through BasicEnvironment, not through the outer
                            // instance.
                            GspDcAgent.getInstance().dcHeartbeatFront(duration);
                            // The start time is read again after dc returns, so the time spent in
                            // dc is not counted in the next heartbeat.
                            heartbeatStartTime = SystemClock.elapsedRealtime();
                        }
                    };
                }
            }, 5 * 60 * 1000, 5 * 60 * 1000, true);

            queueFlushTaskManager = new AppTaskManager(dcTimer, new AppTaskManager.TaskFactory() {
                @Override
                public TimerTask createTask() {
                    return new TimerTask() {
                        @Override
                        public void run() {
                            // Writes the in-memory queue to file every 5 seconds while the app is
                            // in the foreground.
                            queue.flushToFile();
                        }
                    };
                }
            }, 5 * 1000, 5 * 1000, true);

            // Only the flush task starts here; the heartbeat waits for startGame.
            queueFlushTaskManager.schedule();
        }

        public void startGame(GspDcAgent agent) {
            // volatile, because this can be reached from the constructor's thread and from
            // lifecycle callbacks.
            if (!isGameStarted) {
                isGameStarted = true;
                agent.dcGameStart();
                heartbeatTaskManager.schedule();
                Log.i(TAG, "dcTimer add heartbeatTask ");
            }
        }

        @Override
        public void onBackground() {
            // Both tasks stop in the background; this code runs no final flushToFile here.
            heartbeatTaskManager.cancel();
            queueFlushTaskManager.cancel();
        }

        @Override
        public void onResume() {
            // user_active is sent only once a real game user id is known; "" and "0" are skipped.
            if (!TextUtils.isEmpty(metaHive.getGameUserId())
                    && !"0".equalsIgnoreCase(metaHive.getGameUserId())) {
                GspDcAgent.this.dcUserActive();
            }

            heartbeatTaskManager.schedule();
            queueFlushTaskManager.schedule();
        }

        @Override
        public void onStateChanged(Activity activity, ApplicationLifeCycle.ActivityState state, Bundle extra) {
            // Starts the game on the Create event of the launch activity; when the constructor has
            // already called startGame, the flag turns this into a no-op.
            if (state == ApplicationLifeCycle.ActivityState.Create) {
                if (ApplicationLifeCycle.isLaunchActivity(activity)) {
                    startGame(GspDcAgent.getInstance());
                }
            }
        }
    }

    /**
     * 每次dc成功入队后回调
     */
    public interface DcCallback {
        /**
         * Called from sdkDc after each event is queued, with the event type and the full parameter
         * map.
         */
        void dc(String acType, Map<String, String> params);
    }

    public enum UserActiveCategory {
        FIRST_OPEN,
        MARKET
    }


    public enum GameUpdateCategory {
        START,
        END
    }
}
