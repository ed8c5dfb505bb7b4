/*
 * Thin static wrapper over one private-mode SharedPreferences file, reading and writing strings
 * keyed by the KEY enum's names. Overloads without a file name use the default file. Reads return
 * "" unless a default is passed; GspMetaHive passes null to detect an absent value.
 */
package com.misarel.gsp.android;

import android.content.Context;
import android.content.SharedPreferences;

public class GspLocalStorage {
    //客户端配置缓存
    private static final String GSPCLIENTCONFIG = "misarel_gsp_local_setting";

    //key enum
    public enum KEY {
        /**
         * Values are stored under each constant's name via toString, so renaming a constant leaves
         * values written under the old name unreachable.
         */
        installKey, metahive_game_userid, metahive_game_level, dc_game_install, dc_game_start,
    }

    /**
     * 获取key对应的值
     * @param k key
     */
    public static String getStringValueByKey(Context context, KEY k) {
        // A missing key yields "" rather than null.
        return getStringValueByKey(context, k, "");
    }

    /**
     * 获取key对应的值
     * @param k key
     */
    public static String getStringValueByKey(Context context, KEY k, String defaultValue) {
        return getStringValueByKey(context, GSPCLIENTCONFIG, k, defaultValue);
    }

    /**
     * 设置key对应的值
     * @param k key
     * @param v 值
     */
    public static void setStringValueByKey(Context context, KEY k, String v) {
        setStringValueByKey(context, GSPCLIENTCONFIG, k, v);
    }

    /**
     * 设置key对应的值
     * @param k key
     * @param v 值
     */
    public static void setStringValueByKey(Context context, String spName, KEY k, String v) {
        SharedPreferences setting = context.getSharedPreferences(spName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = setting.edit();
        editor.putString(k.toString(), v);
        // commit writes synchronously, blocking the caller until the write finishes; its boolean
        // result is ignored.
        editor.commit();
    }

    /**
     * 获取key对应的值
     * @param k key
     */
    public static String getStringValueByKey(Context context, String spName, KEY k, String defaultValue) {
        SharedPreferences setting = context.getSharedPreferences(spName, Context.MODE_PRIVATE);
        return setting.getString(k.toString(), defaultValue);
    }

    /**
     * 获取key对应的值
     * @param k key
     */
    public static String getStringValueByKey(Context context, String spName, KEY k) {
        return getStringValueByKey(context, spName, k, "");
    }
}
