/*
 * Drives KaDaExerciseActivity the way the app reaches it: a MainActivity host supplies a Flutter
 * engine, Dart's jumpExercisePage call on webView_plugin starts the screen, and the test builds
 * the screen from the started intent. The page is played through the RecordingWebView shadow,
 * which hands prompt() bridge messages to the screen's chrome client and records every script the
 * screen evaluates, so answers are read back as window.jsonRPC.onMessage scripts. Tests cover
 * bridge calls answered by permission state, WebView permission requests, a CameraX preview on a
 * shadowed front camera, the bundled jsbridge.js run in Rhino, md5 results sent to Dart, back
 * handling, the quit report and album images posted back as JPEG. Many effects only appear after
 * the main looper is idled.
 */
package com.youdao.u_course.view.webview;

import static com.youdao.u_course.view.webview.RecordingWebView.bridgeCall;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.net.Uri;
import android.os.Looper;
import android.util.Size;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.PermissionRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.camera.core.CameraState;
import androidx.camera.lifecycle.ProcessCameraProvider;

import com.google.common.util.concurrent.ListenableFuture;
import com.youdao.u_course.R;
import com.youdao.u_course.plugin.DartSide;

import io.flutter.embedding.android.FlutterFragmentActivity;
import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.MethodCall;

import com.youdao.u_course.view.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mozilla.javascript.LambdaFunction;
import org.mozilla.javascript.ScriptableObject;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.StreamConfigurationMapBuilder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public class KaDaExerciseActivityTest {
    private FlutterFragmentActivity host;
    private DartExecutor dart;
    private ActivityController<KaDaExerciseActivity> controller;
    private KaDaExerciseActivity activity;
    private RecordingWebView web;

    @Before
    public void setUp() {
        // Each test gets a fresh host, and its DartExecutor records the calls the screen sends to
        // Dart for the assertions.
        host = Robolectric.buildActivity(MainActivity.class).setup().get();
        dart = host.getFlutterEngine().getDartExecutor();
    }

    /**
     * Alternating keys and values; nested calls build the data and reportParams maps that
     * openExercise sends.
     */
    private static HashMap<String, Object> map(Object... keysAndValues) {
        HashMap<String, Object> map = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    /** Dart opens a homeworkType 2 exercise; the started screen is brought up. */
    private void openExercise() {
        // homeworkType 2 routes to this screen; homeworkId h1 later reappears in the resultMD5
        // arguments, and school s1 in the quit report. DartSide only collects the plugin's reply.
        dart.invokeMethod("webView_plugin", "jumpExercisePage", map("homeworkType", 2,
                "url", "https://exercise.example/kada", "data", map("homeworkId", "h1"),
                "reportParams", map("workUrl", "old", "school", "s1")), new DartSide());
        // The plugin starts the screen from the host, so the intent is read from the host's shadow
        // and then built into a real activity.
        Intent intent = shadowOf(host).getNextStartedActivity();
        controller = Robolectric.buildActivity(KaDaExerciseActivity.class, intent).setup();
        activity = controller.get();
        // The shadow is extracted from the layout's web_view, so the scripts and chrome client
        // seen are the ones the screen set up.
        web = RecordingWebView.of((WebView) activity.findViewById(R.id.web_view));
    }

    private void postProjectData() {
        ((KadaJavascriptCallback) web.getJavascriptInterface("setFlutterProjectData")).postMessage(
                "{\"projectMd5\":\"p1\",\"thumbnailMd5\":\"t1\"}");
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until the condition holds, while real threads (CameraX's, the screen's) work. */
    private static void waitFor(Callable<Boolean> condition) throws Exception {
        // Up to 500 rounds of a 10 ms sleep, about five seconds, after which the final assertion
        // fails if the condition still does not hold.
        for (int i = 0; i < 500 && !condition.call(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.call());
    }

    private String lastScript() {
        // Throws if no script has been evaluated yet.
        return web.scripts.get(web.scripts.size() - 1);
    }

    private List<String> answers() {
        // Keeps only JSON-RPC replies, so other scripts such as invokeFinish do not shift the
        // expected lists.
        return web.scripts.stream().filter(script -> script.startsWith("window.jsonRPC.onMessage(")).collect(Collectors.toList());
    }

    private static String answer(int id, int result) {
        // answer(3, 1) gives window.jsonRPC.onMessage({"jsonrpc":"2.0","id":3,"result":1}); these
        // tests expect 1 where the permission is held or granted and 0 where it is not.
        return "window.jsonRPC.onMessage({\"jsonrpc\":\"2.0\",\"id\":" + id + ",\"result\":" + result + "})";
    }

    @Test
    public void bridgeCallsAreAnsweredByPermissionState() {
        openExercise();
        // true means the chrome client consumed the message as a bridge call.
        assertTrue(web.prompt(bridgeCall(1, "cameraOpen")));
        assertTrue(web.prompt(bridgeCall(2, "albumOpen")));
        assertTrue(web.prompt(bridgeCall(3, "cameraPermission")));
        // Each request code is read right after its call, so the results fed back later reach the
        // matching request.
        int cameraRequest = shadowOf(activity).getLastRequestedPermission().requestCode;
        assertTrue(web.prompt(bridgeCall(4, "albumPermission")));
        int albumRequest = shadowOf(activity).getLastRequestedPermission().requestCode;
        shadowOf(Looper.getMainLooper()).idle();
        // With no permissions held, cameraOpen and albumOpen are answered 0 at once, while the
        // permission calls stay pending; invokeFinish comes last.
        assertEquals(List.of(answer(1, 0), answer(2, 0)), answers());
        assertEquals("window.jsonRPC.invokeFinish()", lastScript());

        // A permission request answers its deferred id when the result comes.
        activity.onRequestPermissionsResult(albumRequest, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_DENIED});
        activity.onRequestPermissionsResult(cameraRequest, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED});
        shadowOf(Looper.getMainLooper()).idle();
        // Replies follow the order of the results, not of the ids: the denied album request (4, 0)
        // comes before the granted camera request (3, 1).
        assertEquals(List.of(answer(1, 0), answer(2, 0), answer(4, 0), answer(3, 1)), answers());
    }

    @Test
    public void aPageAskingForMicrophoneAndCameraGetsOnlyTheMicrophoneOnceTheUserAllowsIt() {
        openExercise();
        List<String> answers = new ArrayList<>();
        PermissionRequest request = new PermissionRequest() {
            @Override public Uri getOrigin() { return Uri.parse("https://exercise.example"); }
            @Override public String[] getResources() { return new String[]{RESOURCE_AUDIO_CAPTURE, RESOURCE_VIDEO_CAPTURE}; }
            @Override public void grant(String[] resources) { answers.add(String.join(",", resources)); }
            @Override public void deny() { answers.add("denied"); }
        };
        // Neither permission is held yet, so the request is expected to be denied while the app
        // asks the system for RECORD_AUDIO.
        web.getWebChromeClient().onPermissionRequest(request);
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA);
        web.getWebChromeClient().onPermissionRequest(request); // the page asks again once the user allowed it
        // With both permissions held, the second request is granted audio capture only; video
        // capture is left out even though CAMERA is held.
        assertEquals(List.of("denied", PermissionRequest.RESOURCE_AUDIO_CAPTURE), answers);
    }

    @Test
    public void cameraOpenShowsTheFrontCameraAndCameraCloseHidesIt() throws Exception {
        // The device: one front camera, as Robolectric's camera shadows describe it to CameraX.
        CameraCharacteristics camera = ShadowCameraCharacteristics.newCameraCharacteristics();
        // The shadow is extracted so fields can be set on a characteristics object that has no
        // public setters.
        ShadowCameraCharacteristics characteristics = Shadow.extract(camera);
        characteristics.set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_FRONT);
        characteristics.set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL, CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LIMITED);
        characteristics.set(CameraCharacteristics.SENSOR_ORIENTATION, 270);
        StreamConfigurationMapBuilder outputs = StreamConfigurationMapBuilder.newBuilder();
        for (int format : new int[]{0x21, 0x22, 0x23}) { // HAL formats: BLOB (JPEG), PRIVATE, YUV_420_888
            // Each of the three formats offers 640x480 and 320x240.
            outputs.addOutputSize(format, new Size(640, 480)).addOutputSize(format, new Size(320, 240));
        }
        characteristics.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, outputs.build());
        Application app = RuntimeEnvironment.getApplication();
        // Camera id "1" is registered with the CameraManager, and CAMERA is granted so cameraOpen
        // can bind instead of answering 0.
        shadowOf(app.getSystemService(CameraManager.class)).addCamera("1", camera);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);

        openExercise();
        web.prompt(bridgeCall(1, "cameraOpen"));
        // getInstance hands back the process-wide provider, the one the screen binds its preview
        // to.
        ListenableFuture<ProcessCameraProvider> provider = ProcessCameraProvider.getInstance(app);
        // CameraX opens the camera on its own threads; isDone is tested first so provider.get()
        // inside cameraState returns without blocking.
        waitFor(() -> provider.isDone() && cameraState(provider) == CameraState.Type.OPEN);
        assertEquals(List.of(answer(1, 1)), answers());
        assertEquals(View.VISIBLE, activity.cameraPreview.getVisibility());
        // The WebView turns transparent so the preview behind it shows, and returns to white once
        // the camera closes.
        assertEquals(Color.TRANSPARENT, web.getBackgroundColor());
        assertNull(ShadowToast.getTextOfLatestToast()); // no "camera unavailable"

        web.prompt(bridgeCall(2, "cameraClose"));
        waitFor(() -> cameraState(provider) == CameraState.Type.CLOSED);
        assertEquals(List.of(answer(1, 1), answer(2, 1)), answers());
        assertEquals(View.GONE, activity.cameraPreview.getVisibility());
        assertEquals(Color.WHITE, web.getBackgroundColor());
    }

    private static CameraState.Type cameraState(ListenableFuture<ProcessCameraProvider> provider) throws Exception {
        // Reads the first available camera, the only one registered above.
        return provider.get().getAvailableCameraInfos().get(0).getCameraState().getValue().getType();
    }

    @Test
    public void thePageSideBridgeSettlesEachCallWithTheAppsAnswer() throws Exception {
        openExercise();
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // The Rhino context is bound to this thread and must be exited in the finally block.
        org.mozilla.javascript.Context js = org.mozilla.javascript.Context.enter();
        try {
            js.setLanguageVersion(org.mozilla.javascript.Context.VERSION_ES6);
            // Optimization level -1 runs scripts in Rhino's interpreter.
            js.setOptimizationLevel(-1);
            ScriptableObject page = js.initStandardObjects();
            // The global object doubles as window, so window.jsonRPC and the bare jsonRPC name the
            // same object.
            page.put("window", page, page);
            // Browser-style btoa: Latin-1 characters to Base64.
            page.put("btoa", page, new LambdaFunction(page, "btoa", 1, (cx, scope, self, args) ->
                    Base64.getEncoder().encodeToString(args[0].toString().getBytes(StandardCharsets.ISO_8859_1))));
            // Like a browser prompt: "" when the app consumed the message, null when it did not.
            page.put("prompt", page, new LambdaFunction(page, "prompt", 1, (cx, scope, self, args) ->
                    web.prompt(args[0].toString()) ? "" : null));
            String bridge = new String(activity.getAssets().open("jsbridge.js").readAllBytes(), StandardCharsets.UTF_8);
            js.evaluateString(page, bridge + "window.jsonRPC.ready();", "jsbridge.js", 1, null);
            js.evaluateString(page, "var answers = [];"
                    + "jsonRPC.invoke('cameraPermission').then(function (r) { answers.push('camera ' + r); });"
                    + "jsonRPC.invoke('albumOpen', {}).then(function (r) { answers.push('album ' + r); });", "page", 1, null);
            js.evaluateString(page, bridge, "jsbridge.js", 1, null);
            shadowOf(Looper.getMainLooper()).idle();
            // The size is re-read each round because running an app script can make the page call
            // prompt again, which appends more scripts; microtasks are processed so the promise
            // callbacks run before the next script.
            for (int relayed = 0; relayed < web.scripts.size(); relayed++) { // the app's scripts, run by the page
                js.evaluateString(page, web.scripts.get(relayed), "app", 1, null);
                js.processMicrotasks();
                shadowOf(Looper.getMainLooper()).idle();
            }
            // camera 1 because CAMERA was granted above, album 0 because storage permission was
            // not.
            assertEquals("camera 1,album 0", js.evaluateString(page, "answers.join()", "page", 1, null).toString());
        } finally {
            org.mozilla.javascript.Context.exit();
        }
    }

    @Test
    public void jumpExercisePageOpensTheScreenThatSendsChangedMd5sToDartOnce() {
        openExercise();
        assertEquals("https://exercise.example/kada", web.getLastLoadedUrl());
        // A secure page's plain-http scripts and resources are not loaded.
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, ((WebView) activity.findViewById(R.id.web_view)).getSettings().getMixedContentMode());
        postProjectData();
        // The second post repeats the same md5s, so only one call reaches Dart.
        postProjectData();
        List<MethodCall> calls = dart.callsToDart("webView_plugin");
        assertEquals(1, calls.size());
        assertEquals("resultMD5", calls.get(0).method);
        // The arguments merge homeworkId from data with workUrl taken from projectMd5 and imageUrl
        // from thumbnailMd5.
        assertEquals(map("homeworkId", "h1", "workUrl", "p1", "imageUrl", "t1"), calls.get(0).arguments);
        assertFalse(activity.isFinishing());
    }

    @Test
    public void backAsksForTheProjectUrlAndClosesOnTheReply() {
        openExercise();
        ArrayList<View> back = new ArrayList<>();
        // Finds the back button by its visible label rather than by an id.
        activity.getWindow().getDecorView().findViewsWithText(back, "返回", View.FIND_VIEWS_WITH_TEXT);
        back.get(0).performClick();
        // Back asks the page for its project URL and shows the saving overlay; the screen only
        // finishes once the page replies through setFlutterProjectData.
        assertEquals("window.getProjectUrl()", lastScript());
        assertEquals(View.VISIBLE, activity.loadingLayout.getVisibility());
        assertEquals("作品保存中", ((TextView) activity.findViewById(R.id.loading_text)).getText().toString());
        assertFalse(activity.isFinishing());
        postProjectData();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backClosesAfterEightSecondsWithoutAReply() {
        openExercise();
        // A null event is passed; only the key code is supplied.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, null);
        ShadowLooper.idleMainLooper(7900, TimeUnit.MILLISECONDS);
        assertFalse(activity.isFinishing());
        // 7900 ms is not enough; 100 ms more reaches the 8000 ms timeout and the screen finishes
        // without a reply.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void quittingReportsCompletionAndTime() throws Exception {
        openExercise();
        long before = System.currentTimeMillis();
        ((KadaJavascriptCallback) web.getJavascriptInterface("renderComplete")).postMessage("");
        postProjectData();
        // The sleep makes the elapsed time at least one second, the report's lower bound.
        Thread.sleep(1000); // the screen times the exercise by the wall clock
        controller.pause().stop().destroy();
        // Whole seconds since before opening the exercise, the upper bound on the reported time.
        long most = (System.currentTimeMillis() - before) / 1000;
        String report = ShadowLog.getLogsForTag("MobclickAgent").get(0).msg;
        assertTrue(report, report.startsWith("event HomeworkH5_Quit {completion=done, time="));
        // Pulls the number in front of school=s1, which comes from the reportParams sent by
        // openExercise.
        long time = Long.parseLong(report.replaceAll(".*time=(\\d+), school=s1,.*", "$1"));
        assertTrue(report, time >= 1 && time <= most);
    }

    @Test
    public void anAlbumImageIsPostedToThePageAsABase64Jpeg() throws Exception {
        openExercise();
        // Storage permission is granted first so albumOpen answers 1 and starts the picker.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        web.prompt(bridgeCall(1, "albumOpen"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(answer(1, 1)), answers());
        Bitmap picked = Bitmap.createBitmap(900, 600, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        picked.compress(Bitmap.CompressFormat.PNG, 100, png);
        Uri uri = Uri.parse("content://media/picked/1");
        // The picked image is served as PNG bytes under a content URI, so the screen has to decode
        // it and re-encode it as JPEG.
        shadowOf(activity.getContentResolver()).registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(png.toByteArray()));
        Intent album = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, album.getAction());
        shadowOf(activity).receiveResult(album, Activity.RESULT_OK, new Intent().setData(uri));
        String prefix = "window.jsbHandler('takePhotosData', 'data:image/jpeg;base64,";
        waitFor(() -> lastScript().startsWith(prefix));
        // Strips the prefix and the two closing characters of the script before decoding the
        // Base64.
        byte[] jpeg = Base64.getDecoder().decode(lastScript().substring(prefix.length(), lastScript().length() - 2));
        // The first two bytes must be the JPEG start marker.
        assertEquals(0xFFD8, (jpeg[0] & 0xFF) << 8 | (jpeg[1] & 0xFF));
        assertEquals(450, BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length).getWidth()); // sampled down by 2
    }
}
