/*
 * Checks the plug-ins that need no other screen, each over its own channel on MainActivity's
 * engine: device info, gallery save, event reporting, Flutter error reporting and app update. Each
 * test calls through DartSide.call and reads the answer. It then checks the side effect through
 * Robolectric's permission, log or download-manager shadows, or through the LocalCollector that
 * receives tracker uploads. The collector is restarted before the engine is built and shut down
 * after each test.
 */
package com.youdao.u_course.plugin;

import static com.youdao.logstats.manager.LocalCollector.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.util.Log;

import com.youdao.logstats.manager.LocalCollector;

import com.youdao.u_course.view.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowLog;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodCall;

@RunWith(RobolectricTestRunner.class)
public class SelfContainedPluginsTest {
    private Application app;
    private FlutterEngine engine;
    private LocalCollector collector;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        collector = new LocalCollector();
        collector.restartTracker();
        engine = Robolectric.buildActivity(MainActivity.class).setup().get().getFlutterEngine();
    }

    @After
    public void tearDown() throws Exception {
        collector.shutdown();
    }

    @Test
    public void deviceInfoDescribesTheScreenAndDevice() {
        // The answer is a map; width comes from the application's display metrics and density from
        // the system resources.
        Map<?, ?> info = (Map<?, ?>) DartSide.call(engine, "channel/device_info", "getDeviceInfo", null).value;
        assertEquals(Build.BRAND, info.get("deviceBrand"));
        assertEquals(Build.MODEL, info.get("systemModel"));
        assertEquals(Resources.getSystem().getDisplayMetrics().density, info.get("density"));
        assertEquals(app.getResources().getDisplayMetrics().widthPixels, info.get("width"));
        assertTrue((Integer) info.get("height") > 0);
        assertTrue(info.containsKey("channel"));
        // The channel key is present but its value is null in this environment.
        assertNull(info.get("channel"));
        // Methods the channel does not know answer notImplemented.
        assertTrue(DartSide.call(engine, "channel/device_info", "other", null).notImplemented);
    }

    @Test
    public void insertImageToGalleryNeedsThePermissionAndData() {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A 4x4 PNG serves as the image payload.
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        Map<String, Object> args = new HashMap<>();
        args.put("data", png.toByteArray());
        args.put("name", "card");

        // Saving answers false without WRITE_EXTERNAL_STORAGE, true once it is granted, and false
        // again when data is missing even with the permission held.
        assertEquals(false, DartSide.call(engine, "channel/image_utils", "insertImageToGallery", args).value);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        assertEquals(true, DartSide.call(engine, "channel/image_utils", "insertImageToGallery", args).value);
        args.remove("data");
        assertEquals(false, DartSide.call(engine, "channel/image_utils", "insertImageToGallery", args).value);
    }

    @Test
    public void reportChannelReachesTheTrackers() throws Exception {
        Map<String, Object> values = new HashMap<>();
        values.put("lesson", "7");
        Map<String, Object> event = new HashMap<>();
        event.put("key", "Lesson_Open");
        event.put("values", values);
        // sendEvent answers 1; its values map shows up as the event's extra map in the next
        // collected batch.
        assertEquals(1, DartSide.call(engine, "channel/report/umeng", "sendEvent", event).value);
        DartSide.call(engine, "channel/report/umeng", "onLogin", "user42");
        assertEquals(values, find(collector.nextBatch(), "Lesson_Open").get("ex"));

        // onLogout answers 1 and triggers an upload holding the sign-in and sign-off profile
        // events and the user id given to onLogin.
        assertEquals(1, DartSide.call(engine, "channel/report/umeng", "onLogout", null).value);
        Map<String, Object> upload = collector.nextUpload();
        List<Map<String, Object>> batch = (List<Map<String, Object>>) upload.get("batchLog");
        assertNotNull(find(batch, "sdk_profile_sign_in"));
        assertNotNull(find(batch, "sdk_profile_sign_off"));
        assertEquals("user42", ((Map<?, ?>) upload.get("sdk")).get("userid"));
    }

    @Test
    public void flutterErrorsReachUmeng() {
        Map<String, Object> error = new HashMap<>();
        error.put("type", "StateError");
        error.put("message", "bad state");
        error.put("stack", "#0 main");
        assertTrue(DartSide.call(engine, "channel/flutter_error_reporter", "onError", error).answered);
        // The first log under the MobclickAgent tag is at ERROR level, with type, message and
        // stack each on its own line; line separators are normalized first.
        ShadowLog.LogItem report = ShadowLog.getLogsForTag("MobclickAgent").get(0);
        assertEquals(Log.ERROR, report.type);
        assertEquals("StateError\nbad state\n#0 main\n", report.msg.replace(System.lineSeparator(), "\n"));
    }

    @Test
    public void downloadFileRunsOneDownloadAndReportsItsProgress() {
        Map<String, Object> args = new HashMap<>();
        args.put("url", "http://127.0.0.1/app.apk");
        // downloadFile answers the DownloadManager id as a Long; a second call while that download
        // is in progress answers an error.
        long id = (Long) DartSide.call(engine, "channel/update", "downloadFile", args).value;
        DownloadManager manager = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        ShadowDownloadManager.ShadowRequest request = shadowOf(shadowOf(manager).getRequest(id));
        assertEquals(Uri.parse("http://127.0.0.1/app.apk"), request.getUri());
        assertNotNull(DartSide.call(engine, "channel/update", "downloadFile", args).errorCode);

        request.setTotalSize(1000);
        request.setBytesSoFar(400);
        request.setStatus(DownloadManager.STATUS_RUNNING);
        // Notifying the download's content URI makes the plugin query the download and send
        // downloadUpdate to Dart.
        app.getContentResolver().notifyChange(Uri.parse("content://downloads/my_downloads/" + id), null);
        shadowOf(Looper.getMainLooper()).idle();
        // Robolectric's download cursor reads its size columns only as longs (the plug-in reads
        // ints), so the sizes come back 0 here; the status and id are what it hands on.
        MethodCall update = engine.getDartExecutor().callsToDart("channel/update").get(0);
        assertEquals("downloadUpdate", update.method);
        assertEquals(DownloadManager.STATUS_RUNNING, ((Map<?, ?>) update.arguments).get("status"));
        assertEquals(id, ((Map<?, ?>) update.arguments).get("downloadId"));

        assertTrue(DartSide.call(engine, "channel/update", "getApkInfo", null).answered);
        // getApkInfo answers, but with a null value here.
        assertNull(DartSide.call(engine, "channel/update", "getApkInfo", null).value);
    }
}
