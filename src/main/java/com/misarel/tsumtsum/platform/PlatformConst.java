/*
 * Holds static string key names for platform application and partner identifiers.
 */
package com.misarel.tsumtsum.platform;

public class PlatformConst {
    public static String WX_AppId_Key = "TSUM_WX_APP_ID";
    public static String WX_PartnerId_Key = "TSUM_WX_PARTNER_Id";

    public static String QQ_AppId_Key = "TSUM_QQ_APP_ID";
}
