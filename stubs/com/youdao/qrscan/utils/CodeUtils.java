// Replacement of the maker's QR scanner library, decoding through ZXing core.
package com.youdao.qrscan.utils;

import android.graphics.Bitmap;

/**
 * Replacement of the scanner library's code helpers (com.youdao.qrscan, not served by a registry
 * here): the callback a capture fragment reports each decoded frame to.
 */
public class CodeUtils {

    public interface AnalyzeCallback {
        /** A frame held a QR code: the frame and the code's text. */
        void onAnalyzeSuccess(Bitmap mBitmap, String result);

        /** A frame held no readable QR code. */
        void onAnalyzeFailed();
    }
}
