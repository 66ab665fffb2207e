/*
 * Checks what MyApplication.onCreate sets up, depending on which process it runs in. Robolectric
 * creates and starts the application before each test, so the main-process test inspects what that
 * start left behind: the log tracker, its first upload to the collector, a receiver, a
 * process-lifecycle observer, AutoSize density and activity tracking. The other test starts a
 * second MyApplication that reports a ":push" process name and checks that nothing new was
 * registered. A fresh LocalCollector is made in setUp and shut down in tearDown.
 */
package com.youdao.u_course.application;

import static com.youdao.logstats.manager.LocalCollector.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Process;
import android.util.DisplayMetrics;

import androidx.lifecycle.LifecycleRegistry;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.youdao.logstats.manager.LocalCollector;
import com.youdao.logstats.manager.LogConfig;
import com.youdao.logstats.manager.YDLogTracker;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import me.jessyan.autosize.InitProvider;
import me.jessyan.autosize.internal.CustomAdapt;

@RunWith(RobolectricTestRunner.class)
public class MyApplicationTest {
    private MyApplication app;
    /**
     * Receives the log tracker's uploads; nextForm returns the next form it got.
     */
    private LocalCollector collector;

    /** A screen with its own design size, 360 dp across, as the app's screens have. */
    public static class DesignActivity extends Activity implements CustomAdapt {
        @Override
        public boolean isBaseOnWidth() {
            return true;
        }

        @Override
        public float getSizeInDp() {
            return 360;
        }
    }

    @Before
    public void setUp() throws Exception {
        app = (MyApplication) RuntimeEnvironment.getApplication();
        collector = new LocalCollector();
    }

    @After
    public void tearDown() throws Exception {
        collector.shutdown();
    }

    private static LifecycleRegistry processLifecycle() {
        return (LifecycleRegistry) ProcessLifecycleOwner.get().getLifecycle();
    }

    @Test
    public void startInMainProcessRunsEachInitStep() throws Exception {
        assertSame(app, YDLogTracker.getLogConfig().getContext());
        // Waits for the log thread first, so the start event is queued before the upload is
        // forced.
        LocalCollector.awaitLogThread();
        YDLogTracker.forceUpload();
        Map<String, String> form = collector.nextForm();
        assertEquals("0", form.get("encode"));
        assertEquals("1.1", form.get("sfv"));
        // The upload's batchLog list must hold an sdk_app_started entry.
        assertNotNull(find((List<Map<String, Object>>) LocalCollector.content(form).get("batchLog"), "sdk_app_started"));

        assertTrue(shadowOf(app).hasReceiverForIntent(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)));
        int observers = processLifecycle().getObserverCount();
        // removeObserver only lowers the count if the application had added itself, so the count
        // dropping by one proves it did.
        processLifecycle().removeObserver(app);
        assertEquals(observers - 1, processLifecycle().getObserverCount());

        // AutoSize starts through its manifest provider, which Robolectric leaves to the test.
        Robolectric.setupContentProvider(InitProvider.class, "com.youdao.u_course.autosize-init-provider");
        DesignActivity activity = Robolectric.buildActivity(DesignActivity.class).setup().get();
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        // density is widthPixels / 360; a screen 1080 px wide, for example, gets density 3.0.
        assertEquals(metrics.widthPixels / 360f, metrics.density, 0.001f);
        // The application tracks activities as they start, so the screen just set up is the
        // current one.
        assertSame(activity, MyActivityManager.getInstance().getCurrentActivity());
    }

    @Test
    public void startInAnotherProcessInitialisesNothing() throws Exception {
        ActivityManager activityManager = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        // The only listed process has this pid under the ":push" name, so the application sees
        // itself outside the main process.
        shadowOf(activityManager).setProcesses(Collections.singletonList(
                new ActivityManager.RunningAppProcessInfo(app.getPackageName() + ":push", Process.myPid(), null)));
        LogConfig config = YDLogTracker.getLogConfig();
        int receivers = shadowOf(app).getRegisteredReceivers().size();
        int observers = processLifecycle().getObserverCount();

        MyApplication other = new MyApplication();
        // Attached to the running app's base context before onCreate, as the system does.
        shadowOf(other).callAttach(app.getBaseContext());
        other.onCreate();

        // The instance is set even outside the main process.
        assertSame(other, MyApplication.getInstance());
        // The same config object means the log tracker was not set up again.
        assertSame(config, YDLogTracker.getLogConfig());
        assertEquals(receivers, shadowOf(app).getRegisteredReceivers().size());
        assertEquals(observers, processLifecycle().getObserverCount());
    }
}
