/*
 * Adapts MiPush to IPushClient, with the same order rule: initContext comes first, because the
 * other methods use the stored application context. register starts MiPush registration with the
 * configured app id and key, then reads the registration id on the spot, and only a non-empty id
 * is cached and reported. login and logout report the cached id again, flagged as login or logout.
 */
package com.youdao.ydpush.miui;

import android.content.Context;
import android.text.TextUtils;

import com.xiaomi.mipush.sdk.MiPushClient;
import com.youdao.ydpush.pushcore.base.IPushClient;
import com.youdao.ydpush.pushcore.common.PushConsts;
import com.youdao.ydpush.pushcore.common.PushHttpConsts;
import com.youdao.ydpush.pushcore.common.PushTokenReporter;
import com.youdao.ydpush.pushcore.common.YDLog;
import com.youdao.ydpush.pushcore.common.YDPushCache;

/**
 * Xiaomi push, like OppoPushClient: the registration id MiPush gives is cached and reported to the
 * app server; login and logout report the cached id again.
 */
public class XiaomiPushClient implements IPushClient {

    private Context mContext;

    @Override
    public void initContext(Context context) {
        YDLog.i("xiaomi, initContext");
        mContext = context.getApplicationContext();
    }

    @Override
    public void register() {
        YDLog.i("xiaomi, register");
        // PushConsts.MI_APP_ID and MI_APP_KEY are read at call time, so they must be set before
        // register runs.
        MiPushClient.registerPush(mContext, PushConsts.MI_APP_ID, PushConsts.MI_APP_KEY);
        String regId = MiPushClient.getRegId(mContext);
        // When getRegId gives null or empty, this call caches and reports nothing and only logs.
        if (!TextUtils.isEmpty(regId)) {
            YDPushCache.putToken(mContext, regId);
            PushTokenReporter.report(PushHttpConsts.REGISTER_URL_XIAOMI, regId, false);
            YDLog.i("注册成功, regId:" + regId);
        } else {
            YDLog.i("注册失败");
        }
    }

    @Override
    public void unRegister() {
        YDLog.i("xiaomi, unRegister");
        // The cached id stays in YDPushCache, so later login and logout calls still report it.
        MiPushClient.unregisterPush(mContext);
    }

    @Override
    public void login() {
        PushTokenReporter.report(PushHttpConsts.REGISTER_URL_XIAOMI, YDPushCache.getToken(mContext), false);
    }

    @Override
    public void logout() {
        PushTokenReporter.report(PushHttpConsts.REGISTER_URL_XIAOMI, YDPushCache.getToken(mContext), true);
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
