/*
 * Reads and writes push settings by string key. Constructing it opens the shared preferences. The
 * host/port constructor also stores the access point before anything can read it. getProperty
 * falls back to the app's manifest meta-data when the preferences lack a key.
 */
package com.netease.pushservice.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;

/**
 * The push SDK's settings: the NetEasePushService preferences, which the service also reads, and
 * the manifest meta-data of the app (such as NETEASE_DOMAIN) for keys the preferences lack.
 */
public class ConfigManager {
	private static final String LOGTAG = LogUtil.makeLogTag(ConfigManager.class);
	private static final String NOT_EXIST = "value not exist.";

	private final Context context;
	private final SharedPreferences prefs;

	public ConfigManager(Context context) {
		this.context = context;
		prefs = context.getSharedPreferences("NetEasePushService",
				Context.MODE_PRIVATE);
	}

	/** Also points the service at the access point host:port. */
	public ConfigManager(String host, int port, Context context) {
		this(context);
		// commit writes synchronously, so the values are stored by the time the constructor
		// returns.
		prefs.edit().putString("NETEASE_POMELO_HOST", host)
				.putInt("NETEASE_POMELO_PORT", port).commit();
	}

	/** The value of the key, or "value not exist." when neither place has it. */
	public String getProperty(String key) {
		String value = prefs.getString(key, null);
		if (value == null) {
			try {
				Bundle metaData = context.getPackageManager().getApplicationInfo(
						context.getPackageName(), PackageManager.GET_META_DATA).metaData;
				if (metaData != null && metaData.get(key) != null) {
					// String.valueOf turns a numeric meta-data value into its text; for example
					// 8080 becomes "8080".
					value = String.valueOf(metaData.get(key));
				}
			} catch (PackageManager.NameNotFoundException e) {
				LogUtil.e(LOGTAG, "read meta-data failed", e);
			}
		}
		// A missing key never yields null, so callers must test for the sentinel text instead.
		return value == null ? NOT_EXIST : value;
	}

	public void setProperty(String key, String value) {
		prefs.edit().putString(key, value).commit();
	}
}
