package com.youdao.u_course.view.webview

import android.webkit.WebViewClient

/**
 * The WebViewClient the exercise screens and players extend. Set on a WebView, it keeps the links a
 * page opens loading in that WebView (WebViewClient does not override them) instead of a browser.
 */
open class KadaWebViewClient : WebViewClient()
