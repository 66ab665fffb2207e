/* Plain stand-in of Xiaomi's push SDK (MiPush): there is no MIUI push service here, so
 * registerPush gives the app at once a registration id made from its package and app id (none
 * when the id or key is empty), and unregisterPush drops it. */
package com.xiaomi.mipush.sdk;

import android.content.Context;
import android.text.TextUtils;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class MiPushClient {
    private static String regId;

    public static void registerPush(Context context, String appId, String appKey) {
        if (TextUtils.isEmpty(appId) || TextUtils.isEmpty(appKey)) {
            regId = null;
            return;
        }
        String id = context.getPackageName() + ":" + appId;
        regId = UUID.nameUUIDFromBytes(id.getBytes(StandardCharsets.UTF_8)).toString();
    }

    public static void unregisterPush(Context context) {
        regId = null;
    }

    public static String getRegId(Context context) {
        return regId;
    }
}
