// Plain stand-in of the sign-in SDK (a sign-in service, not rebuilt).
package com.netease.loginapi;

/**
 * Plain stand-in of the sign-in SDK's settings: the product id the app set it up with and the
 * token of the last sign-in (null before one).
 */
public class NEConfig {
    static String id;
    static String token;

    public static String getToken() {
        return token;
    }

    public static String getId() {
        return id;
    }
}
