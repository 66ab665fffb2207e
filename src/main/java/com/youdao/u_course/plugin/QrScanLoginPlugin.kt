/*
 * Bridges a Flutter method channel named "flutter/qr_login" to Android activities for QR scanning
 * and scan-based login. Dart calls arrive in onMethodCall: "jumpScanLoginPage" starts a login
 * screen with the call's arguments and replies at once, while "scanForResult" stores its reply in
 * pendingResult and launches the scan activity for a result. The activity result listener is
 * registered while an activity is attached, and it turns the scan activity's extras into success
 * or error on that stored reply. Those helpers then clear the stored reply. In the other
 * direction, loginByToken and onScanSuccess invoke Dart methods over the same channel, which
 * exists only between engine attach and detach.
 */
package com.youdao.u_course.plugin

import android.app.Activity
import android.content.Intent
import com.youdao.qrscan.utils.ZXingLibrary
import com.youdao.qrscan.view.ScanActivity
import com.youdao.u_course.utils.ReportHelper
import com.youdao.u_course.view.ScanLoginActivity
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.PluginRegistry

object QrScanLoginPlugin: MethodChannel.MethodCallHandler,FlutterPlugin, ActivityAware {

    /**
     * Request code that ties the scan activity launch to its result; the listener ignores results
     * carrying any other code.
     */
    private const val REQUEST_CODE = 100

    private var channel: MethodChannel? = null

    private var activityPluginBinding: ActivityPluginBinding? = null

    /**
     * Reply to the one outstanding "scanForResult" call; non-null means a scan is in progress, and
     * it is answered once and then set back to null.
     */
    private var pendingResult: MethodChannel.Result?= null

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when(call.method){
            "jumpScanLoginPage"->{
                jumpScanLoginPage(call)
                result.success(null)
            }
            "scanForResult" -> {
                // Only one scan runs at a time: a second call while one is pending is rejected at
                // once instead of replacing the first reply.
                if(pendingResult != null){
                    result.error("already scanning", null, null)
                    return
                }
                // This reply is answered later by the activity result listener, or by showBarcodeView
                // with "error" when no activity is attached.
                pendingResult = result
                showBarcodeView()
            }
            else -> result.notImplemented()
        }
    }

    /**
     * Passes the call's arguments, expected as a map, to ScanLoginActivity under the "data" extra
     * and reports a page view; does nothing when no activity is attached.
     */
    private fun jumpScanLoginPage(call: MethodCall){
        activityPluginBinding?.let{ binding->
            binding.activity?.let { activity ->
                val data = call.arguments as HashMap<*, *>
                val intent = Intent(activity, ScanLoginActivity::class.java)
                intent.putExtra("data",data)
                activity.startActivity(intent)
                ReportHelper.report("Page_Scan", mapOf("from" to "Home"))
            }
        }
    }

    /**
     * 显示扫码界面
     */
    private fun showBarcodeView() {
        // If either the binding or its activity is missing, the let chain yields null and the
        // pending reply is failed with "error", so Dart is not left waiting.
        activityPluginBinding?.let { binding ->
            binding.activity?.let { activity ->
                val intent = Intent(activity, ScanActivity::class.java)
                activity.startActivityForResult(intent, REQUEST_CODE)
            }
        } ?: error("error")
    }

    /**
     * Asks Dart to log in with the token and parameters and maps its reply to callBack(success,
     * message, code): an Int 0 gives (true, "success", 0), another Int such as 3 gives (false,
     * "error", 3), and any other reply, an error or a missing handler gives code -1.
     */
    fun loginByToken(token: String?, loginParam: HashMap<*, *>?,callBack:(success : Boolean,msg : String,result : Int)->Unit){
        if(channel != null){
            val map = mapOf("token" to token, "ucourseData" to loginParam)
            channel?.invokeMethod("loginByToken",map,object : MethodChannel.Result{
                override fun error(errorCode: String?, errorMessage: String?, errorDetails: Any?) {
                    callBack.invoke(false,"error $errorCode errorMessage $errorMessage",-1)
                }

                override fun notImplemented() {
                    callBack.invoke(false,"method is notImplemented",-1)
                }

                override fun success(result: Any?) {
                   if(result is Int){
                       if(result == 0){
                           callBack.invoke(true,"success",0)
                       }else{
                           callBack.invoke(false,"error",result)
                       }
                   }else{
                        callBack.invoke(false,"result error",-1)
                   }
                }

            })
        }else{
            // Without an attached engine the callback fires synchronously with a failure.
            callBack.invoke(false,"channel is null",-1)
        }
    }


    fun onScanSuccess(token: String){
        // No reply is awaited, and nothing is sent when the channel is null.
        channel?.invokeMethod("scanSuccess",token)
    }

    /**
     * 结果监听
     */
    private val activityResultListener: PluginRegistry.ActivityResultListener =
        object : PluginRegistry.ActivityResultListener {
            override fun onActivityResult(
                requestCode: Int,
                resultCode: Int,
                data: Intent?
            ): Boolean {
                // Returning true claims the result as handled; other request codes return false so
                // other listeners can take them.
                if (requestCode == REQUEST_CODE) {
                    if (resultCode == Activity.RESULT_OK && data != null) {
                        val bundleExtra = data.extras
                        bundleExtra?.let {
                            val type = bundleExtra.getInt("result_type")
                            // Only result_type 1 carries a string; any other type, or missing
                            // extras, answers the scan with null.
                            when (type) {
                                1 -> {
                                    val result = bundleExtra.getString("result_string")
                                    success(result)
                                }
                                else -> success(null)

                            }
                        } ?: success(null)
                    } else {
                        // When the scan is cancelled or the intent is missing, the ERROR_CODE
                        // extra becomes the error code when present, otherwise "error".
                        data?.getStringExtra("ERROR_CODE")?.also { error(it) } ?: error("error")
                    }
                    return true
                }
                return false
            }
        }

    /**
     * Each helper sends at most one reply per pending call; clearing pendingResult lets a new scan
     * start and makes repeat calls do nothing.
     */
    private fun success(data: String?) {
        if (pendingResult != null) {
            pendingResult?.success(data)
            pendingResult = null
        }
    }

    private fun error(errorCode: String) {
        if (pendingResult != null) {
            pendingResult?.error(errorCode, null, null)
            pendingResult = null
        }
    }


    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        // Drops any reply left from a previous engine before the channel is created.
        pendingResult = null
        ZXingLibrary.initDisplayOpinion(binding.applicationContext)
        channel = MethodChannel(binding.binaryMessenger, "flutter/qr_login")
        channel?.setMethodCallHandler(this)
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        // A scan still running when the engine detaches is never answered, because its reply is
        // discarded here.
        pendingResult = null
        channel?.also {
            it.setMethodCallHandler(null)
            channel = null
        }
    }

    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        activityPluginBinding = binding
        binding.addActivityResultListener(activityResultListener)
    }

    override fun onDetachedFromActivityForConfigChanges() {
        // The listener leaves with the binding, so results arrive only through the current
        // activity; reattaching adds it again.
        activityPluginBinding?.removeActivityResultListener(activityResultListener)
        activityPluginBinding = null
    }

    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
        activityPluginBinding = binding
        binding.addActivityResultListener(activityResultListener)
    }

    override fun onDetachedFromActivity() {
        activityPluginBinding?.removeActivityResultListener(activityResultListener)
        activityPluginBinding = null
    }
}
