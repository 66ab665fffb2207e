/*
 * Exercises the NetEase push connection end to end under Robolectric. Each test starts a
 * PushServer, resets the ServiceManager singleton and drives it through startService and
 * bindService. The test plays the OS's part: it creates the service from the start intent, lists
 * it as running, hands its binder to bindService and passes further start intents on through
 * deliverStartedServices. Because the service's threads talk to the server over a real socket,
 * results are gathered with await, which polls while running the main looper.
 */
package com.netease.pushservice.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.util.Log;

import com.netease.pushservice.event.Event;
import com.netease.pushservice.utils.LogUtil;
import com.netease.pushservice.utils.Utils;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;

import pushserver.PushServer;

/** The push connection as the app drives it: ServiceManager, the service it starts and binds, the local push server. */
@RunWith(RobolectricTestRunner.class)
public class PushConnectionTest {
    /**
     * Must match the receiverClass tag given at register, since the pushed-message test looks for
     * broadcasts addressed to this component.
     */
    private static final String RECEIVER = "com.youdao.ydpush.hangyan.HangyanPushReceiver";

    /**
     * Shared by setup and every test; each test gets new ones, because startAndBind runs before
     * each.
     */
    private Application app;
    private PushServer server;
    private ServiceManager manager;
    private ServiceController<NetEasePushMessageService_V1> controller;
    private String domain;
    /**
     * Counts up across startCommand calls so that each start the service sees has a new id.
     */
    private int startId;

    @Before
    public void startAndBind() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The manager is pointed at whatever port this server reports.
        server = new PushServer(0);
        // Clearing the static singleton gives each test a fresh manager; without it the init of
        // one test would carry over into the next.
        Field single = ServiceManager.class.getDeclaredField("serviceManager");
        single.setAccessible(true);
        single.set(null, null);
        manager = ServiceManager.getInstance();
        // init needs the server's port, so it has to run after the server exists.
        manager.init("127.0.0.1", server.getPort(), app);
        manager.startService(app);
        // the OS creates the service, lists it as running, and serves its binder to bindService
        Intent start = await(() -> shadowOf(app).getNextStartedService());
        // Creates the service from the same intent the manager started, as the OS would.
        controller = Robolectric.buildService(NetEasePushMessageService_V1.class, start).create();
        ComponentName name = new ComponentName(app, NetEasePushMessageService_V1.class);
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = name;
        // Lists the service as running in the ActivityManager shadow, as the OS would for a live
        // service.
        shadowOf(app.getSystemService(ActivityManager.class)).setServices(Collections.singletonList(running));
        // Without this, bindService would not receive the service's binder.
        shadowOf(app).setComponentNameAndServiceForBindService(name, controller.get().onBind(start));
        // Only this start makes the service connect; the bind that follows waits on it.
        controller.startCommand(0, ++startId);
        // once connected the service broadcasts service_connect, on which the manager binds
        await(() -> shadowOf(app).getBoundServiceConnections().isEmpty() ? null : true);
        // Read after binding, so the domain matches the one the connection uses.
        domain = manager.getDomain();
    }

    @After
    public void stop() {
        // Destroys the service before the server closes, so no test leaves a live client behind.
        controller.destroy();
        server.close();
    }

    @Test
    public void registerAnswersReachTheHandler() throws Exception {
        List<Event> refused = new CopyOnWriteArrayList<>();
        // An empty product is refused; the handler still gets one event, and it reports failure.
        manager.register(app, domain, "", "1.0", tags(), refused::add);
        assertFalse(first(refused).isSuccess());
        List<Event> accepted = new CopyOnWriteArrayList<>();
        manager.register(app, domain, "product", "1.0", tags(), accepted::add);
        assertTrue(first(accepted).isSuccess());
        // a registered domain is answered 440 by the service itself
        List<Event> again = new CopyOnWriteArrayList<>();
        manager.register(app, domain, "product", "1.0", tags(), again::add);
        // The answer arrives as a JSON string with a numeric code field.
        assertEquals(440, new JSONObject(first(again).getMsg()).getInt("code"));
        // each handler hears only the answer to its own request
        assertEquals(1, refused.size());
        assertEquals(1, accepted.size());
    }

    @Test
    public void bindAccountAndCancelBindAreAnswered() throws Exception {
        List<Event> bound = new CopyOnWriteArrayList<>();
        // A fixed account "alice" with placeholder signature, nonce and expiry; bindAccount needs
        // no deliverStartedServices here, while cancelBind does below.
        manager.bindAccount(app, "alice", domain, "product", "1.0", "signature", "nonce",
                "expire", false, null, bound::add);
        assertTrue(first(bound).isSuccess());
        List<Event> cancelled = new CopyOnWriteArrayList<>();
        manager.cancelBind(app, domain, "alice", cancelled::add);
        // The cancelBind answer arrives only after the pending start intents reach the service.
        deliverStartedServices();
        Event event = first(cancelled);
        assertTrue(event.isSuccess());
        // The answer names the user it unbound under the Utils.USER key.
        assertEquals("alice", new JSONObject(event.getMsg()).getString(Utils.USER));
    }

    @Test
    public void pushedMessageGoesToTheRegisteredReceiver() throws Exception {
        List<Event> registered = new CopyOnWriteArrayList<>();
        manager.register(app, domain, "product", "1.0", tags(), registered::add);
        assertTrue(first(registered).isSuccess());
        // A broadcast on the registered domain; the returned id is checked against what the
        // receiver gets.
        String msgId = server.push(domain, MessageType.broadcast, null, 1,
                new JSONObject().put("alert", "hello").put("content", "{\"title\":\"hello\"}"));
        // Waits for the service's broadcast to the receiver named in the register tags.
        Intent sent = await(() -> {
            // copied without iterating, as the service's threads add to the list meanwhile
            for (Intent intent : shadowOf(app).getBroadcastIntents().toArray(new Intent[0])) {
                if (intent != null && intent.getComponent() != null
                        && RECEIVER.equals(intent.getComponent().getClassName())) {
                    return intent;
                }
            }
            return null;
        });
        assertEquals(app.getPackageName(), sent.getComponent().getPackageName());
        // The topic is the domain plus the message type, here "/broadcast".
        assertEquals(domain + "/broadcast", sent.getStringExtra("topic"));
        // The message extra is a JSON array; the pushed item is its first element.
        JSONObject message = new JSONArray(sent.getStringExtra("message")).getJSONObject(0);
        assertEquals(msgId, message.getString("msgId"));
        assertEquals("hello", message.getJSONObject("message").getString("alert"));
    }

    @Test
    public void ackMessageIsRecordedByTheServerOnce() throws Exception {
        // An ack carries a specify message JSON, here for id m1 and user alice.
        String first = specify("m1");
        manager.ackMessage(app, domain, first);
        // The ack only reaches the server once its start intent is handed to the service.
        deliverStartedServices();
        JSONObject ack = await(() -> server.getAcks().isEmpty() ? null : server.getAcks().get(0));
        assertEquals("alice", ack.getString(Utils.USER));
        assertEquals("m1", ack.getJSONArray(Utils.MSG_IDS).getString(0));
        // the same message acknowledged again is dropped as a duplicate
        manager.ackMessage(app, domain, first);
        // m2 is new, so it is sent; waiting for it makes sure the duplicate m1 had its chance to
        // arrive.
        manager.ackMessage(app, domain, specify("m2"));
        deliverStartedServices();
        await(() -> server.getAcks().size() > 1 ? true : null);
        // Two, not three: the second m1 ack never reached the server.
        assertEquals(2, server.getAcks().size());
        assertEquals("m2", server.getAcks().get(1).getJSONArray(Utils.MSG_IDS).getString(0));
    }

    @Test
    public void lostConnectionReconnects() throws Exception {
        // Setup left exactly one device connected.
        assertEquals(1, server.connectedDevices());
        server.dropConnections();
        // the reconnect alarm fires only once the lost client is gone, as it would in real time
        await(() -> controller.get().isClientNull() ? true : null);
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        await(() -> {
            // Fires only the alarm whose intent carries the reconnect extra; the start intent the
            // alarm sends is then delivered to the service.
            for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
                if (shadowOf(alarm.operation).getSavedIntent()
                        .hasExtra("com.netease.pomelo.reconnect_G7")) {
                    alarms.fireAlarm(alarm);
                    deliverStartedServices();
                }
            }
            // Keeps firing until the service reports a connection again.
            return controller.get().isConnected() ? true : null;
        });
        assertEquals(1, server.connectedDevices());
        // a later start, once connected again, keeps that connection
        Field client = NetEasePushMessageService_V1.class.getDeclaredField("client");
        client.setAccessible(true);
        Object connected = client.get(controller.get());
        // An explicit start, addressed by package, as another app's start would reach the service.
        app.startService(NetEasePushMessageService_V1.getIntent().setPackage(app.getPackageName()));
        deliverStartedServices();
        // The same object means the new start did not replace a live connection.
        assertSame(connected, client.get(controller.get()));
        assertTrue(controller.get().isConnected());
    }

    @Test
    public void startIntentOnAndroid15SetsTheServiceLogLevel() {
        // the release is "15": its major version is 15, so an ordinary start is not dropped
        controller.withIntent(NetEasePushMessageService_V1.getIntent().putExtra("logLevel", Log.DEBUG))
                .startCommand(0, ++startId);
        try {
            ShadowLog.clear();
            // Any call that logs shows that debug output is now on under the service's tag.
            controller.get().isConnected();
            assertFalse(ShadowLog.getLogsForTag(LogUtil.makeLogTag(NetEasePushMessageService_V1.class)).isEmpty());
        } finally {
            // Resets the static level so later tests do not inherit debug logging.
            LogUtil.setLevel(0);
        }
    }

    @Test
    public void specifyMessageBeforeAnyBindIsRefusedWithoutFailing() throws Exception {
        // A specify message for an account that was never bound; the service must stay connected
        // and throw nothing.
        controller.get().publishArrived(domain + "/specify", specify("m1").getBytes(), 1, false);
        assertTrue(controller.get().isConnected());
    }

    @Test
    public void sendMessageWhileDisconnectedIsAnswered530() throws Exception {
        server.dropConnections();
        // Waits until the service sees the connection as lost before sending.
        await(() -> controller.get().isConnected() ? null : true);
        // Calls the service through its AIDL binder, as a bound client would.
        IMessageService.Stub.asInterface(controller.get().onBind(null)).sendMessage("o1", domain, null);
        Intent answer = await(() -> {
            for (Intent intent : shadowOf(app).getBroadcastIntents().toArray(new Intent[0])) {
                // Answers go out on the domain's sys_G7 action.
                if ((domain + "/sys_G7").equals(intent.getAction())) {
                    return intent;
                }
            }
            return null;
        });
        // The code 530 answer is filed under the ordinaryack topic with the original message id.
        assertEquals(domain + "/ordinaryack", answer.getStringExtra("topic"));
        JSONObject message = new JSONObject(answer.getStringExtra("message"));
        assertEquals("o1", message.getString("msgId"));
        assertEquals(530, message.getInt("code"));
    }

    private static Map<String, String> tags() {
        // packageName and receiverClass tell the service where to send pushed messages.
        return Map.of("packageName", "com.youdao.u_course", "receiverClass", RECEIVER);
    }

    private static String specify(String msgId) throws Exception {
        // A one-element array; user alice matches the account the ack test expects on the server.
        return new JSONArray().put(new JSONObject().put("msgId", msgId).put("user", "alice")
                .put("timestamp", 1000).put("type", 2)).toString();
    }

    /** Hands each startService intent to the running service, as the OS does. */
    private void deliverStartedServices() {
        // Takes queued start intents until none are left, including ones queued while earlier ones
        // were handled.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            // Robolectric lists bound intents among started ones; ServiceManager binds explicitly
            if (intent.getComponent() == null) {
                controller.withIntent(intent).startCommand(0, ++startId);
            }
        }
    }

    private static Event first(List<Event> events) throws Exception {
        // Waits for the first event a handler gets, and fails after the await timeout if none
        // comes.
        return await(() -> events.isEmpty() ? null : events.get(0));
    }

    /** Polls (running the main looper) for up to 15 s until the value is not null. */
    private static <T> T await(Callable<T> value) throws Exception {
        // The 15 s deadline is checked only after a failed poll, so a value found late still
        // counts.
        long deadline = System.currentTimeMillis() + 15000;
        while (true) {
            // Runs main-thread work, such as broadcasts and service callbacks, before each check.
            shadowOf(Looper.getMainLooper()).idle();
            T result = value.call();
            if (result != null) {
                // Idles once more so work queued by what the value reflects runs before the test
                // goes on.
                shadowOf(Looper.getMainLooper()).idle();
                return result;
            }
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out");
            }
            // Sleeps 20 ms between polls so the service's own threads get time to work.
            Thread.sleep(20);
        }
    }
}
