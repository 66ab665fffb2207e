/*
 * Wraps one answer's JSON text. isSuccess treats null text as success and unparsable text as
 * failure. A missing code is also a failure, since optInt gives 0.
 */
package com.netease.pushservice.event;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One answer handed to an EventHandler, as JSON text. It is a success when it carries no text
 * (binding to the service) or its "code" is 200.
 */
public class Event {
	private final String msg;

	public Event(String msg) {
		this.msg = msg;
	}

	public String getMsg() {
		return msg;
	}

	public boolean isSuccess() {
		if (msg == null) {
			return true;
		}
		try {
			return new JSONObject(msg).optInt("code") == 200;
		} catch (JSONException e) {
			return false;
		}
	}
}
