/*
 * Tests YDLogTracker through a LocalCollector: page durations, retry of refused uploads, upload
 * timing by network, the network label on each log and building a config without meta-data.
 * Network changes are faked through the ConnectivityManager shadow and a connectivity broadcast.
 * Timed uploads are driven by advancing the main looper's clock, with awaitLogThread making sure
 * each log has been handled first.
 */
package com.youdao.logstats.manager;

import static com.youdao.logstats.manager.LocalCollector.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.youdao.logstats.common.ClientMetadata;
import com.youdao.logstats.db.DBHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.time.Duration;
import java.util.List;
import java.util.Map;

import okhttp3.mockwebserver.MockResponse;

@RunWith(RobolectricTestRunner.class)
public class YDLogTrackerTest {
    private Application app;
    private LocalCollector collector;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        collector = new LocalCollector();
        collector.restartTracker();
    }

    @After
    public void tearDown() throws Exception {
        collector.shutdown();
    }

    private void setNetwork(NetworkInfo network) {
        // Sets the active network and broadcasts the change, as the OS would; a null network means
        // offline.
        ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(manager).setActiveNetworkInfo(network);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Delivers the broadcast so the tracker sees the change before the next log.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static NetworkInfo network(int type, int subtype) {
        // A connected network of the given type and subtype, as the tracker reads it.
        return ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, subtype, true, NetworkInfo.State.CONNECTED);
    }

    @Test
    public void pageEndedWithAChannelSendsItsDuration() throws Exception {
        YDLogTracker.onPageStart("lesson_page");
        YDLogTracker.onPageEnd("lesson_page", "banner");
        // Sends at once instead of waiting for the timed upload.
        YDLogTracker.forceUpload();
        Map<String, Object> duration = find(collector.nextBatch(), "sdk_page_duration");
        assertEquals("lesson_page", duration.get("duration_target"));
        assertEquals("banner", duration.get("channel"));
    }

    @Test
    public void refusedUploadIsKeptAndRetriedWhenTheNetworkComesBack() throws Exception {
        // Only the next request gets 500; later ones fall back to the collector's default 200.
        collector.server.enqueue(new MockResponse().setResponseCode(500));
        YDLogTracker.onEvent("refused", null);
        YDLogTracker.forceUpload();
        assertNotNull(find(collector.nextBatch(), "refused"));
        YDLogTracker.onEvent("accepted", null);
        YDLogTracker.forceUpload();
        // Uploads run one at a time, so the refused one is stored once the next one arrives.
        assertNotNull(find(collector.nextBatch(), "accepted"));
        // The refused upload is stored as one failed log with one retry counted.
        try (Cursor failed = DBHelper.getInstance(app).getReadableDatabase()
                .rawQuery("select logRetryTimes from failedLog", null)) {
            failed.moveToFirst();
            assertEquals(1, failed.getCount());
            assertEquals(1, failed.getInt(0));
        }

        // Going offline and back to Wi-Fi triggers the retry of stored failed logs.
        setNetwork(null);
        setNetwork(network(ConnectivityManager.TYPE_WIFI, 0));
        LocalCollector.awaitLogThread();
        // Advances 30 s of main-looper time so the retry scheduled on reconnect can run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertNotNull(find(collector.nextBatch(), "refused"));
    }

    @Test
    public void uploadWaitsForTheNetworksIntervalUnlessFiftyLogsWait() throws Exception {
        // Mobile data: one upload 60 s after the first log, holding what came meanwhile.
        YDLogTracker.onEvent("first", null);
        LocalCollector.awaitLogThread();
        // 59 s plus the 1 s below makes 60 s since the first log, so the upload falls between the
        // two idles and holds both logs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(59));
        YDLogTracker.onEvent("second", null);
        LocalCollector.awaitLogThread();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        List<Map<String, Object>> batch = collector.nextBatch();
        assertNotNull(find(batch, "first"));
        assertNotNull(find(batch, "second"));

        // Wi-Fi: 30 s.
        setNetwork(network(ConnectivityManager.TYPE_WIFI, 0));
        YDLogTracker.onEvent("third", null);
        LocalCollector.awaitLogThread();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(29));
        YDLogTracker.onEvent("fourth", null);
        LocalCollector.awaitLogThread();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        batch = collector.nextBatch();
        assertNotNull(find(batch, "third"));
        assertNotNull(find(batch, "fourth"));

        // The fiftieth log since the last upload goes at once.
        for (int i = 0; i < 50; i++) {
            YDLogTracker.onEvent("bulk", null);
        }
        // The fiftieth log triggers the upload at once, with no time advanced, and the batch holds
        // exactly those 50.
        assertEquals(50, collector.nextBatch().size());
    }

    @Test
    public void eachLogIsLabelledWithTheNetworkItWasMadeOn() throws Exception {
        setNetwork(null);
        YDLogTracker.onEvent("offline", null);
        setNetwork(network(ConnectivityManager.TYPE_WIFI, 0));
        YDLogTracker.onEvent("on_wifi", null);
        setNetwork(network(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE));
        YDLogTracker.onEvent("on_lte", null);
        YDLogTracker.forceUpload();

        List<Map<String, Object>> batch = collector.nextBatch();
        // With no active network the log is labelled "unknown".
        assertEquals("unknown", find(batch, "offline").get("network"));
        assertEquals("wifi", find(batch, "on_wifi").get("network"));
        // On mobile data the label is the operator name followed by the generation, LTE giving "
        // 4G".
        assertEquals(ClientMetadata.getInstance().getNetworkOperatorName() + " 4G", find(batch, "on_lte").get("network"));
    }

    @Test
    public void configBuildsForAnAppWhoseManifestHasNoMetaData() {
        // Removes all meta-data from the app's manifest info before building the config.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = null;
        assertEquals("app_key", new LogConfig.Builder(app).setAppKey("app_key").build().getAppKey());
        // build() points uploads back at the default collector.
        LogConfig.setReceiverUrl(collector.server.url("/sdk-log").toString());
    }
}
