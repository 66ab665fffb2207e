/*
 * Shows an exercise page in a WebView and leaves the layout, address, extra setup, JS prompt
 * handling and exit decision to subclasses. onCreate sets the subclass layout first. initViews
 * then finds the view, applies fixed settings, installs both clients, calls configWebView and only
 * then loads the URL, so subclass setup always comes before the first load. A load error on the
 * main page goes to onWebViewReceivedError, which closes the screen by default. The back key walks
 * WebView history before asking onWillFinish, and onDestroy blanks and detaches the view before
 * destroying it.
 */
package com.youdao.u_course.view.webview

import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.view.KeyEvent
import android.webkit.JsPromptResult
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast
import com.youdao.u_course.R
import com.youdao.u_course.view.base.BaseActivity
import me.jessyan.autosize.internal.CancelAdapt

abstract class BaseExerciseWebViewActivity : BaseActivity() , CancelAdapt {
    /**
     * Assigned in initViews during onCreate and read again by onKeyDown and onDestroy; reading it
     * before onCreate throws UninitializedPropertyAccessException.
     */
    protected lateinit var webView: WebView
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must run before initViews, because findViewById looks up R.id.web_view in this layout.
        setContentView(getLayoutId())
        initViews()
    }

    private fun initViews() {
        webView = findViewById(R.id.web_view)
        WebView.setWebContentsDebuggingEnabled(false)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Stops HTTPS pages from pulling in HTTP resources; the setting exists only from
            // Lollipop on, hence the version check.
            webView.settings?.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
        }

        webView.webViewClient = createWebViewClient()
        webView.settings?.javaScriptEnabled = true
        webView.settings?.useWideViewPort = true
        webView.settings?.setSupportZoom(true)
        webView.settings?.javaScriptCanOpenWindowsAutomatically = true
        webView.settings?.setAppCacheEnabled(true)
        webView.settings?.loadWithOverviewMode = true
        webView.settings?.cacheMode = WebSettings.LOAD_DEFAULT
        webView.settings?.builtInZoomControls = true
        webView.settings?.defaultTextEncodingName = "utf-8"
        webView.settings?.textZoom = 100
        webView.settings?.pluginState = WebSettings.PluginState.ON
        webView.settings?.domStorageEnabled = true
        webView.webChromeClient = object: KadaWebViewChromeClient(this@BaseExerciseWebViewActivity) {
            // Give the subclass the first chance to consume JS prompt() calls
            override fun onJsPrompt(
                view: WebView?,
                url: String?,
                message: String?,
                defaultValue: String?,
                result: JsPromptResult?
            ): Boolean {
                if (this@BaseExerciseWebViewActivity.handleJsPromptEvent(message, result)) {
                    return true
                }
                // When the subclass returns false, the default chrome handling runs and the prompt
                // behaves as usual.
                return super.onJsPrompt(view, url, message, defaultValue, result)
            }
        }
        // Runs after all fixed settings, so a subclass can override any of them, and before
        // loadUrl, so its changes apply to the first page.
        configWebView(webView)

        val url = getUrl()
        // An empty address, such as a missing "url" extra in DefaultExerciseActivity, loads
        // nothing and leaves a blank view.
        if (!TextUtils.isEmpty(url)) {
            webView.loadUrl(url)
        }
    }

    /**
     * Open, so a subclass can supply its own client; a replacement that does not route errors the
     * same way never reaches onWebViewReceivedError.
     */
    open fun createWebViewClient(): WebViewClient {
        return object : KadaWebViewClient() {
            override fun onReceivedError(
                view: WebView?,
                request: WebResourceRequest?,
                error: WebResourceError?
            ) {
                super.onReceivedError(view, request, error)
                // WebResourceError.description is only available from M on.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    Log.e("WorkSetPlayerDialog", "WebView Exercise onReceivedError: ${error?.description}")
                }
                // Only a failed page, not one of its resources, counts as a failed load.
                if (request?.isForMainFrame == true) this@BaseExerciseWebViewActivity.onWebViewReceivedError(request, error)
            }
        }
    }

    /**
     * Default reaction is a short toast followed by finish; subclasses override this to handle a
     * failed page differently.
     */
    open fun onWebViewReceivedError(request: WebResourceRequest?, error: WebResourceError?) {
        Toast.makeText(this, "加载失败", Toast.LENGTH_SHORT).show()
        finish()
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // Back is always consumed: after two in-page navigations, the first two presses step back
        // through history and the third asks onWillFinish, where false keeps the screen open.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (webView.canGoBack()) {
                webView.goBack()
            } else {
                if (onWillFinish()) {
                    finish()
                }
            }
            return true
        }
        return super.onKeyDown(keyCode, event)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Clear content and detach clients before destroying the WebView
        webView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
        webView.clearHistory()
        webView.webChromeClient = null
        webView.webViewClient = null
        webView.removeAllViews()
        webView.destroy()
    }

    abstract fun getLayoutId(): Int

    abstract fun getUrl(): String

    abstract fun configWebView(webView: WebView)

    abstract fun handleJsPromptEvent(message: String?, result: JsPromptResult?): Boolean

    abstract fun onWillFinish(): Boolean
}
