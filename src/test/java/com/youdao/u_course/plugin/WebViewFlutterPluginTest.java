/*
 * Drives the "webView_plugin" method channel from the Dart side of the engine that MainActivity
 * hosts, then checks the native effects under Robolectric. RecordingWebView shadows every WebView,
 * so the tests can read back the loaded URLs, the evaluated scripts and the prompt handling. Each
 * test calls the channel through call, which idles the main looper so the reply has arrived before
 * it is read. The tests then play the WebView client's callbacks by hand: one follows
 * jumpExercisePage to the started exercise screen and a failed load, and the other follows
 * showPlayer through page finish, the injected bridge script and the bridge calls that drive the
 * dialog.
 */
package com.youdao.u_course.plugin;

import static com.youdao.u_course.view.webview.RecordingWebView.bridgeCall;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.youdao.u_course.R;
import com.youdao.u_course.view.webview.DefaultExerciseActivity;
import com.youdao.u_course.view.webview.RecordingWebView;
import com.youdao.u_course.view.webview.WorkSetPlayerDialog;

import io.flutter.embedding.android.FlutterFragmentActivity;
import io.flutter.embedding.engine.dart.DartExecutor;

import com.youdao.u_course.view.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

/**
 * Registering RecordingWebView as a shadow lets RecordingWebView.of return the recorder behind any
 * WebView that an activity or dialog inflates.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public class WebViewFlutterPluginTest {
    private FlutterFragmentActivity host;
    private DartExecutor dart;

    /**
     * A fresh MainActivity and engine are built for every test, so no started activity or fragment
     * carries over between tests.
     */
    @Before
    public void setUp() {
        host = Robolectric.buildActivity(MainActivity.class).setup().get();
        dart = host.getFlutterEngine().getDartExecutor();
    }

    /**
     * Returns the text form of the reply, which is "success null" for a successful reply with a
     * null result and "notImplemented" when no handler takes the method. The looper idle is needed
     * because the reply is delivered on the main looper, so reading it earlier would see no
     * answer.
     */
    private String call(String method, Object arguments) {
        DartSide result = new DartSide();
        dart.invokeMethod("webView_plugin", method, arguments, result);
        shadowOf(Looper.getMainLooper()).idle();
        return result.toString();
    }

    @Test
    public void anotherHomeworkTypeOpensTheDefaultScreenWithTheUrl() {
        // closeAll is not a method this plug-in handles, so the channel reports it as not
        // implemented.
        assertEquals("notImplemented", call("closeAll", null));
        assertEquals("success null", call("jumpExercisePage", new HashMap<>()));
        assertNull(shadowOf(host).getNextStartedActivity()); // an empty map opens nothing
        // homeworkType 1 together with a url selects DefaultExerciseActivity, as the component
        // check below shows.
        assertEquals("success null", call("jumpExercisePage",
                new HashMap<>(Map.of("homeworkType", 1, "url", "https://exercise.example/plain"))));
        Intent intent = shadowOf(host).getNextStartedActivity();
        assertEquals(DefaultExerciseActivity.class.getName(), intent.getComponent().getClassName());
        // Robolectric only records the start, so the screen is built here from the captured intent
        // so that its onCreate reads the url extra.
        DefaultExerciseActivity screen = Robolectric.buildActivity(DefaultExerciseActivity.class, intent).setup().get();
        RecordingWebView web = RecordingWebView.of((WebView) screen.findViewById(R.id.web_view));
        assertEquals("https://exercise.example/plain", web.getLastLoadedUrl());
        // A failed page load closes the screen.
        WebResourceRequest page = (WebResourceRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{WebResourceRequest.class}, (proxy, method, args) -> method.getName().equals("isForMainFrame") ? true : Uri.parse("https://exercise.example/plain"));
        // The proxy answers true to isForMainFrame and answers every other method with the page
        // Uri, so getUrl yields the page address. This makes the error one for the main page, not
        // for a sub-resource.
        web.getWebViewClient().onReceivedError(screen.findViewById(R.id.web_view), page, new WebResourceError() {
            @Override public int getErrorCode() { return WebViewClient.ERROR_HOST_LOOKUP; }
            @Override public CharSequence getDescription() { return "net::ERR_NAME_NOT_RESOLVED"; }
        });
        assertTrue(screen.isFinishing());
    }

    @Test
    public void showPlayerShowsThePlayerThatItsBridgeCallsDrive() {
        // The params map is passed through to the player; its workId shows up later in the
        // analytics event.
        assertEquals("success null", call("showPlayer", new HashMap<>(Map.of("homeworkType", 1,
                "url", "https://player.example/w1", "params", new HashMap<>(Map.of("workId", "w1"))))));
        // The plug-in adds the dialog under the tag "WorkSetPlayerDialog", which is how the test
        // finds it.
        WorkSetPlayerDialog player = (WorkSetPlayerDialog) host.getSupportFragmentManager().findFragmentByTag("WorkSetPlayerDialog");
        assertTrue(player.getDialog().isShowing());
        WebView webView = player.getDialog().findViewById(R.id.webView);
        RecordingWebView web = RecordingWebView.of(webView);
        assertEquals("https://player.example/w1", web.getLastLoadedUrl());

        // Finishing the page is what injects the bridge. The script at index 1 defines
        // window.jsonRPC and the one at index 2 calls ready on it, so the object must exist before
        // ready runs.
        web.getWebViewClient().onPageFinished(webView, "https://player.example/w1");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(web.scripts.get(1).contains("window.jsonRPC = {"));
        assertEquals("window.jsonRPC.ready();", web.scripts.get(2));

        // prompt returns true when the bridge consumes the prompt. The id and method name are
        // packed by bridgeCall.
        assertTrue(web.prompt(bridgeCall(1, "renderComplete")));
        shadowOf(Looper.getMainLooper()).idle();
        // renderComplete hides the loading layout only after the main looper runs, which is why
        // the idle comes first.
        assertEquals(View.GONE, player.getDialog().findViewById(R.id.loadingLayout).getVisibility());
        assertTrue(web.prompt(bridgeCall(2, "replayPlayer")));
        // replayPlayer logs an event under the MobclickAgent tag that carries the workId from
        // params and the player url.
        assertEquals("event Works_Again_Click {workId=w1, url=https://player.example/w1}",
                ShadowLog.getLogsForTag("MobclickAgent").get(0).msg);
        // Not the bridge's prompt: the WebView shows its own prompt. A method the player does not know
        // is still the bridge's (its result is confirmed).
        assertFalse(web.prompt("Your name?"));
        // cameraOpen is consumed by the bridge but leaves the dialog showing.
        assertTrue(web.prompt(bridgeCall(3, "cameraOpen")));
        assertTrue(player.getDialog().isShowing());
        // closePlayer removes the dialog fragment once the looper has run the dismissal.
        assertTrue(web.prompt(bridgeCall(4, "closePlayer")));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(player.isAdded());
    }
}
