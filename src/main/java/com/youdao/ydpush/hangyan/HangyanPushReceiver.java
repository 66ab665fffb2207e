/*
 * Receives push broadcasts, parses the "message" extra as a JSON array of messages and hands each
 * to the shared converter tagged "hangyan". It then acknowledges the raw payload through the
 * helper when the first message is marked private. A payload that is not a JSON array is only
 * logged, and single malformed elements are skipped.
 */
package com.youdao.ydpush.hangyan;

import android.content.Context;
import android.content.Intent;

import androidx.legacy.content.WakefulBroadcastReceiver;

import com.youdao.ydpush.pushcore.common.YDLog;
import com.youdao.ydpush.pushcore.converter.YDConverter;
import com.youdao.ydpush.pushcore.converter.YDPushMsg;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HangyanPushReceiver extends WakefulBroadcastReceiver {

    private static final String TAG = HangyanPushReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null) {
            return;
        }

        // Called before any check on the extra, so the wakeful hand-off happens even when the
        // message is missing or unparseable.
        startWakefulService(context, intent);

        String receivedString = intent.getStringExtra("message");
        if (receivedString == null) {
            return;
        }

        YDLog.i("hangyan receive message : " + receivedString);

        try {
            List<YDPushMsg> ydPushMsgs = parseJsonList(receivedString);
            //处理push消息
            showPushMsg(context, ydPushMsgs);

            // Runs after display; each step catches its own non-JSON exceptions, so neither stops
            // the other.
            checkPrivateMsg(context, ydPushMsgs, receivedString);

            YDLog.i("Parse end!");
        } catch (JSONException e) {
            YDLog.i("can't parse msg:" + receivedString);
        }
    }

    public void showPushMsg(Context context, List<YDPushMsg> pushMsgs) {
        if (pushMsgs == null || pushMsgs.size() == 0) {
            return;
        }

        for (YDPushMsg pushMsg : pushMsgs) {
            try {
                // Entries whose msg is null are skipped, and a failure on one entry is logged
                // while the loop continues.
                if (pushMsg.getMsg() == null) continue;
                YDConverter.transmitMessage(context, pushMsg.getMsg(), "hangyan", null);
            } catch (Exception e) {
                YDLog.i("can't parse msg: " + pushMsg.getMsg());
            }
        }
    }

    private void checkPrivateMsg(Context context, List<YDPushMsg> pushMsgs, String message) {
        try {
            if (pushMsgs == null || pushMsgs.size() == 0) {
                return;
            }
            // Only the first message's notify id decides; a value of 2 acknowledges the entire raw
            // payload.
            if (pushMsgs.get(0).getNotifyId() == 2) {
                // 个人消息需要上报
                HangYanPushHelper.ackMessage(context, message);
            }
        } catch (Exception e) {
            YDLog.i("check private msg: " + message);
        }
    }

    private List<YDPushMsg> parseJsonList(String jsonStr)
            throws JSONException {
        // Throws JSONException to onReceive if the payload is not an array; elements that are not
        // objects are caught per index and dropped, so the list may be shorter than count.
        JSONArray jsonArray = new JSONArray(jsonStr);
        int count = jsonArray.length();
        List<YDPushMsg> msgs = new ArrayList<>(count);

        for (int i = 0; i < count; ++i) {
            try {
                JSONObject msgJson = jsonArray.getJSONObject(i);

                JSONObject content = msgJson.optJSONObject("message");
                // A missing type becomes -1 and a missing "message" object leaves alert and
                // content null; the other constructor arguments are always null.
                YDPushMsg pushMsg = new YDPushMsg(msgJson.optInt("type", -1),
                        content == null ? null : content.optString("alert"),
                        null, content == null ? null : content.optString("content"), null, null);

                msgs.add(pushMsg);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return msgs;
    }
}
