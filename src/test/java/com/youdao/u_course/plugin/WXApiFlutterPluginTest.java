/*
 * Tests the channel/wxutil plug-in's install check and its image sharing to WeChat. share encodes
 * an 8x8 PNG with ImageIO, sends it from Dart, and reads the request WeChatPeer received to check
 * its scene and image payload. The three-argument overload then replies through WeChatPeer and
 * expects the Dart call to be settled. The last test drives the plugin's static success and
 * failure callbacks directly to show that only the first reply reaches Dart.
 */
package com.youdao.u_course.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.youdao.u_course.wxapi.WeChatPeer;

import com.youdao.u_course.view.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;

import io.flutter.embedding.android.FlutterFragmentActivity;

@RunWith(RobolectricTestRunner.class)
public class WXApiFlutterPluginTest {
    private static final String CHANNEL = "channel/wxutil";
    private FlutterFragmentActivity host;

    @Before
    public void attachPlugin() {
        host = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void isWeChatAppInstalledFollowsThePackage() {
        // Answers false until WeChatPeer.install has run, and true after.
        assertEquals(false, DartSide.call(host.getFlutterEngine(), CHANNEL, "isWeChatAppInstalled", null).value);
        WeChatPeer.install();
        assertEquals(true, DartSide.call(host.getFlutterEngine(), CHANNEL, "isWeChatAppInstalled", null).value);
    }

    /** Dart shares a PNG; WeChat gets an image request for the scene. */
    private DartSide share(String method, int scene) throws Exception {
        WeChatPeer.install();
        BufferedImage image = new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        DartSide call = DartSide.call(host.getFlutterEngine(), CHANNEL, method, png.toByteArray());
        // The share stays pending until WeChat replies.
        assertFalse(call.answered);

        SendMessageToWX.Req req = new SendMessageToWX.Req(WeChatPeer.nextRequest());
        assertEquals(scene, req.scene);
        assertTrue(req.message.mediaObject instanceof WXImageObject);
        return call;
    }

    /** ... and answers with errCode. */
    private DartSide share(String method, int scene, int errCode) throws Exception {
        DartSide call = share(method, scene);
        SendMessageToWX.Resp resp = new SendMessageToWX.Resp();
        resp.errCode = errCode;
        WeChatPeer.answer(resp);
        // WeChatPeer's reply settles the pending Dart call; ERR_OK answers true and any error
        // answers false.
        assertTrue(call.answered);
        return call;
    }

    @Test
    public void friendShareGoesToTheSessionAndSuccessAnswersTrue() throws Exception {
        DartSide call = share("shareImage/friend", SendMessageToWX.Req.WXSceneSession, BaseResp.ErrCode.ERR_OK);
        assertEquals(true, call.value);
    }

    @Test
    public void momentsShareGoesToTheTimelineAndAnErrorAnswersFalse() throws Exception {
        DartSide call = share("shareImage/moments", SendMessageToWX.Req.WXSceneTimeline, BaseResp.ErrCode.ERR_SENT_FAILED);
        assertEquals(false, call.value);
    }

    @Test
    public void aSecondShareCallbackBeforeTheReplyRunsIsDropped() throws Exception {
        DartSide call = share("shareImage/friend", SendMessageToWX.Req.WXSceneSession);
        // WXEntryActivity's callback, twice before the main thread runs the posted reply
        WXApiFlutterPlugin.sendShareSuccess();
        WXApiFlutterPlugin.sendShareFailed();
        // Both callbacks are queued before the looper runs; only the first (success) answers, so
        // the value is true and the failure is dropped.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(true, call.value);
    }
}
