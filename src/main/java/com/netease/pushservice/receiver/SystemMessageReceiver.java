/*
 * Filters the service's broadcasts for one waiting handler. The setters must run before the
 * receiver is registered. onReceive reads the topic and message extras and passes the message text
 * to the handler when it matches.
 */
package com.netease.pushservice.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.netease.pushservice.event.Event;
import com.netease.pushservice.event.EventHandler;
import com.netease.pushservice.utils.LogUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Hands the service's broadcasts to one EventHandler: with an id, the answer whose msgId is that
 * id; with a type, the system broadcasts whose topic is that event type (sent in lower case).
 */
public class SystemMessageReceiver extends BroadcastReceiver {
	private static final String LOGTAG = LogUtil
			.makeLogTag(SystemMessageReceiver.class);

	private EventHandler handler;
	private String id;
	private String type;

	public void setHandler(EventHandler handler) {
		this.handler = handler;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setType(String type) {
		this.type = type;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String topic = intent.getStringExtra("topic");
		String message = intent.getStringExtra("message");
		boolean matches;
		// When an id is set the type is ignored, so a receiver filters on one or the other, never
		// both.
		if (id != null) {
			try {
				// A broadcast without a message, or one whose JSON lacks msgId, never matches,
				// since optString then gives "".
				matches = message != null
						&& id.equals(new JSONObject(message).optString("msgId"));
			} catch (JSONException e) {
				LogUtil.e(LOGTAG, "answer is not JSON: " + message);
				matches = false;
			}
		} else {
			// equalsIgnoreCase returns false for a null topic, so broadcasts without one are
			// skipped.
			matches = type != null && type.equalsIgnoreCase(topic);
		}
		if (matches && handler != null) {
			handler.processEvent(new Event(message));
		}
	}
}
