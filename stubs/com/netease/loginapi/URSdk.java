package com.netease.loginapi;

import android.content.Context;

/**
 * Plain stand-in of the sign-in SDK (not served by a registry here): keeps the product and keys
 * that the app sets it up with.
 */
public class URSdk {
    private static Context sContext;
    private static String sProduct;
    private static String sServerPublicKey;
    private static String sClientPrivateKey;

    public static void createAPI(Context context, String product, String serverPublicKey, String clientPrivateKey) {
        sContext = context.getApplicationContext();
        sProduct = product;
        sServerPublicKey = serverPublicKey;
        sClientPrivateKey = clientPrivateKey;
    }
}
