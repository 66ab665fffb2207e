/*
 * Runs an eye-rest reminder that Flutter turns on or off over a method channel. The on/off flag is
 * kept in shared preferences. While it is on, a main-looper handler fires a delayed message that
 * shows a two-minute countdown dialog. A coroutine ticks the countdown, dismisses the dialog and
 * schedules the next reminder. App foreground and background callbacks reschedule or remove the
 * pending message, and the activity binding decides whether a dialog may appear.
 */
package com.youdao.u_course.plugin

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import android.os.Handler
import android.os.Looper
import android.os.Message
import com.youdao.u_course.application.ApplicationLifecycleObserver
import com.youdao.u_course.application.MyActivityManager
import com.youdao.u_course.view.MyAlertDialogApp
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

object EyeProtectPlugin : FlutterPlugin, MethodCallHandler, ActivityAware,
        ApplicationLifecycleObserver {
    /**
     * Countdown length in seconds: 120 gives the initial label "2分0秒", and each tick takes one
     * second.
     */
    private const val LOCK_DELAYED = 120
    /**
     * end() removes only messages with this code, so other handler messages are left alone.
     */
    private const val PENDING_CODE = 0x11C1
    private const val DELAYED: Long = 20 * 60 * 1000 //20分钟提醒一次
    private var channel: MethodChannel? = null
    private var sharedPreferences: SharedPreferences? = null
    private var activityPluginBinding: ActivityPluginBinding? = null
    private var job: Job? = null
    private var isBack = false
    /**
     * The handler is bound to the main looper, so showDialog runs on the UI thread.
     */
    private val handler = @SuppressLint("HandlerLeak")
    object : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: Message) {
            when (msg.what) {
                PENDING_CODE -> {
                    showDialog()
                }
            }
        }
    }

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel = MethodChannel(binding.binaryMessenger, "flutter/eye_protect")
        channel?.setMethodCallHandler(this)
        sharedPreferences = binding.applicationContext.getSharedPreferences("eye_protect", Context.MODE_PRIVATE)

    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel?.setMethodCallHandler(null)
        channel = null
        // Clears all pending handler messages, and cancelling the job stops any countdown already
        // running.
        handler.removeCallbacksAndMessages(null)
        job?.cancel()
    }

    override fun onMethodCall(call: MethodCall, result: Result) {
        if (call.method == "changeState") {
            // The argument must be a Boolean; any other type throws before the flag is stored or a
            // reply is sent.
            val open: Boolean = call.arguments as Boolean
            sharedPreferences?.edit()
                    ?.putBoolean("open", open)
                    ?.apply()
            // The flag is stored first because restart() reads it back, and apply() updates the
            // in-memory preferences immediately.
            if (open) {
                restart()
            } else {
                end()
            }
            result.success(null)
        } else {
            result.notImplemented()
        }
    }


    /**
     * Clears any pending reminder first so at most one stays queued. A null preferences object
     * before engine attach reads as not open, so nothing is scheduled.
     */
    internal fun restart() {
        end()
        val isOpen = sharedPreferences?.getBoolean("open", false)
        if (isOpen == true) {
            handler.sendEmptyMessageDelayed(PENDING_CODE, DELAYED)
        }

    }

    private fun end() {
        handler.removeMessages(PENDING_CODE)
    }

    /**
     * A reminder that fires without an activity binding or current activity is dropped, and only
     * the next restart schedules another.
     */
    private fun showDialog() {
        if (activityPluginBinding == null) {
            return
        }
        val currentActivity: Activity? = MyActivityManager.getInstance().currentActivity
        if (currentActivity == null) {
            return
        }
        val myAlertDialogApp = MyAlertDialogApp()
        myAlertDialogApp.setContent("已经连续学习20分钟了，向远处看看休息一下吧～")
        myAlertDialogApp.setButtonText("还有2分0秒")
        myAlertDialogApp.setBackKeyEnable(false)
        // Decremented on a background dispatcher and read on Main to build the label.
        var seconds = LOCK_DELAYED
        myAlertDialogApp.show(MyActivityManager.getInstance().currentActivity.fragmentManager, "MyEyeProtect")
        job = GlobalScope.launch {
            // After 61 ticks seconds is 59 and the label reads "还有0分59秒"; on tick 120 it reaches 0
            // and the dialog is dismissed.
            repeat(LOCK_DELAYED) {
                delay(1000)
                seconds--
                withContext(Dispatchers.Main) {
                    myAlertDialogApp.setButtonText("还有${seconds / 60}分${seconds % 60}秒")
                    if (seconds == 0) {
                        myAlertDialogApp.dismissAllowingStateLoss()
                        // In background nothing is rescheduled here; onAppForeground restarts
                        // instead.
                        if (!isBack) {
                            restart()
                        }
                    }
                }
            }
        }

    }

    /**
     * Clearing the binding makes showDialog skip until an activity attaches again.
     */
    override fun onDetachedFromActivity() {
        activityPluginBinding = null
    }

    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
        activityPluginBinding = binding
    }

    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        activityPluginBinding = binding
    }

    override fun onDetachedFromActivityForConfigChanges() {
        activityPluginBinding = null
    }

    override fun onAppForeground() {
        this.isBack = false
        this.restart()
    }

    /**
     * end() removes only the queued reminder, so a countdown already shown keeps running.
     */
    override fun onAppBackground() {
        this.isBack = true
        this.end()
    }


}
