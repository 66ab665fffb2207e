/*
 * Static log gate shared across the push code; makeLogTag gives each class a prefixed tag.
 */
package com.netease.pushservice.utils;

import android.util.Log;

/**
 * Logging of the push service. The level is an android.util.Log priority: messages at or above it
 * are written, and 0 (the default) writes none.
 */
public class LogUtil {
	/**
	 * volatile, so a setLevel on one thread takes effect for logging on the others.
	 */
	private static volatile int level = 0;

	public static String makeLogTag(Class<?> cls) {
		return "NEPush." + cls.getSimpleName();
	}

	public static void setLevel(int level) {
		LogUtil.level = level;
	}

	private static boolean on(int priority) {
		// For example with level Log.INFO (4), d calls are dropped while i and e calls are
		// written.
		return level > 0 && priority >= level;
	}

	public static void d(String tag, String msg) {
		if (on(Log.DEBUG)) {
			Log.d(tag, msg);
		}
	}

	public static void d(String tag, String msg, Throwable tr) {
		if (on(Log.DEBUG)) {
			Log.d(tag, msg, tr);
		}
	}

	public static void i(String tag, String msg) {
		if (on(Log.INFO)) {
			Log.i(tag, msg);
		}
	}

	public static void e(String tag, String msg) {
		if (on(Log.ERROR)) {
			Log.e(tag, msg);
		}
	}

	public static void e(String tag, String msg, Throwable tr) {
		if (on(Log.ERROR)) {
			Log.e(tag, msg, tr);
		}
	}
}
