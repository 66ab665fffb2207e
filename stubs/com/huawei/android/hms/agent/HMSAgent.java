/* Plain stand-in of Huawei's HMS agent (HMS push): there are no Huawei mobile services here, so
 * connect and getToken answer at once: 0 and a token made from the app's package once init has
 * run, an error code before. */
package com.huawei.android.hms.agent;

import android.app.Activity;
import android.app.Application;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class HMSAgent {
    private static final int NOT_INITIALIZED = -1000;
    private static Application application;

    public interface ConnectHandler {
        void onConnect(int code);
    }

    public interface TokenHandler {
        void onResult(int code, String token);
    }

    public static boolean init(Application app) {
        application = app;
        return true;
    }

    public static void connect(Activity activity, ConnectHandler handler) {
        handler.onConnect(application == null ? NOT_INITIALIZED : 0);
    }

    public static void getToken(TokenHandler handler) {
        if (application == null) {
            handler.onResult(NOT_INITIALIZED, null);
            return;
        }
        String id = "hms:" + application.getPackageName();
        handler.onResult(0, UUID.nameUUIDFromBytes(id.getBytes(StandardCharsets.UTF_8)).toString());
    }

    /**
     * Does nothing here, where the agent asks HMS to delete the token.
     */
    public static void deleteToken(String token) {
    }
}
