/*
 * Collects analytics events, stores them in a local database from a background handler thread, and
 * uploads them in batches to the configured log servers. Batches that fail are retried from a
 * separate failed-log table. trackEvent builds each event as a JSON map and posts MSG_ADD_LOG to
 * LogHandler. The handler stores the event and decides whether to upload now, after a WiFi or
 * mobile interval, or not at all while offline. Each upload pass groups stored logs by server into
 * one array and hands it to a LogRunnable on SERIAL_EXECUTOR, which sends either a legacy form
 * request or a 1.1 request that is DES-encrypted or Base64-encoded. init must run before
 * getInstance, and release ends the singleton after one last upload.
 */
package com.youdao.logstats.manager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.youdao.logstats.common.ClientMetadata;
import com.youdao.logstats.common.EncryptUtil;
import com.youdao.logstats.common.Utils;
import com.youdao.logstats.constant.Constant;
import com.youdao.logstats.db.DBFailedLogManager;
import com.youdao.logstats.db.DBHelper;
import com.youdao.logstats.db.DBLogManager;
import com.youdao.logstats.internet.BaseRequest;
import com.youdao.logstats.internet.LogSerialExecutor;
import com.youdao.logstats.internet.Network;
import com.youdao.logstats.model.FailedLog;
import com.youdao.logstats.model.Server;
import com.youdao.logstats.util.DateUtil;
import com.youdao.logstats.util.LogStatsJson;
import com.youdao.logstats.util.Logcat;
import com.youdao.logstats.util.NetworkUtil;
import com.youdao.oaidutil.OaidUtil;
import com.youdao.yaidutil.util.YaidUtil;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class YDLogManager {
    private static final String TAG = YDLogManager.class.getSimpleName();

    /**
     * Message codes handled by LogHandler on the log thread; MSG_UPLOAD_LOG_CALLBACK is the
     * exception and goes to MainThreadHandler.
     */
    private static final int MSG_UPLOAD_LOG = 1;
    private static final int MSG_ADD_LOG = 2;
    private static final int MSG_UPLOAD_FAILED_LOG = 3;
    private static final int MSG_UPLOAD_LOG_CALLBACK = 4;
    private static final int MSG_RELEASE = 5;
    private static final int MSG_SIGN_IN = 8;
    private static final int MSG_SIGN_OFF = 9;
    private static final int MSG_INIT = 10;

    /**
     * Only this exact HTTP status counts as success in LogRunnable; any other code, including
     * other 2xx codes, sends the batch to the failed-log table.
     */
    private static final int UPLOAD_SUCCESS = 200;

    private static final String THREAD_NAME = "logThread";

    private static final String BUNDLE_LOG = "log";
    private static final String BUNDLE_SERVER = "server";

    private static final String BUNDLE_USERID = "userid";
    private static final String BUNDLE_USERNAME = "username";

    /**
     * Static, so it is shared by every instance; it runs the upload tasks and also the final
     * clear() after release.
     */
    private static final Executor SERIAL_EXECUTOR = new LogSerialExecutor();

    /**
     * volatile so that the double-checked locking in getInstance never hands out a partly built
     * instance.
     */
    private static volatile YDLogManager mYDLogManager;
    /**
     * Set by init before the first getInstance; the constructor throws IllegalStateException while
     * it is still null.
     */
    private static LogConfig mConfig;
    private static YDLogTracker.LogUploadListener mListener;

    /**
     * Written by dealNetwork from the broadcast receiver and read on the log thread and by upload
     * code, hence volatile.
     */
    private volatile boolean isNetworkAvailable;
    private volatile boolean isWiFi;
    /**
     * Network label, e.g. an operator name plus "4G", or "wifi"; sent with every event as the
     * network parameter.
     */
    private String mSSID;
    /**
     * Guards each check-then-schedule of MSG_UPLOAD_FAILED_LOG made from the log thread, the
     * upload executor and the receiver, so concurrent callers do not each queue a retry timer.
     */
    private final Object lockObject = new Object();

    /**
     * extractEventId checks these keys in this order, and the first one present wins.
     */
    private String[] mEventPrefixes = new String[]{"action", "click", "show", "other", "actionName"};

    private BroadcastReceiver mNetworkReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            dealNetwork(context);
        }
    };

    private Network mNetwork;
    private DBLogManager mDBLogManager;
    private DBFailedLogManager mDBFailedLogManager;

    /**
     * Counts logs added outside debug mode since the last upload pass; addLog compares it with
     * getUploadMinNum, and uploadLogs resets it to zero.
     */
    private AtomicInteger mLogCount;

    private Handler mMainThreadHandler;
    private LogHandler mLogHandler;
    private HandlerThread mLogThread;

    private ClientMetadata clientMetadata;
    /**
     * Once release sets this, trackEvent and trackEventRealTime drop new events.
     */
    private boolean isRelease;

    private YDLogManager() {
        if (mConfig == null) {
            throw new IllegalStateException("YDLogTracker.init() must be called.");
        }

        isRelease = false;
        mNetwork = new Network();
        mDBLogManager = new DBLogManager(mConfig.getContext());
        mDBFailedLogManager = new DBFailedLogManager(mConfig.getContext());

        mLogCount = new AtomicInteger();
        mMainThreadHandler = new MainThreadHandler();
        // Runs at background priority; its looper serialises adding logs and all upload decisions.
        mLogThread = new HandlerThread(THREAD_NAME, Process.THREAD_PRIORITY_BACKGROUND);
        mLogThread.start();
        mLogHandler = new LogHandler(mLogThread.getLooper());

        clientMetadata = ClientMetadata.getInstance(mConfig.getContext());

        // Must come after mLogHandler and clientMetadata exist, because dealNetwork posts to the
        // handler and getSSID reads the operator name.
        dealNetwork(mConfig.getContext());

        mConfig.getContext().registerReceiver(mNetworkReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

        OaidUtil.acquireOaid(mConfig.getContext(), null);

        initYaidUtil();

        // Sends whatever the log database already holds as soon as the thread starts; if the
        // network is down, uploadLogs just returns false.
        mLogHandler.sendEmptyMessage(MSG_UPLOAD_LOG);
    }

    private void initYaidUtil() {
        String url = LogConfig.getReceiverUrl();
        Pattern pattern = Pattern.compile("(.*?//[^/]+)/");
        Matcher matcher = pattern.matcher(url);

        // Used when the receiver URL has no slash after its host, in which case the pattern finds
        // no match.
        String host = "http://sdk-log.example";
        if (matcher.find()) {
            host = matcher.group(1);
        }

        YaidUtil.getInstance().init(mConfig.getContext(), mConfig.getAppKey(), host);
    }

    protected static YDLogManager getInstance() {
        if (mYDLogManager == null) {
            synchronized (YDLogManager.class) {
                if (mYDLogManager == null) {
                    mYDLogManager = new YDLogManager();
                }
            }
        }
        return mYDLogManager;
    }

    /**
     * Only stores the config. getInstance builds the manager lazily from it, so this call must
     * come first.
     */
    protected static void init(LogConfig logConfig) {
        mConfig = logConfig;
    }


    /**
     * The MSG_INIT handler calls getYaidWithWait on the log thread, so any waiting happens there
     * rather than on the caller's thread.
     */
    protected void sendInitMsg() {
        Message msg = Message.obtain();
        msg.what = MSG_INIT;
        msg.setData(new Bundle());
        mLogHandler.sendMessage(msg);

    }

    protected static LogConfig getLogConfig() {
        return mConfig;
    }

    protected static void setLogUploadListener(YDLogTracker.LogUploadListener logUploadListener) {
        mListener = logUploadListener;
    }

    /**
     * Builds a fresh map for each event: the current mSSID label, and the time of this call in
     * milliseconds as uts.
     */
    private Map<String, String> getBasicParameters() {
        Map<String, String> parameters = new HashMap<>();
        parameters.put("network", mSSID);
        parameters.put("uts", String.valueOf(System.currentTimeMillis()));
        return parameters;
    }

    @Deprecated
    protected void trackEvent(String serverKey, final String channel, final String page,
                              final Map<String, String> parameters) {
        // Only a non-null channel or page creates extraInfo, and its keys later land at the top
        // level of the event JSON.
        Map<String, Object> extraInfo = null;
        if (channel != null) {
            extraInfo = new HashMap<>();
            extraInfo.put("channel", channel);
        }

        if (page != null) {
            if (extraInfo == null) {
                extraInfo = new HashMap<>();
            }

            extraInfo.put("page", page);
        }

        String eventId = null;
        // An explicit event_id is removed from the caller's own map so it is not sent again inside
        // the parameters; without one, the id is inferred.
        if (parameters != null && parameters.containsKey("event_id")) {
            eventId = parameters.remove("event_id");
        } else {
            eventId = extractEventId(parameters);
        }
        Long duration = null;
        // Example: "90" becomes event_value 90. A non-numeric value is ignored and leaves duration
        // null, and the duration key stays in the parameters either way.
        if (parameters != null && parameters.containsKey("duration")) {
            try {
                duration = Long.parseLong(parameters.get("duration"));
            } catch (Exception e) {
            }
        }
        trackEvent(serverKey, eventId, duration, parameters, extraInfo);
    }

    @Deprecated
    protected void trackEvent(String serverKey, Map<String, String> params) {
        trackEvent(serverKey, null, null, params);
    }

    /**
     * Example: {"show":"banner"} yields "show_banner". {"foo":"1"} matches no prefix and yields
     * "unknown", with a toast and a call-stack warning in debug mode.
     */
    private String extractEventId(Map<String, String> params) {
        if (params == null) {
            return "unknown";
        }
        for (String eventPrefix : mEventPrefixes) {
            if (params.containsKey(eventPrefix)) {
                return eventPrefix + "_" + params.get(eventPrefix);
            }
        }
        if (mConfig.isDebugMode()) {
            Toast.makeText(mConfig.getContext(), "产生了没有event_id的日志！详见LOG", Toast.LENGTH_LONG).show();
            Logcat.w(TAG, "产生了无法推断event_id的日志，" + "日志内容：" + System.lineSeparator() + params.toString() + ", "
                    + System.lineSeparator() + "调用路径：" + System.lineSeparator() + Utils
                    .getCallStack(new Exception("for call stack")));
        }
        return "unknown";
    }


    protected void trackEvent(final String serverKey, String eventId, Long eventValue, Map<String, String> parameters,
                              Map<String, Object> extraInfo) {
        if (isRelease) {
            return;
        }
        // An unknown key is logged with a call stack and the event is dropped.
        Server server = getLogConfig().getServers().get(serverKey);
        if (server == null) {
            Logcat.e(TAG, "serverKey: " + serverKey + " 非法！" + Utils.getCallStack(new Exception("see below")));
            return;
        }

        boolean isLegacyMode = server.isLegacyMode();
        // 获取公共参数，与输入参数编码
        Map<String, String> innerParams = getBasicParameters();
        Map<String, Object> fullParams = new HashMap<>();
        fullParams.putAll(innerParams);
        if (parameters != null) {
            // These debug-only checks only warn: about names outside letters, digits and
            // underscore, and about names that collide once lower-cased, such as userId and
            // USERID. Nothing is removed from the event.
            if (mConfig.isDebugMode()) {
                Iterator<String> iter = parameters.keySet().iterator();
                Set<String> parameterKeys = new HashSet<>();
                while (iter.hasNext()) {
                    String paramName = iter.next();
                    if (!paramName.matches("[a-zA-Z0-9_]+")) {
                        Toast.makeText(mConfig.getContext(), "日志属性名“" + paramName + "”不合规则！详见LOG", Toast.LENGTH_LONG).show();
                        Logcat.w(TAG, "日志属性名“" + paramName + "”不合规则！属性名必须是英文、数字、下划线构成。日志内容：" + System
                                .lineSeparator() + parameters
                                .toString() + ", " + System.lineSeparator() + "调用路径：" + System.lineSeparator() + Utils
                                .getCallStack(new Exception("see below")));
                    }

                    String lowerParamName = paramName.toLowerCase(Locale.ENGLISH);
                    if (parameterKeys.contains(lowerParamName)) {
                        Toast.makeText(mConfig.getContext(), "日志属性名“" + paramName + "”发生重名！详见LOG", Toast.LENGTH_LONG).show();
                        Logcat.w(TAG, "日志属性名“" + paramName + "”转为小写后发生重名！日志内容：" + System
                                .lineSeparator() + parameters
                                .toString() + ", " + System.lineSeparator() + "调用路径：" + System.lineSeparator() + Utils
                                .getCallStack(new Exception("see below")));
                        continue;
                    }
                    parameterKeys.add(lowerParamName);
                }
            }

            // Legacy servers get the parameters flattened into the event, where they can overwrite
            // network or uts; other servers get them nested as one object under ex.
            if (isLegacyMode) {
                fullParams.putAll(parameters);
            } else {
                fullParams.put("ex", parameters);
            }
        }
        // Because of this put order, extraInfo can overwrite earlier keys, and event_id is written
        // last so it always wins.
        if (extraInfo != null) {
            fullParams.putAll(extraInfo);
        }
        if (eventValue != null) {
            fullParams.put("event_value", eventValue);
        }
        fullParams.put("event_id", eventId);
        // The map is serialised on the caller's thread; only the JSON string is passed to the log
        // thread.
        innerTrackEvent(serverKey, LogStatsJson.getString(fullParams, Map.class));
    }

    /**
     * Carries the server key rather than the Server object; the log thread resolves the key when
     * it handles MSG_ADD_LOG.
     */
    private void innerTrackEvent(String serverKey, String log) {
        Logcat.d(TAG, log);
        Message msg = Message.obtain();
        msg.what = MSG_ADD_LOG;
        Bundle b = new Bundle();
        b.putString(BUNDLE_LOG, log);
        b.putString(BUNDLE_SERVER, serverKey);
        msg.setData(b);
        mLogHandler.sendMessage(msg);
    }

    /**
     * Applied on the log thread, so the account change takes effect in order with the events
     * queued before it.
     */
    protected void trackSignIn(String userId, String userName) {
        Logcat.d(TAG, "signIn");

        Message msg = Message.obtain();
        msg.what = MSG_SIGN_IN;
        Bundle b = new Bundle();

        b.putString(BUNDLE_USERID, userId);
        b.putString(BUNDLE_USERNAME, userName);
        msg.setData(b);

        mLogHandler.sendMessage(msg);
    }

    public void trackSignOff() {
        Logcat.d(TAG, "signOff");
        mLogHandler.sendEmptyMessage(MSG_SIGN_OFF);
    }

    /**
     * Tracks the event and then queues an immediate upload, skipping the count and interval rules
     * in addLog; the upload still does nothing while offline.
     */
    @Deprecated
    protected void trackEventRealTime(String serverKey, final String channel, final String page,
                                      final Map<String, String> parameters) {
        if (isRelease) {
            return;
        }

        trackEvent(serverKey, channel, page, parameters);
        forceUpload();
    }

    /**
     * Unlike trackSignIn, this writes the config directly on the caller's thread instead of going
     * through the log queue.
     */
    protected void setLogConfigUserNameAndUserId(String userName, String userId) {

        mConfig.setUserId(userId);
        mConfig.setUserName(userName);

    }

    protected void forceUpload() {
        mLogHandler.sendEmptyMessage(MSG_UPLOAD_LOG);
    }

    /**
     * Both messages go to the same looper, so the last upload pass runs before MSG_RELEASE.
     * isRelease is set first so that no new events are queued behind them.
     */
    protected void release() {
        isRelease = true;
        mLogHandler.sendEmptyMessage(MSG_UPLOAD_LOG);
        mLogHandler.sendEmptyMessage(MSG_RELEASE);
    }

    private void dispatchListenerOnUpload() {
        if (mListener != null) {
            mListener.onUpload();
        }
    }

    /**
     * Called from the log thread, unlike onUpload, which MainThreadHandler delivers on the main
     * thread.
     */
    private void dispatchListenerOnLogCountUpdate(int logCount) {
        if (mListener != null) {
            mListener.onLogCountUpdate(logCount);
        }
    }

    /**
     * Stores one event, then picks an upload policy. Example with getUploadMinNum 10 while online:
     * logs 1 to 9 start a single interval timer, and the tenth log uploads at once.
     */
    private void addLog(String log, String server) {
        if (TextUtils.isEmpty(log) || TextUtils.isEmpty(server)) {
            return;
        }

        mDBLogManager.addLog(log, server);
        // In debug mode every log triggers an upload, and mLogCount is not incremented on this
        // branch.
        if (mConfig.isDebugMode()) {
            mLogHandler.sendEmptyMessage(MSG_UPLOAD_LOG);
        } else if (mLogCount.incrementAndGet() >= mConfig.getUploadMinNum() && isNetworkAvailable) {
            mLogHandler.sendEmptyMessage(MSG_UPLOAD_LOG);
        } else if (mLogHandler.hasMessages(MSG_UPLOAD_LOG) || !isNetworkAvailable) {
            // do nothing
        } else if (isWiFi) {
            mLogHandler.sendEmptyMessageDelayed(MSG_UPLOAD_LOG, mConfig.getWIFIUploadIntervalMillis());
        } else {
            mLogHandler.sendEmptyMessageDelayed(MSG_UPLOAD_LOG, mConfig.getGPRSUploadIntervalMillis());
        }
    }

    /**
     * Returns false only when offline; it returns true even when the database holds nothing.
     */
    private boolean uploadLogs() {
        if (!isNetworkAvailable) {
            Logcat.d(TAG, "network is not available");
            return false;
        }

        mLogCount.set(0);
        // The listener's onUpload fires on the main thread even when there turns out to be nothing
        // to send.
        mMainThreadHandler.sendEmptyMessage(MSG_UPLOAD_LOG_CALLBACK);
        // Cancels any pending timed upload, because this pass already covers it.
        mLogHandler.removeMessages(MSG_UPLOAD_LOG);
        // Logs are grouped by the Server JSON they were stored with, so each server gets its own
        // request.
        Map<String, List<String>> map = mDBLogManager.getAllLogs();
        Iterator<String> i = map.keySet().iterator();
        while (i.hasNext()) {
            String serverJson = i.next();
            int count = map.get(serverJson).size();
            if (count > 0) {
                // Joins the stored JSON strings into one array; for example, {"a":1} and {"b":2}
                // become [{"a":1},{"b":2}].
                StringBuilder logContent = new StringBuilder();
                logContent.append("[");
                for (int j = 0; j < count; j++) {
                    logContent.append(map.get(serverJson).get(j));
                    if (j != count - 1) {
                        logContent.append(",");
                    }
                }
                logContent.append("]");
                // Turns the grouping key back into a Server so its params and headers can build
                // the request.
                Server server = LogStatsJson.getObj(serverJson, Server.class);
                uploadLogs(server, logContent.toString(), count);
            }
        }
        return true;
    }

    /**
     * Wraps the batch in a FailedLog from the start, so a failed send can be stored as it is.
     * Extras are read from the config at upload time, not when the event was tracked.
     */
    protected void uploadLogs(Server server, String logContent, int logCount) {
        Logcat.d(TAG, "  logContent: " + logContent + "  logSize: " + logCount);

        FailedLog failedLog = new FailedLog();
        failedLog.setLogServer(server);
        failedLog.setLogContent(logContent);
        failedLog.setLogCount(logCount);
        failedLog.setExtras(mConfig.getExtraParams());

        SERIAL_EXECUTOR.execute(new LogRunnable(failedLog));
    }

    private void uploadFailedLogs() {
        List<FailedLog> logList;
        synchronized (lockObject) {
            // Fetches at most Constant.FAILED_LOG_NUM stored failures per pass.
            logList = mDBFailedLogManager.getFailedLogs(Constant.FAILED_LOG_NUM);
            if (logList.size() == 0) {
                mLogHandler.removeMessages(MSG_UPLOAD_FAILED_LOG);
                return;
            } else {
                // While rows remain, this method reschedules itself every
                // FAILED_LOG_UPLOAD_INTERVAL. An empty fetch ends the cycle until a new failure or
                // a network change starts it again.
                mLogHandler.sendEmptyMessageDelayed(MSG_UPLOAD_FAILED_LOG, Constant.FAILED_LOG_UPLOAD_INTERVAL);
            }
        }

        for (FailedLog failedLog : logList) {
            SERIAL_EXECUTOR.execute(new LogRunnable(failedLog));
        }
    }

    /**
     * Runs on SERIAL_EXECUTOR after MSG_RELEASE. Nulling mYDLogManager lets a later getInstance
     * build a fresh manager with a new thread; mConfig is kept.
     */
    private void clear() {
        mLogThread.quit();

        DBHelper.closeHelper();
        if (mConfig != null) {
            mConfig.getContext().unregisterReceiver(mNetworkReceiver);
        }
        mListener = null;
        mYDLogManager = null;
    }

    /**
     * Going online starts the failed-log retry timer if none is pending; going offline cancels
     * both timers. isWiFi is refreshed only while online and otherwise keeps its last value.
     */
    private void dealNetwork(Context context) {
        isNetworkAvailable = NetworkUtil.isNetworkAvailable(context);
        mSSID = getSSID(NetworkUtil.getNetworkClass(context));
        if (isNetworkAvailable) {
            synchronized (lockObject) {
                if (!mLogHandler.hasMessages(MSG_UPLOAD_FAILED_LOG)) {
                    mLogHandler.sendEmptyMessageDelayed(MSG_UPLOAD_FAILED_LOG, Constant.FAILED_LOG_UPLOAD_INTERVAL);
                }
            }

            isWiFi = NetworkUtil.isWiFi(context);
        } else {
            mLogHandler.removeMessages(MSG_UPLOAD_LOG);
            synchronized (lockObject) {
                mLogHandler.removeMessages(MSG_UPLOAD_FAILED_LOG);
            }
        }
    }

    /**
     * Cellular classes become the operator name plus the generation, so "4G" with operator X gives
     * "X 4G". "unknown" stays "unknown", and any other class string is reported as "wifi".
     */
    private String getSSID(String symbol) {
        String operatorName = clientMetadata.getNetworkOperatorName();
        String ssid = "unknown";
        if (symbol.equals("2G")) {
            ssid = operatorName + " " + "2G";
        } else if (symbol.equals("3G")) {
            ssid = operatorName + " " + "3G";
        } else if (symbol.equals("4G")) {
            ssid = operatorName + " " + "4G";
        } else if (!symbol.equals("unknown")) {
            ssid = "wifi";
        }
        return ssid;
    }

    /**
     * Bound to the main looper so that the listener's onUpload runs on the UI thread.
     */
    class MainThreadHandler extends Handler {

        public MainThreadHandler() {
            super(Looper.getMainLooper());
        }

        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MSG_UPLOAD_LOG_CALLBACK) {
                dispatchListenerOnUpload();
            }
        }
    }

    /**
     * Handles every message on mLogThread, one at a time, so adding logs and starting uploads
     * never overlap.
     */
    class LogHandler extends Handler {

        /**
         * Counts logs added since the last successful upload pass and is used only for listener
         * updates; it is separate from mLogCount, which drives the upload threshold.
         */
        int logCount = 0;

        public LogHandler(Looper looper) {
            super(looper);
        }

         @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_UPLOAD_LOG:
                    // Resets only when uploadLogs actually ran, that is, when the network was
                    // available.
                    if (uploadLogs()) {
                        logCount = 0;
                        dispatchListenerOnLogCountUpdate(logCount);
                    }
                    break;

                case MSG_ADD_LOG:
                    logCount++;
                    dispatchListenerOnLogCountUpdate(logCount);

                    String log = msg.getData().getString(BUNDLE_LOG);
                    // The Server object is serialised to JSON to act as the database grouping key
                    // that uploadLogs reads back.
                    String serverjson = LogStatsJson.getString(mConfig.getServers()
                                    .get(msg.getData().getString(BUNDLE_SERVER)),
                            Server.class);
                    addLog(log, serverjson);
                    break;

                case MSG_UPLOAD_FAILED_LOG:
                    uploadFailedLogs();
                    break;

                case MSG_RELEASE:
                    // Drops both timers so that no further upload or retry pass starts after
                    // teardown begins.
                    mLogHandler.removeMessages(MSG_UPLOAD_LOG);
                    mLogHandler.removeMessages(MSG_UPLOAD_FAILED_LOG);
                    SERIAL_EXECUTOR.execute(new Runnable() {
                        @Override
                        public void run() {
                            clear();
                        }
                    });
                    break;
                case MSG_SIGN_IN:
                    String userId = msg.getData().getString(BUNDLE_USERID);
                    String userName = msg.getData().getString(BUNDLE_USERNAME);
                    //保留账户信息
                    mConfig.setUserId(userId);
                    mConfig.setUserName(userName);
                    break;
                case MSG_SIGN_OFF:
                    //清除账户信息
                    mConfig.setUserId("null");
                    mConfig.setUserName("null");
                    break;
                case MSG_INIT:
                    // Falls through to default, which does nothing more.
                    YaidUtil.getInstance().getYaidWithWait();
                default:
                    break;
            }
        }
    }

    /**
     * Sends one batch, fresh or retried, and on failure stores it back in the failed-log table and
     * makes sure a retry is scheduled.
     */
    private class LogRunnable implements Runnable {
        final FailedLog failedLog;

        LogRunnable(FailedLog failedLog) {
            this.failedLog = failedLog;
        }

         @Override
        public void run() {
            // 取出日志处理，添加一些额外的信息
            LogConfig.UpdateServerCallback callback = mConfig.getUpdateCookieCallback();
            if (callback != null) {
                callback.update(failedLog.getLogServer());
            }

            Server server = failedLog.getLogServer();
            if (null == server) {
                Logcat.e(TAG, "serverKey: logServer 非法！" + Utils.getCallStack(new Exception("see below")));
                return;
            }

            // The legacy format is used only when the server is flagged legacy and its params hold
            // a server_url starting with "http"; otherwise the 1.1 format goes to the receiver
            // URL.
            boolean isLegacyMode = false;
            if (server.isLegacyMode()) {
                Map<String, String> params = server.getParams();
                if (params.containsKey("server_url")) {
                    String serverUrl = params.get("server_url");
                    if (serverUrl != null && serverUrl.startsWith("http")) {
                        isLegacyMode = true;
                    }
                }
            }

            // 开始发送日志
            BaseRequest baseRequest = isLegacyMode ? createRequestForLegacyMode() : createRequestFor1_1_0();

            try {
                // 获取发送的状态码
                int responseCode = mNetwork.performRequest(baseRequest).getStatusLine().getStatusCode();

                if (responseCode == UPLOAD_SUCCESS) {
                    Logcat.d(TAG, "upload success");
                    return;
                } else {
                    Logcat.d(TAG, "upload failed");
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

            // 上传日志失败，处理失败日志
            failedLog.setLogRetryTimes(failedLog.getLogRetryTimes()
                    + 1);
            failedLog.setLogRetryDate(DateUtil.currentDate());
            // Storing the batch and scheduling the timer both happen under lockObject, so the
            // hasMessages check agrees with uploadFailedLogs and dealNetwork.
            synchronized (lockObject) {
                mDBFailedLogManager.addFailedLog(failedLog);
                if (!mLogHandler.hasMessages(MSG_UPLOAD_FAILED_LOG)) {
                    mLogHandler.sendEmptyMessageDelayed(MSG_UPLOAD_FAILED_LOG, Constant.FAILED_LOG_UPLOAD_INTERVAL);
                }
            }
        }

        private BaseRequest createRequestForLegacyMode() {
            return new BaseRequest() {
                @Override
                public String getURL() {
                    // Posts to the server's own server_url, which the checks in run() have already
                    // confirmed starts with "http".
                    return failedLog.getLogServer().getParams().get("server_url");
                }

                @Override
                public Map<String, String> getHeaders() {
                    return failedLog.getLogServer().getHeaders();
                }

                @Override
                public Map<String, String> getParams() {
                    // Server params come first, so method, batchLog and count override any
                    // same-named server params. Example: extras {"ver":"1","uid":null} add
                    // sdk_ver=1 and sdk_uid=null.
                    Map<String, String> params = new HashMap<>();
                    params.putAll(failedLog.getLogServer().getParams());
                    params.put("method", "batchLog");
                    params.put("batchLog", failedLog.getLogContent());
                    params.put("count", String.valueOf(failedLog.getLogCount()));
                    //extras的属性也要被添加到http参数中，但是属性名前加sdk_作为区分
                    Map<String, String> extras = failedLog.getExtras();
                    if (extras != null) {
                        Iterator<Map.Entry<String, String>> mapItem = extras.entrySet().iterator();
                        while (mapItem.hasNext()) {
                            Map.Entry<String, String> entry = mapItem.next();
                            String entryValue = entry.getValue() != null ? entry.getValue() : "null";
                            params.put("sdk_" + entry.getKey(), entryValue);
                        }
                    }

                    if (mConfig.isDebugMode()) {
                        Log.d(TAG, "logFullContent: " + params);
                    }
                    return params;
                }

                @Override
                public int getTimeoutMs() {
                    return mConfig.getUploadTimeoutMillis();
                }
            };
        }

        private BaseRequest createRequestFor1_1_0() {
            return new BaseRequest() {
                // This Gson maps every JSON object in the batch to a TreeMap of raw JsonElements,
                // so keys come out sorted when the map is serialised again.
                Type listType = new TypeToken<List<Map<String, Object>>>() {
                }.getType();
                Gson gson = new GsonBuilder().registerTypeAdapter(new TypeToken<Map<String, Object>>() {
                }.getType(), new JsonDeserializer<TreeMap<String,
                        Object>>() {
                    @Override
                    public TreeMap<String, Object> deserialize(JsonElement json, Type typeOfT,
                                                               JsonDeserializationContext context) throws
                            JsonParseException {
                        TreeMap<String, Object> treeMap = new TreeMap<String, Object>();
                        JsonObject jsonObject = json.getAsJsonObject();
                        Set<Map.Entry<String, JsonElement>> entrySet = jsonObject.entrySet();
                        for (Map.Entry<String, JsonElement> entry : entrySet) {
                            treeMap.put(entry.getKey(), entry.getValue());
                        }
                        return treeMap;
                    }
                }).create();

                @Override
                public String getURL() {
                    return LogConfig.getReceiverUrl();
                }

                @Override
                public Map<String, String> getHeaders() {

                    return failedLog.getLogServer().getHeaders();
                }

                @Override
                public Map<String, String> getParams() {

                    Map<String, Object> params = new HashMap<>();
                    params.putAll(failedLog.getLogServer().getParams());
                    params.put("method", "batchLog");
                    try {
                        // Parsing embeds the batch as a real JSON array rather than an escaped
                        // string; a batch that does not parse as a list is sent as the plain
                        // string.
                        params.put("batchLog", gson.fromJson(failedLog.getLogContent(), listType));
                    } catch (Exception e) {
                        // if batched log can't be deduced as a list, hack it like old format.
                        params.put("batchLog", failedLog.getLogContent());
                    }
                    // Extras are nested whole under sdk, unlike the sdk_-prefixed keys of the
                    // legacy form.
                    params.put("sdk", failedLog.getExtras());
                    String logFullContent = new Gson().toJson(params, new TypeToken<Map<String, Object>>() {
                    }.getType());
                    if (mConfig.isDebugMode()) {
                        Log.d(TAG, "logFullContent: " + logFullContent);
                    }

                    // Three outcomes: a release build where strToDes succeeds sends the cipher
                    // text with encode=0; a release build where it returns null sends Base64 of
                    // the JSON with encode=1; debug never encrypts and sends plain JSON with
                    // encode=1.
                    String encrypted = null;
                    if (!mConfig.isDebugMode()) {
                        encrypted = EncryptUtil.strToDes(logFullContent);
                    }

                    Map<String, String> encodeParams = new HashMap<>();
                    if (encrypted == null) {
                        if (!mConfig.isDebugMode()) {
                            logFullContent = EncryptUtil.getBase64(logFullContent.getBytes());
                        }
                        encodeParams.put("s", logFullContent);
                        encodeParams.put("encode", "1");
                        encodeParams.put("sfv", "1.1");
                    } else {
                        encodeParams.put("s", encrypted);
                        encodeParams.put("encode", "0");
                        encodeParams.put("sfv", "1.1");
                    }

                    return encodeParams;
                }

                @Override
                public int getTimeoutMs() {
                    // Both request formats use the same configured upload timeout.
                    return mConfig.getUploadTimeoutMillis();
                }
            };
        }
    }
}
