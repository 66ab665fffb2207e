/*
 * A full-screen, transparent dialog fragment that hosts a WebView, loads url, and then drives a
 * player script in the page. The page talks back through three JavaScript interfaces. htmlLoad
 * makes the dialog run script that loads md5 through window.fast and renders it. fastLoadSuccess
 * hides the loading layout. closePlayer dismisses the dialog. url and md5 must be set before the
 * dialog is shown, because onCreateView reads them once. An error on the main-frame load also
 * dismisses the dialog, and onDestroy tears down the WebView.
 */
package com.youdao.u_course.view.webview

import android.app.Dialog
import android.app.DialogFragment
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.view.ContextThemeWrapper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import androidx.annotation.RequiresApi
import androidx.databinding.DataBindingUtil
import com.youdao.u_course.R
import com.youdao.u_course.databinding.DialogKadaPlayerBinding

class KadaPlayerDialog : DialogFragment() {

    /**
     * Read only in onCreateView; when it is null or empty, nothing is loaded and only the layout
     * stays visible.
     */
    var url: String? = null
    /**
     * Interpolated into the load script inside single quotes; a null value becomes the text null
     * in that script.
     */
    var md5: String? = null

    private var binding: DialogKadaPlayerBinding? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Cloning the inflater with this theme wrapper makes the layout inflate under the
        // transparent dialog theme rather than the activity's theme.
        val contextThemeWrapper = ContextThemeWrapper(activity, R.style.Theme_Transparent_Dialog)
        val layoutInflaterAndroid = inflater.cloneInContext(contextThemeWrapper)
        binding = DataBindingUtil.inflate(layoutInflaterAndroid, R.layout.dialog_kada_player, container, false)

        binding?.webView?.apply {
            /**
             * 修改webview 背景
             */
            setBackgroundColor(Color.TRANSPARENT)
            background.alpha = 0


            WebView.setWebContentsDebuggingEnabled(false)

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // With this mode, an HTTPS page will not load HTTP subresources.
                settings?.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
            }

            // A failed page (not one of its resources) closes the whole dialog.
            webViewClient = object : KadaWebViewClient() {

                @RequiresApi(api = Build.VERSION_CODES.M)
                override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
                    super.onReceivedError(view, request, error)

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        Log.e(TAG, "kada player onReceivedError: ${error?.description}")
                    }
                    // kada player dialog error , close dialog
                    if (request?.isForMainFrame == true) this@KadaPlayerDialog.dismiss()
                }
            }
            // Requires the fragment to be attached to an activity, which holds while onCreateView
            // runs.
            webChromeClient = KadaWebViewChromeClient(this@KadaPlayerDialog.activity!!)
            settings?.apply {
                javaScriptEnabled = true
                useWideViewPort = true
                loadWithOverviewMode = true
                domStorageEnabled = true
            }
            setLayerType(View.LAYER_TYPE_HARDWARE, null)
            // htmlLoad and fastLoadSuccess post their view work to the view's queue, so it runs on
            // the UI thread whichever thread calls them.
            addJavascriptInterface(KadaJavascriptCallback(htmlLoad), "htmlLoad")
            addJavascriptInterface(KadaJavascriptCallback(fastLoadSuccess), "fastLoadSuccess")
            addJavascriptInterface(KadaJavascriptCallback(closePlayer), "closePlayer")
            if (!TextUtils.isEmpty(this@KadaPlayerDialog.url)) {
                loadUrl(this@KadaPlayerDialog.url)
            }
        }

        return binding?.root
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // The style has to be set before super.onCreateDialog builds the dialog, or the dialog is
        // created without it.
        this.setStyle(DialogFragment.STYLE_NO_FRAME, R.style.Theme_Transparent_Dialog)
        return super.onCreateDialog(savedInstanceState)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        // Must come before super.onActivityCreated, which sets the dialog's content view; window
        // features cannot be requested after that.
        this.dialog?.requestWindowFeature(Window.FEATURE_NO_TITLE)
        super.onActivityCreated(savedInstanceState)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            this.dialog?.window?.navigationBarColor = Color.TRANSPARENT
        }
        // 0xffffff has an alpha byte of 0, so this drawable is fully transparent white.
        this.dialog?.window?.setBackgroundDrawable(ColorDrawable(0xffffff))
        this.dialog?.window?.decorView?.systemUiVisibility =
            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
        // Reapplies the same immersive flags whenever the system bars change visibility, for
        // example after the user swipes them back in.
        this.dialog?.window?.decorView?.setOnSystemUiVisibilityChangeListener {
            this.dialog?.window?.decorView?.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
        }
        //dialog的位置及大小的设定
        this.dialog?.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        // Removes the decor view's default padding so the WebView reaches every edge of the
        // MATCH_PARENT window.
        this.dialog?.window?.decorView?.setPadding(0,0,0,0)
        // Only outside taps are disabled; the back key can still cancel the dialog.
        this.dialog?.setCanceledOnTouchOutside(false)
    }

    override fun onDestroy() {
        super.onDestroy()
        // The blank page and view removal come before destroy, because the WebView must not be
        // used after destroy.
        binding?.webView?.apply {
            //释放 webview 资源
            clearMatches()
            clearDisappearingChildren()
            clearFormData()
            loadUrl("about:blank")
            removeAllViews()
            freeMemory()
            destroy()
        }

    }


    /**
     * Called by the page through the htmlLoad interface; it loads the md5 resource, renders it,
     * and then calls the fastLoadSuccess interface if the page exposes it, which in turn hides the
     * loading layout.
     */
    private val htmlLoad: (String) -> Unit = {
        Log.d(TAG, "htmlLoad: $it ${binding?.webView?.measuredWidth} ${binding?.webView?.measuredHeight}")
        binding?.webView?.post {
            binding?.webView?.evaluateJavascript("""
            window.isExternalEditor = true;
            window.fast.load('${md5}').then(() => {
                console.log('加载完成');
                window.fast.render();
                //触发加载完成
                if(window.fastLoadSuccess){
                    window.fastLoadSuccess.postMessage('');
                }
            });""".trimIndent(), null)
        }
    }

    /**
     * Posting runs the visibility change on the UI thread of the loading layout.
     */
    private val fastLoadSuccess: (String) -> Unit = {
        binding?.loadingLayout?.post { binding?.loadingLayout?.visibility = View.GONE }
    }

    /**
     * Lets the page close the player through the closePlayer interface.
     */
    private val closePlayer: (String)  -> Unit = {
        this.dismiss()
    }

    companion object {
        /**
         * Used both as the log tag and as the fragment tag passed to show by KadaFlutterPlugin.
         */
        const val TAG = "KadaPlayerDialog"
    }

}
