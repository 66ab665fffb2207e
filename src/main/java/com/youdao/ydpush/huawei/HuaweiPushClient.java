/*
 * Adapts HMS push to IPushClient. initContext must run first, since every other method uses the
 * application context it stores. register asks HMSAgent for a token asynchronously and, on
 * success, stores it in YDPushCache before reporting it. login, logout and unRegister all work
 * from that cached token, and the alias, tag and wake-up calls do nothing.
 */
package com.youdao.ydpush.huawei;

import android.content.Context;

import com.huawei.android.hms.agent.HMSAgent;
import com.youdao.ydpush.pushcore.base.IPushClient;
import com.youdao.ydpush.pushcore.common.PushHttpConsts;
import com.youdao.ydpush.pushcore.common.PushTokenReporter;
import com.youdao.ydpush.pushcore.common.YDLog;
import com.youdao.ydpush.pushcore.common.YDPushCache;

/**
 * Huawei (HMS) push, like OppoPushClient: the token HMS gives is cached and reported to the app
 * server; login and logout report the cached token again. HMSAgent is set up by the app.
 */
public class HuaweiPushClient implements IPushClient {

    private Context mContext;

    @Override
    public void initContext(Context context) {
        YDLog.i("huawei, initContext");
        // Keeping the application context means the client never holds on to an activity.
        mContext = context.getApplicationContext();
    }

    @Override
    public void register() {
        YDLog.i("huawei, register");
        HMSAgent.getToken((code, token) -> {
            // Only code 0 counts as success; with any other code, nothing is cached or reported,
            // and the code is logged.
            if (code == 0) {
                YDPushCache.putToken(mContext, token);
                PushTokenReporter.report(PushHttpConsts.REGISTER_URL_HUAWEI, token, false);
                YDLog.i("注册成功, token:" + token);
            } else {
                YDLog.i("注册失败, code=" + code);
            }
        });
    }

    @Override
    public void unRegister() {
        YDLog.i("huawei, unRegister");
        HMSAgent.deleteToken(YDPushCache.getToken(mContext));
    }

    @Override
    public void login() {
        // Reports the same cached token again with the flag false, while logout sends it with
        // true.
        PushTokenReporter.report(PushHttpConsts.REGISTER_URL_HUAWEI, YDPushCache.getToken(mContext), false);
    }

    @Override
    public void logout() {
        PushTokenReporter.report(PushHttpConsts.REGISTER_URL_HUAWEI, YDPushCache.getToken(mContext), true);
    }

    @Override
    public void bindAlias(String alias) {

    }

    @Override
    public void unBindAlias(String alias) {

    }

    @Override
    public void addTag(String tag) {

    }

    @Override
    public void deleteTag(String tag) {

    }

    @Override
    public void awake(Context context, String wakePath, String wakeUri) {

    }
}
