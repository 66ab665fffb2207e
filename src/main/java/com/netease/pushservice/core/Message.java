/*
 * Holds one received message with its topic. equals and hashCode both use only the topic and the
 * msgId field, so repeated copies collapse into one. Two messages lacking msgId on one topic also
 * count as equal, since optString gives "" for both.
 */
package com.netease.pushservice.core;

import org.json.JSONObject;

/**
 * A received message in the service's cache queue. Two messages are the same when they came on the
 * same topic with the same msgId, so a message sent again is dropped.
 */
public class Message {
	private final String topic;
	private final JSONObject msg;

	public Message(String topic, JSONObject msg) {
		this.topic = topic;
		this.msg = msg;
	}

	public JSONObject getMsg() {
		return msg;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof Message)) {
			return false;
		}
		Message other = (Message) o;
		return topic.equals(other.topic)
				&& msg.optString("msgId").equals(other.msg.optString("msgId"));
	}

	@Override
	public int hashCode() {
		return topic.hashCode() * 31 + msg.optString("msgId").hashCode();
	}
}
