package com.misarel.gsp.android.dc.utils.walle;

import android.content.Context;

import com.misarel.gsp.android.dc.utils.APKUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Channel values of the app's own APK Signing Block, read through APKUtils.
 */
public class ChannelReader {
    // The pair the Walle packer writes: a UTF-8 JSON object whose "channel" holds the channel info.
    private static final int WALLE_CHANNEL_ID = 0x71777777;

    /**
     * The channel-info string of the Walle pair, or null when the APK has none or it is not JSON.
     */
    public static String getApkV2ChannelInfo(Context context) {
        String json = APKUtils.readSigningBlockValue(context.getApplicationInfo().sourceDir, WALLE_CHANNEL_ID);
        if (json == null) {
            return null;
        }
        try {
            return new JSONObject(json).optString("channel", null);
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * The bare channel id a packer stored on its own, or null when the APK has none.
     */
    public static String getTTChannelID(Context context) {
        return APKUtils.readSigningBlockValue(context.getApplicationInfo().sourceDir, APKUtils.TT_CHANNEL_ID);
    }
}
