/* Plain stand-in of OPPO's (Heytap) push SDK: there is no vendor push service here, so register
 * answers at once, with a registration id made from the app's package and key, or an error code
 * when the SDK was not initialised or the key or secret is empty. */
package com.heytap.msp.push;

import android.content.Context;
import android.text.TextUtils;

import com.heytap.msp.push.callback.ICallBackResultService;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class HeytapPushManager {
    private static Context context;
    private static ICallBackResultService callback;

    /**
     * The debug flag is ignored here; the SDK uses it to turn on its logging.
     */
    public static void init(Context context, boolean debug) {
        HeytapPushManager.context = context.getApplicationContext();
    }

    public static void register(Context context, String appKey, String appSecret, ICallBackResultService callback) {
        HeytapPushManager.callback = callback;
        if (HeytapPushManager.context == null || TextUtils.isEmpty(appKey) || TextUtils.isEmpty(appSecret)) {
            callback.onRegister(-1, null);
            return;
        }
        String id = context.getPackageName() + ":" + appKey;
        // The answer comes before register returns, on the caller's thread.
        callback.onRegister(0, UUID.nameUUIDFromBytes(id.getBytes(StandardCharsets.UTF_8)).toString());
    }

    public static void unRegister() {
        if (callback != null) {
            callback.onUnRegister(0);
        }
    }
}
