/*
 * Bridges a Flutter analytics channel to native reporting. Custom events go to ReportHelper, and
 * sign-in and sign-out go to both MobclickAgent and YDLogTracker. Process-kill notices go to
 * MobclickAgent alone. The handler is bound on engine attach and unbound on detach, and only
 * onKillProcess uses the stored context.
 */
package com.youdao.u_course.plugin;

import android.content.Context;

import androidx.annotation.NonNull;

import com.umeng.analytics.MobclickAgent;
import com.youdao.logstats.manager.YDLogTracker;
import com.youdao.u_course.utils.LogHelper;
import com.youdao.u_course.utils.ReportHelper;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;

public class ReportFlutterPlugin implements FlutterPlugin {
    private static String TAG = ReportFlutterPlugin.class.getSimpleName();
    private static String UMENG_CHANNEL_NAME = "channel/report/umeng";
    private Context context;
    private MethodChannel UMengChannel;

    private void sendEvent(String eventKey, HashMap valueMap) {
        ReportHelper.report(eventKey, valueMap);
    }

    /**
     * Every call, including an unknown method name, is answered with success(1) after the switch,
     * so this channel never replies notImplemented.
     */
    private MethodChannel.MethodCallHandler UMengCallHandler = (methodCall, result) -> {
        switch (methodCall.method) {
            case "sendEvent":
                // sendEvent expects a HashMap with a string "key" and a map "values"; other types
                // fail the casts.
                HashMap<String, Object> argsMap = (HashMap<String, Object>) methodCall.arguments;
                String key = (String) argsMap.get("key");
                HashMap<String, Object> value = (HashMap<String, Object>) argsMap.get("values");
                LogHelper.d(TAG,"UMeng: key = " + key + " valueMap = " + value);
                sendEvent(key, value);
                break;
            case "onLogin":
                // onLogin's argument is the profile name as a plain string, and both trackers
                // receive it.
                String name = (String) methodCall.arguments;
                MobclickAgent.onProfileSignIn(name);
                YDLogTracker.onProfileSignIn(name);
                break;
            case "onLogout":
                MobclickAgent.onProfileSignOff();
                YDLogTracker.onProfileSignOff();
                break;
            case "onKillProcess":
                // This reads the context saved on attach, so the call must arrive while the engine
                // is attached.
                MobclickAgent.onKillProcess(context);
                break;
        }
        result.success(1);
    };

    public MethodChannel.MethodCallHandler getUMengCallHandler() {
        return UMengCallHandler;
    }

    @Override
    public void onAttachedToEngine(@NonNull FlutterPluginBinding binding) {
        context = binding.getApplicationContext();
        UMengChannel = new MethodChannel(binding.getBinaryMessenger(), UMENG_CHANNEL_NAME);
        UMengChannel.setMethodCallHandler(getUMengCallHandler());
    }

    @Override
    public void onDetachedFromEngine(@NonNull FlutterPluginBinding binding) {
        if (UMengChannel != null) {
            UMengChannel.setMethodCallHandler(null);
            UMengChannel = null;
        }
        context = null;
    }
}
