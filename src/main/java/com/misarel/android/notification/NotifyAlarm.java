/*
 * Schedules and cancels one-shot wake-up alarms that deliver a broadcast to NotifyAlarmReceiver,
 * carrying a JSON payload as a string extra. The int id is the PendingIntent request code, so
 * setAlarmTimer and cancelAlarmTimer must get the same id to refer to the same alarm.
 */
package com.misarel.android.notification;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import org.json.JSONObject;

public class NotifyAlarm {
    //设置一闹钟，在 alertAfter（毫秒时间戳）时唤醒
    public static void setAlarmTimer(Context context, int id, long alertAfter, JSONObject data) {
        //设定一个闹钟，触发的服务为NotifyAlarmReceiver
        // 发休眠广播回来
        Intent intent = new Intent(context, NotifyAlarmReceiver.class);
        //将相关参数存入intent中
        intent.putExtra("NotifyObject", data.toString());
        // The request code and the intent's component identify the PendingIntent. With
        // FLAG_UPDATE_CURRENT, a second call with the same id swaps in the new extras, and the new
        // alarm replaces the old one.
        PendingIntent pending = PendingIntent.getBroadcast(context, id ,intent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            Log.i("<AlarmSet>", "set alarm when android api >= 23");
            // 6.0及以上的方法，可以在打盹的情况下执行
            // Exact alarm to be delivered during idle
            am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, alertAfter, pending);
        }else{
            am.set(AlarmManager.RTC_WAKEUP, alertAfter, pending);
        }
    }

    //通知取消闹钟
    public static void cancelAlarmTimer(Context context, int id) {
        Intent intent = new Intent(context, NotifyAlarmReceiver.class);
        // Extras play no part in matching, so this bare intent with the same id finds the
        // PendingIntent built by setAlarmTimer.
        PendingIntent sender = PendingIntent.getBroadcast(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        am.cancel(sender);
    }
}
