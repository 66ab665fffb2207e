/*
 * Checks the push platform YDPush.init chooses from the device maker, that a vendor notification
 * click carrying a URL opens MainActivity with the push extras, that a click without one opens
 * nothing, and that the hangyan receiver skips a payload entry whose message is not an object
 * while rebroadcasting the rest.
 */
package com.youdao.ydpush.pushcore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.youdao.u_course.view.MainActivity;
import com.youdao.ydpush.hangyan.HangyanPushReceiver;
import com.youdao.ydpush.oppo.OppoLoadActivity;
import com.youdao.ydpush.pushcore.converter.YDConverter;
import com.youdao.ydpush.pushcore.converter.YDPushMsg;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

/** The push platform chosen for the device, and a vendor notification click handed to the app. */
@RunWith(RobolectricTestRunner.class)
public class YDPushTest {

    @Test
    public void platformIsChosenByTheDeviceMakerWithHangyanForTheRest() {
        Application app = RuntimeEnvironment.getApplication();
        // Pairs of maker string and expected platform name; two makers share oppo and an unlisted
        // maker falls through to hangyan.
        String[][] cases = {{"Xiaomi", "xiaomi"}, {"HUAWEI", "huawei"}, {"vivo", "vivo"},
                {"OPPO", "oppo"}, {"realme", "oppo"}, {"Google", "hangyan"}};
        for (String[] c : cases) {
            ShadowBuild.setManufacturer(c[0]);
            // init runs again for each maker, and the maker is the assertion message so a failing
            // case names itself.
            YDPush.init(app);
            assertEquals(c[0], c[1], YDPushContext.getInstance().getPushPlatFormName());
        }
    }

    @Test
    public void notificationClickWithAUrlOpensMainActivityAndOtherBodiesOpenNothing() {
        Application app = RuntimeEnvironment.getApplication();
        Intent click = new Intent(app, OppoLoadActivity.class)
                .putExtra("url", "https://example.org/lesson").putExtra("badge", 3);
        // Only create() is run; the activity is expected to finish inside it.
        OppoLoadActivity activity = Robolectric.buildActivity(OppoLoadActivity.class, click).create().get();
        assertTrue(activity.isFinishing());
        // Idles the main looper before reading the queue, so any start posted there has already
        // happened.
        shadowOf(Looper.getMainLooper()).idle();
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
        // These are the extras MainActivity reads to push the URL to Dart.
        assertTrue(opened.getBooleanExtra(MainActivity.FROM_PUSH, false));
        assertEquals("https://example.org/lesson", opened.getStringExtra(MainActivity.PUSH_URL));

        // A click with no URL is expected to start nothing.
        YDConverter.transmitNotificationClick(app, 7, "New lesson", "lesson 7", null, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void hangyanPayloadEntryWithoutAMessageObjectIsSkippedAndTheRestArrive() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Two entries of type 1: the first has a plain string as message, the second an object
        // with alert and content.
        String payload = new JSONArray().put(new JSONObject().put("type", 1).put("message", "plain"))
                .put(new JSONObject().put("type", 1).put("message",
                        new JSONObject().put("alert", "New lesson").put("content", "{\"title\":\"New lesson\"}")))
                .toString();
        new HangyanPushReceiver().onReceive(app, new Intent().setComponent(
                new ComponentName(app, HangyanPushReceiver.class)).putExtra("message", payload));
        List<Intent> sent = new ArrayList<>();
        // Other broadcasts are ignored; only ACTION_MESSAGE intents are counted.
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (YDConverter.ACTION_MESSAGE.equals(intent.getAction())) {
                sent.add(intent);
            }
        }
        assertEquals(1, sent.size());
        YDPushMsg message = (YDPushMsg) sent.get(0).getSerializableExtra(YDConverter.EXTRA_MESSAGE);
        // The delivered message is the second entry's content string, passed through unchanged.
        assertEquals("{\"title\":\"New lesson\"}", message.getMsg());
    }
}
