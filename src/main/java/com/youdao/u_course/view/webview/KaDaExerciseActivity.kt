/*
 * Hosts a web exercise page in a WebView and bridges it to native camera, album and permission
 * features, and to project-save reporting. The page calls two JavaScript interfaces:
 * renderComplete injects a bridge script and starts a 5 s polling loop through handler that calls
 * window.getProjectUrl, and setFlutterProjectData receives the answers and forwards changed md5
 * values to WebViewFlutterPlugin. Bridge requests arrive as base64 JSON-RPC prompt messages, are
 * dispatched by callNative, and are answered through callJs with 1 for success and 0 for refusal.
 * Photos from the camera or the album are encoded off the main thread and handed back to the page
 * through window.jsbHandler. On leaving, onWillFinish requests the project once more and sets
 * willExit so that the next reply closes the screen, and onDestroy reports duration and
 * completion.
 */
package com.youdao.u_course.view.webview

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.util.Base64
import android.util.Log
import android.view.View
import android.webkit.JsPromptResult
import android.webkit.ValueCallback
import android.webkit.WebView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.camera.view.PreviewView
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import com.youdao.u_course.R
import com.youdao.u_course.plugin.WebViewFlutterPlugin
import com.youdao.u_course.utils.KadaTakePhotoUtils
import com.youdao.u_course.utils.LogHelper
import com.youdao.u_course.utils.ReportHelper

import java.io.ByteArrayOutputStream

import kotlin.math.max

import org.json.JSONException
import org.json.JSONObject

/**
 * Shared state: workMd5 and imageMd5 keep the last pair the page reported, time holds the
 * render-complete moment, and the two pending ids hold bridge requests that wait on a permission
 * dialog.
 */
class KaDaExerciseActivity : BaseExerciseWebViewActivity() {

    // call from web page
    private val setFlutterProjectData = fun(message: String) {
        Log.d(TAG, "setFlutterProjectData: $message")
        val json = JSONObject(message)
        if (json.has("projectMd5") && (json.has("thumbnailMd5"))) {
            // A pair is forwarded only when either md5 differs from the last one, so repeated
            // polling replies with the same pair send nothing; a message missing either key is
            // ignored.
            if (workMd5 != json.getString("projectMd5") || imageMd5 != json.getString("thumbnailMd5")) {
                workMd5 = json.getString("projectMd5")
                imageMd5 = json.getString("thumbnailMd5")
                // The map handed to the plugin is the "data" extra with workUrl and imageUrl set
                // to the md5 values, not to URLs.
                val map = intent.getSerializableExtra("data") as HashMap<String, String>
                map["workUrl"] = workMd5!!
                map["imageUrl"] = imageMd5!!
                WebViewFlutterPlugin.resultMD5(map)
            }
        }

        // Once onWillFinish has set willExit, the reply to its final getProjectUrl closes the
        // screen, whether or not the md5 pair changed.
        if (willExit) {
            finish()
        }
    }
    /**
     * Stays the string "null" unless getReportDataMap sees a new work md5.
     */
    private var completion = "null"

    @Suppress("PLUGIN_WARNING")
    private var handler: Handler = object : Handler() {
        override fun handleMessage(msg: Message) {
            when (msg.what) {
                GET_URL_WHAT -> {
                    // 定时
                    getProjectUrl()
                }
            }
        }
    }

    // called from web page
    private val renderComplete = fun(message: String) {
        // Starts the 5 s polling chain and records the start time used for the quit report's
        // duration.
        handler.sendEmptyMessageDelayed(GET_URL_WHAT, 5000)
        time = System.currentTimeMillis()
        LogHelper.d(TAG, "renderComplete: $message")
        // The height is only logged; the useful effect is hiding the loading view and cancelling
        // its fallback.
        getWebViewInnerHeight { heightParam -> LogHelper.d(TAG, "getWebViewInnerHeight: $heightParam") }
        loadJsBridge()
    }

    private var workMd5: String? = null
    private var imageMd5: String? = null

    override fun getLayoutId(): Int = R.layout.activity_kada_web_view

    override fun getSizeInDp() = 360f

    override fun isBaseOnWidth() = true

    private lateinit var loadingProgressBar: ProgressBar
    private lateinit var loadingTextView: TextView
    lateinit var loadingLayout: View
    lateinit var cameraPreview: PreviewView

    /**
     * Milliseconds timestamp from renderComplete, later replaced in onDestroy by elapsed whole
     * seconds.
     */
    private var time: Long = 0L

    private var willExit = false

    override fun onCreate(savedInstanceState: Bundle?) {
        willExit = false
        super.onCreate(savedInstanceState)
        initView()
        // Fallback that hides the loading overlay after 15 s if the page never reports render
        // complete; getWebViewInnerHeight cancels it.
        handler.postDelayed(hideLoadingViewDelayed, 15000)
    }

    private fun initView() {
        loadingLayout = findViewById(R.id.loading_layout)
        cameraPreview = findViewById(R.id.camera_preview)
        loadingProgressBar = findViewById(R.id.loading_progress_bar)
        loadingTextView = findViewById(R.id.loading_text)
    }

    override fun configWebView(webView: WebView) {
        // The second argument is the global name under which the page sees each wrapped lambda.
        webView.addJavascriptInterface(KadaJavascriptCallback(setFlutterProjectData), "setFlutterProjectData")
        webView.addJavascriptInterface(KadaJavascriptCallback(renderComplete), "renderComplete")
    }

    private var hideLoadingViewDelayed = Runnable {
        loadingLayout.post { loadingLayout.visibility = View.GONE }
    }

    /**
     * Hides the loading view and asks the page for its inner height.
     */
    private fun getWebViewInnerHeight(resultCallback: ValueCallback<String>) {
        // Cancels the 15 s fallback so it cannot hide the overlay later, for instance after
        // onWillFinish has shown it again as the saving screen.
        handler.removeCallbacks(hideLoadingViewDelayed)
        handler.post { loadingLayout.visibility = View.GONE }

        webView.post {
            webView.evaluateJavascript("window.innerHeight", resultCallback)
        }
    }

    private fun loadJsBridge() {
        try {
            val inputStream = assets.open("jsbridge.js")
            // The buffer is sized from available() and filled by one read; the bytes are decoded
            // as text with the platform default charset.
            val arrayByte = ByteArray(inputStream.available())
            inputStream.use { it.read(arrayByte) }
            val js = String(arrayByte)

            webView.post {
                webView.evaluateJavascript(js, null)
                // ready() is evaluated in the same posted block right after the script, so
                // window.jsonRPC exists when it is called. A missing asset is only logged.
                webView.evaluateJavascript("window.jsonRPC.ready();", null)
            }
        } catch (e: Exception) {
            Log.e(TAG, "loadJsBridge: ${e.message}")
        }
    }

    override fun getUrl(): String {
        // An empty string when the intent carries no url extra.
        return intent.getStringExtra("url") ?: ""
    }

    // 主动获取 md5，完成url
    fun getProjectUrl() {
        webView.evaluateJavascript("window.getProjectUrl()", null)
        // Each call schedules the next one, so polling repeats every 5 s until onDestroy removes
        // the messages; every renderComplete call starts another such chain.
        handler.sendEmptyMessageDelayed(GET_URL_WHAT, 5000)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Converted from the start timestamp to whole seconds before the report map reads it; 0
        // when the page never reported render complete.
        time = if (time == 0L) 0L else (System.currentTimeMillis() - time) / 1000
        // For example, with render complete 95,400 ms before destroy, the report carries time
        // "95".
        ReportHelper.report("HomeworkH5_Quit", getReportDataMap())
        handler.removeMessages(GET_URL_WHAT)
        // Also drops the pending hide-loading runnable and the finish timeout.
        handler.removeCallbacksAndMessages(null)
    }

    private fun getReportDataMap(): Map<String, String> {
        val reportHashMap = intent.getSerializableExtra("reportParams") as HashMap<String, String>
        //判断上传成功了
        if (workMd5 != null && workMd5 != reportHashMap["workUrl"]) {
            completion = "done"
        }
        // Keys absent from reportParams become the text "null", because toString is called on a
        // null value.
        return mapOf(
            "completion" to completion,
            "time" to time.toString(),
            "school" to reportHashMap["school"].toString(),
            "course" to reportHashMap["courseName"].toString(),
            "section" to reportHashMap["section"].toString(),
            "userId" to reportHashMap["userId"].toString(),
            "studentId" to reportHashMap["studentId"].toString(),
        )
    }

    /**
     * Expected message: the bridge prefix followed by base64 JSON with jsonrpc, method and
     * optional params and id. Only version "2.0" is dispatched, and id defaults to -1. Any message
     * with the prefix returns true, even when parsing fails; all others return false.
     */
    override fun handleJsPromptEvent(message: String?, result: JsPromptResult?): Boolean {
        var flag = false
        if (message != null && message.startsWith(YIXINJSBRIDGE)) {
            val substring = message.substring(YIXINJSBRIDGE.length)
            val bytes = Base64.decode(substring, Base64.DEFAULT)

            val res = String(bytes)

            try {
                val json = JSONObject(res)
                val jsonrpc = json.getString("jsonrpc")

                val method = json.getString("method")

                // getString on a nested object or array yields its JSON text, so params reaches
                // callNative as a string.
                var params: String? = ""
                if (json.has("params")) {
                    params = json.getString("params")
                }

                if ("2.0" == jsonrpc) {
                    var id = -1
                    if (json.has("id")) {
                        id = json.getInt("id")
                    }
                    callNative(id, method!!, params)
                }
            } catch (e: JSONException) {
                Log.e(TAG, e.message!!)
            } finally {
                result?.confirm()
                // The result is confirmed, so the default prompt handling must not run on it.
                flag = true
                // In finally, so the page is told the call finished even for malformed or unknown
                // requests.
                webView.post {
                    webView.evaluateJavascript("window.jsonRPC.invokeFinish()", null)
                }
            }
        }
        return flag
    }

    /**
     * For example, callJs(1, 7) evaluates
     * window.jsonRPC.onMessage({"jsonrpc":"2.0","id":7,"result":1}); the object's JSON text is
     * written straight into the script.
     */
    private fun callJs(result: Any, id: Int) {
        //创建一个jsonObject
        val jsonObject = JSONObject()
        jsonObject.put("jsonrpc", "2.0")
        jsonObject.put("id", id)
        jsonObject.put("result", result)
        //调用js中的onMessage方法
        webView.post {
            webView.evaluateJavascript("window.jsonRPC.onMessage($jsonObject)", null)
        }
    }

    /**
     * Camera and album actions reply 1 when done or when permission is held, and 0 when it is
     * missing; unknown methods get no reply and return false.
     */
    private fun callNative(id: Int, method: String, params: String?): Boolean {
        var flag = true
        when (method) {
            "cameraOpen" -> if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                openCameraAndPreview()
                callJs(1, id)
            } else {
                callJs(0, id)
            }
            "cameraPermission" -> if (ContextCompat.checkSelfPermission(
                    this, Manifest.permission.CAMERA
                ) == PackageManager.PERMISSION_DENIED
            ) {
                ActivityCompat.requestPermissions(
                    this, arrayOf(Manifest.permission.CAMERA), CAMERA_PERMISSION
                )
                // The reply is deferred until onRequestPermissionsResult. Only one id is kept per
                // permission kind, so a second request before the answer replaces the first, and
                // the first never gets a reply.
                pendingCameraPermissionId = id
            } else {
                callJs(1, id)
            }
            "cameraToggle" -> {
                webView.post { KadaTakePhotoUtils.switchCamera(this, this) }
                // Replies at once, before the posted switch has run.
                callJs(1, id)
            }
            "albumPermission" -> if (ContextCompat.checkSelfPermission(
                    this, Manifest.permission.READ_EXTERNAL_STORAGE
                ) == PackageManager.PERMISSION_DENIED
            ) {
                ActivityCompat.requestPermissions(
                    this, arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE), ALBUM_PERMISSION
                )
                pendingAlbumPermissionId = id
            } else {
                callJs(1, id)
            }
            "shoot" -> {
                takePhoto()
                // The reply only acknowledges the request; the photo arrives later through
                // jsbHandler, and a failure shows a toast instead.
                callJs(1, id)
            }
            "albumOpen" -> if (ContextCompat.checkSelfPermission(
                    this, Manifest.permission.READ_EXTERNAL_STORAGE
                ) == PackageManager.PERMISSION_GRANTED
            ) {
                openAlbum()
                callJs(1, id)
            } else {
                callJs(0, id)
            }
            "cameraClose" -> {
                closeCamera()
                hideCamera()
                callJs(1, id)
            }
            else -> flag = false
        }
        return flag
    }

    private fun openCameraAndPreview() {
        webView.post {
            cameraPreview.visibility = View.VISIBLE
            webView.setBackgroundColor(Color.TRANSPARENT)
            // The preview is shown and the WebView background cleared before the camera is bound
            // to the preview view.
            KadaTakePhotoUtils.openCameraAndPreview(this, cameraPreview, this)
        }
    }

    private fun takePhoto() {
        KadaTakePhotoUtils.takePhoto(this, {
            Toast.makeText(
                this, "拍照失败", Toast.LENGTH_SHORT
            ).show()
        }) { bytes ->
            if (bytes != null) {
                closeCamera()
                // Cropping and base64 encoding run on a worker thread, cropped to the preview's
                // measured size; the view changes and the script call are posted back to the
                // WebView.
                Thread {
                    val cropBitmapData = KadaTakePhotoUtils.cropBitmap(
                        bytes,
                        cameraPreview.measuredWidth,
                        cameraPreview.measuredHeight,
                        true
                    )
                    val picString = Base64.encodeToString(
                        cropBitmapData, Base64.NO_WRAP
                    )
                    webView.post {
                        hideCamera()
                        webView.evaluateJavascript(
                            "window.jsbHandler('takePhotosData', 'data:image/jpeg;base64,$picString')",
                            null
                        )
                    }
                }.start()
            }
        }
    }

    fun closeCamera() {
        webView.post { KadaTakePhotoUtils.close() }
    }

    fun hideCamera() {
        cameraPreview.visibility = View.GONE
        webView.setBackgroundColor(Color.WHITE)
    }

    private fun openAlbum() {
        val intent = Intent(Intent.ACTION_GET_CONTENT)
        intent.type = "image/*"
        // The chosen image comes back in onActivityResult under OPEN_ALBUM.
        startActivityForResult(intent, OPEN_ALBUM)
    }

    public override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Cancelled picks, other request codes and a null data intent are ignored.
        if (resultCode == RESULT_OK && requestCode == OPEN_ALBUM && data != null) {
            Thread {
                val bitmap = decodeSampledBitmapFromResource(data.data!!)
                val byteArrayOutputStream = ByteArrayOutputStream()
                // The sampled bitmap is re-encoded as full-quality JPEG, then passed to the shared
                // compressBitmap step before base64 encoding.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, byteArrayOutputStream)

                val compressBitmap = KadaTakePhotoUtils.compressBitmap(
                    byteArrayOutputStream.toByteArray()
                )
                val picString = Base64.encodeToString(compressBitmap, Base64.NO_WRAP)
                webView.post {
                    webView.evaluateJavascript(
                        "window.jsbHandler('takePhotosData', 'data:image/jpeg;base64,$picString')",
                        null
                    )
                }
            }.start()
        }
    }

    /**
     * Two passes: the first reads only the bounds to pick a sample size, the second decodes
     * pixels. The stream is opened twice because the first pass consumes it.
     */
    fun decodeSampledBitmapFromResource(uri: Uri): Bitmap {
        //只解析图片边沿，获取宽高
        val options = BitmapFactory.Options()
        options.inJustDecodeBounds = true
        contentResolver.openInputStream(uri).use { BitmapFactory.decodeStream(it, null, options) }
        //获取比例大小
        options.inSampleSize = calculateInSampleSize(options)
        //完整解析图片返回bitmap
        options.inJustDecodeBounds = false
        return contentResolver.openInputStream(uri).use { BitmapFactory.decodeStream(it, null, options) }!!
    }

    /**
     * Returns a power of two. For a 3000 px longest side, value is 1500: 1500/1 and 1500/2 are at
     * least 400, so sampleSize goes to 4; 1500/4 = 375 stops it, and the image decodes at about
     * 750 px. Sides of 400 or less give 1.
     */
    private fun calculateInSampleSize(options: BitmapFactory.Options): Int {
        val minSize = 400
        val max = max(options.outHeight, options.outWidth)
        var sampleSize = 1

        if (max > minSize) {
            var value = max / 2
            while (value / sampleSize >= minSize) {
                sampleSize *= 2
            }
        }
        return sampleSize
    }

    /**
     * Turns the loading overlay into a white-on-dark "saving work" screen and asks the page for
     * the project once more. The reply is handled by setFlutterProjectData, which finishes because
     * willExit is set.
     */
    override fun onWillFinish(): Boolean {
        loadingProgressBar.indeterminateTintList =
            getColorStateList(R.color.progress_color_white)
        loadingLayout.setBackgroundColor(getColor(R.color.loading_background))
        loadingTextView.setTextColor(Color.WHITE)
        loadingTextView.text = "作品保存中"
        loadingLayout.visibility = View.VISIBLE
        webView.evaluateJavascript("window.getProjectUrl()", null)

        willExit = true
        // If the page does not answer within 8 s, the screen closes anyway.
        handler.postDelayed({ if (!isFinishing) finish() }, FINISH_TIME_OUT.toLong())
        return false
    }

    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<String>, grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // The pending id is cleared after replying; a result arriving with no pending id sends
        // nothing.
        if (requestCode == CAMERA_PERMISSION) {
            pendingCameraPermissionId?.let { requestPermissionsResultHandle(it, grantResults) }
            pendingCameraPermissionId = null
        }

        if (requestCode == ALBUM_PERMISSION) {
            pendingAlbumPermissionId?.let { requestPermissionsResultHandle(it, grantResults) }
            pendingAlbumPermissionId = null
        }
    }

    private fun requestPermissionsResultHandle(pendingPermissionId: Int, grantResults: IntArray) {
        // Replies 1 only when no entry is denied, so an empty grantResults, as from a cancelled
        // dialog, also yields 1.
        if (!grantResults.contains(PackageManager.PERMISSION_DENIED)) {
            callJs(1, pendingPermissionId)
        } else {
            callJs(0, pendingPermissionId)
        }
    }

    private var pendingCameraPermissionId: Int? = null
    private var pendingAlbumPermissionId: Int? = null

    /**
     * Runs the same exit path as onWillFinish and ignores its result.
     */
    fun back(view: View) {
        onWillFinish()
    }

    companion object {
        const val TAG = "KaDaExerciseWebView"
        private const val OPEN_ALBUM = 1234
        private const val CAMERA_PERMISSION = 1000
        private const val ALBUM_PERMISSION = 1111
        private const val GET_URL_WHAT = 12
        /**
         * Milliseconds to wait for the page's final reply before closing anyway.
         */
        private const val FINISH_TIME_OUT = 8000
        /**
         * Prefix that marks a prompt message as a bridge request; the rest of the message is
         * base64 JSON.
         */
        private const val YIXINJSBRIDGE = "yixinjsbridge://dispatch/"
    }
}
