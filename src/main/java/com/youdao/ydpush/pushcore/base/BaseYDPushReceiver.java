/*
 * Pulls the serialized message out of a push broadcast and dispatches it by action to the
 * per-event methods that subclasses implement.
 */
package com.youdao.ydpush.pushcore.base;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.youdao.ydpush.pushcore.converter.YDConverter;
import com.youdao.ydpush.pushcore.converter.YDPushCommand;
import com.youdao.ydpush.pushcore.converter.YDPushMsg;

/**
 * The app's receiver of push events. The app declares its subclass in the manifest with the
 * actions of YDConverter, which broadcasts each message and notification click to the app's own
 * package; onReceive hands them to the matching method.
 */
public abstract class BaseYDPushReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // The cast throws ClassCastException if the extra holds some other Serializable type.
        YDPushMsg message = (YDPushMsg) intent.getSerializableExtra(YDConverter.EXTRA_MESSAGE);
        // A broadcast without the message extra is dropped before its action is even checked.
        if (message == null) {
            return;
        }
        // Only the message and notification-click actions are dispatched. This method never calls
        // onReceiveNotification or onCommandResult, and it ignores any other action.
        if (YDConverter.ACTION_MESSAGE.equals(intent.getAction())) {
            onReceiveMessage(context, message);
        } else if (YDConverter.ACTION_NOTIFICATION_CLICK.equals(intent.getAction())) {
            onReceiveNotificationClick(context, message);
        }
    }

    public abstract void onReceiveNotificationClick(Context context, YDPushMsg message);

    public abstract void onReceiveMessage(Context context, YDPushMsg message);

    public abstract void onReceiveNotification(Context context, YDPushMsg message);

    public abstract void onCommandResult(Context context, YDPushCommand ydPushCommand);
}
