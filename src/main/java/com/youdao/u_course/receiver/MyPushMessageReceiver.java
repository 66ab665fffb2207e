/*
 * Handles push SDK callbacks for the app. A tapped notification's JSON payload gives a URL that
 * opens MainActivity with push extras. Messages tagged "hangyan" and shown notifications both
 * notify Dart through the PushServicePlugin singleton, and tagged messages are also parsed into a
 * PushInfo that acts on them. Command results are only logged.
 */
package com.youdao.u_course.receiver;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.youdao.u_course.plugin.push.PushServicePlugin;
import com.youdao.u_course.utils.PushInfo;
import com.youdao.u_course.view.MainActivity;
import com.youdao.ydpush.pushcore.base.BaseYDPushReceiver;
import com.youdao.ydpush.pushcore.converter.YDPushCommand;
import com.youdao.ydpush.pushcore.converter.YDPushMsg;
import com.youdao.yjson.YJson;

import org.json.JSONException;
import org.json.JSONObject;

public class MyPushMessageReceiver extends BaseYDPushReceiver {
    private static final String TAG = "MyPushMessageReceiver";

    @Override
    public void onReceiveNotificationClick(Context context, YDPushMsg message) {
        Log.d(TAG, "onReceiveNotificationClick: " + message.toString());
        String msgString = message.getMsg();
        try {
            // The payload must be a JSON object with a string "url"; otherwise JSONException is
            // caught and no activity starts.
            JSONObject data = new JSONObject(msgString);
            String pushUrl = data.getString("url");
            Log.d(TAG, "onReceiveNotificationClick: Url " + pushUrl);
            Intent intent = new Intent(context, MainActivity.class);
            intent.putExtra(MainActivity.FROM_PUSH, true);
            intent.putExtra(MainActivity.PUSH_URL, pushUrl);
            // Starting an activity from a receiver context rather than an activity needs
            // FLAG_ACTIVITY_NEW_TASK.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (JSONException jsonException ){
            jsonException.printStackTrace();
        }
    }

    @Override
    public void onReceiveMessage(Context context, YDPushMsg message) {
        Log.d(TAG, "onReceiveMessage: " + message.toString());
        // Messages with any other extra tag are only logged.
        if (TextUtils.equals(message.getExtraMsg(), "hangyan")) {
            // Dart is notified before the payload is parsed, so the notice reaches it even if the
            // parse below fails.
            PushServicePlugin.getInstance().onReceiverMessage();
            PushInfo pushInfo = YJson.getObj(message.getMsg(), PushInfo.class);
            pushInfo.doPush(context);
        }
    }

    @Override
    public void onReceiveNotification(Context context, YDPushMsg message) {
        Log.d(TAG, "onReceiveNotification: " + message.toString());
        PushServicePlugin.getInstance().onReceiverMessage();
    }

    @Override
    public void onCommandResult(Context context, YDPushCommand ydPushCommand) {
        Log.d(TAG, "onCommandResult: " + ydPushCommand.toString());
    }
}
