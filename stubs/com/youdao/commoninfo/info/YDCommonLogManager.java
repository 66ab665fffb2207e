/* Replacement of the maker's common-info library (not part of this project): its event log, handed
 * on to the app's log statistics. */
package com.youdao.commoninfo.info;

import android.content.Context;

import com.youdao.logstats.manager.YDLogTracker;

public class YDCommonLogManager {
    private static final YDCommonLogManager INSTANCE = new YDCommonLogManager();

    public static YDCommonLogManager getInstance() {
        return INSTANCE;
    }

    /** Logs an event that has only its name. */
    public void logOnlyName(Context context, String name) {
        YDLogTracker.onEvent(name, null);
    }
}
