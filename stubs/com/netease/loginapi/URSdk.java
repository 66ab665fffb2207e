// Plain stand-in of the sign-in SDK (a sign-in service, not rebuilt).
package com.netease.loginapi;

import android.content.Context;

import com.netease.loginapi.expose.URSAPI;
import com.netease.loginapi.expose.URSAPICallback;
import com.netease.loginapi.expose.vo.LoginOptions;
import com.netease.loginapi.expose.vo.URSAccount;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Pattern;

/**
 * Plain stand-in of the sign-in SDK (not served by a registry here): keeps the product that the
 * app sets it up with, and signs in by SMS code with no server. A code is "sent" to a
 * well-formed mobile number (kept where smsInbox reads it, as the phone would receive it), and
 * only that code signs the number in, giving a fresh token; answers go to the attached callback.
 */
public class URSdk {
    /** Error codes as the sign-in service gives them (the app maps them for Dart). */
    private static final int ERR_ILLEGAL_MOBILE = 401;
    private static final int ERR_WRONG_CODE = 413;
    private static final int ERR_RETRY_TOMORROW = 415;
    private static final int ERR_NO_TOKEN = 420;
    /** Wrong codes for one sent code after which that code no longer signs in. */
    private static final int MAX_WRONG_CODES = 5;
    private static final int ERR_TYPE_SERVER = 1;
    private static final Pattern MOBILE = Pattern.compile("1[3-9]\\d{9}");
    private static final SecureRandom RANDOM = new SecureRandom();

    private static final Map<String, String> sSentCodes = new HashMap<>();
    private static final Map<String, Integer> sWrongCodes = new HashMap<>();

    private final URSAPICallback callback;

    private URSdk(URSAPICallback callback) {
        this.callback = callback;
    }

    public static void createAPI(Context context, String product, String serverPublicKey, String clientPrivateKey) {
        // Nothing outlives the process here: a start holds no sign-in and no sent code.
        NEConfig.id = product;
        NEConfig.token = null;
        sSentCodes.clear();
        sWrongCodes.clear();
    }

    /** The calls made on the returned object answer to this callback. */
    public static URSdk attach(URSAPICallback callback) {
        return new URSdk(callback);
    }

    /** The last code sent to the mobile number, or null: what its phone received. */
    public static String smsInbox(String mobile) {
        return sSentCodes.get(mobile);
    }

    public void aquireSmsCode(int smsType, String mobile) {
        if (mobile == null || !MOBILE.matcher(mobile).matches()) {
            callback.onError(URSAPI.AQUIRE_SMS_CODE, ERR_TYPE_SERVER, ERR_ILLEGAL_MOBILE, "illegal mobile: " + mobile, null);
            return;
        }
        sSentCodes.put(mobile, String.format("%06d", RANDOM.nextInt(1000000)));
        sWrongCodes.remove(mobile);
        callback.onSuccess(URSAPI.AQUIRE_SMS_CODE, null, null);
    }

    public void vertifySmsCode(String mobile, String code, LoginOptions options) {
        String sent = sSentCodes.get(mobile);
        if (sent != null && sent.equals(code)) {
            sSentCodes.remove(mobile);
            sWrongCodes.remove(mobile);
            NEConfig.token = UUID.randomUUID().toString().replace("-", "");
            callback.onSuccess(URSAPI.VERTIFY_SMS_CODE, new URSAccount(NEConfig.token), null);
            return;
        }
        int error = ERR_WRONG_CODE;
        if (sent != null) {
            int wrong = sWrongCodes.getOrDefault(mobile, 0) + 1;
            sWrongCodes.put(mobile, wrong);
            if (wrong >= MAX_WRONG_CODES) {
                // The sent code is spent: the number has to ask for a new one.
                sSentCodes.remove(mobile);
                error = ERR_RETRY_TOMORROW;
            }
        }
        callback.onError(URSAPI.VERTIFY_SMS_CODE, ERR_TYPE_SERVER, error, "sms code rejected for " + mobile, null);
    }

    /** Succeeds while the app holds a token from a sign-in. */
    public void requestCheckToken() {
        String token = NEConfig.getToken();
        if (token == null) {
            callback.onError(URSAPI.CHECK_TOKEN, ERR_TYPE_SERVER, ERR_NO_TOKEN, "not signed in", null);
        } else {
            callback.onSuccess(URSAPI.CHECK_TOKEN, token, null);
        }
    }
}
