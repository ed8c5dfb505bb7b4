/*
 * Hands out local-notification ids and tracks the alarms that fire them. sendNotification(title,
 * content, icon, delay) takes the next id, persists it, packs the fields into JSON and schedules
 * an alarm through NotifyAlarm. When the alarm fires, NotifyAlarmReceiver calls
 * sendNotification(Context, JSONObject), which builds and posts the notification under that id.
 * setContext must run first, because the other methods use the static context and id set that it
 * fills.
 */
package com.misarel.android.notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class NotifyManager {
    /**
     * Shared by the scheduling and cancel methods, which use it instead of a passed-in context.
     */
    static Context context;
    /**
     * Last id handed out; -1 means it has not yet been loaded from preferences.
     */
    static int maxId = -1;
    /**
     * Holds ids scheduled in this process and not yet cancelled. It lives only in memory, so ids
     * from an earlier process are not in it.
     */
    static Set<Integer> inAlarmIdSet;
    static final String PREFS_NAME = "NotifyManager";

    /**
     * The first call creates the id set and reads maxId back from the preferences, so a new process
     * does not reuse the request code of an alarm still pending from an earlier one; later calls
     * cancel every alarm tracked so far, and maxId keeps counting instead of resetting.
     */
    public static void setContext(Context ctx) {
        context = ctx;
        if( maxId < 0 ) maxId = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getInt("maxId", 0);
        if( inAlarmIdSet == null ) {
            inAlarmIdSet = new HashSet<>();
        }
        else {
            cancelAll();
        }
    }

    //设置一个本地推送
    public static int sendNotification(String title, String content, int icon, long delay) {
        // Increments and wraps: after 2097151 the next id is 0, so ids stay in 0..2097151.
        maxId = (maxId + 1) % 2097152;
        // Stored at once so that a restarted process continues from here in setContext; apply
        // writes asynchronously.
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putInt("maxId", maxId).apply();
        JSONObject data = new JSONObject();
        try {
            data.put("id", maxId);
            data.put("content", content);
            data.put("title", title);
            data.put("icon", icon);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The trigger time is wall-clock now plus delay in milliseconds; for example, a delay of
        // 60000 fires about one minute from now.
        NotifyAlarm.setAlarmTimer(context, maxId, System.currentTimeMillis() + delay, data);
        inAlarmIdSet.add(maxId);
        return maxId;
    }

    //取消一个等待中的本地推送
    public static void cancel(int id) {
        // Ids not in the set are ignored, including ids scheduled by an earlier process.
        if (inAlarmIdSet.contains(id)) {
            NotifyAlarm.cancelAlarmTimer(context, id);
            inAlarmIdSet.remove(id);
        }
    }

    //取消所有等待中的本地推送
    public static void cancelAll(){
        if (inAlarmIdSet.size()>0) {
            // The loop only reads the set and the set is cleared after it, so nothing is removed
            // during iteration.
            for(Integer id : inAlarmIdSet){
                NotifyAlarm.cancelAlarmTimer(context, id);
            }
        }
        inAlarmIdSet.clear();
    }

    //负责到时间后发消息处理
    public static void sendNotification(Context context, JSONObject data) {
        NotificationManager notificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = null;

        // 需要跳转的activity
        Class<?> cls = null;
        try {
            // The activity to open is loaded by name, and a load failure is only logged.
            cls = context.getClassLoader().loadClass("com.misarel.tsumtsum.GameActivity");
        } catch (Exception e) {
            e.printStackTrace();
        }
        String content, title;
        int id, icon;
        Intent intent = new Intent(context, cls);
        try {
            content = data.getString("content");
            title = data.getString("title");
            // This id is the one used as the alarm request code, and it becomes the notification
            // id below.
            id = data.getInt("id");
            icon = data.getInt("icon");
        } catch (JSONException e) {
            e.printStackTrace();
            // Any missing or mistyped field ends the method without posting a notification.
            return ;
        }
        // Every notification uses request code 1, so all of them share one PendingIntent, updated
        // in place, and open the same activity.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 1,
                intent, PendingIntent.FLAG_UPDATE_CURRENT);

        // 8.0
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // There is one channel for the app, and the package name is its id.
            String channelId = context.getPackageName();
            NotificationChannel notificationChannel = notificationManager.getNotificationChannel(channelId);
            // Lights, vibration, sound and visibility are applied only when the channel is first
            // created; the system keeps the settings of a channel that already exists.
            if (notificationChannel == null) {
                notificationChannel = new NotificationChannel(channelId, "LocalPushNotify", NotificationManager.IMPORTANCE_HIGH);
                //通道描述
                notificationChannel.setDescription("TsumTsumLocalNotification");
                //闪光
                notificationChannel.enableLights(true);
                //震动
                notificationChannel.enableVibration(true);
                notificationChannel.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION),
                        new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION).build());
                notificationChannel.setLockscreenVisibility(NotificationCompat.VISIBILITY_PUBLIC);
            }
            //创建通道
            notificationManager.createNotificationChannel(notificationChannel);
            Notification.Builder b = new Notification.Builder(context,channelId)
                    .setContentIntent(contentIntent)
                    .setContentTitle(title)
                    .setContentText(content)
                    .setSmallIcon(icon)
                    .setAutoCancel(true)
                    .setWhen(System.currentTimeMillis());
            notification = b.build();

            // 6.0 - 7.x
        } else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            NotificationCompat.Builder publicBuilder = new NotificationCompat.Builder(context);
            publicBuilder.setContentTitle(title)
                    .setContentText(content)
                    .setSmallIcon(icon)
                    .setContentIntent(contentIntent)
                    .setAutoCancel(true)
                    .setWhen(System.currentTimeMillis())
                    .setDefaults(Notification.DEFAULT_ALL);
            notification = publicBuilder.build();

            // Android 16-22
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN
                && Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            Notification.Builder builder = new Notification.Builder(context);

            builder.setAutoCancel(true)
                    .setContentIntent(contentIntent)
                    .setContentTitle(title)
                    .setContentText(content)
                    .setSmallIcon(icon)
                    .setDefaults(Notification.DEFAULT_ALL)
                    .setWhen(System.currentTimeMillis());

            notification = builder.build();
        }
        // Below API 16 no branch runs, so notification stays null and nothing is posted.
        if( notification != null ) {
            Log.i("<NotifyMgr>", id + " notify!" + System.currentTimeMillis());
            // Posting with an id that is already shown replaces that notification.
            notificationManager.notify(id, notification);
        }
    }
}
