package com.misarel.gsp.android.dc.utils.walle;

import android.content.Context;

import com.misarel.gsp.android.dc.utils.APKUtils;

/**
 * Channel values of the app's own APK Signing Block, read through APKUtils.
 */
public class ChannelReader {

    /**
     * The channel-info string, or null when the APK has none.
     */
    public static String getApkV2ChannelInfo(Context context) {
        return APKUtils.getApkV2ChannelInfo(context);
    }

    /**
     * The bare channel id a packer stored on its own, or null when the APK has none.
     */
    public static String getTTChannelID(Context context) {
        return APKUtils.readSigningBlockValue(context.getApplicationInfo().sourceDir, APKUtils.TT_CHANNEL_ID);
    }
}
