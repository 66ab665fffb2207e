/*
 * Records app usage events and timed page/activity sessions through a static facade that forwards
 * everything to YDLogManager. Every public entry point first checks the volatile inited flag,
 * which init sets and release clears; if it is not set, the call only logs an error with the
 * caller's stack. Timed sessions are kept in two static maps, one for activities and one for
 * custom pages, each keyed by name plus server key. A start stores a PageLog and an end turns it
 * into a duration event. Starting or ending a session force-closes any other open session of the
 * same kind, and a crash handler installed by init closes every open session before the process
 * dies.
 */
package com.youdao.logstats.manager;

import android.content.Context;
import android.os.Looper;
import android.os.MessageQueue;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.youdao.logstats.common.Utils;
import com.youdao.logstats.model.PageLog;
import com.youdao.logstats.model.Server;
import com.youdao.logstats.util.DateUtil;
import com.youdao.logstats.util.LogStatsJson;
import com.youdao.logstats.util.Logcat;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

/**
 * 日志统计类
 * 
 * @see #setDebugMode(boolean)
 * @see #doEvent(String, String, Map)
 * @see #onPageStart(String, String, Map)
 * @see #onPageEnd(String, String, String, Map)
 */
public class YDLogTracker {
	private static final String TAG = YDLogTracker.class.getSimpleName();
	/**
	 * Open sessions of each kind, keyed by pageName + serverKey and holding the PageLog from the
	 * start call; an entry stays until its end call, a forced close or a crash removes it.
	 */
	private static Map<String, PageLog> mActivityPair = new HashMap<String, PageLog>();
	private static Map<String, PageLog> mPagePair = new HashMap<String, PageLog>();
	/**
	 * Volatile because the unsynchronized guard checks read it, and they can run on a thread other
	 * than the one that ran init or release.
	 */
	private static volatile boolean inited = false;

	/**
	 * Callback that setLogUploadListener registers with YDLogManager.
	 */
	public static interface LogUploadListener {
		public void onLogCountUpdate(int count);

		public void onUpload();
	}

	/* 初始化 */
	/**
	 * 初始化日志系统
	 * 
	 * @param config
	 *            参见{@link LogConfig}
	 */
	public static void init(LogConfig config) {
		// Resets only the page map; open activity entries from an earlier init are kept.
		mPrePageKey = "";
		mPagePair.clear();
		// Looper.myQueue() needs a Looper on the calling thread, such as the main thread; the
		// crash handler is installed the first time that queue goes idle.
		Looper.myQueue().addIdleHandler(new MessageQueue.IdleHandler() {
			public boolean queueIdle() {
				// The existing default handler is captured and replaced only while no previous
				// handler has been stored, so the crash handler is chained in front of it once.
				if (mDefaultUncaughtExceptionHandler == null) {
					mDefaultUncaughtExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
					Thread.setDefaultUncaughtExceptionHandler(mCrashHandler);
				}
				// Returning false removes this IdleHandler after its single run.
				return false;
			}
		});
		YDLogManager.init(config);
		// Set before the next two calls because onEvent checks inited and would otherwise drop the
		// app-start event.
		inited = true;
		YDLogManager.getInstance().sendInitMsg();
		onEvent("sdk_app_started", null);
	}

	/** 捕捉APP CRASH
	 * 
	 */
	private static Thread.UncaughtExceptionHandler mCrashHandler = new Thread.UncaughtExceptionHandler() {
		// On a crash, every open page and activity session is reported with end state "crashed",
		// then a crash event carrying the stack text is tracked on the default server.
		@Override
		public void uncaughtException(Thread thread, Throwable ex) {
			// 在CRASH时，若已开启的page/activity计时将被结束
			clearDurationMap(mPagePair, "sdk_page_duration");
			clearDurationMap(mActivityPair, "sdk_activity_duration");
			Map<String, Object> eventParamsMap = new HashMap<String, Object>();
			eventParamsMap.put("event_text", Utils.getCallStack(ex));
			YDLogManager.getInstance().trackEvent("com.youdao.logstats.default_server",
					"sdk_app_crashed", null, null, eventParamsMap);
			// Passes the crash on to the handler that was the default before this one; if none was
			// stored, the process exits with status 2.
			if (mDefaultUncaughtExceptionHandler == null) {
				System.exit(2);
			} else {
				mDefaultUncaughtExceptionHandler.uncaughtException(thread, ex);
			}
		}

		// Synchronized on this handler instance, not on the YDLogTracker class that the
		// synchronized static methods lock.
		private synchronized void clearDurationMap(
				Map<String, PageLog> durationMap, String durationID) {
			Set<String> keyset = durationMap.keySet();
			for (String key : keyset) {
				PageLog pageLog = durationMap.get(key);
				pageLog.setEndTime(DateUtil.currentTimeMillis());
				// The server key is recovered by stripping the page name off the map key: key
				// "MainActivitysrv" with page name "MainActivity" gives "srv". The channel is
				// always "crash_channel".
				doDurationEvent(
						key.substring(durationMap.get(key).getPageName()
								.length()), "crash_channel",
						durationMap.get(key), durationID, "crashed");
			}
			// Cleared after the loop so the same sessions cannot be reported again.
			durationMap.clear();
		}

	};
	/**
	 * Handler that was the default before mCrashHandler was installed; stays null until the idle
	 * callback runs.
	 */
	private static Thread.UncaughtExceptionHandler mDefaultUncaughtExceptionHandler;

	/**
	 * 发送事件消息
	 * 
	 * @param eventParamsMap
	 *            KV形式的事件参数
	 */
	@Deprecated
	public static void doEvent(Map<String, String> eventParamsMap) {
		// Each public method starts with this guard: before init, or after release, the call only
		// logs an error with its stack and returns.
		if (!inited) {
			noInitMsg("doEvent");
			return;
		}
		doEvent("com.youdao.logstats.default_server", eventParamsMap);
	}

	/** 发送事件消息
	 * 
	 * @param serverKey
	 *            服务器key
	 * @param eventParamsMap
	 *            KV形式的事件参数
	 */
	@Deprecated
	public static void doEvent(String serverKey, Map<String, String> eventParamsMap) {
		if (!inited) {
			noInitMsg("doEvent");
			return;
		}
		YDLogManager.getInstance().trackEvent(serverKey, eventParamsMap);
	}

	/** 发送事件消息<p>
	 * 上传的JSON串中，第一层的value都会被toString()
	 */
	@Deprecated
	public static void doEvent(JSONObject eventParamsMap) {
		if (!inited) {
			noInitMsg("doEvent");
			return;
		}
		doEvent("com.youdao.logstats.default_server", eventParamsMap);
	}

	/** 发送事件消息<p>
	 * 上传的JSON串中，第一层的value都会被toString()
	 * 
	 * @param eventParamsMap
	 *            JSONObject形式的事件参数
	 * @param serverKey
	 *            服务器key
	 */
	@SuppressWarnings("unchecked")
	@Deprecated
	public synchronized static void doEvent(String serverKey, JSONObject eventParamsMap) {
		if (!inited) {
			noInitMsg("doEvent");
			return;
		}
		// A null parameter map or an empty server key drops the event with only a debug log.
		if (eventParamsMap == null || TextUtils.isEmpty(serverKey)) {
			Logcat.d(TAG, "unexpected null parameter in doEvent");
			return;
		}
		Map<String, String> map = new HashMap<String, String>();
		// Only top-level values are flattened to strings, so {"a":1,"b":{"c":2}} becomes a="1" and
		// b="{"c":2}" as text.
		for (Iterator<String> i = eventParamsMap.keys(); i.hasNext();) {
			String key = i.next();
			Object value = eventParamsMap.opt(key);
			if (value instanceof String) {
				map.put(key, (String) value);
			} else {
				map.put(key, value.toString());
			}
		}
		YDLogManager.getInstance().trackEvent(serverKey, map);
	}

	/** 发送实时事件消息
	 * 
	 * @param eventParamsMap
	 *            KV形式的事件参数
	 */
	@Deprecated
	public static void doEventRealTime(Map<String, String> eventParamsMap) {
		if (!inited) {
			noInitMsg("doEventRealTime");
			return;
		}
		doEventRealTime("com.youdao.logstats.default_server", eventParamsMap);
	}

	/** 发送实时事件消息
	 *
	 * @param serverKey
	 *            服务器key
	 * @param eventParamsMap
	 *            KV形式的事件参数
	 */
	@Deprecated
	public synchronized static void doEventRealTime(String serverKey, Map<String, String> eventParamsMap) {
		if (!inited) {
			noInitMsg("doEventRealTime");
			return;
		}
		if (eventParamsMap == null || TextUtils.isEmpty(serverKey)) {
			Logcat.d(TAG, "unexpected null parameter in doEventRealTime");
			return;
		}
		// Real-time events are sent with null event ID and channel; only the KV map is carried.
		YDLogManager.getInstance().trackEventRealTime(serverKey, null, null, eventParamsMap);
	}

	/**
	 * 发送自定义事件消息至默认服务器
	 * 
	 * @param eventId
	 *            事件ID
	 * @param channel
	 *            统计事件发生的渠道或分组或容器
	 * @param eventParamsMap
	 *            事件参数
	 * @deprecated see ({@link #onEvent(String, Map)}
	 */
	@Deprecated
	public static void doEvent(String eventId, String channel, Map<String, String> eventParamsMap) {
		if (!inited) {
			noInitMsg("doEvent");
			return;
		}
		doEvent("com.youdao.logstats.default_server", eventId, channel, eventParamsMap);
	}

	/**
	 * 发送自定义事件消息
	 * 
	 * @param serverKey
	 *            服务器key
	 * @param eventId
	 *            事件ID
	 * @param channel
	 *            统计事件发生的渠道或分组或容器,建议上传,没有可以传null
	 * @param eventParamsMap
	 *            事件参数
	 * @deprecated see ({@link #onEvent(String, Map)}
	 */
	@Deprecated
	public synchronized static void doEvent(String serverKey,
			String eventId, String channel, Map<String, String> eventParamsMap) {
		if (!inited) {
			noInitMsg("doEvent");
			return;
		}
		if (eventParamsMap == null || TextUtils.isEmpty(serverKey)) {
			Logcat.d(TAG, "unexpected null parameter in doEvent");
			return;
		}
		YDLogManager.getInstance().trackEvent(serverKey, eventId, channel,
				eventParamsMap);
	}

	/**
	 * 发送自定义事件消息
	 * 
	 * @param eventId
	 *            事件ID
	 * @param map
	 *            事件参数
	 */
	public synchronized static void onEvent(String eventId, Map<String, String> map) {
		if (!inited) {
			noInitMsg("onEvent");
			return;
		}
		if (TextUtils.isEmpty(eventId)) {
			Logcat.d(TAG, "unexpected null parameter 'eventId' in onEvent");
			return;
		}
		// Targets the default server with no channel and no SDK-added fields; unlike doEvent, a
		// null map is allowed and only eventId is checked.
		YDLogManager.getInstance().trackEvent("com.youdao.logstats.default_server", eventId, null, map, null);
	}

	/**
	 * 发送自定义事件消息
	 * 
	 * @param eventId
	 *            事件ID
	 * @param map
	 *            事件参数
	 * @param duration 事件持续时间
	 */
	public synchronized static void onEvent(String eventId, Map<String, String> map, long duration) {
		if (!inited) {
			noInitMsg("onEvent");
			return;
		}
		if (TextUtils.isEmpty(eventId)) {
			Logcat.d(TAG, "unexpected null parameter 'eventId' in onEvent");
			return;
		}
		// Same as the two-argument version, except the caller's duration is passed to the manager.
		YDLogManager.getInstance().trackEvent("com.youdao.logstats.default_server", eventId, duration, map, null); 
	}

	/** 发送实时事件消息至默认服务器
	 * 
	 * @param eventId
	 *            事件ID
	 * @param channel
	 *            统计事件发生的渠道或分组或容器
	 * @param eventParamsMap
	 *            KV形式的事件参数
	 */
	@Deprecated
	public static void doEventRealTime(String eventId, String channel, Map<String, String> eventParamsMap) {
		if (!inited) {
			noInitMsg("doEventRealTime");
			return;
		}
		doEventRealTime("com.youdao.logstats.default_server", eventId, channel, eventParamsMap);
	}
	
	/** 发送实时事件消息
	 *
	 * @param serverKey
	 *            服务器key
	 * @param eventId
	 *            事件ID
	 * @param channel
	 *            统计事件发生的渠道或分组或容器
	 * @param eventParamsMap
	 *            KV形式的事件参数
	 */
	@Deprecated
	public synchronized static void doEventRealTime(String serverKey, String eventId,
			String channel, Map<String, String> eventParamsMap) {
		if (!inited) {
			noInitMsg("doEventRealTime");
			return;
		}
		if (eventParamsMap == null || TextUtils.isEmpty(serverKey)) {
			Logcat.d(TAG, "unexpected null parameter in doEventRealTime");
			return;
		}
		YDLogManager.getInstance().trackEventRealTime(serverKey, eventId, channel, eventParamsMap);
	}
	
	
	/* PageDuration related*/
	
	/**
	 * 自动获取Activity名记录开始时间
	 * 
	 * @param context
	 *            Activity context
	 */
	public static void onResume(Context context) {
		if (!inited) {
			noInitMsg("onResume");
			return;
		}
		// The only KV sent is the activity's class name.
		Map<String, String> eventParamsMap = new HashMap<String, String>();
		eventParamsMap.put("activity", context.getClass().getName());
		onResume(context, "com.youdao.logstats.default_server", eventParamsMap);
	}

	/**
	 * 自动获取Activity名并记录KV，同时记录开始时间<p>
	 * 
	 * @param context
	 *            Activity context
	 * @param eventParamsMap
	 *            KV形式的事件参数
	 */
	public static void onResume(Context context, Map<String, String> eventParamsMap) {
		if (!inited) {
			noInitMsg("onResume");
			return;
		}
		// The map may be null; then it is passed on as null and no class name is added.
		if (eventParamsMap != null) {
			eventParamsMap.put("activity", context.getClass().getName());
		}
		onResume(context, "com.youdao.logstats.default_server", eventParamsMap);
	}

	/**
	 * 自动获取Activity名记录开始时间
	 * 
	 * @param context
	 *            Activity context
	 * @param serverKey
	 *            服务器key
	 * @deprecated see ({@link #onResume(Context, Map)}
	 */
	@Deprecated
	public static void onResume(Context context, String serverKey) {
		if (!inited) {
			noInitMsg("onResume");
			return;
		}
		onResume(context, serverKey, null);
	}

	/**
	 * 自动获取Activity名记录开始时间
	 * 
	 * @param context
	 *            Activity context
	 * @param serverKey
	 *            服务器key
	 * @deprecated see ({@link #onResume(Context, Map)}
	 */
	@Deprecated
	public static void onResume(Context context, String serverKey, Map<String, String> eventParamsMap) {
		if (!inited) {
			noInitMsg("onResume");
			return;
		}
		// A null context or empty server key drops the start with only a debug log.
		if (context == null || TextUtils.isEmpty(serverKey)) {
			Logcat.d(TAG, "unexpected null parameter in onResume");
		} else {
			if (eventParamsMap != null)
				eventParamsMap.put("activity", context.getClass().getName());
			// The session is keyed by the activity class name, so onPause must be called with an
			// instance of the same class to pair with it.
			onDurationStart(context.getClass().getName(), serverKey, eventParamsMap, DurationType.ACTIVITY);
		}
	}

	/**
	 * 获取Activity名记录结束时间并将完整事件上传
	 * 
	 * @param context
	 *            Activity context
	 */
	public static void onPause(Context context) {
		if (!inited) {
			noInitMsg("onPause");
			return;
		}
		// Ends the session with no extra KV; any params given at start are still sent.
		onPause(context, "com.youdao.logstats.default_server", null);
	}
	/**
	 * 获取Activity名记录结束时间并将完整事件上传
	 *
	 * @param context
	 *            Activity context
	 * @param eventParamsMap
	 *            KV形式的事件参数
	 */
	public static void onPause(Context context, Map<String, String> eventParamsMap) {
		if (!inited) {
			noInitMsg("onPause");
			return;
		}
		onPause(context, "com.youdao.logstats.default_server", eventParamsMap);
	}

	/**
	 * 获取Activity名记录结束时间并将完整事件上传
	 * 
	 * @param context
	 *            Activity context
	 * @param serverKey
	 *            服务器key
	 * @deprecated see {@link #onPause(Context, Map)}
	 */
	@Deprecated
	public static void onPause(Context context, String serverKey) {
		if (!inited) {
			noInitMsg("onPause");
			return;
		}
		onPause(context, serverKey, null);
	}

	/**
	 * 获取Activity名记录结束时间并将完整事件上传
	 * 
	 * @param context
	 *            Activity context
	 * @param serverKey
	 *            服务器key
	 * @param eventParamsMap
	 *            KV形式的事件参数
	 * @deprecated see {@link #onPause(Context, Map)}
	 */
	@Deprecated
	public static void onPause(Context context, String serverKey, Map<String, String> eventParamsMap) {
		if (!inited) {
			noInitMsg("onPause");
			return;
		}
		if (context == null || TextUtils.isEmpty(serverKey)) {
			Logcat.d(TAG, "unexpected null parameter in onPause");
		} else {
			if (eventParamsMap != null)
				eventParamsMap.put("activity", context.getClass().getName());
			// Activity ends carry no channel and are marked "normal" rather than forced.
			onDurationEnd(context.getClass().getName(), serverKey, null,
					eventParamsMap, DurationType.ACTIVITY, false);
		}
	}

	/** 自定义 Page 开始时间
	 * 
	 * @param pageName
	 *            自定义page名称
	 */
	public static void onPageStart(String pageName) {
		if (!inited) {
			noInitMsg("onPageStart");
			return;
		}
		onPageStart(pageName, "com.youdao.logstats.default_server", null);
	}

	/** 自定义 Page 开始时间
	 * 
	 * @param pageName
	 *            自定义page名称
	 * @param eventParamsMap
	 *            KV形式的参数
	 */
	public static void onPageStart(String pageName, Map<String, String> eventParamsMap) {
		if (!inited) {
			noInitMsg("onPageStart");
			return;
		}
		onPageStart(pageName, "com.youdao.logstats.default_server", eventParamsMap);
	}

	/** 自定义 Page 开始时间
	 * 
	 * @param pageName
	 *            自定义page名称
	 * @param serverKey
	 *            服务器key
	 * @param eventParamsMap
	 *            KV形式的附加参数
	 * @deprecated see {@link #onPageStart(String, Map)}
	 */
	@Deprecated
	public synchronized static void onPageStart(String pageName, String serverKey, Map<String, String> eventParamsMap) {
		if (!inited) {
			noInitMsg("onPageStart");
			return;
		}
		// Pages use the caller-given name as the session name, whereas activities use the Context
		// class name.
		onDurationStart(pageName, serverKey, eventParamsMap, DurationType.PAGE);
	}

	private static void noInitMsg(String apiName) {
		// The Exception is built only to capture the current call stack for the error log; it is
		// never thrown.
		String callStack = Utils.getCallStack(new Exception("see below"));
		Log.e(TAG, "还没init就调用了" + apiName + "()！当前调用栈：\n" + callStack);
	}

	private static void warnUser(String warning, String extraInfo) {
		// Only in debug mode: shows a long Toast with the warning and logs it with the current
		// call stack plus extraInfo.
		if (getLogConfig().isDebugMode()) {
			Toast.makeText(getLogConfig().getContext(), warning + "，详情见LOG", Toast.LENGTH_LONG)
					.show();
			String callStack = Utils.getCallStack(new Exception("see below"));
			Logcat.w(TAG, warning + " 当前调用栈：\n" + callStack + extraInfo);
		}
	}

	/**
	 * Chooses which session map an operation uses: PAGE maps to mPagePair and ACTIVITY to
	 * mActivityPair.
	 */
	protected enum DurationType {
		PAGE, ACTIVITY;
	}

	/**
	 * Only chooses the wording of the debug warning about unclosed sessions.
	 */
	protected enum DurationOpType {
		START, END;
	}

	private static String mPrePageKey;

	private static void onDurationStart(String pageName, String serverKey, Map<String, String> eventParamsMap, DurationType type) {
		Map<String, PageLog> durationMap =
				DurationType.ACTIVITY.equals(type) ? mActivityPair : mPagePair;
		if (TextUtils.isEmpty(pageName) || TextUtils.isEmpty(serverKey)) {
			Logcat.d(TAG, "unexpected null parameter in onPageStart");
			return;
		}
		// For example, page "Home" on server key "srv" gives key "Homesrv", which onDurationEnd
		// must rebuild exactly to find this entry.
		String key = pageName + serverKey;
		// Any session of the same kind still open is ended with state "forced" before the new one
		// is stored, so at most one stays open per kind. For example, onPageStart("A") then
		// onPageStart("B") reports A as forced.
		checkDurationMapEmpty(type, DurationOpType.START, pageName);
		PageLog pageLog = new PageLog();
		pageLog.setPageName(pageName);
		pageLog.setStartTime(DateUtil.currentTimeMillis());
		// Stores the server config looked up by serverKey, serialized as JSON text.
		pageLog.setLogServer(LogStatsJson.getString(getLogConfig().getServers().get(serverKey), Server.class));
		pageLog.setParams(eventParamsMap);
		pageLog.setServerKey(serverKey);

		// The start stack is kept only in debug mode, where it is used in the warning about a
		// session that was never ended.
		if (YDLogManager.getLogConfig().isDebugMode()) {
			pageLog.setPageStartCallStack(Utils.getCallStack(new Exception("see below")));
		}

		// Restarting the same key replaces the earlier entry, although the check above has already
		// closed it.
		durationMap.put(key, pageLog);
	}

	/** 检查 PageDuration 和 ActivityDuration Map中是否存在未关闭的page，存在则强制结束
	 * 
	 * @param type
	 * @param durationOpType
	 * @param currentPageName
	 */
	private static void checkDurationMapEmpty(DurationType type, DurationOpType durationOpType, String currentPageName) {
		Map<String, PageLog> durationMap = DurationType.ACTIVITY.equals(type) ? mActivityPair : mPagePair;
		// 检查 PageDuration 和 ActivityDuration Map中是否存在未关闭的page
		if (durationMap.size() > 0) {
			for (Map.Entry<String, PageLog> entry : durationMap.entrySet()) {
				if (getLogConfig().isDebugMode()) {
					String strStart = null;
					String strNow = null;
					String strLast = null;
					String strExtraReminder = "";
					if (DurationType.PAGE.equals(type)) {
						strStart = "onPageStart()";
						strLast = "onPageEnd()";
					} else {
						strStart = "onResume()";
						strLast = "onPause()";
					}
					if (DurationOpType.START.equals(durationOpType)) {
						if (DurationType.PAGE.equals(type)) {
							strNow = "onPageStart()";
						} else {
							strNow = "onResume()";
						}
					} else {
						if (DurationType.PAGE.equals(type)) {
							strNow = "onPageEnd()";
						} else {
							strNow = "onPause()";
						}
					}

					String callStackBefore = entry.getValue().getPageStartCallStack();
					strExtraReminder = String.format("\n此前对 %s 调用了 %s，调用栈：\n%s", entry.getValue().getPageName(), strStart, callStackBefore);
					warnUser(String.format("现在对 %s 调用了 %s 但尚未对 %s 调用 %s", currentPageName, strNow, entry.getValue().getPageName(), strLast), strExtraReminder);
				}
				// finishWithException=true marks the end "forced" and stops onDurationEnd from
				// running this check again.
				onDurationEnd(entry.getValue().getPageName(), entry.getValue().getServerKey(), null, null, type, true);
			}
		}
	}

	/**
	 * 获取自定义 Page 名、记录结束时间 并异步生成上传数据
	 * 
	 * @param pageName
	 *            page名称
	 * @param channel
	 *            自定义统计分析渠道
	 * @deprecated see
	 *             {@link YDLogTracker#onPageEnd(String, String, String, Map)}
	 */
	@Deprecated
	public static void onPageEnd(String pageName, String channel) {
		if (!inited) {
			noInitMsg("onPageEnd");
			return;
		}
		onPageEnd(pageName, "com.youdao.logstats.default_server", channel, null);
	}

	/**
	 * 获取自定义 Page 名、记录结束时间 并异步生成上传数据
	 * 
	 * @param pageName
	 *            page名称
	 * @param channel
	 *            自定义统计分析渠道
	 * @param eventParamsMap
	 *            K-V 形式的自定义的其它数据
	 * @deprecated see
	 *             {@link YDLogTracker#onPageEnd(String, String, String, Map)}
	 */
	@Deprecated
	public static void onPageEnd(String pageName, String channel, Map<String, String> eventParamsMap) {
		if (!inited) {
			noInitMsg("onPageEnd");
			return;
		}
		onPageEnd(pageName, "com.youdao.logstats.default_server", channel, eventParamsMap);
	}

	/**
	 * 获取自定义 Page 名、记录结束时间 并异步生成上传数据
	 * 
	 * @param pageName
	 *            page名称
	 */
	public static void onPageEnd(String pageName) {
		if (!inited) {
			noInitMsg("onPageEnd");
			return;
		}
		// The cast selects the Map overload; a bare null would be ambiguous with onPageEnd(String,
		// String).
		onPageEnd(pageName, (Map<String, String>) null);
	}

	/**
	 * 获取自定义 Page 名、记录结束时间 并异步生成上传数据
	 * 
	 * @param pageName
	 *            page名称
	 */
	public static void onPageEnd(String pageName, Map<String, String> eventParamsMap) {
		if (!inited) {
			noInitMsg("onPageEnd");
			return;
		}
		onPageEnd(pageName, "com.youdao.logstats.default_server", null, eventParamsMap);
	}

	/** 获取自定义 Page 名、记录结束时间 并异步生成上传数据
	 * 
	 * @param pageName
	 *            page名称
	 * @param channel
	 *            自定义统计分析渠道
	 * @param eventParamsMap
	 *            K-V 形式的自定义的其它数据
	 * @param serverKey
	 *            与日志服务器对应的serverKey
	 */
	@Deprecated
	public synchronized static void onPageEnd(String pageName, String serverKey, String channel, Map<String, String> eventParamsMap) {
		if (!inited) {
			noInitMsg("onPageEnd");
			return;
		}
		onDurationEnd(pageName, serverKey, channel, eventParamsMap, DurationType.PAGE, false);
	}

	private static void onDurationEnd(String pageName, String serverKey, String channel, Map<String, String> eventParamsMap, DurationType type, boolean finishWithException) {
		// An empty name or server key returns before any lookup, so no warning and no forced close
		// happen.
		if (TextUtils.isEmpty(pageName) || TextUtils.isEmpty(serverKey)) {
			Logcat.d(TAG, "unexpected null parameter in onDurationEnd");
			return;
		}
		Map<String, PageLog> durationMap = null;
		String eventId = "";
		if (DurationType.ACTIVITY.equals(type)) {
			durationMap = mActivityPair;
			eventId = "sdk_activity_duration";
		} else {
			durationMap = mPagePair;
			eventId = "sdk_page_duration";
		}

		String key = pageName + serverKey;
		// The key must match the one built in onDurationStart, pageName + serverKey.
		if (durationMap.containsKey(key)) {
			PageLog pageLog = durationMap.get(key);
			// A nonzero end time means this entry was already ended, so no second event is sent;
			// either way the entry is removed from the map below.
			if (pageLog.getEndTime() == 0) {// 防止重复结束
				pageLog.setEndTime(DateUtil.currentTimeMillis());
				// 合并参数
				if (eventParamsMap != null) {
					// End-time params are merged into the start params, and keys given at end
					// overwrite those given at start.
					if (pageLog.getParams() != null) {
						pageLog.getParams().putAll(eventParamsMap);
					} else {
						pageLog.setParams(eventParamsMap);
					}
				}
				// 做duration事件
				doDurationEvent(serverKey, channel, pageLog, eventId, finishWithException ? "forced" : "normal");
			}

			// 移除该对
			durationMap.remove(key);
		} else {
			// An end with no matching start sends nothing; in debug mode the user is warned.
			if (DurationType.PAGE.equals(type)) {
				warnUser("现在对 " + pageName + " 调用了 onPageEnd(),但并没有找到配对的onPageStart()", null);
			} else {
				warnUser("现在对 " + pageName + " 调用了 onPause()，但并没有找到配对的onResume()", null);
			}
		}

		// 检查 PageDuration 和 ActivityDuration Map中是否存在未关闭的page
		if (finishWithException == false) {
			// A normal end also force-closes any other session of this kind that is still open.
			// Forced ends skip this step, so the check does not recurse.
			checkDurationMapEmpty(type, DurationOpType.END, pageName);
		}
	}

	private static void doDurationEvent(String serverKey, String channel, PageLog pageLog, String eventId, String endState) {
		Map<String, Object> eventParamsMap = new HashMap<String, Object>();
		eventParamsMap.put("duration_target", pageLog.getPageName());
		eventParamsMap.put("onStart", pageLog.getStartTime());
		eventParamsMap.put("onEnd", pageLog.getEndTime());
		eventParamsMap.put("duration_end_state", endState);
		// The duration is end minus start: a start of 1000 and an end of 4500 give 3500.
		long duration = pageLog.getEndTime() - pageLog.getStartTime();
		eventParamsMap.put("duration", duration);
		// The channel key is added only when one was given; activity and forced ends pass null.
		if (channel != null) {
			eventParamsMap.put("channel", channel);
		}
		// The user params and the SDK-built fields go to the manager as two separate maps.
		YDLogManager.getInstance().trackEvent(serverKey, eventId, duration, pageLog.getParams(), eventParamsMap);
	}

	/** 立即上传当前保存的所有日志。
	 */
	public static void forceUpload() {
		if (!inited) {
			noInitMsg("forceUpload");
			return;
		}
		// Sends every stored log now instead of waiting for the manager's own upload trigger.
		YDLogManager.getInstance().forceUpload();
	}
	
	/**
	 * 释放资源
	 */
	public static void release() {
		if (!inited) { 
			noInitMsg("release");
			return;
		}
		Log.i("YDLogTracker===", "release");
		YDLogManager.getInstance().release();
		// Cleared after the manager is released, so any later call only logs the not-initialised
		// error until init runs again.
		inited = false;
	}
	
	public static LogConfig getLogConfig() {
		// Returns null before init; callers such as warnUser and getDefaultServer use the result
		// without a null check.
		if (!inited) {
			noInitMsg("getLogConfig");
			return null;
		}
		return YDLogManager.getLogConfig();
	}

	public static void setLogUploadListener(LogUploadListener listener) {
		if (!inited) {
			noInitMsg("setLogUploadListener");
			return;
		}
		YDLogManager.setLogUploadListener(listener);
	}
	
	/**
	 * 设置用户的用户名和Id
	 * @param username
	 * @param userID
	 * @deprecated
	 * see {@link #onProfileSignIn(String)}
	 */
	@Deprecated
	public static void setUserNameAndUserId(String username, String userID) {
		if (!inited) {
			noInitMsg("setUserNameAndUserId");
			return;
		}
		YDLogManager.getInstance().setLogConfigUserNameAndUserId(username, userID);
	}

	public static boolean isProfileSignedIn() {
		if (!inited) {
			noInitMsg("isProfileSignedIn");
			return false;
		} else {
			String userID = YDLogManager.getLogConfig().getUserId();
			// A user ID counts as signed in only when it is non-null, non-empty and not the
			// literal text "null".
			return userID != null && !userID.isEmpty() && !userID.equals("null");
		}
	}

	/**
	 * 登录用户
	 * @param userID
	 */
	public static void onProfileSignIn(String userID) {
		if (!inited) {
			noInitMsg("onProfileSignIn");
			return;
		}
		// Stored logs are flushed before the identity changes. If another user is still signed in,
		// they are signed off first, which adds their sign-off event and flushes again before the
		// new ID is tracked.
		forceUpload();
		String currentUserID = YDLogManager.getLogConfig().getUserId();
		if (currentUserID != null && !currentUserID.isEmpty() && !currentUserID.equals("null")) {
			onProfileSignOff();
		}
		YDLogManager.getInstance().trackSignIn(userID, null);
		onEvent("sdk_profile_sign_in", null);
	}

	/**
	 * 登出
	 */
	public static void onProfileSignOff() {
		if (!inited) {
			noInitMsg("onProfileSignOff");
			return;
		}
		// The sign-off event is recorded before the flush and before trackSignOff clears the user.
		onEvent("sdk_profile_sign_off", null);
		forceUpload();
		YDLogManager.getInstance().trackSignOff();
	}
	
	/**
	 * 获取默认服务器
	 */
	public static Server getDefaultServer() {
		if (!inited) {
			noInitMsg("getDefaultServer");
			return null;
		}
		// Reads the default server from the current config; before init it returns null without
		// reading it.
		return getLogConfig().getDefaultServer();
	}

	/**
	 * 设置是否为Debug模式。
	 * @param debugMode
	 */
	public static void setDebugMode(boolean debugMode) {
		if (!inited) {
			noInitMsg("setDebugMode");
			return;
		}
		// Debug mode controls the Toast warnings and whether start call stacks are captured for
		// new sessions.
		getLogConfig().setDebugMode(debugMode);
	}

}
