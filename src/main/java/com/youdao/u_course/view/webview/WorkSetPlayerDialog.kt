/*
 * Shows a full-screen, transparent dialog whose WebView loads `url` and lets the page drive native
 * actions. onCreateView configures the WebView, registers three JavaScript interface objects and
 * loads the page. Each onPageFinished injects the jsbridge.js asset through loadJsBridge. After
 * that, page calls arrive as prompts that flow through onJsPrompt, handleJsPromptEvent and
 * callNative to the closePlayer, replayPlayer and renderComplete lambdas. Those lambdas share
 * `binding`, `url`, `params` and `lastClickReplayDate`, and onDestroy tears the WebView down.
 */
package com.youdao.u_course.view.webview

import android.app.Dialog
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.util.Base64
import android.util.Log
import android.view.ContextThemeWrapper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.JsPromptResult
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.Toast
import androidx.databinding.DataBindingUtil
import androidx.fragment.app.DialogFragment
import androidx.webkit.WebViewCompat
import com.youdao.u_course.R
import com.youdao.u_course.databinding.DialogKadaPlayerBinding
import com.youdao.u_course.utils.LogHelper
import com.youdao.u_course.utils.ReportHelper
import java.io.InputStream
import org.json.JSONException
import org.json.JSONObject

class WorkSetPlayerDialog : DialogFragment() {

    /**
     * Null until onCreateView inflates the layout; every later use goes through ?. so calls made
     * before inflation do nothing.
     */
    internal var binding: DialogKadaPlayerBinding? = null

    /**
     * Read once in onCreateView, so it must be set before the view is created; a null or empty
     * value means no page is loaded. replayPlayer also adds it to the report.
     */
    var url: String? = null
    /**
     * Reported on every accepted replay; replayPlayer casts it to MutableMap<String, String> and
     * writes "url" into this same map object.
     */
    var params: Map<*, *>? = null
    /**
     * Only the value 4 changes behaviour: the loading overlay is hidden as soon as a page starts
     * instead of waiting for renderComplete.
     */
    var homeworkType = 0

    companion object {
        const val TAG = "WorkSetPlayerDialog"
        /**
         * Marks a prompt message as a bridge call; everything after this prefix is the Base64
         * payload.
         */
        private const val YIXIN_JSBRIDGE = "yixinjsbridge://dispatch/"
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // context!! requires the fragment to be attached when the view is created.
        val pkg = WebViewCompat.getCurrentWebViewPackage(context!!)
        LogHelper.d(TAG, "WorkSetPlayerDialog WebView version: ${pkg?.versionName}")

        // Cloning the inflater with this theme makes the layout inflate under the transparent
        // dialog theme, whatever the container's theme is.
        binding = DataBindingUtil.inflate(inflater.cloneInContext(ContextThemeWrapper(activity, R.style.Theme_Transparent_Dialog)),
            R.layout.dialog_kada_player,
            container,
            false)

        binding?.let { binding ->

            binding.webView?.run {
                setBackgroundColor(Color.TRANSPARENT)
                background.alpha = 0
                // This setting is static, so it turns remote debugging off for every WebView in
                // the process.
                WebView.setWebContentsDebuggingEnabled(false)

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    // Compatibility mode lets an https page load some http content.
                    settings.mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
                }

                webViewClient = object : KadaWebViewClient() {
                    override fun onReceivedError(
                        view: WebView?, request: WebResourceRequest?,
                        error: WebResourceError?
                    ) {
                        super.onReceivedError(view, request, error)
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            Log.e(
                                TAG,
                                "workSet player onReceivedError: ${error?.description}"
                            )
                        }
                        // Failures of subresources are only logged; only a main-frame failure
                        // reaches the toast and the dismiss.
                        if (request?.isForMainFrame != true) {
                            return
                        }
                        Toast.makeText(
                            this@WorkSetPlayerDialog.context, "加载失败", Toast.LENGTH_SHORT
                        ).show()

                        // A failed page (not one of its resources) shows a toast and closes the
                        // whole dialog.
                        dismiss()
                    }

                    override fun onPageFinished(view: WebView?, url: String?) {
                        super.onPageFinished(view, url)
                        // Runs after every finished page, so each navigation gets the bridge
                        // injected again.
                        loadJsBridge()
                    }

                    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                        super.onPageStarted(view, url, favicon)
                        // Posting defers the hide until after the current UI work; other homework
                        // types keep the overlay until the page calls renderComplete.
                        if (this@WorkSetPlayerDialog.homeworkType == 4) {
                            this@WorkSetPlayerDialog.binding?.loadingLayout?.post {
                                this@WorkSetPlayerDialog.binding?.loadingLayout?.visibility = View.GONE
                            }
                        }
                    }
                }

                webChromeClient = object : KadaWebViewChromeClient(activity!!) {
                    override fun onJsPrompt(
                        view: WebView?,
                        url: String?,
                        message: String?,
                        defaultValue: String?,
                        result: JsPromptResult?
                    ): Boolean {
                        // A bridge prompt is consumed here; any other prompt falls through to the
                        // parent client's default handling.
                        if (handleJsPromptEvent(
                                message,
                                result
                            )
                        ) {
                            return true
                        }
                        return super.onJsPrompt(view, url, message, defaultValue, result)
                    }
                }

                settings.javaScriptEnabled = true
                settings.useWideViewPort = true
                settings.loadWithOverviewMode = true
                // With caching off, every load of the page fetches it again.
                settings.cacheMode = WebSettings.LOAD_NO_CACHE
                settings.domStorageEnabled = true
                setLayerType(View.LAYER_TYPE_HARDWARE, null)
                // These names are registered before loadUrl, so they are present when the page
                // loads.
                addJavascriptPostMessageInterface(binding.webView)

                val pageUrl = this@WorkSetPlayerDialog.url
                if (!TextUtils.isEmpty(pageUrl)) {
                    LogHelper.d(TAG, "url=$pageUrl")
                    loadUrl(pageUrl)
                }
            }

        }
        return binding?.root
    }

    /**
     * Each name wraps the same lambda that callNative reaches, so the interface route and the
     * prompt route end in the same code.
     */
    private fun addJavascriptPostMessageInterface(webView: WebView) {
        webView.addJavascriptInterface(
            KadaJavascriptCallback(renderComplete),
            "renderComplete"
        )
        webView.addJavascriptInterface(KadaJavascriptCallback(closePlayer), "closePlayer")
        webView.addJavascriptInterface(
            KadaJavascriptCallback(replayPlayer),
            "replayPlayer"
        )
    }

    internal fun loadJsBridge() {
        try {

            // The asset is opened on each page finish; if it is missing, open throws and the catch
            // below only logs the error.
            val inputStream: InputStream? = context?.assets?.open("jsbridge.js")
            if (inputStream != null) {

                // The buffer is sized from available() and filled by a single read, then decoded
                // with the platform default charset.
                val buffer = ByteArray(inputStream.available())
                inputStream.use { it.read(buffer) }
                val jsBody = String(buffer)

                // The three evaluations are queued in this order: the flag is set before the
                // bridge script runs, and ready() is called only after that script has run.
                binding?.webView?.post {
                    binding?.webView?.evaluateJavascript("window.isExternalEditor=true;", null)
                    binding?.webView?.evaluateJavascript(jsBody, null)
                    binding?.webView?.evaluateJavascript(
                        "window.jsonRPC.ready();",

                        null
                    )
                }
            }
        } catch (e: Exception) {
            // On failure the page stays without the bridge, and its prompts then reach only the
            // default handling.
            Log.e("KaDaExerciseWebView", "loadJsBridge: " + e.message)
        }
    }


    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // setStyle must come before super.onCreateDialog, because that call builds the dialog from
        // the style set here.
        setStyle(STYLE_NO_FRAME, R.style.Theme_Transparent_Dialog)
        return super.onCreateDialog(savedInstanceState)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        // No title: STYLE_NO_FRAME has the DialogFragment request it before it adds the content,
        // which it does before this runs (a request here would throw).
        super.onActivityCreated(savedInstanceState)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            dialog?.window?.navigationBarColor = Color.TRANSPARENT
        }
        // Alpha 0 makes the window background fully transparent, so only the web content is
        // visible.
        dialog?.window?.setBackgroundDrawable(ColorDrawable(0x00ffffff))
        dialog?.window?.decorView?.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        // The system clears these flags when it shows the bars, and this listener puts the same
        // immersive flags back each time.
        dialog?.window?.decorView?.setOnSystemUiVisibilityChangeListener {
            dialog?.window?.decorView?.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                    View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        }
        // Set after the content is in place so the window fills the screen instead of wrapping the
        // content.
        dialog?.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        dialog?.window?.decorView?.setPadding(0, 0, 0, 0)
        // Only outside touches are blocked; this call leaves the back key's cancel behaviour as it
        // is.
        dialog?.setCanceledOnTouchOutside(false)
    }

    //region Server To Client
    private val closePlayer: (data: String) -> Unit = {
        dismiss()
    }

    /**
     * Bridge calls arrive as prompt messages: the prefix, then Base64 of a JSON-RPC 2.0 object
     * such as {"jsonrpc":"2.0","method":"closePlayer","id":1}. Returns true for every bridge
     * prompt, whose result it confirms, so onJsPrompt skips the default prompt.
     */
    internal fun handleJsPromptEvent(message: String?, result: JsPromptResult?): Boolean {
        // Messages without the prefix return false, so onJsPrompt passes them to the default
        // handler.
        if (message != null && message.startsWith(YIXIN_JSBRIDGE)) {
            val prefixLen = YIXIN_JSBRIDGE.length
            val callString: String = message.substring(prefixLen)
            val data = Base64.decode(callString, Base64.DEFAULT)
            val msg = String(data, charset("utf-8"))
            // Confirming the prompt returns control to the page's prompt call; invokeFinish then
            // tells the page that the invocation is done. Every path inside the try calls it.
            fun finish() {
                result?.confirm()
                binding?.webView?.post {
                    binding?.webView?.evaluateJavascript("window.jsonRPC.invokeFinish()", null)
                }
            }

            try {
                val js = JSONObject(msg)
                val jsonRpc = js.getString("jsonrpc")
                val methodName = js.getString("method")
                // Read as a string and empty when absent.
                val params = if (js.has("params")) js.getString("params") else ""
                // A different protocol version is acknowledged but not executed.
                if (!"2.0".equals(jsonRpc)) {
                    finish()
                    return true
                }
                // Example: payload {"jsonrpc":"2.0","method":"renderComplete"} has no id, so msgId
                // is -1; callNative then runs renderComplete and the overlay is hidden.
                val msgId = if (js.has("id")) js.getInt("id") else -1
                // The Boolean is ignored, so an unknown method is still finished and reported as
                // handled to onJsPrompt.
                callNative(msgId, methodName, params)

                finish()
                return true
            } catch (e: JSONException) {
                Log.e("KaDaExerciseWebView", e.message)
                finish()
                return true
            } catch (e: Throwable) {
                finish()
                throw e
            }
        }
        return false
    }
    //endregion


    private val replayPlayer: (data: String) -> Unit = {
        val currentTimeMillis = System.currentTimeMillis()
        if (currentTimeMillis - lastClickReplayDate > 500) {
            // Clicks at 1000 ms and 1300 ms report once; a third click at 1600 ms reports again,
            // because 1600 − 1000 = 600 > 500.
            lastClickReplayDate = currentTimeMillis
            //点击再次播放按钮的点位
            val mutableMap = params as MutableMap<String, String>
            // This writes into the caller's map, so a later replay overwrites the same "url"
            // entry.
            mutableMap["url"] = url!!
            ReportHelper.report("Works_Again_Click", mutableMap)
        }
    }

    //埋点时间
    var lastClickReplayDate: Long = 0


    /**
     * Hides the loading overlay, posted so it runs on the overlay's UI thread.
     */
    private val renderComplete: (data: String) -> Unit = {
        binding?.loadingLayout?.post {
            binding?.loadingLayout?.visibility =
                View.GONE
        }
    }


    /**
     * Only these three method names count as handled; any other name returns false.
     */
    private fun callNative(msgId: Int, methodName: String, params: String): Boolean {
        when (methodName) {
            "closePlayer" -> {
                // Each lambda ignores its data argument, so an empty string is enough.
                closePlayer("")
                return true
            }
            "replayPlayer" -> {
                replayPlayer("")
                return true
            }
            "renderComplete" -> {
                renderComplete("")
                return true
            }
            else -> return false
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // The WebView is cleared and pointed at about:blank before destroy(); `binding` still
        // holds the destroyed view afterwards.
        binding?.webView?.clearMatches()
        binding?.webView?.clearDisappearingChildren()
        binding?.webView?.clearFormData()
        binding?.webView?.loadUrl("about:blank")
        binding?.webView?.removeAllViews()
        binding?.webView?.freeMemory()
        binding?.webView?.destroy()
    }
}
