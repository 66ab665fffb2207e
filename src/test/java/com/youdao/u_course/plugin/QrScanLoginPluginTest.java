/*
 * Tests the flutter/qr_login channel in two flows: a one-shot scan answered to Dart, and a
 * scan-to-login flow through ScanLoginActivity and QrLoginActivity. Frames are QR images rendered
 * with ZXing and pushed straight into the scanner's CaptureFragment. Activities Robolectric
 * records as started are built by hand, and their results are handed back with returnResult. A
 * LocalCollector is restarted before each test and shut down after it, so tracker events from the
 * confirm page can be read back as uploaded batches. Replies to calls sent to Dart come from a
 * per-test setDartHandler stub.
 */
package com.youdao.u_course.plugin;

import static com.youdao.logstats.manager.LocalCollector.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.youdao.logstats.manager.LocalCollector;
import com.youdao.logstats.manager.YDLogTracker;
import com.youdao.qrscan.view.CaptureFragment;
import com.youdao.qrscan.view.ScanActivity;
import com.youdao.u_course.R;
import com.youdao.u_course.view.MyAlertDialog;
import com.youdao.u_course.view.QrLoginActivity;
import com.youdao.u_course.view.ScanLoginActivity;

import com.youdao.u_course.view.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import io.flutter.embedding.android.FlutterFragmentActivity;
import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.MethodCall;

@RunWith(RobolectricTestRunner.class)
public class QrScanLoginPluginTest {
    private static final String CHANNEL = "flutter/qr_login";
    private FlutterFragmentActivity host;
    private DartExecutor dart;
    private LocalCollector collector;
    /**
     * The course data sent with jumpScanLoginPage; the tests expect it unchanged in the confirm
     * intent and in the loginByToken arguments.
     */
    private final HashMap<String, Object> data = new HashMap<>();
    /**
     * Kept so a test can pause and resume the scan screen to make it scan again.
     */
    private ActivityController<ScanLoginActivity> scanLogin;

    @Before
    public void setUp() throws Exception {
        collector = new LocalCollector();
        collector.restartTracker();
        host = Robolectric.buildActivity(MainActivity.class).setup().get();
        dart = host.getFlutterEngine().getDartExecutor();
        data.put("school", "No.1 School");
        data.put("courseName", "Maths");
        data.put("section", "3");
        data.put("userId", "u7");
        data.put("studentId", "s9");
    }

    @After
    public void tearDown() throws Exception {
        collector.shutdown();
    }

    /**
     * Renders text as a 240x240 QR bitmap; null gives an all-white frame with no code in it.
     */
    private static Bitmap frame(String text) throws Exception {
        int size = 240;
        int[] pixels = new int[size * size];
        if (text != null) {
            // The UTF-8 hint lets non-ASCII text, as in the first test, encode and decode
            // unchanged.
            BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size,
                    Collections.singletonMap(EncodeHintType.CHARACTER_SET, "UTF-8"));
            for (int i = 0; i < pixels.length; i++) {
                // Pixel index i maps to column i % size and row i / size; for example i = 241 is
                // (1, 1).
                pixels[i] = matrix.get(i % size, i / size) ? Color.BLACK : Color.WHITE;
            }
        } else {
            Arrays.fill(pixels, Color.WHITE);
        }
        return Bitmap.createBitmap(pixels, size, size, Bitmap.Config.ARGB_8888);
    }

    /** The camera hands the scan screen a frame holding text (or none). */
    private static void show(FragmentActivity scanner, String text) throws Exception {
        ((CaptureFragment) scanner.getSupportFragmentManager().getFragments().get(0)).onFrame(frame(text));
        // Idles the looper so that what the scanner does with a decoded frame, such as finishing
        // or starting an activity, has run before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The OS hands the finished activity's result back to the one that started it. */
    private static void returnResult(Activity from, Activity to, Intent request) {
        // Reads the finishing activity's result code and intent and delivers them to the starter
        // under the original request intent.
        shadowOf(to).receiveResult(request, shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
    }

    private IntentForResult scanForResult(DartSide answer) {
        dart.invokeMethod(CHANNEL, "scanForResult", null, answer);
        // Takes the next for-result start and requires it to be ScanActivity, so a refused or
        // missing launch fails here.
        IntentForResult started = shadowOf(host).getNextStartedActivityForResult();
        assertEquals(ScanActivity.class.getName(), started.intent.getComponent().getClassName());
        return started;
    }

    @Test
    public void scanForResultAnswersWithTheCodesTextAndRefusesASecondScanMeanwhile() throws Exception {
        DartSide answer = new DartSide(), second = new DartSide();
        IntentForResult started = scanForResult(answer);
        // While a scan is pending, a second scanForResult answers the "already scanning" error and
        // starts no activity.
        dart.invokeMethod(CHANNEL, "scanForResult", null, second);
        assertEquals("already scanning", second.errorCode);
        assertNull(shadowOf(host).getNextStartedActivityForResult());

        ScanActivity scanner = Robolectric.buildActivity(ScanActivity.class, started.intent).setup().get();
        // A frame with no code leaves the scanner open; the first decoded text finishes it and
        // becomes the answer's value.
        show(scanner, null);
        assertFalse(scanner.isFinishing());
        show(scanner, "课程 42");
        assertTrue(scanner.isFinishing());
        returnResult(scanner, host, started.intent);
        assertEquals("课程 42", answer.value);
    }

    @Test
    public void closedScanAnswersAnErrorAndAllowsTheNextScan() throws Exception {
        DartSide answer = new DartSide();
        IntentForResult started = scanForResult(answer);
        ScanActivity scanner = Robolectric.buildActivity(ScanActivity.class, started.intent).setup().get();
        ((ViewGroup) ((ViewGroup) scanner.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(1).performClick();
        assertTrue(scanner.isFinishing());
        returnResult(scanner, host, started.intent);
        // Closing without a code answers the "error" code with no value and releases the pending
        // scan.
        assertEquals("error", answer.errorCode);
        assertNull(answer.value);
        DartSide next = new DartSide();
        // A new scan launches ScanActivity again and stays unanswered, which shows the closed scan
        // no longer blocks it.
        scanForResult(next);
        assertFalse(next.answered);
    }

    private ScanLoginActivity openScanLogin() {
        DartSide answer = new DartSide();
        // jumpScanLoginPage answers at once and starts ScanLoginActivity with data in its intent.
        dart.invokeMethod(CHANNEL, "jumpScanLoginPage", data, answer);
        assertTrue(answer.answered);
        Intent jump = shadowOf(host).getNextStartedActivity();
        assertEquals(ScanLoginActivity.class.getName(), jump.getComponent().getClassName());
        scanLogin = Robolectric.buildActivity(ScanLoginActivity.class, jump).setup();
        return scanLogin.get();
    }

    private IntentForResult scanToken(ScanLoginActivity scanner) throws Exception {
        // A code of the form ucourse/...?t=<token> is taken as a login token, here "abc".
        show(scanner, "ucourse/x?t=abc");
        IntentForResult confirm = shadowOf(scanner).getNextStartedActivityForResult();
        assertEquals(QrLoginActivity.class.getName(), confirm.intent.getComponent().getClassName());
        return confirm;
    }

    @Test
    public void scanLoginPageSendsTheTokenToDartAndOpensTheConfirmPage() throws Exception {
        ScanLoginActivity scanner = openScanLogin();
        IntentForResult confirm = scanToken(scanner);
        // The scan first tells Dart scanSuccess with the bare token string, then opens the confirm
        // page for a result.
        MethodCall sent = dart.callsToDart(CHANNEL).get(0);
        assertEquals("scanSuccess", sent.method);
        assertEquals("abc", sent.arguments);
        assertEquals("abc", confirm.intent.getStringExtra("token"));
        assertEquals(data, confirm.intent.getSerializableExtra("data"));
    }

    @Test
    public void otherCodesShowTheUnsupportedDialogAndScanningResumesAfterItsButton() throws Exception {
        ScanLoginActivity scanner = openScanLogin();
        // Both forms are refused: the first has the wrong prefix, the second has no t parameter.
        for (String code : new String[]{"https://example.com/x?t=abc", "ucourse/x?s=1"}) {
            show(scanner, code);
            MyAlertDialog dialog = (MyAlertDialog) scanner.getSupportFragmentManager().findFragmentByTag("MyAlertDialog");
            assertEquals("不支持此二维码", ((TextView) dialog.requireView().findViewById(R.id.contentView)).getText().toString());
            // Paused while the dialog shows: a login code is not taken.
            show(scanner, "ucourse/x?t=abc");
            // No activity starts while the dialog shows, even for a valid login code.
            assertNull(shadowOf(scanner).getNextStartedActivity());
            dialog.requireView().findViewById(R.id.dialogButton).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertNull(scanner.getSupportFragmentManager().findFragmentByTag("MyAlertDialog"));
        }
        // After the dialog's button the scanner accepts a login code again.
        scanToken(scanner);
    }

    /** Opens the confirm page for a scanned token and presses 登录, Dart answering with code. */
    private QrLoginActivity login(IntentForResult confirm, Object code, List<MethodCall> calls) {
        // Every call from the confirm page is recorded and answered with the given code, so the
        // page's reaction to that code can be checked.
        dart.setDartHandler(CHANNEL, (call, result) -> {
            calls.add(call);
            result.success(code);
        });
        QrLoginActivity page = Robolectric.buildActivity(QrLoginActivity.class, confirm.intent).setup().get();
        page.findViewById(R.id.buttonView).performClick();
        return page;
    }

    @Test
    public void loginAcceptedByDartClosesBothScreensAndReachesTheTracker() throws Exception {
        ScanLoginActivity scanner = openScanLogin();
        IntentForResult confirm = scanToken(scanner);
        List<MethodCall> calls = new ArrayList<>();
        QrLoginActivity page = login(confirm, 0, calls);

        // The last recorded call is the login request the 登录 button sent.
        MethodCall call = calls.get(calls.size() - 1);
        assertEquals("loginByToken", call.method);
        assertEquals("abc", ((Map<?, ?>) call.arguments).get("token"));
        assertEquals(data, ((Map<?, ?>) call.arguments).get("ucourseData"));
        assertTrue(page.isFinishing());
        // The confirm page's result closes the scanner as well, so both screens leave after a
        // successful login.
        returnResult(page, scanner, confirm.intent);
        assertTrue(scanner.isFinishing());

        // Forcing an upload makes the tracker's queued events available as the collector's next
        // batch.
        YDLogTracker.forceUpload();
        List<Map<String, Object>> batch = collector.nextBatch();
        // The Page_Confirm event's extra map carries the course name and student id taken from
        // data ("Maths", "s9").
        Map<?, ?> shown = (Map<?, ?>) find(batch, "Page_Confirm").get("ex");
        assertEquals("Maths", shown.get("course"));
        assertEquals("s9", shown.get("studentId"));
        assertEquals("done", ((Map<?, ?>) find(batch, "Confirm_Login_Result").get("ex")).get("completion"));
    }

    @Test
    public void refusedLoginShowsExpiredOrFailedStateAndRescanGoesBackToScanning() throws Exception {
        ScanLoginActivity scanner = openScanLogin();
        IntentForResult confirm = scanToken(scanner);
        // Dart answering 2205 keeps the page open with the expired title and image shown and the
        // loading layout hidden.
        QrLoginActivity page = login(confirm, 2205, new ArrayList<>());
        assertFalse(page.isFinishing());
        assertEquals("登录信息已失效", ((TextView) page.findViewById(R.id.titleView)).getText().toString());
        assertNotNull(((ImageView) page.findViewById(R.id.imageView)).getDrawable());
        assertEquals(View.GONE, page.findViewById(R.id.loadingLayout).getVisibility());

        // 重新扫码登录: back to the scanner without a result; it scans again once in front.
        page.findViewById(R.id.buttonView).performClick();
        assertTrue(page.isFinishing());
        returnResult(page, scanner, confirm.intent);
        assertFalse(scanner.isFinishing());
        // A pause and resume brings the scanner back in front, which it needs before it takes a
        // code again.
        scanLogin.pause().resume();
        confirm = scanToken(scanner);

        // Any other refusal code, here 500, shows the failed title, and the upload then reports
        // completion "timeout".
        page = login(confirm, 500, new ArrayList<>());
        assertEquals("登录失败", ((TextView) page.findViewById(R.id.titleView)).getText().toString());

        YDLogTracker.forceUpload();
        List<Map<String, Object>> batch = collector.nextBatch();
        assertEquals("timeout", ((Map<?, ?>) find(batch, "Confirm_Login_Result").get("ex")).get("completion"));
        assertNotNull(find(batch, "Confirm_Again_Click"));
    }

    @Test
    public void cancelOnTheConfirmPageLeavesTheWholeScanFlow() throws Exception {
        ScanLoginActivity scanner = openScanLogin();
        IntentForResult confirm = scanToken(scanner);
        QrLoginActivity page = Robolectric.buildActivity(QrLoginActivity.class, confirm.intent).setup().get();
        ViewGroup column = (ViewGroup) page.findViewById(R.id.buttonView).getParent();
        // The last child of the button's parent is the cancel control; its result finishes the
        // scanner too.
        column.getChildAt(column.getChildCount() - 1).performClick();
        returnResult(page, scanner, confirm.intent);
        assertTrue(scanner.isFinishing());
    }
}
