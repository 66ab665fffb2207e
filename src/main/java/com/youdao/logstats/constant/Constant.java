/*
 * Shared settings for the logging library: the metadata key for the default server, the database
 * name, the SDK version string, a placeholder for unknown metadata, upload timeouts and batch
 * size, upload and retry intervals, retry counts, the page-session continuation window, and the
 * connectivity broadcast action. Timeouts and intervals are written as seconds times 1000.
 */
package com.youdao.logstats.constant;

public class Constant {

    @Deprecated
    public static final String LOG_DIR_KEY = "log_dir";

    public static final String DEFAULT_SERVER_KEY = "com.youdao.logstats.default_server";

    public static final String DB_NAME = "com_youdao_logstats.db";

    public static final String SDK_VERSION = "1.3.0";

    public static final String UNKNOWNED_METADATA = "unknowned";

    /**
     * 10,000 for a normal upload and 1,000 as the lower bound below.
     */
    public static final int LOG_UPLOAD_TIMEOUT = 10 * 1000;

    public static final int LOG_UPLOAD_MIN_TIMEOUT = 1 * 1000;

    public static final String YDSTATS_DEVICE_ID = "YDSTATS_DEVICE_ID";

    public static final int LOG_UPLOAD_MIN_NUM = 50;

    public static final int LOG_UPLOAD_INTERVAL_WIFI = 30 * 1000;

    public static final int LOG_UPLOAD_INTERVAL_GPRS = 60 * 1000;

    public static final int FAILED_LOG_UPLOAD_INTERVAL = 30 * 1000;

    public static final int FAILED_LOG_NUM = 5;

    public static final int FAILED_LOG_RETRY_TIMES = 10;

    /**
     * FAILED_LOG_MIN_RETRY_TIMES is 3 and FAILED_LOG_RETRY_TIMES above is 10.
     */
    public static final int FAILED_LOG_MIN_RETRY_TIMES = 3;

    public static final int PAGE_CONTINUE_SESSION_INTERVAL = 30 * 1000;

    /**
     * The standard Android connectivity-change broadcast action string.
     */
    public static final String NETWORK_CHANGE_FILTER = "android.net.conn.CONNECTIVITY_CHANGE";

}
