/*
 * Delivers push events to the app as broadcasts. Both public methods wrap their arguments in a
 * YDPushMsg and hand it to transmit, which logs it, puts it under EXTRA_MESSAGE and sends it with
 * the action that marks its kind. setPackage confines delivery to receivers in the calling app's
 * own package.
 */
package com.youdao.ydpush.pushcore.converter;

import android.content.Context;
import android.content.Intent;

import com.youdao.ydpush.pushcore.common.YDLog;

/**
 * Turns what a push platform delivers into a YDPushMsg and hands it to the app's
 * BaseYDPushReceiver: a broadcast with one of the actions below, limited to the app's package,
 * carrying the message under EXTRA_MESSAGE.
 */
public class YDConverter {

    public static final String ACTION_MESSAGE = "com.youdao.ydpush.action.MESSAGE";
    public static final String ACTION_NOTIFICATION_CLICK = "com.youdao.ydpush.action.NOTIFICATION_CLICK";
    public static final String EXTRA_MESSAGE = "ydpush_message";

    /**
     * A pass-through message; extraMsg names where it came from (e.g. "hangyan").
     */
    public static void transmitMessage(Context context, String msg, String extraMsg, String messageId) {
        // A pass-through message has no notification, so it gets notifyId -1 and null title and
        // content.
        transmit(context, ACTION_MESSAGE, new YDPushMsg(-1, null, null, msg, extraMsg, messageId));
    }

    /**
     * A click on a notification the platform showed; msg is its payload.
     */
    public static void transmitNotificationClick(Context context, int notifyId, String title, String msg,
                                                 String extraMsg, String messageId) {
        transmit(context, ACTION_NOTIFICATION_CLICK, new YDPushMsg(notifyId, title, null, msg, extraMsg, messageId));
    }

    private static void transmit(Context context, String action, YDPushMsg message) {
        YDLog.i(action + " " + message);
        Intent intent = new Intent(action);
        // Without the package, any app registered for this action could receive the message.
        intent.setPackage(context.getPackageName());
        // YDPushMsg is Serializable, so this uses the Serializable extra; the receiver has to read
        // it back with getSerializableExtra and cast it.
        intent.putExtra(EXTRA_MESSAGE, message);
        context.sendBroadcast(intent);
    }
}
