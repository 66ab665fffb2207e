/*
 * All lines share one tag. The debug flag is volatile, so setDebug on any thread affects logging
 * on the others.
 */
package com.netease.wakeup.utils;

import android.util.Log;

/** Log of the wake-up module: debug lines only after setDebug(true), warnings and errors always. */
public class DebugLog {
    private static final String TAG = "WakeUp";
    private static volatile boolean debug;

    public static void setDebug(boolean debug) {
        DebugLog.debug = debug;
    }

    public static void debug(String msg) {
        if (debug) {
            Log.d(TAG, msg);
        }
    }

    public static void warn(String msg) {
        Log.w(TAG, msg);
    }

    public static void error(String msg) {
        Log.e(TAG, msg);
    }
}
