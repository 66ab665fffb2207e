/*
 * Exercises the login channel's SMS, token and WeChat flows on MainActivity's Flutter engine. call
 * sends a method with DartSide.call, requires the answer to be there already, and returns the
 * reply map, whose "code" field carries the outcome. signIn chains sendSmsVerify and
 * checkSmsVCode, using the code that URSdk.smsInbox holds for the number. WeChat sign-in is
 * asynchronous: the request starts WXLoginCodeActivity and WeChatPeer supplies the auth response.
 * The test then hands that activity's result back to the host, and only after that is the Dart
 * call answered.
 */
package com.youdao.u_course.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.netease.loginapi.URSdk;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.youdao.u_course.R;
import com.youdao.u_course.utils.JNIUtils;
import com.youdao.u_course.view.LoadingInfoDialog;
import com.youdao.u_course.view.WXLoginCodeActivity;
import com.youdao.u_course.wxapi.WeChatPeer;

import com.youdao.u_course.view.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.HashMap;
import java.util.Map;

import io.flutter.embedding.android.FlutterFragmentActivity;

@RunWith(RobolectricTestRunner.class)
public class LoginFlutterPluginTest {
    private static final String CHANNEL = "channel/login_utils";
    /**
     * Eleven digits; malformedNumberAnswers100 drops the last digit to get a number the plugin
     * rejects.
     */
    private static final String MOBILE = "13800138000";
    private FlutterFragmentActivity host;

    @Before
    public void attachPlugin() {
        host = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * The answered check means every method used through this helper must reply before
     * DartSide.call returns; the unchecked cast assumes the reply is a map.
     */
    private Map<String, Object> call(String method, Object args) {
        DartSide call = DartSide.call(host.getFlutterEngine(), CHANNEL, method, args);
        assertTrue(method + " answered", call.answered);
        return (Map<String, Object>) call.value;
    }

    private Map<String, Object> checkCode(String code) {
        Map<String, Object> args = new HashMap<>();
        args.put("phone", MOBILE);
        args.put("code", code);
        return call("checkSmsVCode", args);
    }

    private Map<String, Object> signIn() {
        // A code of 0 confirms the send, so the inbox holds a code for the number before it is
        // checked.
        assertEquals(0, call("sendSmsVerify", MOBILE).get("code"));
        return checkCode(URSdk.smsInbox(MOBILE));
    }

    @Test
    public void sentSmsCodeSignsInWithTokenAndAppId() {
        Map<String, Object> answer = signIn();
        assertEquals(0, answer.get("code"));
        Map<String, Object> data = (Map<String, Object>) answer.get("data");
        assertFalse(((String) data.get("token")).isEmpty());
        assertEquals(JNIUtils.getURSdkProductFromJNI(), data.get("appId"));
    }

    @Test
    public void ursTokenAndAppIdAnswerTheSignInOrFailBeforeOne() {
        // With no sign-in yet the plugin answers code 1; after signIn it answers 0 with the same
        // data map that sign-in returned.
        assertEquals(1, call("getUrsTokenAndAppId", null).get("code"));
        Map<String, Object> signedIn = signIn();
        Map<String, Object> answer = call("getUrsTokenAndAppId", null);
        assertEquals(0, answer.get("code"));
        assertEquals(signedIn.get("data"), answer.get("data"));
    }

    @Test
    public void malformedNumberAnswers100() {
        // The ten-digit number answers 100, and nothing is delivered to its inbox.
        assertEquals(100, call("sendSmsVerify", "1380013800").get("code"));
        assertEquals(null, URSdk.smsInbox("1380013800"));
    }

    @Test
    public void rejectedCodesAnswerTheMappedCodes() {
        call("sendSmsVerify", MOBILE);
        String sent = URSdk.smsInbox(MOBILE);
        // Picks a six-digit code that is sure to differ from the one sent.
        String wrong = sent.equals("000000") ? "111111" : "000000";
        // The service refuses a wrong code (413: verify failed, 200), the fifth locks (415: 203).
        for (int i = 1; i < 5; i++) {
            assertEquals(200, checkCode(wrong).get("code"));
        }
        assertEquals(203, checkCode(wrong).get("code"));
        // Once locked, even the code that was sent answers 200.
        assertEquals(200, checkCode(sent).get("code"));
    }

    @Test
    public void weChatAbsentAnswers400() {
        // WeChatPeer.install has not run here, so the plugin answers 400 at once.
        assertEquals(400, call("getWeChatLoginData", null).get("code"));
    }

    /** Dart asks for a WeChat sign-in; WeChat gets the auth request and answers with resp. */
    private Map<String, Object> weChatSignIn(BaseResp resp) {
        WeChatPeer.install();
        DartSide call = DartSide.call(host.getFlutterEngine(), CHANNEL, "getWeChatLoginData", null);
        // The call stays pending until WeChat replies and the login screen's result reaches the
        // host.
        assertFalse(call.answered);
        ShadowActivity hostShadow = shadowOf(host);
        Intent started = hostShadow.getNextStartedActivity();
        assertEquals(WXLoginCodeActivity.class.getName(), started.getComponent().getClassName());
        ActivityController<WXLoginCodeActivity> screen =
                Robolectric.buildActivity(WXLoginCodeActivity.class, started).setup().windowFocusChanged(true);
        shadowOf(Looper.getMainLooper()).idle();
        LoadingInfoDialog loading = screen.get().findFragment(LoadingInfoDialog.class);
        assertTrue(loading.isShowing());
        assertEquals("正在获取", ((TextView) loading.getDialog().findViewById(R.id.message)).getText().toString());
        // The request WeChatPeer received is rebuilt as a SendAuth.Req so its scope can be
        // checked.
        assertEquals("snsapi_userinfo", new SendAuth.Req(WeChatPeer.nextRequest()).scope);

        WeChatPeer.answer(resp);
        assertTrue(screen.get().isFinishing());
        ShadowActivity screenShadow = shadowOf(screen.get());
        // Robolectric does not route activity results by itself, so the screen's result code and
        // intent are handed to the host here, followed by a looper idle.
        hostShadow.receiveResult(started, screenShadow.getResultCode(), screenShadow.getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(call.answered);
        return (Map<String, Object>) call.value;
    }

    private static SendAuth.Resp authResp(int errCode, String code) {
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.errCode = errCode;
        resp.code = code;
        return resp;
    }

    @Test
    public void weChatCodeReachesDart() {
        Map<String, Object> answer = weChatSignIn(authResp(BaseResp.ErrCode.ERR_OK, "wx-code-1"));
        assertEquals(0, answer.get("code"));
        assertEquals("wx-code-1", ((Map<String, Object>) answer.get("data")).get("code"));
    }

    @Test
    public void weChatCancelAndFailureReachDartAsFailed() {
        // A cancel and a denial both answer code 1; only isCancel tells them apart (true for
        // ERR_USER_CANCEL, false for ERR_AUTH_DENIED).
        Map<String, Object> cancel = weChatSignIn(authResp(BaseResp.ErrCode.ERR_USER_CANCEL, null));
        assertEquals(1, cancel.get("code"));
        assertEquals(true, ((Map<String, Object>) cancel.get("data")).get("isCancel"));

        Map<String, Object> denied = weChatSignIn(authResp(BaseResp.ErrCode.ERR_AUTH_DENIED, null));
        assertEquals(1, denied.get("code"));
        assertEquals(false, ((Map<String, Object>) denied.get("data")).get("isCancel"));
    }
}
