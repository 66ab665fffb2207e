/*
 * Tells which vendor push service to use by matching the lowercased Build.MANUFACTURER against a
 * fixed set of names per vendor; the Context parameters play no part in the answer.
 */
package com.youdao.ydpush.pushcore.common;

import android.content.Context;
import android.os.Build;

import java.util.Locale;

/**
 * Which phone maker's push the device has, told by its manufacturer.
 */
public class RomUtils {

    public static boolean isMiuiRom() {
        return manufacturerIs("xiaomi");
    }

    public static boolean supportHuaweiPush() {
        return manufacturerIs("huawei|honor");
    }

    public static boolean supportVivoPush(Context context) {
        return manufacturerIs("vivo");
    }

    public static boolean supportOPPOPush(Context context) {
        return manufacturerIs("oppo|realme|oneplus");
    }

    private static boolean manufacturerIs(String names) {
        // matches needs the whole string to fit, so "huawei|honor" accepts exactly "huawei" or
        // "honor" and not "huawei-x". Locale.ROOT keeps the lowercasing the same on every device
        // locale, such as Turkish with its dotted and dotless i.
        return Build.MANUFACTURER != null && Build.MANUFACTURER.toLowerCase(Locale.ROOT).matches(names);
    }
}
