/*
 * Converts objects to and from JSON through one shared Gson instance, which is safe to use across
 * threads.
 */
package com.youdao.logstats.util;

import com.google.gson.Gson;

/**
 * JSON text of the log records, servers and parameter maps.
 */
public class LogStatsJson {
    private static final Gson GSON = new Gson();

    public static String getString(Object obj, Class<?> type) {
        return GSON.toJson(obj, type);
    }

    /**
     * Malformed text throws JsonSyntaxException.
     */
    public static <T> T getObj(String json, Class<T> type) {
        return GSON.fromJson(json, type);
    }
}
