package com.youdao.ydpush.pushcore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.youdao.ydpush.oppo.OppoLoadActivity;
import com.youdao.ydpush.pushcore.base.RecordingPushReceiver;
import com.youdao.ydpush.pushcore.converter.YDPushMsg;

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
        String[][] cases = {{"Xiaomi", "xiaomi"}, {"HUAWEI", "huawei"}, {"vivo", "vivo"},
                {"OPPO", "oppo"}, {"realme", "oppo"}, {"Google", "hangyan"}};
        for (String[] c : cases) {
            ShadowBuild.setManufacturer(c[0]);
            YDPush.init(app);
            assertEquals(c[0], c[1], YDPushContext.getInstance().getPushPlatFormName());
        }
    }

    @Test
    public void oppoNotificationClickHandsItsStringExtrasToTheAppReceiver() {
        Application app = RuntimeEnvironment.getApplication();
        RecordingPushReceiver receiver = RecordingPushReceiver.register(app);
        Intent click = new Intent(app, OppoLoadActivity.class)
                .putExtra("url", "https://example.org/lesson").putExtra("badge", 3);
        OppoLoadActivity activity = Robolectric.buildActivity(OppoLoadActivity.class, click).create().get();
        assertTrue(activity.isFinishing());
        shadowOf(Looper.getMainLooper()).idle();
        YDPushMsg message = receiver.clicks.get(0);
        assertEquals("{\"url\":\"https:\\/\\/example.org\\/lesson\"}", message.getMsg());
        assertEquals(-1, message.getNotifyId());
    }
}
