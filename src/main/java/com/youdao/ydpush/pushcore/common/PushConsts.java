/*
 * Global mutable statics: the key fields start as null and hold whatever is assigned, while the
 * two switches default to true for Huawei support and false for debug.
 */
package com.youdao.ydpush.pushcore.common;

/**
 * The push settings: the platforms' keys, which YDPushContext reads from the manifest meta-data,
 * and the switches the app may set before YDPush.init.
 */
public class PushConsts {

    /**
     * Read when a client registers, as XiaomiPushClient.register does, so they must be set before
     * then.
     */
    public static String MI_APP_ID;
    public static String MI_APP_KEY;
    public static String OPPO_APP_KEY;
    public static String OPPO_APP_SECRET;
    public static String VIVO_APP_KEY;
    public static String VIVO_APP_ID;
    public static String HANGYAN_PRODUCT_KEY;
    public static String HANGYAN_PRODUCT_TEST_KEY;
    public static String HANGYAN_DOMAIN;

    /** Huawei devices use HMS push when set. */
    public static boolean SUPPORT_HUAWEI = true;

    /** Debug mode: hangyan registers with the test product key at the test access point. */
    public static boolean PUSH_DEBUG = false;
}
