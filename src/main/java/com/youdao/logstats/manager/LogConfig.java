/*
 * Holds the settings of a log-statistics client. A Builder starts from Constant defaults and
 * manifest values, takes overrides (several are ignored when below a minimum), and build() returns
 * a LogConfig whose getters all read through the Builder it keeps. build() also stores the first
 * usable channel in shared preferences once, restores the saved user name and user id, and sets
 * the static receiver URL used by every instance. getExtraParams merges these values with
 * generated URL parameters, and setters on the built object write back into the same Builder.
 */
package com.youdao.logstats.manager;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.youdao.logstats.common.ClientMetadata;
import com.youdao.logstats.common.YDUrlGenerator;
import com.youdao.logstats.constant.Constant;
import com.youdao.logstats.model.Server;
import com.youdao.logstats.util.NetworkUtil;

import java.util.HashMap;
import java.util.Map;

public class LogConfig {
    private static final String TAG = LogConfig.class.getSimpleName();

    public static final String YDSTATS_CHANNEL              = "YDSTATS_VENDOR";
    public static final String YDSTATS_FIRST_CHANNEL        = "YDSTATS_FIRST_VENDOR";
    public static final String YDSTATS_APP_KEY              = "YDSTATS_APP_KEY";
    public static final String YDSTATS_USERNAME             = "YDSTATS_USERNAME";
    public static final String YDSTATS_USERID               = "YDSTATS_USERID";

    public static final String DEFAULT_RECEIVER_URL_HTTPS   = "https://collector.example/sdk-log";
    public static final String DEFAULT_BASEURL_FOR_YAID_HTTP = "http://collector.example";
    public static final String DEFAULT_RECEIVER_URL_HTTP    = "http://collector.example/sdk-log";

    /**
     * The live settings: no values are copied at build(), so a caller who keeps the Builder and
     * calls its setters later changes what this config returns.
     */
    private Builder builder;
    /**
     * Static and shared by all configs; each build() overwrites it, as does setReceiverUrl, so the
     * last write wins.
     */
    private static volatile String receiverUrl;
    private boolean isAppStart              = true;

    /**
     * These hold the text "null", not a null reference, so the text itself is what reaches the
     * upload parameters until a real value is set or restored.
     */
    private String userName = "null";
    private String userId = "null";

    private LogConfig() {
    }

    private LogConfig(Builder builder) {
        this.builder = builder;
    }

    /**
     * 获取服务器一览表
     * @return 服务器一览表
     */
    public Map<String, Server>  getServers()                    { return this.builder.servers; }

    /**
     * 获取上传的超时时间
     * @return 超时时间(mills)
     */
    public int                  getUploadTimeoutMillis() {
        return this.builder.uploadTimeoutMillis;
    }

    /**
     * 获取WIFI下上传间隔
     * @return 上传间隔(mills)
     */
    public int                  getWIFIUploadIntervalMillis() {
        return this.builder.uploadIntervalWIFIMillis;
    }

    /**
     * 获取移动网络下上传间隔
     * @return 上传间隔(mills)
     */
    public int                  getGPRSUploadIntervalMillis() {
        return this.builder.uploadIntervalGPRSMillis;
    }

    /**
     * 每次上传的日志条数 默认50条
     */
    public int                  getUploadMinNum()               { return this.builder.uploadMinNum; }

    public int                  getDailyRetryTimes()            { return this.builder.dailyRetryTimes; }

    public String               getLogDBName()          { return this.builder.logDBName; }

    /**
     * 获取DEBUG模式
     * @return 是否为DEBUG模式
     */
    public boolean              isDebugMode() {
        return this.builder.debugMode;
    }

    public int                  getPageSessionContinueMillis()  {
        return this.builder.pageSessionContinueMillis;
    }
    public Context              getContext()            { return this.builder.context; }
    public String               getAppKey()             { return this.builder.appKey; }

    // 下载渠道
    public String               getChannel()            {
        return this.builder.channel;
    }

    // 首次下载的渠道
    public String               getFirstChannel()       {
        return builder.firstChannel;
    }

    /**
     * Saved to shared preferences before the field is set, so the next build() restores the same
     * name.
     */
    protected void setUserName(String userName) {
        ClientMetadata.getInstance().setSharedPref(YDSTATS_USERNAME, userName);
        this.userName = userName;
    }

    protected String getUserId() {
        return this.userId;
    }

    /**
     * Saved like the user name, so the next build() restores this id.
     */
    protected void setUserId(String userId) {
        ClientMetadata.getInstance().setSharedPref(YDSTATS_USERID, userId);
        this.userId = userId;
    }

    /**
     * A new map is built on every call, and the keys below are put after generation, so they
     * replace any same-named generated parameter; the IP address is looked up again on each call.
     */
    public Map<String, String> getExtraParams() {
        YDUrlGenerator urlGenerator = new YDUrlGenerator(getContext());
        Map<String, String> params = urlGenerator.generateUrlParams();
        params.put("appKey", getAppKey());
        params.put("vendor", getChannel());
        params.put("first_vendor", getFirstChannel());
        params.put("username", this.userName);
        params.put("userid", this.userId);
        params.put("ip", NetworkUtil.getIpAddress(getContext()));
        return params;
    }

    /**
     * Returns the Server stored under the fixed default key, which is the one from the Builder
     * constructor unless setDefaultServer or addServer replaced it.
     */
    public Server getDefaultServer() {
        return this.builder.getDefaultServer();
    }

    /**
     * Takes effect for every config, but any later build() overwrites it, so a custom URL has to
     * be set after build().
     */
    public static void setReceiverUrl(String url) {
        receiverUrl = url;
    }

    public static String getReceiverUrl() {
        return receiverUrl;
    }

    /**
     * Collects settings with chained setters; build() does not copy them, so the LogConfig keeps
     * using this object.
     */
    public static class Builder {
        private String firstChannel;
        private UpdateServerCallback updateServerCallback = null;
        private boolean useHttps = true;

        private Map<String, Server> servers;
        private Context context;
        private String appKey;

        private int     uploadTimeoutMillis;
        private int     uploadIntervalWIFIMillis;
        private int     uploadIntervalGPRSMillis;
        private int     uploadMinNum;
        private int     dailyRetryTimes;
        private String  logDBName;
        private boolean debugMode;

        private int     pageSessionContinueMillis;

        private String channel;

        public Builder(Context context) {
            // Stores the application context rather than the one passed in; the check covers
            // getApplicationContext returning null.
            this.context = context.getApplicationContext();
            if (this.context == null) {
               throw new IllegalStateException("context can not be null");
            }

            this.uploadTimeoutMillis            = Constant.LOG_UPLOAD_TIMEOUT;
            this.uploadIntervalWIFIMillis       = Constant.LOG_UPLOAD_INTERVAL_WIFI;
            this.uploadIntervalGPRSMillis       = Constant.LOG_UPLOAD_INTERVAL_GPRS;
            this.uploadMinNum                   = Constant.LOG_UPLOAD_MIN_NUM;
            this.dailyRetryTimes                = Constant.FAILED_LOG_RETRY_TIMES;
            this.logDBName                      = Constant.DB_NAME;
            this.pageSessionContinueMillis      = Constant.PAGE_CONTINUE_SESSION_INTERVAL;
            this.debugMode                      = false;

            this.servers = new HashMap<String, Server> ();
            // Manifest values are only the starting point: a non-empty value passed to setChannel
            // or setAppKey later replaces them.
            ClientMetadata metaData = ClientMetadata.getInstance(context);
            this.channel = metaData.getManifestField(YDSTATS_CHANNEL);
            this.appKey = metaData.getManifestField(YDSTATS_APP_KEY);
            // Registering the default server here gives getDefaultServer, setDefaultServerHeaders
            // and setDefaultServerParams an entry to act on.
            addServer("com.youdao.logstats.default_server", new Server());
        }

        public Builder setChannel(String channel) {
            // Null or empty input is ignored, keeping the manifest value or an earlier setting.
            if (TextUtils.isEmpty(channel)) {
                return this;
            }
            this.channel = channel;
            return this;
        }

        public Builder setAppKey(String appKey) {
            if (TextUtils.isEmpty(appKey)) {
                return this;
            }
            this.appKey = appKey;
            return this;
        }

        public Builder setDefaultServerHeaders(Map<String, String> headers) {
            // Applies to whatever Server is under the default key now; calling setDefaultServer
            // afterwards swaps in a new Server, and these headers stay with the old one.
            getDefaultServer().setHeaders(headers);
            return this;
        }

        private Server getDefaultServer() {
            return this.servers.get("com.youdao.logstats.default_server");
        }

        @Deprecated
        public Builder addServer(String name, Server server) {
            // A name that is already present replaces its earlier Server.
            this.servers.put(name, server);
            return this;
        }

        @Deprecated
        public Builder setDefaultServer(Server server) {
            return this.addServer("com.youdao.logstats.default_server", server);
        }

        @Deprecated
        public Builder setUpdateServerCallback(UpdateServerCallback cb) {
            this.updateServerCallback = cb;
            return this;
        }

        public Builder setDefaultServerParams(Map<String, String> params) {
            this.getDefaultServer().setParams(params);
            return this;
        }

        public Builder setUploadTimeoutMillis(int timeoutMillis) {
            // A value below LOG_UPLOAD_MIN_TIMEOUT is silently dropped and the earlier timeout
            // stays.
            if (timeoutMillis < Constant.LOG_UPLOAD_MIN_TIMEOUT) {
                return this;
            }
            this.uploadTimeoutMillis = timeoutMillis;
            return this;
        }

        public Builder setUploadIntervalWIFIMillis(int uploadIntervalMillis) {
            // The minimum is the default itself, so this interval can only be raised; a smaller
            // value leaves the default.
            if (uploadIntervalMillis < Constant.LOG_UPLOAD_INTERVAL_WIFI) {
                return this;
            }
            this.uploadIntervalWIFIMillis = uploadIntervalMillis;
            return this;
        }

        public Builder setUploadIntervalGPRSMillis(int uploadIntervalMillis) {
            // As with Wi-Fi, the default is also the minimum, so only larger values are kept.
            if (uploadIntervalMillis < Constant.LOG_UPLOAD_INTERVAL_GPRS) {
                return this;
            }
            this.uploadIntervalGPRSMillis = uploadIntervalMillis;
            return this;
        }

        public Builder setUploadMinNum(int uploadMinNum) {
            // The default batch size is also the minimum, so only a larger count changes it.
            if (uploadMinNum < Constant.LOG_UPLOAD_MIN_NUM) {
                return this;
            }
            this.uploadMinNum = uploadMinNum;
            return this;
        }

        public Builder setDailyRetryTimes(int dailyRetryTimes) {
            // The minimum here is FAILED_LOG_MIN_RETRY_TIMES, a separate constant from the default
            // FAILED_LOG_RETRY_TIMES.
            if (dailyRetryTimes < Constant.FAILED_LOG_MIN_RETRY_TIMES) {
                return this;
            }
            this.dailyRetryTimes = dailyRetryTimes;
            return this;
        }

        public Builder setLogDBName(String logDBName) {
            // Taken as given, with no empty or null check.
            this.logDBName = logDBName;
            return this;
        }

        public Builder setDebugMode(boolean isDebugMode) {
            this.debugMode = isDebugMode;
            return this;
        }

        @Deprecated
        public Builder setPageSessionContinueMillis(int pageSessionContinueMillis) {
            // The default is also the minimum, so the session window can only be lengthened.
            if (pageSessionContinueMillis < Constant.PAGE_CONTINUE_SESSION_INTERVAL) {
                return this;
            }
            this.pageSessionContinueMillis = pageSessionContinueMillis;
            return this;
        }

        public Builder setUseHttps(boolean useHttps) {
            // Read only by build() when it picks the receiver URL, so changing it later has no
            // effect until the next build().
            this.useHttps = useHttps;
            return this;
        }

        public LogConfig build() {
            // Warnings appear only in debug mode and never stop the build.
            if (this.debugMode && (this.channel == null || this.channel.isEmpty())) {
                Toast.makeText(this.context, "没有设置vendor(渠道）！详见LOG", Toast.LENGTH_LONG).show();
                Log.w(TAG, "没有设置vendor(渠道）！可通过如下两种方式之一配置：\n" +
                                "1) LogConfg logConf = new LogConfig.Builder(this).setChannel(\"xxx\").build();\n" +
                                "2) AndroidManifest.xml中用“" + YDSTATS_CHANNEL + "”属性指定渠道商\n" +
                                "如果两种方案都使用，则方案2）的优先级更高。"
                );
            }
            if (this.debugMode && (this.appKey == null || this.appKey.isEmpty())) {
                Toast.makeText(this.context, "没有设置appkey！详见LOG", Toast.LENGTH_LONG).show();
                Log.w(TAG, "没有设置appkey！可通过如下两种方式之一配置：\n" +
                        "1) LogConfg logConf = new LogConfig.Builder(this).setAppKey(\"xxx\").build();\n" +
                        "2) AndroidManifest.xml中用“" + YDSTATS_APP_KEY + "”属性指定appkey\n" +
                        "如果两种方案都使用，则方案2）的优先级更高。"
                );
            }
            // 设置渠道（只设置一次）
            ClientMetadata metaData = ClientMetadata.getInstance();
            this.firstChannel = metaData.getSharedPref(YDSTATS_FIRST_CHANNEL, null);
            // The stored first channel is kept unless it is missing, empty or "unknowned"; for
            // example, a first build with channel "a" stores "a", and a later build with channel
            // "b" still reports "a".
            if (this.firstChannel == null || this.firstChannel.isEmpty() || this.firstChannel.equals("unknowned")) {
                // A missing, empty or "unknowned" current channel is not stored, so the next
                // build() tries again.
                if (this.channel != null && !this.channel.isEmpty() && !this.channel.equals("unknowned")) {
                    this.firstChannel = this.channel;
                    metaData.setSharedPref(YDSTATS_FIRST_CHANNEL, this.firstChannel);
                }
            }
            // 获取之前设置的用户名/userid
            String userName = metaData.getSharedPref(YDSTATS_USERNAME, null);
            String userId = metaData.getSharedPref(YDSTATS_USERID, null);
            // The new config wraps this Builder itself; right after this, receiverUrl is
            // overwritten with the HTTPS or HTTP default, which discards any earlier
            // setReceiverUrl value.
            LogConfig logCfg = new LogConfig(this);
            logCfg.userName = normalizeProfileField(userName);
            logCfg.userId = normalizeProfileField(userId);
            // 设置收集器url
            receiverUrl = this.useHttps ? DEFAULT_RECEIVER_URL_HTTPS : DEFAULT_RECEIVER_URL_HTTP;

            return logCfg;
        }

        /**
         * Maps null, "unknowned" and "null" to the text "null" and returns anything else
         * unchanged, so "alice" stays "alice" and a null from preferences becomes "null".
         */
        private static String normalizeProfileField(String value) {
            if (value == null || value.equals("unknowned") || value.equals("null")) {
                return "null";
            }
            return value;
        }

    }

    @Deprecated
    public void setABTest(String abtest) {
        // Empty input is ignored; otherwise the value is put under "abtest" in the default
        // server's parameters, replacing any earlier one.
        if(TextUtils.isEmpty(abtest)){
            return;
        }
        getDefaultServer().getParams().put("abtest",abtest);
    }

    public void setDebugMode(boolean isDebugMode) {
        // Writes into the shared Builder, so a later build() from that Builder uses this flag for
        // its warnings too.
        this.builder.debugMode = isDebugMode;
    }

    public void setUpdateServerCallback(UpdateServerCallback callback) {
        // Stored in the shared Builder, which is where getUpdateCookieCallback reads it; it is
        // null until one is set.
        this.builder.updateServerCallback = callback;
    }

    public UpdateServerCallback getUpdateCookieCallback() {
        return this.builder.updateServerCallback;
    }

    public interface UpdateServerCallback {
        void update(Server server);
    }

}
