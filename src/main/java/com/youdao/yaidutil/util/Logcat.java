/*
 * Wraps android.util.Log so each level forwards only when both tag and message are non-empty and
 * isDebugMode is true; because isDebugMode returns false, every call here returns without logging.
 */
package com.youdao.yaidutil.util;

import android.text.TextUtils;
import android.util.Log;

public class Logcat {

    public static void d(String tag, String msg) {
        if (!TextUtils.isEmpty(tag) && !TextUtils.isEmpty(msg) && isDebugMode()) {
            Log.d(tag, msg);
        }
    }

    public static void e(String tag, String msg) {
        if (!TextUtils.isEmpty(tag) && !TextUtils.isEmpty(msg) && isDebugMode()) {
            Log.e(tag, msg);
        }
    }

    /**
     * Same checks as the two-argument form, but also hands the throwable to Log so its stack trace
     * is printed.
     */
    public static void e(String tag, String msg, Throwable e) {
        if (!TextUtils.isEmpty(tag) && !TextUtils.isEmpty(msg) && isDebugMode()) {
            Log.e(tag, msg, e);
        }
    }

    public static void w(String tag, String msg) {
        if (!TextUtils.isEmpty(tag) && !TextUtils.isEmpty(msg) && isDebugMode()) {
            Log.w(tag, msg);
        }
    }

    public static void i(String tag, String msg) {
        if (!TextUtils.isEmpty(tag) && !TextUtils.isEmpty(msg) && isDebugMode()) {
            Log.i(tag, msg);
        }
    }

    public static void v(String tag, String msg) {
        if (!TextUtils.isEmpty(tag) && !TextUtils.isEmpty(msg) && isDebugMode()) {
            Log.v(tag, msg);
        }
    }

    /**
     * The one switch for all six logging methods; returning true would enable output at every
     * level at once.
     */
    private static boolean isDebugMode() {
        return false;
    }
}
