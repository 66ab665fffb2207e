/*
 * Binds the vivo push SDK to the library's IPushClient interface. initContext must come first: it
 * keeps the application context that every later call uses and initializes the SDK. register turns
 * push on, and on success stores the registration id in YDPushCache and reports it. login and
 * logout only report that cached id again, the second time with the logout flag. The alias, tag
 * and awake calls do nothing.
 */
package com.youdao.ydpush.vivo;

import android.content.Context;

import com.vivo.push.PushClient;
import com.youdao.ydpush.pushcore.base.IPushClient;
import com.youdao.ydpush.pushcore.common.PushHttpConsts;
import com.youdao.ydpush.pushcore.common.PushTokenReporter;
import com.youdao.ydpush.pushcore.common.YDLog;
import com.youdao.ydpush.pushcore.common.YDPushCache;

/**
 * vivo push, like OppoPushClient: once push is turned on, the registration id is cached and
 * reported to the app server; login and logout report the cached id again. The vivo SDK reads
 * its app id and key from the manifest meta-data itself.
 */
public class VivoPushClient implements IPushClient {

    /**
     * Null until initContext runs; register, unRegister, login and logout all dereference it
     * through PushClient or YDPushCache.
     */
    private Context mContext;

    @Override
    public void initContext(Context context) {
        YDLog.i("vivo, initContext");
        // The application context outlives any activity that passed itself in, so keeping it here
        // does not hold that activity in memory.
        mContext = context.getApplicationContext();
        PushClient.getInstance(mContext).initialize();
    }

    @Override
    public void register() {
        YDLog.i("vivo, register");
        // The SDK answers through this callback, where state 0 means push was turned on and any
        // other value is only logged.
        PushClient.getInstance(mContext).turnOnPush(state -> {
            if (state == 0) {
                // The id is read only after success, so a failed turnOnPush leaves the previously
                // cached token in place.
                String regId = PushClient.getInstance(mContext).getRegId();
                YDPushCache.putToken(mContext, regId);
                PushTokenReporter.report(PushHttpConsts.REGISTER_URL_VIVO, regId, false);
                YDLog.i("注册成功, regId:" + regId);
            } else {
                YDLog.i("注册失败, state=" + state);
            }
        });
    }

    @Override
    public void unRegister() {
        YDLog.i("vivo, unRegister");
        PushClient.getInstance(mContext).turnOffPush(state -> YDLog.i("注销, state=" + state));
    }

    @Override
    public void login() {
        // Before any successful register the cached token is null, and the report then carries the
        // text "null" as the token.
        PushTokenReporter.report(PushHttpConsts.REGISTER_URL_VIVO, YDPushCache.getToken(mContext), false);
    }

    @Override
    public void logout() {
        PushTokenReporter.report(PushHttpConsts.REGISTER_URL_VIVO, YDPushCache.getToken(mContext), true);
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
