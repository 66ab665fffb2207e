/*
 * A mutable per-domain holder filled before a reconnect; its timestamps are kept as strings and
 * start at "0".
 */
package com.netease.pushservice.core;

import java.util.HashMap;
import java.util.Map;

/**
 * What the service tells the server about one domain when it connects again: the timestamps of the
 * last broadcast and attachment received, and per bound account the last specify message time and
 * its signature.
 */
public class ReconnectData {
	private String broadcast = "0";
	private String attachment = "0";
	/**
	 * Keyed by bound account. The getters hand out these live maps, so callers may fill them in
	 * place, while a setter replaces the map outright.
	 */
	private Map<String, String> users = new HashMap<String, String>();
	/**
	 * Keyed by the same accounts as users.
	 */
	private Map<String, String> signatures = new HashMap<String, String>();

	public String getBroadcast() {
		return broadcast;
	}

	public void setBroadcast(String broadcast) {
		this.broadcast = broadcast;
	}

	public String getAttachment() {
		return attachment;
	}

	public void setAttachment(String attachment) {
		this.attachment = attachment;
	}

	public Map<String, String> getUsers() {
		return users;
	}

	public void setUsers(Map<String, String> users) {
		this.users = users;
	}

	public Map<String, String> getSignatures() {
		return signatures;
	}

	public void setSignatures(Map<String, String> signatures) {
		this.signatures = signatures;
	}
}
