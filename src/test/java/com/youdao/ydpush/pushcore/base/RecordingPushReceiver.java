package com.youdao.ydpush.pushcore.base;

import android.content.Context;
import android.content.IntentFilter;

import com.youdao.ydpush.pushcore.converter.YDConverter;
import com.youdao.ydpush.pushcore.converter.YDPushCommand;
import com.youdao.ydpush.pushcore.converter.YDPushMsg;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** An app's push receiver for tests: records the messages and clicks YDConverter hands on. */
public class RecordingPushReceiver extends BaseYDPushReceiver {
    public final List<YDPushMsg> messages = new CopyOnWriteArrayList<>();
    public final List<YDPushMsg> clicks = new CopyOnWriteArrayList<>();

    /** Registers a new one for both of YDConverter's actions. */
    public static RecordingPushReceiver register(Context context) {
        RecordingPushReceiver receiver = new RecordingPushReceiver();
        IntentFilter filter = new IntentFilter(YDConverter.ACTION_MESSAGE);
        filter.addAction(YDConverter.ACTION_NOTIFICATION_CLICK);
        context.registerReceiver(receiver, filter);
        return receiver;
    }

    @Override
    public void onReceiveNotificationClick(Context context, YDPushMsg message) {
        clicks.add(message);
    }

    @Override
    public void onReceiveMessage(Context context, YDPushMsg message) {
        messages.add(message);
    }

    @Override
    public void onReceiveNotification(Context context, YDPushMsg message) {
    }

    @Override
    public void onCommandResult(Context context, YDPushCommand command) {
    }
}
