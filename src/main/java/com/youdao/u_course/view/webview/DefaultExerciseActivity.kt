/*
 * Simplest concrete exercise screen: it loads the "url" intent extra, or nothing when the extra is
 * missing, adds no setup, leaves every JS prompt to the default handling and lets back close it
 * once history runs out.
 */
package com.youdao.u_course.view.webview

import android.webkit.JsPromptResult
import android.webkit.WebView
import com.youdao.u_course.R

class DefaultExerciseActivity : BaseExerciseWebViewActivity() {
    override fun getLayoutId(): Int {
        return R.layout.activity_default_web_view
    }

    override fun getUrl(): String {
        return intent.getStringExtra("url") ?: ""
    }

    override fun handleJsPromptEvent(message: String?, result: JsPromptResult?): Boolean {
        return false
    }

    override fun onWillFinish(): Boolean {
        return true
    }

    override fun configWebView(webView: WebView) {

    }
}
