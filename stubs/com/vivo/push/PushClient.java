/* Plain stand-in of vivo's push SDK: there is no vivo push service here, so turning push on
 * answers at once, 0 once initialize has run (with a registration id made from the app's
 * package), an error state before. */
package com.vivo.push;

import android.content.Context;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class PushClient {
    private static final int NOT_INITIALIZED = 101;
    private static PushClient instance;
    private final Context context;
    private boolean initialized;
    private String regId;

    private PushClient(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized PushClient getInstance(Context context) {
        if (instance == null) {
            instance = new PushClient(context);
        }
        return instance;
    }

    public void initialize() {
        initialized = true;
    }

    public void turnOnPush(IPushActionListener listener) {
        if (!initialized) {
            listener.onStateChanged(NOT_INITIALIZED);
            return;
        }
        String id = "vivo:" + context.getPackageName();
        regId = UUID.nameUUIDFromBytes(id.getBytes(StandardCharsets.UTF_8)).toString();
        listener.onStateChanged(0);
    }

    public void turnOffPush(IPushActionListener listener) {
        regId = null;
        listener.onStateChanged(initialized ? 0 : NOT_INITIALIZED);
    }

    public String getRegId() {
        return regId;
    }
}
