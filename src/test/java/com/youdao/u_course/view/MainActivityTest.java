/*
 * Launches MainActivity under Robolectric and checks, through the FlutterEngine it builds, that
 * the platform channels it registers answer calls made the way Dart makes them, that a push link
 * reaches Dart exactly once, and that low-memory mode follows the device's memory class. Each test
 * starts its own activity through launch, so the engine and its plugins exist before they are
 * read. DartSide both invokes a channel method and records the reply, while callsToDart reads what
 * the app sent the other way. Started screens are read from the application's started-activity
 * queue in order, so each check consumes one intent.
 */
package com.youdao.u_course.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.youdao.qrscan.view.ScanActivity;
import com.youdao.u_course.plugin.DartSide;
import com.youdao.u_course.utils.SpUserInfoUtils;
import com.youdao.u_course.view.webview.DefaultExerciseActivity;
import com.youdao.u_course.view.webview.KadaWebViewActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeSet;

import io.flutter.embedding.engine.FlutterEngine;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Started activities are recorded on the application rather than on the activity, so every
     * queue read goes through this object.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * setup() drives the activity through create, start, postCreate, resume and visible, so
     * getFlutterEngine has a configured engine when the caller reads it.
     */
    private ActivityController<MainActivity> launch(Intent intent) {
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    /**
     * Pairs alternating arguments as key and value: map("a", 1, "b", 2) gives {a=1, b=2}, and
     * map() gives an empty map. An odd count throws on the last key, and a non-String key throws
     * ClassCastException.
     */
    private static Map<String, Object> map(Object... pairs) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < pairs.length; i += 2) {
            map.put((String) pairs[i], pairs[i + 1]);
        }
        return map;
    }

    /**
     * Any reply, null included, passes; only a missing reply or a notImplemented answer fails.
     */
    private static void assertAnswered(DartSide answer) {
        assertTrue(answer.answered);
        assertFalse(answer.notImplemented);
    }

    /**
     * Consumes the next started intent, so calls must follow the order the screens were started;
     * the class name is the failure message when nothing was started.
     */
    private void assertStarted(Class<?> screen) {
        Intent started = shadowOf(app).getNextStartedActivity();
        assertNotNull(screen.getName(), started);
        assertEquals(screen.getName(), started.getComponent().getClassName());
    }

    @Test
    public void startAttachesEveryPlugInAndEachChannelReachesIt() {
        // The manifest's launcher intent, so this also checks that MainActivity is the entry the
        // launcher opens.
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        FlutterEngine engine = launch(launcher).get().getFlutterEngine();
        // The plugin count is checked alone, while channel names go into a TreeSet so the order of
        // registration does not matter.
        assertEquals(14, engine.getPlugins().getPlugins().size());
        assertEquals(new TreeSet<>(Arrays.asList("channel/device_info", "channel/flutter_error_reporter",
                "channel/image_picker", "channel/image_utils", "channel/login_utils", "channel/push",
                "channel/report/umeng", "channel/update", "channel/wxutil", "flutter/eye_protect",
                "flutter/qr_login", "kada_plugin", "webView_plugin", "youdao/plugin/flutterimagepicker")),
                engine.getDartExecutor().channels());

        assertAnswered(DartSide.call(engine, "channel/push", "getPushUrlIfFromPush", null));
        assertAnswered(DartSide.call(engine, "channel/flutter_error_reporter", "onError",
                map("type", "E", "message", "m", "stack", "s")));
        // This test installs no WeChat package, so the check is expected to answer false.
        assertEquals(false, DartSide.call(engine, "channel/wxutil", "isWeChatAppInstalled", null).value);
        assertAnswered(DartSide.call(engine, "channel/login_utils", "getUrsTokenAndAppId", null));
        assertNotNull(DartSide.call(engine, "channel/device_info", "getDeviceInfo", null).value);
        assertNotNull(DartSide.call(engine, "youdao/plugin/flutterimagepicker", "getPlatformVersion", null).value);
        assertEquals(false, DartSide.call(engine, "channel/image_utils", "insertImageToGallery", map()).value);
        assertAnswered(DartSide.call(engine, "channel/update", "getApkInfo", null));
        // onLogout is expected to reply with the Integer 1.
        assertEquals(1, DartSide.call(engine, "channel/report/umeng", "onLogout", null).value);
        DartSide.call(engine, "flutter/eye_protect", "changeState", false);
        // The read defaults to true, so the assertion only passes if changeState(false) actually
        // wrote the flag.
        assertFalse(app.getSharedPreferences("eye_protect", Context.MODE_PRIVATE).getBoolean("open", true));

        // pickImage with source 1 is expected to start a content picker, which is read back from
        // the queue as ACTION_GET_CONTENT.
        DartSide.call(engine, "channel/image_picker", "pickImage", map("source", 1));
        assertEquals(Intent.ACTION_GET_CONTENT, shadowOf(app).getNextStartedActivity().getAction());
        DartSide.call(engine, "flutter/qr_login", "scanForResult", null);
        assertStarted(ScanActivity.class);
        // homeworkType 1 routes to DefaultExerciseActivity; the KaDa screen test uses 2 for
        // KaDaExerciseActivity.
        DartSide.call(engine, "webView_plugin", "jumpExercisePage",
                map("homeworkType", 1, "url", "https://example.org/work"));
        assertStarted(DefaultExerciseActivity.class);
        DartSide.call(engine, "kada_plugin", "jumpKadaExercisePage", map("url", "https://example.org/kada", "data", new HashMap<>()));
        assertStarted(KadaWebViewActivity.class);
    }

    @Test
    public void pushLinkLaunchIsStoredAndAnsweredOnce() {
        FlutterEngine engine = launch(new Intent(app, MainActivity.class)).get().getFlutterEngine();
        // A plain launch carries no link, so there is nothing to hand Dart.
        assertNull(DartSide.call(engine, "channel/push", "getPushUrlIfFromPush", null).value);

        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("jump://flutter.page/x"));
        link.setPackage(app.getPackageName());
        // Resolving through the package manager checks that the manifest's intent filter really
        // sends this scheme to MainActivity, so the launch below follows the real path.
        assertEquals(MainActivity.class.getName(),
                app.getPackageManager().resolveActivity(link, 0).activityInfo.name);
        engine = launch(link).get().getFlutterEngine();
        assertEquals("jump://flutter.page/x", DartSide.call(engine, "channel/push", "getPushUrlIfFromPush", null).value);
        // The second pull is null because the stored link is cleared once it has been answered.
        assertNull(DartSide.call(engine, "channel/push", "getPushUrlIfFromPush", null).value);
    }

    @Test
    public void pushIntentToTheRunningScreenJumpsOnDart() {
        ActivityController<MainActivity> controller = launch(new Intent(app, MainActivity.class));
        // newIntent delivers to the already running activity; the URL is expected to be pushed to
        // Dart as onJumpToPage instead of being stored, so the pull below finds nothing.
        controller.newIntent(new Intent(app, MainActivity.class)
                .putExtra(MainActivity.FROM_PUSH, true).putExtra(MainActivity.PUSH_URL, "https://example.org/lesson"));
        FlutterEngine engine = controller.get().getFlutterEngine();
        assertEquals("onJumpToPage", engine.getDartExecutor().callsToDart("channel/push").get(0).method);
        assertEquals("https://example.org/lesson", engine.getDartExecutor().callsToDart("channel/push").get(0).arguments);
        assertNull(DartSide.call(engine, "channel/push", "getPushUrlIfFromPush", null).value);
    }

    @Test
    public void lowMemoryModeFollowsTheMemoryClass() {
        ActivityManager manager = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        // A memory class of 192 is expected to switch low-memory mode on and 256 to switch it off;
        // each launch writes the mode again, so the second launch overwrites the first.
        shadowOf(manager).setMemoryClass(192);
        launch(new Intent(app, MainActivity.class));
        assertTrue(SpUserInfoUtils.isLowMemoryMode());
        shadowOf(manager).setMemoryClass(256);
        launch(new Intent(app, MainActivity.class));
        assertFalse(SpUserInfoUtils.isLowMemoryMode());
    }
}
