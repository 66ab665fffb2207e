/*
 * Lets page JavaScript call postMessage, which forwards each string to the callback.
 */
package com.youdao.u_course.view.webview

import android.webkit.JavascriptInterface

class KadaJavascriptCallback(val callback: (msg: String) -> Unit) {
    @JavascriptInterface
    fun postMessage(message: String) {
        callback(message)
    }
}
