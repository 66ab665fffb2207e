/*
 * Routes the push library's info and error messages to the Android log under one fixed tag.
 */
package com.youdao.ydpush.pushcore.common;

import android.util.Log;

/**
 * The push library's log, under the tag "YDPush".
 */
public class YDLog {

    public static final String TAG = "YDPush";

    public static void i(String msg) {
        Log.i(TAG, msg);
    }

    public static void e(String msg) {
        Log.e(TAG, msg);
    }
}
