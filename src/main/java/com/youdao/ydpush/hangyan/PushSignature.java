/*
 * Caches the account-binding signature response in memory and in a private preferences file.
 * getInstance builds the single instance with the first context given and loads the saved JSON.
 * resetData parses a new response and persists the raw string only when parsing succeeds, and
 * isExpired lets callers skip binding with a failed or outdated signature.
 */
package com.youdao.ydpush.hangyan;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class PushSignature {
    private static final String PUSH_SIGNATURE = "push_signature";
    private static final String FILE_ONE_PUSH_HANGYAN = "yd_push_hangyan";

    /**
     * Context from the first getInstance call, kept for preference access.
     */
    private Context context;

    private boolean success;

    private String nonce;
    /**
     * Compared with System.currentTimeMillis() in isExpired and passed to binding as a string.
     */
    private long expire_time;
    private String signature;

    private int errorCode;
    private String msg;

    private volatile static PushSignature instance;

    private PushSignature(Context context) {
        this.context = context;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getNonce() {
        return nonce;
    }

    public String getSignature() {
        return signature;
    }

    public String getExpireTime() {
        return String.valueOf(expire_time);
    }

    public boolean isExpired() {
        // True when the last parse had success false, or when nothing was ever parsed, since
        // success defaults to false.
        return !success || expire_time < System.currentTimeMillis();
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getMsg() {
        return msg;
    }

    public static PushSignature getInstance(Context context) {
        if (instance == null) {
            synchronized (PushSignature.class) {
                if (instance == null) {
                    instance = new PushSignature(context);
                    // Loads inside the lock so no caller gets the instance before saved data is
                    // applied; with nothing saved, resetData(null) returns false and the fields
                    // keep their defaults.
                    instance.readData();
                }
            }
        }
        return instance;
    }

    boolean resetData(String json) {
        if (init(json)) {
            saveData(json);
            return true;
        }
        return false;
    }

    private boolean init(String json) {
        if (!TextUtils.isEmpty(json)) {
            try {
                JSONObject jsonObject = new JSONObject(json);
                // A failed response leaves nonce, signature and expire_time from any earlier
                // success in place, but isExpired still reports true because success is false.
                success = jsonObject.optBoolean("success");
                if (success) {
                    nonce = jsonObject.optString("nonce");
                    expire_time = jsonObject.optLong("expire_time");
                    signature = jsonObject.optString("signature");
                } else {
                    errorCode = jsonObject.optInt("errorCode");
                    msg = jsonObject.optString("msg");
                }
                // Any parseable object returns true, so failed responses are persisted too.
                return true;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    private void readData() {
        resetData(getSharedPreferences(context).getString(PUSH_SIGNATURE, null));
    }

    private void saveData(String json) {
        getSharedPreferences(context).edit().putString(PUSH_SIGNATURE, json).apply();
    }

    private static SharedPreferences getSharedPreferences(Context context) {
        return context.getSharedPreferences(FILE_ONE_PUSH_HANGYAN, Context.MODE_PRIVATE);
    }

}
