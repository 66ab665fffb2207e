// Replacement of the maker's QR scanner library, decoding through ZXing core.
package com.youdao.qrscan.utils;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * Replacement of the scanner library's set-up (com.youdao.qrscan, not served by a registry here):
 * records the screen's metrics, which size the capture view's viewfinder.
 */
public class ZXingLibrary {
    static DisplayMetrics displayMetrics;

    public static void initDisplayOpinion(Context context) {
        displayMetrics = context.getApplicationContext().getResources().getDisplayMetrics();
    }

    /** The recorded metrics, or the given context's where none were recorded. */
    public static DisplayMetrics displayMetrics(Context context) {
        return displayMetrics != null ? displayMetrics : context.getResources().getDisplayMetrics();
    }
}
