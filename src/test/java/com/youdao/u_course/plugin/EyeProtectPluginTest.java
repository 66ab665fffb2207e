/*
 * Tests the eye-protect reminder that Dart turns on and off over "flutter/eye_protect". start
 * builds MainActivity, whose engine takes the calls through DartSide.call. reminder idles the
 * looper and finds the fragment tagged "MyEyeProtect". ShadowLooper.idleMainLooper advances the
 * main looper's clock, so reminders posted with a delay run without real waiting. tearDown
 * destroys the activity so the plug-in is detached before the next test.
 */
package com.youdao.u_course.plugin;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.os.Looper;

import androidx.startup.InitializationProvider;

import com.youdao.u_course.view.MyAlertDialogApp;

import com.youdao.u_course.view.MainActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import io.flutter.embedding.engine.FlutterEngine;

@RunWith(RobolectricTestRunner.class)
public class EyeProtectPluginTest {
    private ActivityController<MainActivity> controller;
    private FlutterEngine engine;

    private void start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        engine = controller.get().getFlutterEngine();
    }

    @After
    public void tearDown() {
        // The plug-in outlives a test: detach it as a closed app would.
        controller.pause().stop().destroy();
    }

    private Fragment reminder() {
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get().getFragmentManager().findFragmentByTag("MyEyeProtect");
    }

    @Test
    public void remindsAfterTwentyMinutesInTheForegroundAndCountsDown() throws Exception {
        start();
        // true turns the reminder on; a method the handler does not know is answered
        // notImplemented.
        assertTrue(DartSide.call(engine, "flutter/eye_protect", "changeState", true).answered);
        assertTrue(DartSide.call(engine, "flutter/eye_protect", "other", null).notImplemented);
        // After 19 minutes nothing is shown. One more minute reaches 20 and the dialog appears.
        ShadowLooper.idleMainLooper(19, TimeUnit.MINUTES);
        assertNull(reminder());
        ShadowLooper.idleMainLooper(1, TimeUnit.MINUTES);
        MyAlertDialogApp dialog = (MyAlertDialogApp) reminder();
        assertNotNull(dialog);
        // From 2:00, the countdown ticks once a second on a background coroutine.
        long deadline = System.currentTimeMillis() + 10000;
        // Polls every 50 ms, idling the main looper so each tick's text reaches the dialog, until
        // the first tick's text shows.
        while (!"还有1分59秒".equals(dialog.getButtonText())) {
            assertTrue(System.currentTimeMillis() < deadline);
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void noReminderWhenTurnedOffOrInTheBackground() {
        // The process lifecycle follows activities once the manifest's startup provider runs, as
        // on a device (Robolectric starts no providers). Its state is process-wide, so only this
        // test starts it.
        Robolectric.setupContentProvider(InitializationProvider.class, "com.youdao.u_course.androidx-startup");
        start();
        DartSide.call(engine, "flutter/eye_protect", "changeState", true);
        // Turned off before the 20 minutes pass, so nothing shows even after 21 minutes.
        DartSide.call(engine, "flutter/eye_protect", "changeState", false);
        ShadowLooper.idleMainLooper(21, TimeUnit.MINUTES);
        assertNull(reminder());

        DartSide.call(engine, "flutter/eye_protect", "changeState", true);
        // Pausing and stopping the only activity moves the process lifecycle to the background, so
        // no reminder is shown even with it turned on.
        controller.pause().stop();
        ShadowLooper.idleMainLooper(21, TimeUnit.MINUTES);
        assertNull(reminder());
    }
}
