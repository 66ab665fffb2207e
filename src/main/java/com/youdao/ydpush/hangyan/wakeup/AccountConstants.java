/*
 * Mutable statics that stay null until assigned, so code that reads them before the push context
 * is set up sees null.
 */
package com.youdao.ydpush.hangyan.wakeup;

/**
 * The sync account of the hangyan wake-up, read by YDPushContext from the manifest meta-data.
 */
public class AccountConstants {

    public static String ACCOUNT_NAME;
    public static String ACCOUNT_TYPE;
    public static String CONTENT_AUTHORITY;
}
