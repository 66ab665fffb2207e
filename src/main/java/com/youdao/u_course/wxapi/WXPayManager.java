/*
 * Keeps a static boolean flag that starts false, with a plain getter and setter.
 */
package com.youdao.u_course.wxapi;

public class WXPayManager {

    private static boolean mWXPaySuc = false;

    public static boolean isWXPaySuc() {
        return mWXPaySuc;
    }

    public static void setWXPaySuc(boolean WXPaySuc) {
        mWXPaySuc = WXPaySuc;
    }
}
