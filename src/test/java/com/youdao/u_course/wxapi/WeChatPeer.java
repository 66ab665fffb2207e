/*
 * Acts as the WeChat side of the SDK's exchange for tests. install must run before code that
 * checks whether WeChat is present, nextRequest consumes the application's started-activity queue,
 * and answer serializes a BaseResp, delivers it through MMessageActV2 and runs the WXEntryActivity
 * that receives it. Answers are handled synchronously; the main looper is idled before answer
 * returns.
 */
package com.youdao.u_course.wxapi;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Looper;

import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.modelbase.BaseResp;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Plays WeChat, which is another program: installs it in the OS, reads the requests the SDK sends
 * it, and answers the way WeChat does, through the SDK's own channel to the app's WXEntryActivity.
 */
public final class WeChatPeer {
    public static final String PACKAGE = "com.tencent.mm";

    public static void install() {
        PackageInfo info = new PackageInfo();
        info.packageName = PACKAGE;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    /** The extras of the next request that reached WeChat. */
    public static Bundle nextRequest() {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // Fails if the next started activity was not addressed to the WeChat package.
        assertEquals(PACKAGE, intent.getComponent().getPackageName());
        return intent.getExtras();
    }

    /** WeChat answers: the app's WXEntryActivity is started with the response, then finishes. */
    public static void answer(BaseResp resp) {
        Application app = RuntimeEnvironment.getApplication();
        Bundle bundle = new Bundle();
        resp.toBundle(bundle);
        bundle.putString("wx_token_key", "com.tencent.mm.openapi.token");
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.targetPkgName = app.getPackageName();
        // The content carries the app id from WXApiManager.WXEntry, and targetPkgName routes the
        // message to this app.
        args.content = "weixin://sendresp?appid=" + WXApiManager.WXEntry.APP_ID;
        args.bundle = bundle;
        MMessageActV2.send(app, args);
        // MMessageActV2.send starts an activity; that intent is read from the queue, checked to
        // target WXEntryActivity, and then built so its handler runs.
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(WXEntryActivity.class.getName(), intent.getComponent().getClassName());
        Robolectric.buildActivity(WXEntryActivity.class, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
