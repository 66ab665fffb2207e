/* Replacement of the maker's common-info library (not part of this project): the app's key-from
 * and the device and version facts sent with requests. init also sets up PreferenceUtil. */
package com.youdao.commoninfo;

import android.content.Context;
import android.net.Uri;
import android.os.Build;

import com.youdao.device.YDDevice;
import com.youdao.tools.PreferenceUtil;

public class Env {
    private static Env agent;

    private final Context context;
    private final String keyFrom;

    private Env(Context context, String keyFrom) {
        this.context = context;
        this.keyFrom = keyFrom;
    }

    public static void init(Context context, String keyFrom) {
        agent = new Env(context.getApplicationContext(), keyFrom);
        PreferenceUtil.init(context);
    }

    /** The facts given to the last init (null before). */
    public static Env agent() {
        return agent;
    }

    public String keyFrom() {
        return keyFrom;
    }

    public String imei() {
        return YDDevice.getIMEI(context);
    }

    /** The app's versionName. */
    public String version() {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
            return null;
        }
    }

    /** The common request parameters, as "&name=value" pairs to append to a URL's query. */
    public String getCommonInfo() {
        return "&imei=" + Uri.encode(imei()) + "&version=" + Uri.encode(version())
                + "&model=" + Uri.encode(Build.MODEL) + "&osVersion=" + Uri.encode(Build.VERSION.RELEASE);
    }
}
