/*
 * Turns a JSON order string into public fields that the payment code reads and may overwrite, and
 * keeps the parsed object so keys without a field can still be read through getStringValue.
 * Parsing happens once, in the constructor. If parsing fails, the stack trace is printed, the
 * object is still built and originJsonObject stays null. The static ids are class-wide and are not
 * set here.
 */
package com.misarel.tsumtsum.platform.pay;

import org.json.JSONException;
import org.json.JSONObject;

public class OrderInfo
{
    public String orderId;
    public String productName;
    public String url;
    public String productDesc;
    public int amount;
    public int productCount;
    /**
     * Filled from the "payload" key, not from a key named "extra".
     */
    public String extra;
    public String sign;
    public int productId;
    public String appUserId;
    public String appUserName;
    public String appName;
    public String tradeAppPay;
    /**
     * Filled from the "data_timestamp" key.
     */
    public String timestamp;
    public String transid;
    public String platformProductId;
    public JSONObject originJsonObject;

    /**
     * Shared by every OrderInfo instance; the constructor does not touch them.
     */
    public static String channelId;
    public static String merchantId;
    public static String applicationId;
    public static String merchantName;

    /**
     * Each key is read only when present, so absent ints stay 0 and absent strings stay null. A
     * value the getter cannot convert throws JSONException, which stops the remaining reads but
     * keeps the fields already set.
     */
    public OrderInfo(String jsonString) {
        try
        {
            JSONObject jsonObject = new JSONObject(jsonString);
            if (jsonObject.has("orderId")) orderId = jsonObject.getString("orderId");
            if (jsonObject.has("productName")) productName = jsonObject.getString("productName");
            if (jsonObject.has("url")) url = jsonObject.getString("url");
            if (jsonObject.has("productDesc")) productDesc = jsonObject.getString("productDesc");
            if (jsonObject.has("amount")) amount = jsonObject.getInt("amount");
            if (jsonObject.has("productCount")) productCount = jsonObject.getInt("productCount");
            if (jsonObject.has("payload")) extra = jsonObject.getString("payload");
            if (jsonObject.has("sign")) sign = jsonObject.getString("sign");
            if (jsonObject.has("productId")) productId = jsonObject.getInt("productId");
            if (jsonObject.has("appUserId")) appUserId = jsonObject.getString("appUserId");
            if (jsonObject.has("appUserName")) appUserName = jsonObject.getString("appUserName");
            if (jsonObject.has("appName")) appName = jsonObject.getString("appName");
            if (jsonObject.has("tradeAppPay")) tradeAppPay = jsonObject.getString("tradeAppPay");
            if (jsonObject.has("data_timestamp")) timestamp = jsonObject.getString("data_timestamp");
            if (jsonObject.has("transid")) transid = jsonObject.getString("transid");
            if (jsonObject.has("platformProductId")) platformProductId = jsonObject.getString("platformProductId");

            // Assigned last, so it is non-null only when every read above succeeded.
            originJsonObject = jsonObject;
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Returns "" for an absent key. When originJsonObject is null, the resulting exception falls
     * into the Throwable branch and "" is returned as well.
     */
    public String getStringValue(String key) {
        try
        {
            return originJsonObject.has(key) ? originJsonObject.getString(key) : "";
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
        catch (Throwable ex) {
            // e.g. no parsed JSON object; fall back to an empty value
        }
        return "";
    }

    public void SetShippingUrl(String shippingUrl)
    {
        url = shippingUrl;
    }

    public void SetExtraInfo(String extraInfo)
    {
        extra = extraInfo;
    }

    public void SetSign(String sign, int enabled)
    {
    }
}
