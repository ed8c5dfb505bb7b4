/*
 * Receives the alarm broadcast, parses the NotifyObject extra back into JSON and hands it to
 * NotifyManager to post the notification. A payload that is not valid JSON is logged and dropped,
 * and nothing is posted.
 */
package com.misarel.android.notification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

//闹钟唤醒发广播你将这个加到AndroidMainifest里面即可
public class NotifyAlarmReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String msg = intent.getStringExtra("NotifyObject");
        Log.i("<alarmReceiver>", msg);
        JSONObject data = null;
        try {
            data = new JSONObject(msg);
        } catch (JSONException e) {
            e.printStackTrace();
            return ;
        }
        NotifyManager.sendNotification(context, data);
    }
}
