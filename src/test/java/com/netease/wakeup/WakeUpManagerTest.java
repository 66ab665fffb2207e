/*
 * Checks that WakeUpManager starts another app's push service, found through its intent filter,
 * and wakes it only once. A fake package exposes the service under the wake-up action. After the
 * first init the start intent and the database record are checked; a second init in the same run
 * must start nothing.
 */
package com.netease.wakeup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;

import com.netease.wakeup.db.WakeupDbHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class WakeUpManagerTest {

    @Test
    public void wakesAnotherAppsPushServiceOnceADay() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The service class matches the push service this library ships, as installed in another
        // package.
        ComponentName other = new ComponentName("com.example.other",
                "com.netease.pushservice.core.NetEasePushMessageService_V1");
        ShadowPackageManager packages = shadowOf(app.getPackageManager());
        packages.addServiceIfNotPresent(other);
        // The manager finds the service through this action, so without the filter nothing would
        // be started.
        packages.addIntentFilterForService(other,
                new IntentFilter("netease.pomelo.push.dl.new.messageservice_V1"));

        WakeUpManager.init(app);
        // The wake-up runs on a separate thread, so results are checked only after it ends.
        awaitWakeUpThread();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(other, started.getComponent());
        // Exactly one service was started.
        assertNull(shadowOf(app).getNextStartedService());
        // The wake-up was recorded in the database; this record is what suppresses the second
        // start.
        assertTrue(WakeupDbHelper.getInstance(app).isPackageWakedUp("com.example.other", 0));

        WakeUpManager.init(app);
        awaitWakeUpThread();
        // Already woken, so the second init starts nothing.
        assertNull(shadowOf(app).getNextStartedService());
    }

    private static void awaitWakeUpThread() throws InterruptedException {
        // Finds the worker by its name and waits up to 10 s for it; if no such thread is running,
        // nothing is waited for.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals("WakeUpManager")) {
                thread.join(10000);
            }
        }
    }
}
