/*
 * Static getters that return the WeChat app id and secret as fixed strings, the same on every
 * call.
 */
package com.youdao.u_course.utils;

/**
 * The app's WeChat open-platform id and secret. The real values are not part of this project, so
 * these are placeholders, like MyApplication's Umeng app key.
 */
public class KeyRepository {

    public static String getWeChatAppId() {
        return "YOUR_WECHAT_APPID";
    }

    public static String getWeChatAppSecret() {
        return "YOUR_WECHAT_APPSECRET";
    }
}
