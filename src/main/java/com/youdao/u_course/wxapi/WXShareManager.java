/*
 * Holds at most one static share callback. Adding one replaces any earlier callback, removing
 * clears it, and WXEntryActivity reads it after a successful share.
 */
package com.youdao.u_course.wxapi;

public class WXShareManager {

    public interface onWXShareCallback {

        void onShareSuccess();
    }

    private static onWXShareCallback mCallback;

    public static void addWXShareCallback(onWXShareCallback callback) {
        mCallback = callback;
    }

    public static onWXShareCallback getWXShareCallback()
    {
        return mCallback;
    }

    public static void removeWXShareCallback() {
        mCallback = null;
    }
}
