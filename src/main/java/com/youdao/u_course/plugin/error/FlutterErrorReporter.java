/*
 * Receives Dart "onError" calls on a method channel and forwards them to MobclickAgent.reportError
 * as one text block, using the application context stored on engine attach.
 */
package com.youdao.u_course.plugin.error;

import android.content.Context;

import androidx.annotation.NonNull;

import com.umeng.analytics.MobclickAgent;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.MethodChannel.MethodCallHandler;
import io.flutter.plugin.common.MethodChannel.Result;

import java.util.Map;

public class FlutterErrorReporter implements FlutterPlugin, MethodCallHandler {

    private static String TAG = FlutterErrorReporter.class.getSimpleName();

    private static String CHANNEL_NAME = "channel/flutter_error_reporter";

    private Context context;
    private MethodChannel channel;


    @Override
    public void onMethodCall(MethodCall call, Result result) {
        if ("onError".equals(call.method)) {
            // Arguments are expected to be a Map holding the keys "type", "message" and "stack".
            // Each value is followed by a line separator, so type "FlutterError", message "x" and
            // stack "s" become "FlutterError\nx\ns\n". A missing key is concatenated as the text
            // "null".
            final Map map = (Map) call.arguments;
            final String stackTrace = (String) map.get("type")
                    + System.lineSeparator() + (String) map.get("message")
                    + System.lineSeparator() + (String) map.get("stack")
                    + System.lineSeparator();
            MobclickAgent.reportError(context, stackTrace);
            // Replies with null once the report is handed off, so the Dart future completes.
            result.success(null);
        }
    }

    @Override
    public void onAttachedToEngine(@NonNull FlutterPluginBinding binding) {
        // The context has to be set before any call arrives, since the report uses it.
        context = binding.getApplicationContext();
        channel = new MethodChannel(binding.getBinaryMessenger(), CHANNEL_NAME);
        channel.setMethodCallHandler(this);
    }

    @Override
    public void onDetachedFromEngine(@NonNull FlutterPluginBinding binding) {
        channel.setMethodCallHandler(null);
        context = null;
    }
}
