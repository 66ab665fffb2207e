/*
 * Wraps android.util.Log so that each level writes only when the tag and message are non-empty and
 * YDLogTracker has a log config with debug mode on. Otherwise the call does nothing.
 */
package com.youdao.logstats.util;

import android.text.TextUtils;
import android.util.Log;

import com.youdao.logstats.manager.YDLogTracker;

public class Logcat {
    public Logcat() {
    }

    public static void d(String tag, String message) {
        // The && chain short-circuits, so an empty tag or message skips the config lookup. The
        // null check guards the second getLogConfig() call.
        if (!TextUtils.isEmpty(tag) && !TextUtils.isEmpty(message) && YDLogTracker.getLogConfig() != null && YDLogTracker.getLogConfig().isDebugMode()) {
            Log.d(tag, message);
        }

    }

    public static void e(String tag, String message) {
        if (!TextUtils.isEmpty(tag) && !TextUtils.isEmpty(message) && YDLogTracker.getLogConfig() != null && YDLogTracker.getLogConfig().isDebugMode()) {
            Log.e(tag, message);
        }

    }

    /**
     * The throwable goes through the same gate, so an empty message or debug mode being off drops
     * the stack trace as well.
     */
    public static void e(String tag, String message, Throwable t) {
        if (!TextUtils.isEmpty(tag) && !TextUtils.isEmpty(message) && YDLogTracker.getLogConfig() != null && YDLogTracker.getLogConfig().isDebugMode()) {
            Log.e(tag, message, t);
        }

    }

    public static void w(String tag, String message) {
        if (!TextUtils.isEmpty(tag) && !TextUtils.isEmpty(message) && YDLogTracker.getLogConfig() != null && YDLogTracker.getLogConfig().isDebugMode()) {
            Log.w(tag, message);
        }

    }

    public static void i(String tag, String message) {
        if (!TextUtils.isEmpty(tag) && !TextUtils.isEmpty(message) && YDLogTracker.getLogConfig() != null && YDLogTracker.getLogConfig().isDebugMode()) {
            Log.i(tag, message);
        }

    }

    public static void v(String tag, String message) {
        if (!TextUtils.isEmpty(tag) && !TextUtils.isEmpty(message) && YDLogTracker.getLogConfig() != null && YDLogTracker.getLogConfig().isDebugMode()) {
            Log.v(tag, message);
        }

    }
}
