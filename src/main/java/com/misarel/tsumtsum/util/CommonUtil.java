/*
 * JSON and manifest helpers that never throw to the caller: parse failures give null, and missing
 * values give an empty string, so callers check for "" rather than catching.
 */
package com.misarel.tsumtsum.util;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import org.json.JSONException;
import org.json.JSONObject;

public class CommonUtil {
    public static JSONObject getJsonObject(String json) {
        JSONObject jsonObject = null;
        try {
            // Malformed JSON prints a trace and returns null; any other throwable also yields
            // null.
            jsonObject = new JSONObject(json);
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Throwable e) {
            return null;
        }
        return jsonObject;
    }

    public static String getJsonValue(JSONObject jsonObject, String key) {
        // A null object, as getJsonObject returns on bad input, gives "" so chained calls keep
        // working.
        if (jsonObject == null) {
            return "";
        }
        String value = "";
        try {
            // getString coerces non-string values, so a number 5 comes back as "5"; a missing key
            // gives "".
            value = jsonObject.getString(key);
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Throwable e) {
            return "";
        }
        return value;
    }

    public static String getApplicationMetaData(Context context, String key) {
        ApplicationInfo appInfo = null;
        try {
            appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        if (appInfo == null || appInfo.metaData == null) {
            return "";
        }
        // Values are turned into text with toString, so numeric meta-data comes back as its
        // decimal text and an absent key gives "".
        Object value = appInfo.metaData.get(key);
        if (value == null) {
            return "";
        }
        return value.toString();
    }

    /**
     * Same lookup as the Context overload; Activity arguments resolve to this one.
     */
    public static String getApplicationMetaData(Activity activity, String key) {
        ApplicationInfo appInfo = null;
        try {
            appInfo = activity.getPackageManager().getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        if (appInfo == null || appInfo.metaData == null) {
            return "";
        }
        Object value = appInfo.metaData.get(key);
        if (value == null) {
            return "";
        }
        return value.toString();
    }

    public static String getProviderAuthorities(Activity activity) {
        // For package com.x this gives com.x.fileprovider.
        return activity.getPackageName() + ".fileprovider";
    }
}
