/*
 * Static getters for the sign-in SDK's product id and keys. Each returns a fixed string, so every
 * caller gets the same values.
 */
package com.youdao.u_course.utils;

/**
 * The sign-in SDK's product id and key pair. Their values lived in a native library that is not
 * part of this project, so these are placeholders, like MyApplication's Umeng app key.
 */
public class JNIUtils {

    public static String getURSdkProductFromJNI() {
        return "YOUR_URS_PRODUCT";
    }

    public static String getURSdkServerPubKeyFromJNI() {
        return "YOUR_URS_SERVER_PUBLIC_KEY";
    }

    public static String getURSdkClientPriKeyFromJNI() {
        return "YOUR_URS_CLIENT_PRIVATE_KEY";
    }
}
