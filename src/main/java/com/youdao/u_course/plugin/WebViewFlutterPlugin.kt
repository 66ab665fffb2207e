/*
 * Connects a Flutter method channel named "webView_plugin" to native screens. Incoming calls
 * either show a player dialog on the current FragmentActivity or start an exercise activity, and
 * resultMD5 sends data back to Dart. One singleton holds the channel, the application context and
 * the current activity binding. Engine callbacks set and clear the channel, while activity
 * callbacks set and clear the binding, so calls made with no activity attached still reply success
 * but show nothing.
 */
package com.youdao.u_course.plugin

import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import androidx.fragment.app.FragmentActivity
import com.youdao.u_course.view.webview.DefaultExerciseActivity
import com.youdao.u_course.view.webview.KaDaExerciseActivity
import com.youdao.u_course.view.webview.WorkSetPlayerDialog
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

object WebViewFlutterPlugin : FlutterPlugin, ActivityAware,
    MethodChannel.MethodCallHandler {
    private var channel: MethodChannel? = null
    private var context: Context? = null
    private var activityBinding: ActivityPluginBinding? = null
    /**
     * Tied to the main looper so resultMD5 can be called from any thread while invokeMethod still
     * runs on the platform thread.
     */
    private val handler = Handler(Looper.getMainLooper())

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        this.context = binding.applicationContext
        channel = MethodChannel(binding.binaryMessenger, "webView_plugin")
        channel?.setMethodCallHandler(this)
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel?.setMethodCallHandler(null)
        channel = null;
        context = null;
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        // Both known methods reply success as soon as the dialog or activity has been requested,
        // not when it closes; any other method name gets notImplemented.
        when (call.method) {
            "showPlayer" -> {
                showPlayer(call.arguments as Map<*, *> )
                result.success(null)
            }
            "jumpExercisePage" -> {
                jumpExercisePage(call.arguments as Map<*, *>)
                result.success(null)
            }
            else -> result.notImplemented()

        }
    }

    private fun showPlayer(map: Map<*, *>) {
        // The dialog is shown through the support FragmentManager, so other activity types return
        // quietly.
        if (activityBinding?.activity !is FragmentActivity) return
        activityBinding?.let { binding ->
            val fm = (binding.activity as FragmentActivity).supportFragmentManager
            val dialog = WorkSetPlayerDialog().apply {
                // Flutter must send homeworkType as an Int, url as a String and params as a map.
                homeworkType = map["homeworkType"] as Int
                url = map["url"] as String
                params = map["params"] as Map<*, *>
            }
            dialog.show(fm, WorkSetPlayerDialog.TAG)
        }
    }

    //  跳转答题页面
    private fun jumpExercisePage(map: Map<*, *>) {
        val intent : Intent
        if (activityBinding?.activity == null || map.isEmpty()) return
        // Value 2 opens KaDaExerciseActivity with data, url and reportParams extras; any other
        // value, such as 1, opens DefaultExerciseActivity with only url.
        if (map["homeworkType"] as Int == 2) {
            intent = Intent(activityBinding?.activity, KaDaExerciseActivity::class.java)
            // The arguments are cast to HashMap so they can be passed through putExtra as
            // Serializable extras.
            intent.putExtra("data", map["data"] as HashMap<*,*>)
            intent.putExtra("url", map["url"] as String)
            intent.putExtra("reportParams", map["reportParams"] as HashMap<*,*>)
        } else {
            intent = Intent(activityBinding?.activity, DefaultExerciseActivity::class.java)
            intent.putExtra("url", map["url"] as String)
        }
        activityBinding?.activity?.startActivity(intent);
    }

    // Sends the map back to Flutter on the main thread
    fun resultMD5(map: HashMap<*, *>) {
        handler.post {
            // channel is read when the posted block runs, so if the engine detached first it is
            // null and nothing is sent.
            channel?.invokeMethod("resultMD5", map)
        }
    }

    //    activity获取 ===========================
    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        this.activityBinding = binding
    }

    override fun onDetachedFromActivityForConfigChanges() {
        // The binding is dropped during a configuration change and set again in
        // onReattachedToActivityForConfigChanges; calls made in between find no activity.
        this.activityBinding = null
    }

    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
        this.activityBinding = binding
    }

    override fun onDetachedFromActivity() {
        this.activityBinding = null
    }
//    ============================================

}
