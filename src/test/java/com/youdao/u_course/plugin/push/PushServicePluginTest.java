/*
 * Exercises "channel/push" end to end. Dart calls loginPushService, logout and unRegister, and the
 * native side asks for permissions, registers with the local AppServer over HTTP, fetches a
 * signature, and binds the user on the push service connected to the local PushServer. Pushed
 * messages come back as onReceiverMessage calls to Dart and as notifications. Robolectric does not
 * run services, so playOs acts as the OS: it idles the main looper, creates and binds
 * NetEasePushMessageService_V1 once, and hands each started intent to its onStartCommand. The work
 * runs on other threads and real sockets, so the tests poll with await, which calls playOs on
 * every round until the condition is non-null.
 */
package com.youdao.u_course.plugin.push;

import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.READ_PHONE_STATE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.netease.pushservice.core.MessageType;
import com.netease.pushservice.core.NetEasePushMessageService_V1;
import com.netease.pushservice.core.ServiceManager;
import com.netease.pushservice.utils.Utils;
import com.youdao.commoninfo.info.YDAccountInfoManager;
import com.youdao.device.YDDevice;
import com.youdao.ydpush.hangyan.HangYanPushHelper;
import com.youdao.ydpush.hangyan.PushSignature;
import com.youdao.u_course.plugin.DartSide;
import com.youdao.u_course.view.MainActivity;
import com.youdao.ydpush.pushcore.common.PushHttpConsts;
import com.youdao.ydpush.pushcore.common.YDLog;

import io.flutter.embedding.android.FlutterFragmentActivity;
import io.flutter.embedding.engine.dart.DartExecutor;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import appserver.AppServer;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;

import pushserver.PushServer;

/**
 * channel/push as Dart drives it, with the app started, the local push server and app server
 * running, and the test playing the OS for the push service it starts and binds.
 */
@RunWith(RobolectricTestRunner.class)
public class PushServicePluginTest {
    private static final String CHANNEL = "channel/push";
    private static final String DOMAIN = "push.example";
    /**
     * The action carried by the intents that ServiceManager starts; playOs hands on only intents
     * with this action.
     */
    private static final String SERVICE_ACTION = "netease.pomelo.push.dl.new.messageservice_V1";

    private Application app;
    private PushServer pushServer;
    private AppServer appServer;
    private FlutterFragmentActivity activity;
    /**
     * Created lazily by the first matching intent in playOs, so it stays null in tests that never
     * start the service.
     */
    private ServiceController<NetEasePushMessageService_V1> service;
    /**
     * Increases with every delivered start, so each onStartCommand gets a new start id within the
     * test.
     */
    private int startId;

    @Before
    public void start() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Port 0 lets the servers take free ports; getPort and getUrl report the ports they
        // actually got.
        pushServer = new PushServer(0);
        appServer = new AppServer(0);
        // Set before MainActivity is built, so that every registration and signature request goes
        // to the local app server.
        PushHttpConsts.setHost(appServer.getUrl());
        // process-wide singletons a real process makes once
        for (Field field : new Field[] {HangYanPushHelper.class.getDeclaredField("mPushManager"),
                ServiceManager.class.getDeclaredField("serviceManager"),
                PushSignature.class.getDeclaredField("instance")}) {
            // Clearing these static fields makes the next getInstance build new objects bound to
            // this test's app and servers, rather than reusing ones that still point at the
            // previous test's ports.
            field.setAccessible(true);
            field.set(null, null);
        }
        // the setting that points the push service at the local access point
        ServiceManager.getInstance().init("127.0.0.1", pushServer.getPort(), app);
        // The activity is built last, so that the plug-in it registers sees the reset singletons
        // and the local settings.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @After
    public void stop() {
        // The service exists only if playOs created it, so it is destroyed only in that case.
        if (service != null) {
            service.destroy();
        }
        // Closing both servers frees their ports and ends any connection the service still holds.
        pushServer.close();
        appServer.close();
    }

    @Test
    public void loginAsksForMissingPermissionsThenRegistersAndBindsTheUser() throws Exception {
        // Only READ_PHONE_STATE is granted, so the request lists just the two storage permissions,
        // in that order.
        shadowOf(app).grantPermissions(READ_PHONE_STATE);
        assertNull(call("loginPushService", account(true, "alice", "NTES_SESS=abc")));
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Arrays.asList(READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE),
                Arrays.asList(asked.requestedPermissions));
        // Even after the OS has been played, nothing reaches the app server until the permission
        // answer comes back.
        playOs();
        assertTrue(appServer.getRequests().isEmpty());
        // any answer, refusal included, starts the registration
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {-1, -1});
        await(() -> logged("bind account successfully"));
        List<String> requests = appServer.getRequests();
        // The first request registers the device by IMEI, and the second fetches the signature.
        assertEquals("/push/hangyan/register?imei=" + YDDevice.getIMEI(app) + "&keyfrom=ucourse", requests.get(0));
        assertTrue(requests.get(1).startsWith("/push/signature?keyfrom=ucourse&imei="));
        // Passing the request as the message shows the full query if the version check fails.
        assertTrue(requests.get(1), requests.get(1).contains("&version=1.0.0&"));
        assertTrue(logged("HangYan Push注册成功"));
        // The signature is stored under a key built from a fixed prefix, DOMAIN and the user id,
        // and only once the bind succeeded.
        assertNotNull(app.getSharedPreferences("NetEasePushService", Context.MODE_PRIVATE)
                .getString("com.netase.pomelo.signature_G7" + DOMAIN + ":alice", null));
    }

    @Test
    public void noBindWithoutSignedInAccountOrAcceptedSignature() throws Exception {
        grantAll();
        // Because every permission is granted, login asks for nothing, and a signed-out account
        // still registers the device.
        call("loginPushService", account(false, null, null));
        assertNull(shadowOf(activity).getLastRequestedPermission());
        await(() -> logged("HangYan Push注册成功"));
        // The sleep and one more round of the OS give background threads time to send any late
        // request, so the count of one (only the register request) also proves that no signature
        // was requested.
        Thread.sleep(500);
        playOs();
        assertEquals(1, appServer.getRequests().size());
        // signed in, but the app server refuses a signature to a caller without cookies
        call("loginPushService", account(true, "alice", null));
        // await returns the stored signature reply once it is written, and success false shows
        // that the server refused it.
        String stored = await(() -> app.getSharedPreferences("yd_push_hangyan", Context.MODE_PRIVATE)
                .getString("push_signature", null));
        assertFalse(new JSONObject(stored).getBoolean("success"));
        assertNull(app.getSharedPreferences("NetEasePushService", Context.MODE_PRIVATE)
                .getString("com.netase.pomelo.signature_G7" + DOMAIN + ":alice", null));
    }

    @Test
    public void unRegisterAndLogoutAnswerNullAndLogoutCancelsTheBind() throws Exception {
        grantAll();
        call("loginPushService", account(true, "alice", "NTES_SESS=abc"));
        await(() -> logged("bind account successfully"));
        // unRegister and logout both answer null, while an unknown method answers "notImplemented"
        // through the text form of call.
        assertNull(call("unRegister", null));
        assertNull(call("logout", null));
        assertEquals("notImplemented", call("other", null));
        // Logout also clears the shared login state, and the unbind log line confirms the service
        // dropped the binding.
        assertFalse(YDAccountInfoManager.getInstance().isLogin());
        await(() -> logged("unbind成功"));
    }

    @Test
    public void pushedMessageReachesDartAndIsShownAndPrivateOnesAreAcknowledged() throws Exception {
        grantAll();
        call("loginPushService", account(true, "alice", "NTES_SESS=abc"));
        await(() -> logged("bind account successfully"));
        // The message's "content" field is itself a JSON string that holds the title, text and url
        // used for the notification.
        String content = new JSONObject().put("title", "New lesson").put("content", "Lesson 7 is open")
                .put("url", "https://example.org/lesson").toString();
        // push returns the message id, which must come back in the server's acknowledgement.
        String msgId = pushServer.push(DOMAIN, MessageType.specify, "alice", 2,
                new JSONObject().put("alert", "New lesson").put("content", content));
        DartExecutor dart = activity.getFlutterEngine().getDartExecutor();
        await(() -> dart.callsToDart(CHANNEL).isEmpty() ? null : dart.callsToDart(CHANNEL).get(0));
        assertEquals("onReceiverMessage", dart.callsToDart(CHANNEL).get(0).method);
        Notification shown = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().get(0);
        assertEquals("New lesson", shadowOf(shown).getContentTitle());
        // The notification's content intent reopens MainActivity, flagged with FROM_PUSH and
        // carrying the url from the nested content.
        Intent open = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        assertTrue(open.getBooleanExtra(MainActivity.FROM_PUSH, false));
        assertEquals("https://example.org/lesson", open.getStringExtra(MainActivity.PUSH_URL));
        // The acknowledgement sent back to the push server lists the message id under
        // Utils.MSG_IDS.
        JSONObject ack = await(() -> pushServer.getAcks().isEmpty() ? null : pushServer.getAcks().get(0));
        assertEquals(msgId, ack.getJSONArray(Utils.MSG_IDS).getString(0));
    }

    @Test
    public void afterTheServerDropsTheConnectionPushesStillArriveWithoutANewLogin() throws Exception {
        grantAll();
        call("loginPushService", account(true, "alice", "NTES_SESS=abc"));
        await(() -> logged("bind account successfully"));
        // The request count is taken now, so the end of the test can show that reconnecting caused
        // no new registration or signature request.
        int requests = appServer.getRequests().size();
        // The list object is kept so that its replacement can be told apart by identity below.
        Object boundDomains = serviceField("availableDomains");
        pushServer.dropConnections();
        // the reconnect alarm fires once the lost client is gone, as it would in real time
        await(() -> serviceField("client") == null ? true : null);
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        await(() -> {
            // Only alarms whose intent carries the reconnect extra are fired. Each await round
            // fires them again until the condition holds.
            for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
                if (shadowOf(alarm.operation).getSavedIntent().hasExtra("com.netease.pomelo.reconnect_G7")) {
                    alarms.fireAlarm(alarm);
                }
            }
            // the service's reconnect2_ack branch takes, in a new list, the domains the server kept
            List<?> domains = (List<?>) serviceField("availableDomains");
            // The != check compares references, so it holds only for a newly built list that still
            // contains DOMAIN.
            return domains != null && domains != boundDomains && domains.contains(DOMAIN) ? true : null;
        });
        pushServer.push(DOMAIN, MessageType.specify, "alice", 2, lesson("After the reconnect"));
        DartExecutor dart = activity.getFlutterEngine().getDartExecutor();
        await(() -> dart.callsToDart(CHANNEL).isEmpty() ? null : true);
        assertEquals("onReceiverMessage", dart.callsToDart(CHANNEL).get(0).method);
        Notification shown = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().get(0);
        assertEquals("After the reconnect", shadowOf(shown).getContentTitle());
        // An unchanged count means that delivery resumed on the old binding without any new
        // app-server call.
        assertEquals(requests, appServer.getRequests().size());
    }

    @Test
    public void afterLogoutPrivateMessagesReachOnlyUsersStillBound() throws Exception {
        grantAll();
        call("loginPushService", account(true, "alice", "NTES_SESS=abc"));
        await(() -> logged("bind account successfully"));
        call("logout", null);
        await(() -> logged("unbind成功"));
        // Clearing the logs makes the next await wait for bob's bind, not match alice's earlier
        // log line.
        ShadowLog.clear();
        call("loginPushService", account(true, "bob", "NTES_SESS=def"));
        await(() -> logged("bind account successfully"));
        // pushed in this order on one connection, so alice's would arrive first
        pushServer.push(DOMAIN, MessageType.specify, "alice", 2, lesson("For alice"));
        pushServer.push(DOMAIN, MessageType.specify, "bob", 2, lesson("For bob"));
        DartExecutor dart = activity.getFlutterEngine().getDartExecutor();
        await(() -> dart.callsToDart(CHANNEL).isEmpty() ? null : true);
        // One more round of the OS after bob's call gives alice's earlier message the chance to
        // show up, so the count of one proves it was dropped.
        playOs();
        assertEquals(1, dart.callsToDart(CHANNEL).size());
        List<Notification> shown = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
        assertEquals(1, shown.size());
        assertEquals("For bob", shadowOf(shown.get(0)).getContentTitle());
    }

    @Test
    public void oppoDeviceReportsItsTokenAndLogoutReportsItAgain() throws Exception {
        // On an OPPO device the login reports a token to its own register path and creates the
        // "notify" notification channel.
        ShadowBuild.setManufacturer("OPPO");
        grantAll();
        call("loginPushService", account(true, "alice", "NTES_SESS=abc"));
        String report = await(() -> appServer.getRequests().isEmpty() ? null : appServer.getRequests().get(0));
        // The token has the shape of a 36-character UUID of hex digits and dashes.
        assertTrue(report, report.matches("/push/oppo/register\\?token=[-0-9a-f]{36}&imei="
                + YDDevice.getIMEI(app) + "&keyfrom=ucourse"));
        assertNotNull(app.getSystemService(NotificationManager.class).getNotificationChannel("notify"));
        call("logout", null);
        // Logout repeats the same report with "&logout=true" appended, as the second app-server
        // request.
        assertEquals(report + "&logout=true", await(() -> appServer.getRequests().size() < 2 ? null
                : appServer.getRequests().get(1)));
    }

    /**
     * Builds the account map Dart sends. When there is no cookie, the cookiesHeader key is left
     * out entirely rather than set to null.
     */
    private static Map<String, Object> account(boolean isLogin, String userId, String cookie) {
        Map<String, Object> map = new HashMap<>();
        map.put("isLogin", isLogin);
        map.put("userId", userId);
        if (cookie != null) {
            map.put("cookiesHeader", new HashMap<>(Collections.singletonMap("Cookie", cookie)));
        }
        return map;
    }

    /**
     * Same nesting as a real push: alert is the notification title, and content is a JSON string.
     */
    private static JSONObject lesson(String title) throws Exception {
        return new JSONObject().put("alert", title)
                .put("content", new JSONObject().put("title", title).put("content", "Lesson 7").toString());
    }

    /**
     * Reads a private field of the running service by reflection. It needs playOs to have created
     * the service first, or service.get fails.
     */
    private Object serviceField(String name) throws Exception {
        Field field = NetEasePushMessageService_V1.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(service.get());
    }

    private void grantAll() {
        shadowOf(app).grantPermissions(READ_PHONE_STATE, READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE);
    }

    /** Dart calls the method; returns what native answers with success. */
    private Object call(String method, Object arguments) {
        DartSide answer = DartSide.call(activity.getFlutterEngine(), CHANNEL, method, arguments);
        return !answer.answered ? "no answer" : answer.errorCode == null && !answer.notImplemented ? answer.value : answer.toString();
    }

    /**
     * Returns null instead of false, so that it can serve directly as an await condition.
     */
    private static Boolean logged(String text) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(YDLog.TAG)) {
            if (item.msg.equals(text)) {
                return true;
            }
        }
        return null;
    }

    /** Runs the main looper and, as the OS, creates, binds and hands started intents to the push service. */
    private void playOs() {
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            // Robolectric lists bound intents among started ones: ServiceManager binds with an
            // explicit intent and starts with a package-only one, so only the latter are handed on
            if (!SERVICE_ACTION.equals(intent.getAction()) || intent.getComponent() != null) {
                continue;
            }
            // The service is created only once. It is listed as running so that code querying
            // ActivityManager finds it, and its binder is registered so that bindService connects
            // to it.
            if (service == null) {
                service = Robolectric.buildService(NetEasePushMessageService_V1.class, intent).create();
                ComponentName name = new ComponentName(app, NetEasePushMessageService_V1.class);
                ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
                running.service = name;
                shadowOf(app.getSystemService(ActivityManager.class)).setServices(Collections.singletonList(running));
                shadowOf(app).setComponentNameAndServiceForBindService(name, service.get().onBind(intent));
            }
            // Every matching intent, including the first, is delivered as a start command with the
            // next start id.
            service.withIntent(intent).startCommand(0, ++startId);
        }
        // A second idle runs the callbacks that the service and the bind posted to the main
        // looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Plays the OS for up to 20 s until the value is not null. */
    private <T> T await(Callable<T> value) throws Exception {
        // The deadline is 20000 ms. The condition is checked after each round of the OS, so it
        // runs at least once, with a 20 ms pause between rounds, and the timeout fails the test
        // with an AssertionError.
        long deadline = System.currentTimeMillis() + 20000;
        while (true) {
            playOs();
            T result = value.call();
            if (result != null) {
                return result;
            }
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(20);
        }
    }
}
