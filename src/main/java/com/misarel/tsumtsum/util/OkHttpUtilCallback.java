/*
 * Maps OkHttp results to JSON success or integer failure codes. A body with no errcode or errcode
 * 0 goes to onSuccess; a nonzero errcode goes to onFail unchanged; an unreadable or non-JSON body
 * gives -2, and a network failure -1.
 */
package com.misarel.tsumtsum.util;

import android.util.Log;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.jetbrains.annotations.NotNull;
import org.json.JSONObject;

public abstract class OkHttpUtilCallback implements Callback {
    @Override
    public void onResponse(Call call, Response response) {
        try {
            JSONObject responseJson = new JSONObject(response.body().string());
            // A missing errcode counts as success, so plain JSON replies reach onSuccess.
            int errCode = 0;
            if (responseJson.has("errcode")) {
                errCode = responseJson.getInt("errcode");
            }
            if (errCode == 0) {
                this.onSuccess(responseJson);
            } else {
                this.onFail(errCode);
            }
        } catch (Exception e) {
            Log.e("okHttpCallback", e.getMessage());
            // -2 keeps body and parse errors apart from the -1 of network failures.
            this.onFail(-2);
        }
    }

    @Override
    public void onFailure(@NotNull Call call, @NotNull IOException e) {
        Log.e("okHttpCallback", "failed, net work error");
        this.onFail(-1);
    }

    public abstract void onSuccess(JSONObject result);

    public abstract void onFail(int code);
}
