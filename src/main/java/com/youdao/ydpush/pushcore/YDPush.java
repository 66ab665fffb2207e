/*
 * Static facade over the YDPushContext singleton. init must run before the other calls, which act
 * on the client that init chose.
 */
package com.youdao.ydpush.pushcore;

import android.app.Application;

/**
 * The static entry of the push library: each call goes to the YDPushContext, whose init picks the
 * push client of the device.
 */
public class YDPush {

    public static void init(Application application) {
        YDPushContext.getInstance().init(application);
    }

    public static void register() {
        YDPushContext.getInstance().register();
    }

    public static void unRegister() {
        YDPushContext.getInstance().unRegister();
    }

    public static void logout() {
        YDPushContext.getInstance().logout();
    }
}
