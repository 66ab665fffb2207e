/*
 * Keeps the latest vendor push token in a private preferences file, so that login and logout can
 * report it again without registering anew.
 */
package com.youdao.ydpush.pushcore.common;

import android.content.Context;

/**
 * The push token a vendor platform gave, kept in the "ydpush_cache" preferences.
 */
public class YDPushCache {

    private static final String FILE = "ydpush_cache";
    private static final String TOKEN = "token";

    public static void putToken(Context context, String token) {
        // apply writes to disk in the background, but a getToken straight after sees the new value
        // from memory.
        context.getSharedPreferences(FILE, Context.MODE_PRIVATE).edit().putString(TOKEN, token).apply();
    }

    public static String getToken(Context context) {
        // Gives null when no token has ever been stored.
        return context.getSharedPreferences(FILE, Context.MODE_PRIVATE).getString(TOKEN, null);
    }
}
