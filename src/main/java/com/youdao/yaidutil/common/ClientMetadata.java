/*
 * Stores and reads string values in the app's private SharedPreferences file, named after the
 * package name; writes are serialized on one shared lock, while reads take no lock.
 */
package com.youdao.yaidutil.common;

import android.content.Context;
import android.content.SharedPreferences;

public class ClientMetadata {

    static Object lockForPrefsUpdate = new Object();

    public static void innerSetSharedPref(Context context, String key, String value) {
        synchronized (lockForPrefsUpdate) {
            SharedPreferences prefs = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
            // apply() queues the disk write and returns at once, and the new value is visible to
            // later reads straight away.
            prefs.edit().putString(key, value).apply();
        }
    }

    public static String innerGetSharedPref(Context context, String key, String def) {
        SharedPreferences prefs = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        return prefs.getString(key, def);
    }
}
