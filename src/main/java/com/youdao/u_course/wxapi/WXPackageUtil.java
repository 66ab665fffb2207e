/*
 * Answers WeChat capability questions with a package lookup and the API level reported by the SDK.
 */
package com.youdao.u_course.wxapi;

import android.content.Context;
import android.content.pm.PackageManager;

import com.tencent.mm.opensdk.constants.Build;

/**
 * Whether WeChat is on the device, and whether its version can share to Moments.
 */
public class WXPackageUtil {

    private static final String WECHAT_PACKAGE = "com.tencent.mm";

    public static boolean isWeChatAppInstalled(Context context) {
        try {
            // Flag 0 asks for basic package info only; a NameNotFoundException from the lookup is
            // how absence is detected.
            context.getPackageManager().getPackageInfo(WECHAT_PACKAGE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * The installed WeChat's open-SDK level (0 when it is absent) reaches the timeline level.
     */
    public static boolean isSupportShareMoments(Context context) {
        // Checks installation first, so the SDK level is queried only when the package exists.
        return isWeChatAppInstalled(context)
                && WXApiUtil.getWXApi().getWXAppSupportAPI() >= Build.TIMELINE_SUPPORTED_SDK_INT;
    }
}
