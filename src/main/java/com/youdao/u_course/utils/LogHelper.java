/*
 * Static wrappers that pass each tag and message straight to android.util.Log at the matching
 * priority.
 */
package com.youdao.u_course.utils;

import android.util.Log;

/**
 * The app's logging calls, written to the Android log.
 */
public class LogHelper {

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void w(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }

    /**
     * Passes the throwable along, so Log also writes its stack trace.
     */
    public static void e(String tag, String msg, Throwable tr) {
        Log.e(tag, msg, tr);
    }
}
