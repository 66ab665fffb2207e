/*
 * Reads the launcher intent from the package manager and builds that activity class through a full
 * Robolectric lifecycle. It then lists each plug-in on its engine and each channel name from the
 * engine's Dart executor.
 */
package com.youdao.u_course;

import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import io.flutter.embedding.android.FlutterFragmentActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.plugins.FlutterPlugin;

/**
 * README's start command: starts the app under Robolectric as the launcher would (MyApplication,
 * then the launcher activity, MainActivity) and prints the plug-ins attached to its engine and the
 * channels that answer. Not a test: surefire runs it only when named with -Dtest=StartApp.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Null if the manifest declares no launcher activity for this package, which would fail on
        // the next line.
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // asSubclass throws ClassCastException if the launcher activity is not a
        // FlutterFragmentActivity.
        Class<? extends FlutterFragmentActivity> screen = Class.forName(launcher.getComponent().getClassName())
                .asSubclass(FlutterFragmentActivity.class);
        // The launcher intent is passed on, so the activity sees the same intent the launcher
        // would send.
        FlutterFragmentActivity activity = Robolectric.buildActivity(screen, launcher).setup().get();
        FlutterEngine engine = activity.getFlutterEngine();
        System.out.println("Started " + app.getClass().getName() + ", then " + activity.getClass().getName());
        for (FlutterPlugin plugin : engine.getPlugins().getPlugins()) {
            System.out.println("  plug-in " + plugin.getClass().getName());
        }
        for (String channel : engine.getDartExecutor().channels()) {
            System.out.println("  channel " + channel);
        }
    }
}
