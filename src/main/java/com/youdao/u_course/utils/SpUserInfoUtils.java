/*
 * Reads and writes the low-memory-mode flag in the user_info preferences file through the
 * application instance, so callers need no context of their own.
 */
package com.youdao.u_course.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.youdao.u_course.application.MyApplication;

/**
 * Settings of this device's user, kept in SharedPreferences.
 */
public class SpUserInfoUtils {
    private static final String SP_NAME = "user_info";
    private static final String KEY_LOW_MEMORY_MODE = "low_memory_mode";

    private static SharedPreferences getPreferences() {
        return MyApplication.getInstance().getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
    }

    public static boolean isLowMemoryMode() {
        // Defaults to false until setIsLowMemoryMode stores a value.
        return getPreferences().getBoolean(KEY_LOW_MEMORY_MODE, false);
    }

    public static void setIsLowMemoryMode(boolean isLowMemoryMode) {
        // apply writes to disk in the background, but the next read already sees the new value.
        getPreferences().edit().putBoolean(KEY_LOW_MEMORY_MODE, isLowMemoryMode).apply();
    }
}
