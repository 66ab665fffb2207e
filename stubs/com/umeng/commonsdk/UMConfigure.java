// Plain stand-in of Umeng's SDK: served, but its classes fail the JVM's bytecode verifier.
package com.umeng.commonsdk;

import android.content.Context;
import android.util.Log;

/**
 * Plain stand-in of Umeng's common SDK (com.umeng.umsdk:common is not served by the registry
 * here): takes the app's set-up and writes it to the log when logging is on.
 */
public class UMConfigure {
    public static final int DEVICE_TYPE_PHONE = 1;

    private static boolean sLogEnabled;

    public static void init(Context context, String appKey, String channel, int deviceType, String pushSecret) {
        if (sLogEnabled) {
            Log.d("UMConfigure", "init appKey=" + appKey + " channel=" + channel + " deviceType=" + deviceType);
        }
    }

    public static void setLogEnabled(boolean logEnabled) {
        sLogEnabled = logEnabled;
    }

    /**
     * Ignored; the SDK uses it to collect events from the app's other processes.
     */
    public static void setProcessEvent(boolean processEvent) {
    }
}
