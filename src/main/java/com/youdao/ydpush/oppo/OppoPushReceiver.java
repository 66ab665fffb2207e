/*
 * Reports an OPPO push token to the server: it builds a request URL from a template and fetches it
 * through RetrofitManager with the account cookie header. The response and any failure are only
 * logged.
 */
package com.youdao.ydpush.oppo;

import android.content.Context;

import com.youdao.commoninfo.Env;
import com.youdao.commoninfo.info.YDAccountInfoManager;
import com.youdao.retrofitlib.MyCallback;
import com.youdao.retrofitlib.ResponseError;
import com.youdao.retrofitlib.RetrofitManager;
import com.youdao.ydpush.pushcore.common.PushHttpConsts;
import com.youdao.ydpush.pushcore.common.YDLog;

/**
 * oppo token 注册调用类
 */
public class OppoPushReceiver {

    public static void registerPushToYoudao(Context context, String token, boolean isLogout) {
        YDLog.i("oppo, registerPushToYoudao");
        String logout = "";
        if (isLogout) {
            logout = "&logout=true";
        }
        // The logout suffix is appended to the template before formatting, so String.format fills
        // the template's placeholders with the token, the IMEI and keyFrom in that order. The
        // suffix contains no % and passes through unchanged; for example, isLogout true sends the
        // template URL plus "&logout=true".
        RetrofitManager.getInstance().getResponseToString(String.format(PushHttpConsts.REGISTER_URL_OPPO + logout, token, Env.agent().imei(), Env.agent().keyFrom()), YDAccountInfoManager.getInstance().getCookieHeader(), new MyCallback<String>() {
            @Override
            public void onSuccess(String s) {
                YDLog.i("oppo register my succ:" + s);

            }

            @Override
            public void onFail(ResponseError error, Throwable e) {
                YDLog.i("register Push Failed");
            }
        });
    }

}
