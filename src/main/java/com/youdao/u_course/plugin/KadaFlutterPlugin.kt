/*
 * A singleton Flutter plugin that opens a method channel named "kada_plugin" when attached to an
 * engine and serves two calls from Dart. "showPlayer" opens a KadaPlayerDialog with md5 and url.
 * "jumpKadaExercisePage" starts KadaWebViewActivity with data and url extras. Both calls depend on
 * the activity binding held between activity attach and detach; without one they do nothing but
 * still reply success. resultMD5 sends a map back to Dart on the main thread. Because the plugin
 * is an object, its state is held by one instance, and each attach to an engine replaces the
 * channel and context.
 */
package com.youdao.u_course.plugin

import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import com.youdao.u_course.view.webview.KadaPlayerDialog
import com.youdao.u_course.view.webview.KadaWebViewActivity
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

object KadaFlutterPlugin : FlutterPlugin, ActivityAware, MethodChannel.MethodCallHandler{

    /**
     * Null before onAttachedToEngine and after onDetachedFromEngine; resultMD5 silently drops its
     * message while this is null.
     */
    private var channel: MethodChannel? = null;
    private var context: Context? = null
    /**
     * Cleared on every detach, including detaches for configuration changes, so channel calls that
     * arrive during a rotation find no activity and are ignored.
     */
    private var activityBinding: ActivityPluginBinding? = null
    /**
     * Bound to the main looper so resultMD5 can be called from any thread and still invoke the
     * channel on the main thread.
     */
    private val handler : Handler = Handler(Looper.getMainLooper())

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        context = binding.applicationContext
        channel = MethodChannel(binding.binaryMessenger, "kada_plugin")
        channel?.setMethodCallHandler(this)
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel?.setMethodCallHandler(null)
        channel = null
        context = null
    }

    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        this.activityBinding = binding
    }

    override fun onDetachedFromActivityForConfigChanges() {
        this.activityBinding = null
    }

    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
        this.activityBinding = binding
    }

    override fun onDetachedFromActivity() {
        this.activityBinding = null
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        // Each handled method replies success(null) right after dispatching, whether or not an
        // activity was available, so Dart cannot tell if anything was shown.
        when(call.method) {
            /**
             * 播放器弹框
             * md5 资源id
             * url: html
             */
            "showPlayer" -> {
                showPlayer(call.arguments as Map<*, *>)
                result.success(null)
            }
            /**
             * 跳转答题页面
             * data: map
             * url: 链接
             */
            "jumpKadaExercisePage" -> {
                jumpKadaExercisePage(call.arguments as Map<*, *>)
                result.success(null)
            }
            else -> result.notImplemented()
        }
    }

    private fun showPlayer(map: Map<*, *>) {
        // Uses the platform fragment manager because KadaPlayerDialog extends
        // android.app.DialogFragment; md5 and url are set before show, since the dialog reads them
        // in onCreateView.
        this.activityBinding?.activity?.fragmentManager?.apply {
            val playerDialog = KadaPlayerDialog()
            playerDialog.md5 = map["md5"] as String?
            playerDialog.url = map["url"] as String?
            playerDialog.show(this, KadaPlayerDialog.TAG)
        }
    }

    private fun jumpKadaExercisePage(map: Map<*, *>) {
        this.activityBinding?.activity?.run {
            // An empty map skips the launch; a non-empty map must carry "data" as a HashMap and
            // "url" as a String, or the casts throw.
            if(map.isNotEmpty()) {
                val intent = Intent(this, KadaWebViewActivity::class.java)
                intent.putExtra("data", map["data"] as HashMap<*, *>)
                intent.putExtra("url", map["url"] as String)
                this@KadaFlutterPlugin.activityBinding?.activity?.startActivity(intent)
            }
        }
    }

    /**
     * Posts to the main thread; if the channel is null when the post runs, the map is dropped.
     */
    fun resultMD5(map: HashMap<*, *>) {
        this.handler.post {
            this.channel?.invokeMethod("resultMD5", map)
        }
    }


}
