/*
 * Shows a web page in a WebView and passes project identifiers reported by that page on to
 * KadaFlutterPlugin. onCreate starts a handler loop that asks the page to run
 * window.getProjectUrl() once a second. Project data arrives through the setFlutterProjectData
 * bridge, and its callback forwards a pair only when it differs from the last one seen. The
 * renderComplete bridge hides the loading overlay and reads the page height. onDestroy cancels the
 * loop before tearing the WebView down.
 */
package com.youdao.u_course.view.webview

import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.text.TextUtils
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.webkit.ValueCallback
import android.webkit.WebSettings
import android.webkit.WebView
import androidx.databinding.DataBindingUtil
import com.youdao.u_course.R
import com.youdao.u_course.databinding.ActivityKadaWebViewBinding
import com.youdao.u_course.plugin.KadaFlutterPlugin
import com.youdao.u_course.view.base.BaseActivity
import me.jessyan.autosize.internal.CancelAdapt
import org.json.JSONObject

class KadaWebViewActivity : BaseActivity(), CancelAdapt {

    /**
     * Holds the last forwarded projectMd5/thumbnailMd5 pair. It starts as null, so the first
     * complete report is always forwarded.
     */
    private var workMd5: String? = null
    private var imageMd5: String? = null

    /**
     * Only GET_URL_WHAT is handled. Each handling reschedules itself through getProjectUrl, which
     * forms the polling loop.
     */
    private val _handler: Handler = object : Handler() {
        override fun handleMessage(msg: Message) {
            when (msg.what) {
                GET_URL_WHAT -> {
                    getProjectUrl()
                }
                else -> {
                }
            }
        }
    }

    private var _dataBinding: ActivityKadaWebViewBinding? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        _dataBinding = DataBindingUtil.setContentView(this, R.layout.activity_kada_web_view)
        _dataBinding?.webView?.let {
            WebView.setWebContentsDebuggingEnabled(false)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
                it.settings?.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
            }
            it.webViewClient = KadaWebViewClient()
            it.webChromeClient = KadaWebViewChromeClient(this)
            it.settings?.javaScriptEnabled = true
            it.settings?.useWideViewPort = true
            it.settings?.loadWithOverviewMode = true
            it.settings?.domStorageEnabled = true
            // Page script can reach this callback under the name setFlutterProjectData.
            it.addJavascriptInterface(
                KadaJavascriptCallback(setFlutterProjectData),
                "setFlutterProjectData"
            )
            //渲染完成处理回调
            it.addJavascriptInterface(
                KadaJavascriptCallback(renderComplete),
                "renderComplete"
            )
            // The page loads only when a non-empty url extra is present. Without one, the WebView
            // stays blank but polling still runs.
            if (!TextUtils.isEmpty(intent.getStringExtra("url"))) {
                it.loadUrl(intent.getStringExtra("url")!!)
            }
        }
        // Being clickable lets the overlay take touches, so the page beneath cannot be used until
        // renderComplete hides it.
        _dataBinding?.loadingLayout?.isClickable = true
        _handler.sendEmptyMessageDelayed(GET_URL_WHAT, 1000L)
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // Back steps through web history first and falls through to the activity only when there
        // is no history left.
        if (keyCode == KeyEvent.KEYCODE_BACK && _dataBinding!!.webView.canGoBack()) {
            _dataBinding?.webView?.goBack()
            return true
        }
        return super.onKeyDown(keyCode, event)
    }

    // Polls the page for the project url once a second
    fun getProjectUrl() {
        // The result is discarded because no callback is given.
        _dataBinding?.webView?.evaluateJavascript("window.getProjectUrl()",null)
        _handler.sendEmptyMessageDelayed(GET_URL_WHAT, 1000L)
    }

    private val renderComplete: (String) -> Unit = {
        Log.d("KadaWebViewActivity", "renderComplete: $it")
        getWebViewInnerHeight(ValueCallback {
            Log.d("KadaWebViewActivity", "getWebViewInnerHeight: $it")
        })
    }

    /**
     * Both steps are posted rather than run in place, since bridge callbacks may arrive off the UI
     * thread, and views and evaluateJavascript must be used on it.
     */
    private fun getWebViewInnerHeight(resultCallback: ValueCallback<String>) {
        _handler.post {
            _dataBinding?.loadingLayout?.visibility = View.GONE
        }
        _dataBinding?.webView?.post(Runnable {
            _dataBinding?.webView?.evaluateJavascript("window.innerHeight", resultCallback)
        })
    }

    private val setFlutterProjectData: (String) -> Unit = {
        Log.d("KadaWebViewActivity", "setFlutterProjectData: $it")

        val json=JSONObject(it)
        if (json.has("projectMd5") && json.has("thumbnailMd5")) {

            // For example, with ("a","b") stored, a report of ("a","c") updates both fields and
            // sends the map. An identical report is ignored.
            if( workMd5 !=json.getString("projectMd5") ||
                imageMd5 !=json.getString("thumbnailMd5")){

                workMd5=json.getString("projectMd5")
                imageMd5=json.getString("thumbnailMd5")

                // This modifies the map from the "data" extra, adding the two values under workUrl
                // and imageUrl.
                var dataHolder:HashMap<String,String> = intent.getSerializableExtra("data") as HashMap<String, String>
                dataHolder["workUrl"]=workMd5!!
                dataHolder["imageUrl"]=imageMd5!!

                KadaFlutterPlugin.resultMD5(dataHolder)
            }
        }

    }

    override fun onDestroy() {
        super.onDestroy()
        // Removing pending messages ends the polling loop.
        _handler.removeMessages(GET_URL_WHAT)
        // Blanks the page before the WebView is destroyed.
        _dataBinding?.webView?.loadDataWithBaseURL(null, "", "text/html", "utf-8", null)
        _dataBinding?.webView?.webChromeClient = null
        _dataBinding?.webView?.removeAllViews()
        _dataBinding?.webView?.destroy()
    }

    fun back(view: View) {
        finish()
    }

    override fun getSizeInDp(): Float {
        return 360f
    }

    override fun isBaseOnWidth(): Boolean {
        return true
    }

    companion object {
        private const val GET_URL_WHAT = 12
    }
}
