/*
 * Turns one parsed push message into a posted notification. On Android 8 and later it first makes
 * sure a high-importance channel exists. It then wraps an intent to MainActivity, carrying the
 * push flag and url, in a PendingIntent and posts the notification with that as its click action.
 */
package com.youdao.u_course.utils;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.youdao.u_course.view.MainActivity;

/**
 * The content of a hangyan push message, as MyPushMessageReceiver parses it with YJson. doPush
 * shows it as a notification whose click opens MainActivity with its url, as a platform
 * notification click does.
 */
public class PushInfo {
    private static final String CHANNEL_ID = "notify";

    private String title;
    private String content;
    private String url;

    public void doPush(Context context) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel whose id already exists keeps the existing one, so every push can
            // make this call.
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "notify_message", NotificationManager.IMPORTANCE_HIGH));
        }
        Intent intent = new Intent(context, MainActivity.class);
        intent.putExtra(MainActivity.FROM_PUSH, true);
        intent.putExtra(MainActivity.PUSH_URL, url);
        // NEW_TASK is required to start an activity from a non-activity context such as a
        // receiver.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Casting the time to int keeps its low 32 bits. The result serves as both the
        // notification id and the request code, so pushes posted in different milliseconds get
        // separate notifications and separate PendingIntents instead of replacing one another.
        int id = (int) System.currentTimeMillis();
        PendingIntent click = PendingIntent.getActivity(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        manager.notify(id, new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.stat_notify_chat)
                .setContentTitle(title)
                .setContentText(content)
                .setContentIntent(click)
                .setAutoCancel(true)
                .build());
    }
}
