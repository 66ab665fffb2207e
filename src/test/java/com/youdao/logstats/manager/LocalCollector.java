/*
 * Test helper that runs a MockWebServer as the log tracker's upload target and decodes what
 * arrives. Its constructor points LogConfig at the server. restartTracker releases the app's
 * tracker and starts it again against the server, with awaitLogThread and releaseTracker
 * sequencing the tracker's background thread. The next* methods take one request each and unpack
 * its form into the JSON upload content.
 */
package com.youdao.logstats.manager;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.HandlerThread;
import android.util.Base64;

import com.google.gson.Gson;
import com.youdao.logstats.common.ClientMetadata;
import com.youdao.logstats.common.EncryptUtil;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.QueueDispatcher;
import okhttp3.mockwebserver.RecordedRequest;

/**
 * Test side of the log collector: a local server that LogConfig.setReceiverUrl points the tracker
 * at, and the uploads it receives, decoded as YDLogManager encodes them.
 */
public class LocalCollector {
    /**
     * Public so tests can queue answers, for example a 500 to refuse one upload.
     */
    public final MockWebServer server = new MockWebServer();

    public LocalCollector() throws IOException {
        // Answers 200 unless a test queued another answer.
        ((QueueDispatcher) server.getDispatcher()).setFailFast(new MockResponse());
        server.start();
        // Static setting: every tracker started after this uploads here.
        LogConfig.setReceiverUrl(server.url("/sdk-log").toString());
    }

    /** The form fields of the next upload. */
    public Map<String, String> nextForm() throws Exception {
        // Waits up to 20 s; null means no upload arrived, and the assert reports that.
        RecordedRequest request = server.takeRequest(20, TimeUnit.SECONDS);
        assertNotNull("no upload reached the collector", request);
        Map<String, String> form = new HashMap<>();
        for (String field : request.getBody().readUtf8().split("&")) {
            // The limit of 2 keeps any "=" inside the value, so "s=ab==" gives key s and value
            // "ab==".
            String[] pair = field.split("=", 2);
            form.put(pair[0], URLDecoder.decode(pair[1], "UTF-8"));
        }
        return form;
    }

    /** The whole content of the next upload: batchLog, sdk and the server's params. */
    public Map<String, Object> nextUpload() throws Exception {
        return content(nextForm());
    }

    /** The content of an upload's form, decoded as its encode field says. */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> content(Map<String, String> form) throws Exception {
        String s = form.get("s");
        // encode "0" means encrypted Base64; otherwise the content is plain JSON when it starts
        // with "{" and Base64 UTF-8 text if it does not.
        String json = "0".equals(form.get("encode")) ? EncryptUtil.decrypt(Base64.decode(s, Base64.DEFAULT))
                : s.startsWith("{") ? s : new String(Base64.decode(s, Base64.DEFAULT), StandardCharsets.UTF_8);
        // Gson reads untyped JSON numbers as Double, so numeric fields come back as doubles.
        return new Gson().fromJson(json, Map.class);
    }

    @SuppressWarnings("unchecked")
    public List<Map<String, Object>> nextBatch() throws Exception {
        // The batchLog key holds the list of single log entries.
        return (List<Map<String, Object>>) nextUpload().get("batchLog");
    }

    public static Map<String, Object> find(List<Map<String, Object>> batch, String eventId) {
        for (Map<String, Object> log : batch) {
            if (eventId.equals(log.get("event_id"))) {
                return log;
            }
        }
        // Null when the batch has no log with that event id.
        return null;
    }

    /**
     * Starts the tracker again with the config the app built, so that it runs on this test's app
     * and uploads here from the start.
     */
    public void restartTracker() throws Exception {
        // Read before release, since after release the config may be gone.
        LogConfig config = YDLogTracker.getLogConfig();
        // Waits for queued work to finish so that release does not cut off an upload midway.
        awaitLogThread();
        releaseTracker();
        // The app's own start uploaded its logs on release; this test starts from a fresh tracker.
        while (server.takeRequest(0, TimeUnit.SECONDS) != null) {
        }
        // Set again before init, because building a config resets the receiver URL to the default.
        LogConfig.setReceiverUrl(server.url("/sdk-log").toString());
        YDLogTracker.init(config);
        // Lets the start's own upload run, since a queued upload drops later ones.
        awaitLogThread();
    }

    /**
     * Waits until the tracker's log thread has handled all that is due. An upload that is still
     * queued drops any upload queued after it, so tests let the start's own upload run first.
     */
    public static void awaitLogThread() throws Exception {
        Field thread = YDLogManager.class.getDeclaredField("mLogThread");
        thread.setAccessible(true);
        CountDownLatch done = new CountDownLatch(1);
        // The marker runs only after every message posted before it, so its countdown means the
        // thread has caught up.
        new Handler(((HandlerThread) thread.get(YDLogManager.getInstance())).getLooper()).post(done::countDown);
        assertTrue("log thread busy", done.await(20, TimeUnit.SECONDS));
    }

    /** Releases the tracker and waits until its manager has let go of the app. */
    public static void releaseTracker() throws Exception {
        // Release is skipped when no tracker is running, which makes this safe to call twice.
        if (YDLogTracker.getLogConfig() != null) {
            YDLogTracker.release();
        }
        Field manager = YDLogManager.class.getDeclaredField("mYDLogManager");
        manager.setAccessible(true);
        long deadline = System.currentTimeMillis() + 20000;
        // Polls every 5 ms, and fails after 20 s, until the manager clears its static instance.
        while (manager.get(null) != null) {
            assertTrue("tracker not released", System.currentTimeMillis() < deadline);
            Thread.sleep(5);
        }
        // Clears the cached client metadata so the next tracker builds it for this test's app.
        ClientMetadata.clearForTesting();
    }

    public void shutdown() throws Exception {
        releaseTracker();
        // Releases first so that no upload targets a server that is already shut down.
        server.shutdown();
    }
}
