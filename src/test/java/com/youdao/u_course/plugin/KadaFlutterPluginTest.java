/*
 * Drives the kada_plugin channel on MainActivity's Flutter engine and checks the two web screens
 * it opens: a player dialog and an exercise activity. Each test invokes a plugin method through
 * the Dart executor and drains the main looper so the reply and any posted UI work have run. It
 * then inspects the dialog or the started activity. Pages answer through named JavaScript
 * interfaces on RecordingWebView, which pageCalls invokes from a separate thread. What the plugin
 * sends back to Dart is read from the executor's recorded calls.
 */
package com.youdao.u_course.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.youdao.u_course.R;
import com.youdao.u_course.view.webview.KadaJavascriptCallback;
import com.youdao.u_course.view.webview.KadaPlayerDialog;
import com.youdao.u_course.view.webview.KadaWebViewActivity;
import com.youdao.u_course.view.webview.RecordingWebView;

import io.flutter.embedding.android.FlutterFragmentActivity;
import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.MethodCall;

import com.youdao.u_course.view.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public class KadaFlutterPluginTest {
    /**
     * Rebuilt for every test in setUp, so no dialog, started intent or recorded Dart call carries
     * over between tests.
     */
    private FlutterFragmentActivity host;
    private DartExecutor dart;

    @Before
    public void setUp() {
        host = Robolectric.buildActivity(MainActivity.class).setup().get();
        dart = host.getFlutterEngine().getDartExecutor();
    }

    /**
     * Idles the main looper before reading the result, so a reply posted to the main thread is
     * already in the returned text; a plain success reads "success null".
     */
    private String call(String method, Map<String, Object> arguments) {
        DartSide result = new DartSide();
        dart.invokeMethod("kada_plugin", method, arguments, result);
        shadowOf(Looper.getMainLooper()).idle();
        return result.toString();
    }

    /** A page calls a bridge object the way the WebView runs it: on the WebView's own JavaBridge thread. */
    private static void pageCalls(RecordingWebView web, String name, String message) throws Exception {
        // The FutureTask carries a null result, so get() only waits for postMessage and rethrows
        // anything it threw, wrapped in ExecutionException.
        FutureTask<Void> call = new FutureTask<>(() -> ((KadaJavascriptCallback) web.getJavascriptInterface(name)).postMessage(message), null);
        new Thread(call).start();
        call.get(); // what the call threw on that thread
        // Work the interface posts to the main thread, such as evaluating script or hiding a view,
        // runs here before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void showPlayerLoadsTheWorkAndItsPageDrivesThePlayer() throws Exception {
        assertEquals("success null", call("showPlayer", new HashMap<>(Map.of("md5", "m5", "url", "https://player.example/kada"))));
        // The dialog is looked up through the platform fragment manager by its TAG, not through
        // the support manager.
        KadaPlayerDialog player = (KadaPlayerDialog) host.getFragmentManager().findFragmentByTag(KadaPlayerDialog.TAG);
        assertTrue(player.getDialog().isShowing());
        RecordingWebView web = RecordingWebView.of(player.getDialog().findViewById(R.id.webView));
        assertEquals("https://player.example/kada", web.getLastLoadedUrl());
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, ((WebView) player.getDialog().findViewById(R.id.webView)).getSettings().getMixedContentMode());

        // The htmlLoad callback makes the plugin evaluate the load script with the md5 that
        // showPlayer received ("m5").
        pageCalls(web, "htmlLoad", "");
        assertTrue(web.getLastEvaluatedJavascript().contains("window.fast.load('m5')"));
        pageCalls(web, "fastLoadSuccess", "");
        assertEquals(View.GONE, player.getDialog().findViewById(R.id.loadingLayout).getVisibility());
        // closePlayer removes the dialog fragment, so it is no longer added to the host.
        pageCalls(web, "closePlayer", "");
        assertFalse(player.isAdded());
    }

    @Test
    public void theExerciseScreenPollsForTheProjectUrlAndForwardsChangedMd5s() throws Exception {
        HashMap<String, Object> data = new HashMap<>(Map.of("homeworkId", "h1"));
        assertEquals("success null", call("jumpKadaExercisePage", new HashMap<>(Map.of("data", data, "url", "https://exercise.example/kada"))));
        // jumpKadaExercisePage only records a started intent; the test builds KadaWebViewActivity
        // from that intent itself.
        Intent intent = shadowOf(host).getNextStartedActivity();
        KadaWebViewActivity screen = Robolectric.buildActivity(KadaWebViewActivity.class, intent).setup().get();
        RecordingWebView web = RecordingWebView.of((WebView) screen.findViewById(R.id.web_view));
        assertEquals("https://exercise.example/kada", web.getLastLoadedUrl());
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, ((WebView) screen.findViewById(R.id.web_view)).getSettings().getMixedContentMode());

        // Advancing two seconds of main-looper time yields exactly two getProjectUrl evaluations,
        // so changing the poll interval changes this count.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertEquals(List.of("window.getProjectUrl()", "window.getProjectUrl()"), web.scripts);
        pageCalls(web, "renderComplete", "");
        assertEquals(View.GONE, screen.findViewById(R.id.loading_layout).getVisibility());

        String project = "{\"projectMd5\":\"p1\",\"thumbnailMd5\":\"t1\"}";
        // Of the three payloads only the first is forwarded: the repeat carries the same md5s, and
        // the third lacks thumbnailMd5. One resultMD5 call results, built from homeworkId "h1"
        // with workUrl "p1" and imageUrl "t1".
        pageCalls(web, "setFlutterProjectData", project);
        pageCalls(web, "setFlutterProjectData", project);
        pageCalls(web, "setFlutterProjectData", "{\"projectMd5\":\"p2\"}");
        List<MethodCall> calls = dart.callsToDart("kada_plugin");
        assertEquals(1, calls.size());
        assertEquals("resultMD5", calls.get(0).method);
        assertEquals(Map.of("homeworkId", "h1", "workUrl", "p1", "imageUrl", "t1"), calls.get(0).arguments);
    }
}
