/*
 * Runs YaidUtil against a local MockWebServer through a fresh instance whose host points at the
 * server. The tests check that a first start posts a form to /yaid/create and parses the yaid out
 * of the reply, that a listener set before init is still notified, and that a start with a stored
 * yaid posts to /yaid/update with the last boot time kept in shared preferences.
 */
package com.youdao.yaidutil.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

@RunWith(RobolectricTestRunner.class)
public class YaidUtilTest {
    /**
     * JUnit builds a new test object per test, so each test has its own server, shut down in
     * tearDown.
     */
    private final MockWebServer server = new MockWebServer();

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    @Test
    public void yaidComesFromTheServersCreateAnswer() throws Exception {
        // The reply body is form-encoded key=value pairs, from which a1b2c3 is expected as the
        // yaid.
        server.enqueue(new MockResponse().setBody("yaid=a1b2c3&createTime=1700000000000"));
        server.start();
        Context app = RuntimeEnvironment.getApplication();
        // A fresh instance: the app's own one was set up by its start, towards the default host.
        YaidUtil yaidUtil = new YaidUtil();
        yaidUtil.init(app, "test_app", "http://" + server.getHostName() + ":" + server.getPort());
        CountDownLatch updated = new CountDownLatch(1);
        // The latch opens once the listener is called with the new yaid.
        yaidUtil.onYaidUpdate(yaid -> updated.countDown());

        // The 20 s timeouts turn a missing request into a failure instead of a hang; a null
        // request fails at getPath.
        RecordedRequest create = server.takeRequest(20, TimeUnit.SECONDS);
        assertEquals("/yaid/create", create.getPath());
        String form = create.getBody().readUtf8();
        // The yuid in the form must be the one the instance reports afterwards.
        assertTrue(form, form.contains("appName=test_app") && form.contains("yuid=" + yaidUtil.getYuid()));
        assertTrue(updated.await(20, TimeUnit.SECONDS));
        assertEquals("a1b2c3", yaidUtil.getYaid());
    }

    @Test
    public void listenerSetBeforeInitGetsTheCreatedYaid() throws Exception {
        server.enqueue(new MockResponse().setBody("yaid=d4e5f6&createTime=1700000000000"));
        server.start();
        YaidUtil yaidUtil = new YaidUtil();
        CountDownLatch updated = new CountDownLatch(1);
        // The listener is registered before init here, the reverse of the first test.
        yaidUtil.onYaidUpdate(yaid -> updated.countDown());
        yaidUtil.init(RuntimeEnvironment.getApplication(), "test_app", "http://" + server.getHostName() + ":" + server.getPort());
        assertTrue(updated.await(20, TimeUnit.SECONDS));
        assertEquals("d4e5f6", yaidUtil.getYaid());
    }

    @Test
    public void restartInTheSameBootKeepsTheLastBootTime() throws Exception {
        server.enqueue(new MockResponse().setBody("yaid=a1b2c3&createTime=1700000000000"));
        server.start();
        Context app = RuntimeEnvironment.getApplication();
        // The previous start, in this boot, read its two clocks 3 ms apart.
        long bootTime = System.currentTimeMillis() - SystemClock.elapsedRealtime();
        SharedPreferences prefs = app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE);
        // Values are stored as strings in the preferences file named after the package; with a
        // yaid already stored, init is expected to update rather than create.
        prefs.edit().putString(YaidUtil.PREF_KEY_YAID, "a1b2c3")
                .putString(YaidUtil.PREF_KEY_CURRENT_SYSTEM_BOOT_TIME, Long.toString(bootTime - 3))
                .putString(YaidUtil.PREF_KEY_LAST_SYSTEM_BOOT_TIME, "1600000000000").commit();
        new YaidUtil().init(app, "test_app", "http://" + server.getHostName() + ":" + server.getPort());

        RecordedRequest update = server.takeRequest(20, TimeUnit.SECONDS);
        assertEquals("/yaid/update", update.getPath());
        String form = update.getBody().readUtf8();
        // The stored last boot time is the one sent, not the current one.
        assertTrue(form, form.contains("lastBootTime=1600000000000"));
    }
}
