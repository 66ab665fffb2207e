/*
 * Sends a push token to the app server as one asynchronous GET request and only logs the outcome.
 * The URL is built from a format template plus the device's imei and keyFrom from Env, and the
 * account cookie header goes with the request. Callers get no result back and nothing is retried.
 */
package com.youdao.ydpush.pushcore.common;

import com.youdao.commoninfo.Env;
import com.youdao.commoninfo.info.YDAccountInfoManager;
import com.youdao.retrofitlib.MyCallback;
import com.youdao.retrofitlib.ResponseError;
import com.youdao.retrofitlib.RetrofitManager;

/**
 * Reports a vendor platform's token to the app server, as OppoPushReceiver does for OPPO: the
 * template takes token, imei and keyFrom; success and failure are only logged.
 */
public class PushTokenReporter {

    public static void report(String urlTemplate, String token, boolean isLogout) {
        // The logout flag is appended to the template before formatting, so it always follows
        // whatever the template ends with, and the template's placeholders take token, imei and
        // keyFrom in that order; a null token is formatted by %s as the text "null".
        String url = String.format(urlTemplate + (isLogout ? "&logout=true" : ""), token,
                Env.agent().imei(), Env.agent().keyFrom());
        // report returns at once; only one of onSuccess or onFail runs later, on the callback
        // thread RetrofitManager uses.
        RetrofitManager.getInstance().getResponseToString(url,
                YDAccountInfoManager.getInstance().getCookieHeader(), new MyCallback<String>() {
            @Override
            public void onSuccess(String s) {
                YDLog.i("token report succ:" + s);
            }

            @Override
            public void onFail(ResponseError error, Throwable e) {
                YDLog.i("token report failed " + error);
            }
        });
    }
}
