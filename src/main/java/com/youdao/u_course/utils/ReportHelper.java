/*
 * Reports one event first to MobclickAgent, using the application instance as the context, and
 * then to YDLogTracker with the same id and attribute map.
 */
package com.youdao.u_course.utils;

import com.umeng.analytics.MobclickAgent;
import com.youdao.logstats.manager.YDLogTracker;
import com.youdao.u_course.application.MyApplication;

import java.util.Map;

/**
 * Sends one event, with its attributes, to both trackers: Umeng and the log statistics.
 */
public class ReportHelper {

    public static void report(String eventId, Map<String, String> map) {
        MobclickAgent.onEvent(MyApplication.getInstance(), eventId, map);
        YDLogTracker.onEvent(eventId, map);
    }
}
