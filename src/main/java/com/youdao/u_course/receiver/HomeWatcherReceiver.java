/*
 * Logs the reason extra of each close-system-dialogs broadcast it receives and ignores every other
 * action.
 */
package com.youdao.u_course.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.youdao.u_course.utils.LogHelper;

/**
 * Hears the system close its dialogs, as it does on a Home or recent-apps press, and logs why.
 */
public class HomeWatcherReceiver extends BroadcastReceiver {
    private static final String TAG = "HomeWatcherReceiver";
    /**
     * Extra that carries why the dialogs were closed; the log shows null when the broadcast lacks
     * it.
     */
    private static final String SYSTEM_DIALOG_REASON_KEY = "reason";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_CLOSE_SYSTEM_DIALOGS.equals(intent.getAction())) {
            LogHelper.i(TAG, "close system dialogs, reason: " + intent.getStringExtra(SYSTEM_DIALOG_REASON_KEY));
        }
    }
}
