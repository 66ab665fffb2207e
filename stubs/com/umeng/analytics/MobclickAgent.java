// Plain stand-in of Umeng's SDK: served, but its classes fail the JVM's bytecode verifier.
package com.umeng.analytics;

import android.content.Context;
import android.util.Log;

import java.util.Map;

/**
 * Plain stand-in of Umeng's analytics (not served by the registry here): events, profiles and
 * errors go to the Android log instead of Umeng's servers.
 */
public class MobclickAgent {
    private static final String TAG = "MobclickAgent";

    public enum PageMode {
        AUTO
    }

    public static void setPageCollectionMode(PageMode mode) {
    }

    /**
     * Ignored: no crash capture is installed.
     */
    public static void setCatchUncaughtExceptions(boolean catchUncaughtExceptions) {
    }

    public static void onEvent(Context context, String eventId, Map<String, String> map) {
        Log.d(TAG, "event " + eventId + " " + map);
    }

    public static void onProfileSignIn(String userId) {
        Log.d(TAG, "sign in " + userId);
    }

    public static void onProfileSignOff() {
        Log.d(TAG, "sign off");
    }

    /**
     * No-op; the SDK saves unsent data here before the process dies.
     */
    public static void onKillProcess(Context context) {
    }

    public static void reportError(Context context, String error) {
        Log.e(TAG, error);
    }
}
