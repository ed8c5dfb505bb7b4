// Stand-in for the Weibo SDK's web page card of a message (com.sina.weibo.sdk.api.WebpageObject).
package com.sina.weibo.sdk.api;

public class WebpageObject {
    public String identify;
    public String title;
    public String description;
    public byte[] thumbData;
    public String actionUrl;
    public String defaultText;
}
