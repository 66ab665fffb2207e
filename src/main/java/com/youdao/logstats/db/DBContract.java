/*
 * SQLite schema names: a version number and three tables, one for pending logs, one for failed
 * logs with retry bookkeeping, and one for page records with start and end times. Each table gets
 * _id from BaseColumns. DBLogManager and DBFailedLogManager build their SQL and ContentValues from
 * these names.
 */
package com.youdao.logstats.db;

import android.provider.BaseColumns;

public final class DBContract {
    public static final int DB_VERSION = 2;

    /**
     * BaseColumns supplies _ID ("_id"), which the managers use to order, filter and delete rows.
     */
    public static class LogEntry implements BaseColumns {
        public static final String TABLE_NAME = "log";
        public static final String LOG_CONTENT = "logContent";
        public static final String LOG_SERVER = "logServer";
    }

    public static class FailedLogEntry implements BaseColumns {
        public static final String TABLE_NAME = "failedLog";
        public static final String LOG_CONTENT = "logContent";
        public static final String LOG_SERVER = "logServer";
        /**
         * Compared as text against the current date string in DBFailedLogManager, so the stored
         * format must sort correctly as text.
         */
        public static final String LOG_RETRY_DATE = "logRetryDate";
        public static final String LOG_RETRY_TIMES = "logRetryTimes";
        /**
         * Number of log entries carried in one failed row.
         */
        public static final String LOG_COUNT = "logCount";
        public static final String EXTRAS = "extras";
    }

    /**
     * Page records keep start and end times plus a params string.
     */
    public static class PageLogEntry implements BaseColumns {
        public static final String TABLE_NAME = "pageLog";
        public static final String LOG_SERVER = "logServer";
        public static final String PAGE_NAME = "pageName";
        public static final String START_TIME = "startTime";
        public static final String END_TIME = "endTime";
        public static final String PARAMS = "params";
    }
}
