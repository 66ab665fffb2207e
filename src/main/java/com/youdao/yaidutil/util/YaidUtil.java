/*
 * Keeps two identifiers: a yuid, which is a random UUID made on first init and kept in
 * preferences, and a yaid issued by a server, both persisted through a Toolkit that wraps
 * preferences, connectivity and HTTP. init builds the default Toolkit, loads or creates the yuid,
 * records boot times and starts one worker thread. That thread calls /yaid/create with growing
 * waits until a yaid comes back, then calls /yaid/update forever, saving any changed yaid and
 * notifying the registered callback. The getters return an empty string before init, and
 * getYaidWithWait can block on a lock the worker holds during the process's first request.
 */
package com.youdao.yaidutil.util;

import android.content.Context;
import android.os.Looper;
import android.util.Log;

import com.youdao.yaidutil.common.ClientMetadata;
import com.youdao.yaidutil.internet.BaseRequest;
import com.youdao.yaidutil.internet.Network;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;

public class YaidUtil {

    /**
     * Used when init gets no base URL; the request paths /yaid/create and /yaid/update are
     * appended to it.
     */
    public static final String DEFAULT_BASEURL_FOR_YAID_HTTP = "https://sdk-log.example";

    /**
     * Request parameter names used by queryForInitYaid and queryForUpdateYaid.
     */
    public static final String PARAM_KEY_YAID = "yaid";
    public static final String PARAM_KEY_YAID_CREATE_TIME = "yaidCreateTime";
    public static final String PARAM_KEY_MODEL = "model";
    public static final String PARAM_KEY_SYSTEM_BOOT_TIME = "bootTime";
    public static final String PARAM_KEY_LAST_SYSTEM_BOOT_TIME = "lastBootTime";
    public static final String PARAM_KEY_YUID = "yuid";
    public static final String PARAM_KEY_APPNAME = "appName";

    public static final String TAG = "YaidUtil";

    /**
     * Preference keys; every value is stored as a string, so times are written with Long.toString
     * and read back with Long.parseLong.
     */
    public static final String PREF_KEY_YAID = "YDSTATS_YAID";
    public static final String PREF_KEY_YAID_CREATE_TIME = "YDSTATS_YAID_CREATE_TIME";
    public static final String PREF_KEY_YUID = "YDSTATS_YUID";
    public static final String PREF_KEY_CURRENT_SYSTEM_BOOT_TIME = "YDSTATS_CURRENT_BOOT_TIME";
    public static final String PREF_KEY_LAST_SYSTEM_BOOT_TIME = "YDSTATS_LAST_BOOT_TIME";

    /**
     * Sync logic talks only to this interface; innerInit accepts any implementation, but the
     * public init methods always build a DefaultToolkit.
     */
    public interface Toolkit {
        public void savePref(String key, String value);
        public String loadPref(String key, String defValue);
        public boolean isNetworkAvailable();
        public String request(String url, Map<String,String> params);
        public String getBaseUrl();
        public String appName();
    }

    /**
     * Backs Toolkit with ClientMetadata preferences, NetworkUtil connectivity and a Network
     * instance; the appKey given here is what goes out as the appName parameter.
     */
    public static class DefaultToolkit implements Toolkit {
        private Context context;
        private String baseUrl;
        private String appKey;

        public DefaultToolkit(Context context, String appKey, String baseUrl) {
            this.context = context;
            this.baseUrl = baseUrl;
            this.appKey = appKey;
        }

        public DefaultToolkit(Context context, String appKey) {
            this(context, appKey, DEFAULT_BASEURL_FOR_YAID_HTTP);
        }

        @Override
        public void savePref(String key, String value) {
            ClientMetadata.innerSetSharedPref(context, key, value);
        }

        @Override
        public String loadPref(String key, String defValue) {
            return ClientMetadata.innerGetSharedPref(context, key, defValue);
        }

        @Override
        public boolean isNetworkAvailable() {
            return NetworkUtil.isNetworkAvailable(context);
        }

        @Override
        public String getBaseUrl() {
            return baseUrl;
        }

        /**
         * One Network per toolkit, reused for every request the worker thread makes.
         */
        private Network mNetwork = new Network();

        @Override
        public String request(final String url, final Map<String,String> params) {
            BaseRequest req = new BaseRequest() {
                @Override
                public String getURL() {
                    return url;
                }

                @Override
                public Map<String, String> getParams() {
                    return params;
                }

                @Override
                public int getTimeoutMs() {
                    // A 10,000 ms timeout handed to Network with the request.
                    return 10000;
                }
            };
            try {
                HttpResponse res = mNetwork.performRequest(req);
                int statusCode = res.getStatusLine().getStatusCode();
                if (statusCode == HttpStatus.SC_OK) {
                    Logcat.d(TAG, "request success");
                    InputStream is = res.getEntity().getContent();
                    StringBuilder builder = new StringBuilder();
                    Reader reader = null;
                    try {
                        reader = new BufferedReader(new InputStreamReader(is, Charset.forName("UTF-8")));
                        // Copies one character at a time; a read error keeps what was read so far,
                        // and that partial text is still returned.
                        for(int c; (c=reader.read())!=-1;) builder.append((char)c);
                    }catch (Exception e){
                        Logcat.e(TAG, "request failed " + e.getMessage());
                    }finally {
                        if(reader!=null){
                            try {
                                reader.close();
                            }catch (Exception e) {
                                Logcat.e(TAG, "request failed " + e.getMessage());
                            }
                        }
                    }
                    return builder.toString();
                } else {
                    Logcat.d(TAG, "request failed");
                }
            } catch (Exception e) {
                Logcat.e(TAG, "request failed " + e.getMessage());
            }
            return "";
        }

        @Override
        public String appName() {
            return this.appKey;
        }
    }



    /**
     * Created lazily; getInstance is synchronized so two threads cannot each create an instance.
     */
    private static YaidUtil instance;

    public static synchronized YaidUtil getInstance() {
        if (instance == null) {
            instance = new YaidUtil();
        }
        return instance;
    }

    /**
     * Any exception from setup, such as a stored boot time that does not parse as a long, is
     * printed rather than thrown; hasInit then stays false and the getters keep returning empty
     * strings.
     */
    public synchronized void init(Context context, String appKey, String baseUrl) {
        try {
            innerInit(new DefaultToolkit(context, appKey, baseUrl));
        }catch(Exception e) {
            new RuntimeException("YaidUtil init failed!", e).printStackTrace();
        }
    }

    public synchronized void init(Context context, String appKey) {
        init(context, appKey, DEFAULT_BASEURL_FOR_YAID_HTTP);
    }
    public synchronized void init(Context context) {
        // The package name becomes the appKey and so the appName parameter.
        init(context, context.getPackageName());
    }

    private Toolkit toolkit;

    /**
     * Boot time of this run and of the previous boot this app saw, both in epoch milliseconds,
     * sent with the requests.
     */
    private long currentSystemBootTime;
    private long lastSystemBootTime;

    private synchronized void innerInit(Toolkit newToolkit) {
        // A second init only prints a stack trace, so the first toolkit, base URL and worker
        // thread stay in place.
        if(hasInit) {
            new RuntimeException("已经init过了，不能再次init!").printStackTrace();
            return;
        }
        toolkit = newToolkit;
        // An empty stored yuid means none exists yet, so a UUID is generated and saved; afterwards
        // the same yuid is reused on every init.
        String yuid = toolkit.loadPref(PREF_KEY_YUID, "");
        if(!yuid.isEmpty()) {
            currentYuid = yuid;
        }else{
            currentYuid = UUID.randomUUID().toString();
            toolkit.savePref(PREF_KEY_YUID, currentYuid);
        }
        // Boot time is the wall clock minus time since boot, e.g. 1,000,000 − 400,000 = 600,000
        // ms. The two clocks are read a few ms apart, so the comparison below allows a second; a
        // larger change to the wall clock shifts it further, and the same boot is seen as a new one.
        currentSystemBootTime = getSystemBootTime();
        long storedLastSystemBootTime = Long.parseLong(toolkit.loadPref(PREF_KEY_LAST_SYSTEM_BOOT_TIME, "0"));
        long storedCurrentSystemBootTime = Long.parseLong(toolkit.loadPref(PREF_KEY_CURRENT_SYSTEM_BOOT_TIME, "0"));
        // On a new boot the stored current value moves to last and this boot becomes current; e.g.
        // stored current 600,000 and now 900,000 gives last 600,000. On the first run both stored
        // values are 0, so last is 0.
        if(Math.abs(storedCurrentSystemBootTime-currentSystemBootTime) > 1000) {
            lastSystemBootTime = storedCurrentSystemBootTime;
            toolkit.savePref(PREF_KEY_CURRENT_SYSTEM_BOOT_TIME, Long.toString(currentSystemBootTime));
            toolkit.savePref(PREF_KEY_LAST_SYSTEM_BOOT_TIME, Long.toString(lastSystemBootTime));
        }else{
            lastSystemBootTime = storedLastSystemBootTime;
        }
        // Set only after the toolkit and yuid are ready, because the public getters read this
        // volatile flag without taking the lock.
        hasInit = true;
        // Its loops never exit, so this single worker runs for the life of the process.
        syncThread = new YaidWorkerThread("yaid-syncer");
        syncThread.start();
    }

    // 因为getYaid可能在多线程中使用，所以设置为volatile
    private volatile  boolean hasInit = false;
    /**
     * A null yaid means not loaded yet, and innerGetYaid fills it from preferences on first read;
     * Long.MAX_VALUE plays the same role for the creation time.
     */
    private volatile String currentYaid = null;
    private volatile long currentYaidCreateTime = Long.MAX_VALUE;

    private YaidWorkerThread syncThread;

    /**
     * Held by the worker while the process's first request is in flight, so getYaidWithWait can
     * wait for that request's result.
     */
    private Lock processFirstSyncWaitLock = new ReentrantLock();
    // 进程起来第一次是否已经触发过更新yaid，
    private volatile boolean processFirstSyncIsSent = false;

    /**
     * Written only in innerInit before the volatile hasInit is set; getYuid reads it after
     * checking hasInit, which makes the write visible on other threads.
     */
    private String currentYuid = "";

    public String getYaid() {
        if(!hasInit) {
            new RuntimeException("请先调用init!").printStackTrace();
            return "";
        }
        return innerGetYaid();
    }

    public String getYuid() {
        if(!hasInit) {
            new RuntimeException("请先调用init!").printStackTrace();
            return "";
        }
        return currentYuid;
    }

    /**
     * Off the main thread this waits for the first request to finish, up to about 5 s of polling
     * plus 5 s on the lock, then returns the cached yaid; on the main thread it never waits.
     */
    public String getYaidWithWait() {
        if(!hasInit) {
            new RuntimeException("请先调用init!").printStackTrace();
            return "";
        }
        if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
            return getYaid();
        }
        waitForProcessFirstSync();
        return getYaid();
    }

    /**
     * Sends the current yaid with its creation time, both boot times, model, yuid and app name;
     * the result is empty when the call fails.
     */
    private String queryForUpdateYaid() {
        String url = toolkit.getBaseUrl() + "/yaid/update";
        Map<String,String> params = new HashMap<String, String>();
        params.put(PARAM_KEY_YAID, innerGetYaid());
        params.put(PARAM_KEY_YAID_CREATE_TIME, Long.toString(innerGetYaidCreateTime()));
        params.put(PARAM_KEY_MODEL, getModel());
        params.put(PARAM_KEY_SYSTEM_BOOT_TIME, Long.toString(currentSystemBootTime));
        params.put(PARAM_KEY_LAST_SYSTEM_BOOT_TIME, Long.toString(lastSystemBootTime));
        params.put(PARAM_KEY_YUID, currentYuid);
        params.put(PARAM_KEY_APPNAME, toolkit.appName());
        String res = toolkit.request(url, params);
        return processYaidResponse(res);
    }

    /**
     * Used while no yaid exists, so it sends only the model, current boot time, yuid and app name.
     */
    private String queryForInitYaid() {
        String url = toolkit.getBaseUrl() + "/yaid/create";
        Map<String,String> params = new HashMap<String, String>();
        params.put(PARAM_KEY_MODEL, getModel());
        params.put(PARAM_KEY_SYSTEM_BOOT_TIME, Long.toString(currentSystemBootTime));
        params.put(PARAM_KEY_YUID, currentYuid);
        params.put(PARAM_KEY_APPNAME, toolkit.appName());
        String res = toolkit.request(url, params);
        return processYaidResponse(res);
    }

    /**
     * Parses a reply such as yaid=abc&createTime=123 into yaid abc and saves 123 as the creation
     * time. The time is saved only if both fields came back and the time parsed; the yaid is
     * returned for the caller to save. An empty reply yields an empty string.
     */
    private String processYaidResponse(String response) {
        String[] parts = response.split("&");
        String yaid = "";
        long createTime = Long.MAX_VALUE;
        for(String part : parts) {
            if(part.startsWith("yaid=")) {
                yaid = part.substring("yaid=".length());
            }else if(part.startsWith("createTime=")) {
                try {
                    createTime = Long.parseLong(part.substring("createTime=".length()));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        if(!yaid.isEmpty() && createTime!=Long.MAX_VALUE) {
            toolkit.savePref(PREF_KEY_YAID_CREATE_TIME, Long.toString(createTime));
            currentYaidCreateTime = createTime;
        }
        return yaid;
    }

    private String getModel() {
        return android.os.Build.MODEL;
    }

    private long getSystemBootTime() {
        return System.currentTimeMillis() - android.os.SystemClock.elapsedRealtime();
    }

    /**
     * A missing preference caches the empty string, which is not null, so later calls skip
     * preferences until innerSetYaid replaces it.
     */
    private String innerGetYaid() {
        if(currentYaid==null) {
            currentYaid = toolkit.loadPref(PREF_KEY_YAID, "");
        }
        return currentYaid;
    }

    private long innerGetYaidCreateTime() {
        // Reloads only while the cached value is the Long.MAX_VALUE marker; a missing preference
        // parses back to that marker, so the lookup repeats until a time is stored.
        if(currentYaidCreateTime==Long.MAX_VALUE) {
            try{
                currentYaidCreateTime = Long.parseLong(toolkit.loadPref(PREF_KEY_YAID_CREATE_TIME, Long.toString(Long.MAX_VALUE)));
            }catch(Exception e) {
                e.printStackTrace();
            }
        }
        return currentYaidCreateTime;
    }

    /**
     * Polls every 5 ms, up to 1000 times (about 5 s), until the worker marks the first request
     * sent, then takes and at once releases the lock the worker holds during that request. It
     * returns once the request completes or after another 5 s; an interrupt ends the wait early.
     */
    private void waitForProcessFirstSync() {
        try{
            for(int i=0;i<1000&&!processFirstSyncIsSent;++i) {
                Thread.sleep(5); // 等待初始化
            }
            if (processFirstSyncWaitLock.tryLock(5, TimeUnit.SECONDS)) {
                processFirstSyncWaitLock.unlock();
            }
        }catch (InterruptedException e) {
        }
    }


    // 当yaid有更新时的回调
    YaidUpdateCallback yaidUpdateCallback = null;

    public interface YaidUpdateCallback {
        public void update(String yaid);
    }

    // do callback
    private void fireYaidUpdate(String yaid) {
        // Reads the field once into a local, so a callback cleared by another thread between the
        // check and the call cannot cause a null call.
        YaidUpdateCallback callback = yaidUpdateCallback;
        if (callback != null) {
            callback.update(yaid);
        }
    }

    /**
     * Replaces any earlier callback. If a non-empty yaid is already known, it is delivered at once
     * on the caller's thread; later updates arrive on the worker thread.
     */
    public void onYaidUpdate(YaidUpdateCallback callback) {
        yaidUpdateCallback = callback;
        String yaid = hasInit ? innerGetYaid() : null;
        if(yaid!=null && !yaid.isEmpty()) {
            fireYaidUpdate(yaid);
        }
    }

    /**
     * Null becomes empty, so the cache stays non-null and innerGetYaid does not reload from
     * preferences.
     */
    private void innerSetYaid(String yaid) {
        if(yaid==null) {
            yaid = "";
        }
        currentYaid = yaid;
        toolkit.savePref(PREF_KEY_YAID, currentYaid);
    }

    class YaidWorkerThread extends Thread {

        public YaidWorkerThread(String name) {
            super(name);
        }

        @Override
        public void run() {
            // An empty stored yaid sends the thread into the create loop; otherwise it goes
            // straight to the update loop.
            String yaid = toolkit.loadPref(PREF_KEY_YAID, "");

            int initCheckInterval = 5;
            int networkCheckCount = 0;
            // Retries create until a yaid comes back. The wait doubles to 10, 20, 40 … seconds,
            // capped at 300, but the first three waits that find the network available end after
            // one second.
            while(yaid.isEmpty()) {
                boolean isFirst = false;
                try{
                    if(!processFirstSyncIsSent) {
                        isFirst = true;
                        // The lock is taken before the flag is set, so a waiter that sees the flag
                        // true finds the lock held until this request ends.
                        processFirstSyncWaitLock.lock();
                    }
                    processFirstSyncIsSent = true;
                    yaid = queryForInitYaid();
                    if(!yaid.isEmpty()) {
                        innerSetYaid(yaid);
                        fireYaidUpdate(yaid);
                        break;
                    }
                } catch (Throwable e) {
                    // Builds a non-null message, falling back to the class name. It is logged with
                    // Log.d directly, not Logcat, so it is printed even though Logcat is silent.
                    String message = e.getMessage();
                    if(message==null) {
                        message = e.getClass().getName();
                    }
                    if(message==null) {
                        message = "unknown";
                    }
                    Log.d(TAG, message);
                } finally {
                    // Unlocks only if this pass took the lock, since ReentrantLock.unlock throws
                    // when the calling thread does not hold it.
                    if(isFirst) {
                        processFirstSyncWaitLock.unlock();
                    }
                }

                initCheckInterval *= 2;
                initCheckInterval = (initCheckInterval > 300) ? 300 : initCheckInterval;
                for (int i = 0; i < initCheckInterval; ++i) {
                    try {
                        Thread.sleep(1000);
                        if (networkCheckCount < 3 && toolkit.isNetworkAvailable()) {
                            networkCheckCount++;
                            break;
                        }
                    } catch (InterruptedException e) {
                    }
                }
            }

            // The first update call follows a successful create at once; after each call the wait
            // grows 20, 80, 320, 1280 s, then stays at 3600 s.
            int waitInterval = 5;
            while(true) { // 死循环
                boolean isFirst = false;
                try {
                    String oldYaid = innerGetYaid();

                    // If a stored yaid let the thread skip the create loop, this first update is
                    // the process's first request, so it is the one that takes the lock.
                    if(!processFirstSyncIsSent) {
                        isFirst = true;
                    }
                    if(isFirst) {
                        processFirstSyncWaitLock.lock();
                        processFirstSyncIsSent = true;
                    }
                    String newYaid = queryForUpdateYaid();
                    // An empty reply or an unchanged yaid leaves the stored value alone and fires
                    // no callback.
                    if (!newYaid.isEmpty() && !oldYaid.equals(newYaid)) {
                        innerSetYaid(newYaid);
                        fireYaidUpdate(newYaid);
                    }
                } catch (Throwable e) {
                } finally {
                    if(isFirst) {
                        processFirstSyncWaitLock.unlock();
                    }
                }

                waitInterval *= 4;
                waitInterval = (waitInterval > 3600) ? 3600 : waitInterval;
                for(int i=0;i<waitInterval;++i) {
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                    }
                }

            }

        }
    }

}
