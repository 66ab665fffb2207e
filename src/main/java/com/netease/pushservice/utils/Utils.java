/*
 * Shared helpers of the push code. They build the JSON messages sent to the server, along with
 * topics and ids, and keep the device id. They track handlers, find which version of the push
 * service runs on the device, give random delays and make a plain HTTP GET. transformJSONData
 * depends on FIELDS, which maps each message type to its field names in argument order. The
 * running-service lookups all go through runningService and versionOf, which read the version from
 * the service's class name.
 */
package com.netease.pushservice.utils;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;

import com.netease.pushservice.core.MessageType;
import com.netease.pushservice.event.Event;
import com.netease.pushservice.event.EventHandler;
import com.netease.pushservice.event.EventType;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Utils {
	private static final String LOGTAG = LogUtil.makeLogTag(Utils.class);
	/**
	 * The version number follows this prefix in the class name, and versionOf parses it.
	 */
	private static final String SERVICE_CLASS = "com.netease.pushservice.core.NetEasePushMessageService_V";
	/**
	 * A cached pool starts threads as tasks need them and reuses idle ones, so a submitted task
	 * never waits for a free thread.
	 */
	private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();
	private static final Random RANDOM = new Random();

	// The wire format shared with the push server: every message is a JSON object whose fields
	// are named here, in the order transformJSONData takes its string arguments.
	public static final String MSG_ID = "msgId";
	public static final String CODE = "code";
	public static final String USER = "user";
	public static final String UUID_FIELD = "uuid";
	public static final String APP_KEY = "appKey";
	public static final String SIGNATURE = "signature";
	public static final String SDK_KEY = "sdkKey";
	/** the Map argument (register and report tags, such as packageName and receiverClass) */
	public static final String TAGS = "tags";
	/** the Set argument: the acknowledged msgIds, or the uninstalled domains */
	public static final String MSG_IDS = "msgIds";
	public static final String DOMAINS = "domains";
	private static final Map<MessageType, String[]> FIELDS = new EnumMap<MessageType, String[]>(
			MessageType.class);
	static {
		// Each array lists field names in argument order; changing an order changes which value
		// lands under which name for every caller of transformJSONData.
		FIELDS.put(MessageType.verify, new String[] { SDK_KEY, "port" });
		FIELDS.put(MessageType.register, new String[] { UUID_FIELD, "model",
				"osVersion", "sdkVersion", "secretKey", APP_KEY, MSG_ID });
		FIELDS.put(MessageType.bind, new String[] { UUID_FIELD, "model", "osVersion",
				"sdkVersion", "secretKey", "algorithm", MSG_ID, USER, "lastTime",
				SIGNATURE, "timestamp", "expireTime" });
		FIELDS.put(MessageType.reg_bind, new String[] { "replace", USER, UUID_FIELD,
				"lastTime", MSG_ID, SIGNATURE, "algorithm", "timestamp", "expireTime" });
		FIELDS.put(MessageType.cancel_bind, new String[] { USER, MSG_ID, UUID_FIELD });
		FIELDS.put(MessageType.ordinary, new String[] { MSG_ID, "domain", UUID_FIELD });
		FIELDS.put(MessageType.reportInfo, new String[] { MSG_ID, "domain", UUID_FIELD });
		FIELDS.put(MessageType.reconnect2, new String[] { UUID_FIELD, "broadcast",
				"attachment", "users", "networkType", "ip" });
		FIELDS.put(MessageType.ack, new String[] { USER, "types", "lastTime" });
		FIELDS.put(MessageType.uninstall, new String[] { UUID_FIELD });
		// the server's answers
		FIELDS.put(MessageType.registerack, new String[] { MSG_ID, CODE });
		FIELDS.put(MessageType.reportInfoack, new String[] { MSG_ID, CODE });
		FIELDS.put(MessageType.ordinaryack, new String[] { MSG_ID, CODE });
		FIELDS.put(MessageType.bindack, new String[] { MSG_ID, CODE, USER });
		FIELDS.put(MessageType.cancel_bindack, new String[] { MSG_ID, CODE, USER });
		FIELDS.put(MessageType.reconnect2_ack, new String[] { CODE, DOMAINS, "users" });
	}

	/**
	 * The JSON text of a message of the given type: args fill the type's fields in order (the
	 * service's own system broadcasts carry just the code), a null arg is left out, the map goes
	 * under "tags" and the set under "msgIds" (ack) or "domains".
	 */
	public static String transformJSONData(MessageType type, Map map,
			Set<String> set, String... args) {
		String[] fields = FIELDS.get(type);
		if (fields == null) {
			fields = new String[] { CODE };
		}
		JSONObject json = new JSONObject();
		try {
			// Extra args past the type's fields are dropped, and missing trailing args leave those
			// fields out; for example registerack with "register_x" and "200" gives
			// {"msgId":"register_x","code":200}.
			for (int i = 0; i < args.length && i < fields.length; i++) {
				// A code arg must be decimal digits, since Integer.valueOf parses it so that
				// "code" holds a number rather than text.
				json.put(fields[i], CODE.equals(fields[i]) && args[i] != null ? Integer
						.valueOf(args[i]) : args[i]);
			}
			if (map != null) {
				json.put(TAGS, new JSONObject(map));
			}
			if (set != null) {
				// Only an ack's set goes under msgIds; every other type's set goes under domains.
				json.put(type == MessageType.ack ? MSG_IDS : DOMAINS, new JSONArray(set));
			}
		} catch (JSONException e) {
			LogUtil.e(LOGTAG, "transform " + type + " failed --> JSON exception", e);
		}
		return json.toString();
	}

	/** "domain/type" */
	public static String transformTopic(MessageType type, String domain) {
		// For example ordinary in domain "d" gives "d/ordinary".
		return domain + "/" + type;
	}

	public static String generateMsgId(MessageType type) {
		// The type name leads the id, for example "register_" followed by a random UUID.
		return type + "_" + UUID.randomUUID();
	}

	/** This device's id for the push server, made once and kept in the service's preferences. */
	public static synchronized String generateUUID(Context context) {
		SharedPreferences prefs = context.getSharedPreferences("NetEasePushService",
				Context.MODE_PRIVATE);
		// The method is synchronized, so two threads here cannot both find no id and store
		// different ones.
		String uuid = prefs.getString("NETEASE_UUID", null);
		if (uuid == null) {
			uuid = UUID.randomUUID().toString();
			prefs.edit().putString("NETEASE_UUID", uuid).commit();
		}
		return uuid;
	}

	public static ExecutorService getExecutorService() {
		return EXECUTOR;
	}

	public static void addEvent(Map<Context, List<EventHandler>> map,
			Context context, EventHandler handler) {
		// A handler list is created per context on first use; adding the same handler twice makes
		// processEvent call it twice.
		List<EventHandler> handlers = map.get(context);
		if (handlers == null) {
			handlers = new ArrayList<EventHandler>();
			map.put(context, handlers);
		}
		handlers.add(handler);
	}

	/** Hands an event of the type to every handler in the map. */
	public static void processEvent(Map<Context, List<EventHandler>> map, EventType type) {
		LogUtil.d(LOGTAG, "processEvent() --> " + type);
		// The type is only logged. Every handler of every context gets an Event with null text,
		// which Event.isSuccess reports as success.
		for (List<EventHandler> handlers : map.values()) {
			for (EventHandler handler : handlers) {
				handler.processEvent(new Event(null));
			}
		}
	}

	/** The running push service of the highest version, or null when none runs. */
	private static ComponentName runningService(Context context) {
		ComponentName found = null;
		try {
			ActivityManager manager = (ActivityManager) context
					.getSystemService(Context.ACTIVITY_SERVICE);
			for (ActivityManager.RunningServiceInfo info : manager
					.getRunningServices(Integer.MAX_VALUE)) {
				// versionOf gives 0 for null and for any service not named with the prefix, so
				// only a push service above version 0 replaces found. On equal versions the first
				// one listed stays; for example with _V2 and _V3 running, _V3 is chosen.
				if (versionOf(info.service) > versionOf(found)) {
					found = info.service;
				}
			}
		} catch (Exception e) {
			LogUtil.e(LOGTAG, "get running services failed", e);
		}
		return found;
	}

	private static int versionOf(ComponentName service) {
		if (service == null || !service.getClassName().startsWith(SERVICE_CLASS)) {
			return 0;
		}
		try {
			// For example a class name ending in _V12 gives 12; a suffix that is not a number
			// counts as 0 and is ignored.
			return Integer.parseInt(service.getClassName().substring(SERVICE_CLASS.length()));
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/** The version of the push service running on the device, 0 when none runs. */
	public static int getServiceVersion(Context context) {
		return versionOf(runningService(context));
	}

	public static boolean hasLargerVersionService(Context context) {
		// True only when the running service is version 2 or higher.
		return getServiceVersion(context) > 1;
	}

	/** The package whose push service runs, or null. */
	public static String getPackageName(Context context) {
		ComponentName service = runningService(context);
		return service == null ? null : service.getPackageName();
	}

	/** The intent aimed at the one service that resolves it, or null when not exactly one does. */
	public static Intent createExplicitFromImplicitIntent(Context context,
			Intent implicitIntent) {
		List<ResolveInfo> resolved = context.getPackageManager().queryIntentServices(
				implicitIntent, 0);
		// Zero matches and several matches are both refused, so a caller gets null whenever the
		// match is not unique.
		if (resolved == null || resolved.size() != 1) {
			return null;
		}
		ServiceInfo info = resolved.get(0).serviceInfo;
		Intent explicitIntent = new Intent(implicitIntent);
		explicitIntent.setComponent(new ComponentName(info.packageName, info.name));
		return explicitIntent;
	}

	/** Between half of max and max milliseconds. */
	public static int randomWaitTime(int max) {
		// For example max 10000 gives 5000 plus 0 to 5000, so 5000 to 10000; with odd max 7 it
		// gives 3 plus 0 to 3, so 3 to 6.
		return max / 2 + RANDOM.nextInt(max / 2 + 1);
	}

	/** 0 to n - 1. */
	public static int getRandomNum(int n) {
		// n must be positive, or nextInt throws IllegalArgumentException.
		return RANDOM.nextInt(n);
	}

	/** The body of a GET, or "" when the request fails. */
	public static String getHttpResponse(String url) {
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			// Connect and read each give up after 10 seconds, which lands in the catch and returns
			// "".
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(10000);
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return "";
			}
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int n; (n = in.read(buffer)) != -1;) {
				out.write(buffer, 0, n);
			}
			in.close();
			// The body is decoded as UTF-8 whatever charset the server declares.
			return out.toString("UTF-8");
		} catch (Exception e) {
			LogUtil.e(LOGTAG, "http get " + url + " failed", e);
			return "";
		} finally {
			if (connection != null) {
				// Also runs on the early return for a non-200 status.
				connection.disconnect();
			}
		}
	}
}
