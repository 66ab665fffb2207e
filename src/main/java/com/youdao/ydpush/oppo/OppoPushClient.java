/*
 * Adapts the HeyTap push SDK to the IPushClient interface. initContext must run first: it stores
 * the application context and starts the SDK, and every later call reads that context. register
 * passes the app key and secret from PushConsts to the SDK along with the callback. On a zero
 * result code the callback caches the registration id in YDPushCache and reports it to the server
 * through OppoPushReceiver. login and logout send the cached token again, and logout adds the
 * logout flag.
 */
package com.youdao.ydpush.oppo;

import android.content.Context;

import com.heytap.msp.push.HeytapPushManager;
import com.heytap.msp.push.callback.ICallBackResultService;
import com.youdao.ydpush.pushcore.base.IPushClient;
import com.youdao.ydpush.pushcore.common.PushConsts;
import com.youdao.ydpush.pushcore.common.YDLog;
import com.youdao.ydpush.pushcore.common.YDPushCache;

import java.util.ArrayList;
import java.util.List;

/**
 * oppo的推送管理类
 */
public class OppoPushClient implements IPushClient {


    /**
     * Set by initContext and null until then, so SDK and server calls made before it receive a
     * null context.
     */
    private Context mContext;

    @Override
    public void initContext(Context context) {
        YDLog.i("oppo, initContext");
        // Keeps the application context rather than the caller's context, so the stored reference
        // does not depend on which component called in.
        mContext = context.getApplicationContext();
        HeytapPushManager.init(mContext, true);
    }


    /**
     * Receives SDK results. Only onRegister acts on them; the other callbacks just log. A zero
     * code means success, and the two status callbacks count as normal only when code and status
     * are both zero.
     */
    private ICallBackResultService mPushCallback = new ICallBackResultService() {
        @Override
        public void onRegister(int code, String registerId) {
            YDLog.i("oppo, onRegister code = " + code + ", msg = " + registerId);
            // On failure nothing is cached or reported, so a later login sends whatever token
            // YDPushCache already held.
            if (code == 0) {
                YDPushCache.putToken(mContext, registerId);
                OppoPushReceiver.registerPushToYoudao(mContext, registerId, false);
                YDLog.i("注册成功, registerId:" + registerId);
            } else {
                YDLog.i("注册失败, code=" + code + ",msg=" + registerId);
            }
        }

        @Override
        public void onUnRegister(int code) {
            if (code == 0) {
                YDLog.i("注销成功, code=" + code);
            } else {
                YDLog.i("注销失败, code=" + code);
            }
        }

        @Override
        public void onGetPushStatus(final int code, int status) {
            if (code == 0 && status == 0) {
                YDLog.i("Push状态正常, code=" + code + ",status=" + status);
            } else {
                YDLog.i("Push状态错误, code=" + code + ",status=" + status);
            }
        }

        @Override
        public void onGetNotificationStatus(final int code, final int status) {
            if (code == 0 && status == 0) {
                YDLog.i("通知状态正常, code=" + code + ",status=" + status);
            } else {
                YDLog.i("通知状态错误, code=" + code + ",status=" + status);
            }
        }

        @Override
        public void onSetPushTime(int code, String result) {
            YDLog.i("SetPushTime, code=" + code + ",result:" + result);
        }
    };

    @Override
    public void register() {
        YDLog.i("oppo, register");
        HeytapPushManager.register(mContext, PushConsts.OPPO_APP_KEY, PushConsts.OPPO_APP_SECRET, mPushCallback);
    }

    @Override
    public void unRegister() {
        YDLog.i("oppo, unRegister");
        HeytapPushManager.unRegister();
    }

    @Override
    public void login() {
        // Uses the token saved by onRegister instead of asking the SDK again. The false flag marks
        // this as a normal registration, not a logout.
        OppoPushReceiver.registerPushToYoudao(mContext, YDPushCache.getToken(mContext), false);
    }

    @Override
    public void logout() {
        OppoPushReceiver.registerPushToYoudao(mContext, YDPushCache.getToken(mContext), true);
    }

    @Override
    public void bindAlias(String alias) {
        YDLog.i("oppo, unRegister");
        List<String> tags = new ArrayList<>();
        tags.add(alias);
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
