/*
 * Sends an asynchronous GET with OkHttp, creating a new client for each call; the callback runs on
 * an OkHttp worker thread.
 */
package com.misarel.tsumtsum.util;

import android.util.Log;

import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;

public class OkHttpUtil {
    public static void call(String url, Callback callback) {
        OkHttpClient client = new OkHttpClient();
        Log.i("okHttpSend", url);
        // 真正执行的在client内部内下载线程，这是异步操作
        client.newCall(new Request.Builder()
                .url(url)
                .build())
                .enqueue(callback);
    }
}
