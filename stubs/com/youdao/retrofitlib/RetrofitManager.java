/* Replacement of the maker's HTTP library (not part of this project): real HTTP GETs through
 * OkHttp, answered on the main thread. */
package com.youdao.retrofitlib;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class RetrofitManager {
    private static final RetrofitManager INSTANCE = new RetrofitManager();
    private OkHttpClient client;

    public static RetrofitManager getInstance() {
        return INSTANCE;
    }

    public synchronized void init(Context context) {
        if (client == null) {
            client = new OkHttpClient();
        }
    }

    /** GETs the URL with the headers (may be null); a non-2xx status is a failure. */
    public void getResponseToString(String url, Map<String, String> headers, final MyCallback<String> callback) {
        Request.Builder request = new Request.Builder().url(url);
        if (headers != null) {
            for (Map.Entry<String, String> header : headers.entrySet()) {
                request.addHeader(header.getKey(), header.getValue());
            }
        }
        client.newCall(request.build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                post(() -> callback.onFail(new ResponseError(-1, e.getMessage()), e));
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String body = response.body().string();
                response.close();
                if (response.isSuccessful()) {
                    post(() -> callback.onSuccess(body));
                } else {
                    post(() -> callback.onFail(new ResponseError(response.code(), body), null));
                }
            }
        });
    }

    private static void post(Runnable answer) {
        new Handler(Looper.getMainLooper()).post(answer);
    }
}
