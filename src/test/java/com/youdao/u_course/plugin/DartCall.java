package com.youdao.u_course.plugin;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import io.flutter.embedding.android.FlutterFragmentActivity;
import io.flutter.plugin.common.MethodChannel;

/** Plays Dart: calls a channel method through the engine stand-in and keeps its answer. */
final class DartCall implements MethodChannel.Result {
    Object value;
    boolean answered;

    static DartCall invoke(FlutterFragmentActivity host, String channel, String method, Object args) {
        DartCall call = new DartCall();
        host.getFlutterEngine().getDartExecutor().invokeMethod(channel, method, args, call);
        shadowOf(Looper.getMainLooper()).idle();
        return call;
    }

    @Override
    public void success(Object result) {
        value = result;
        answered = true;
    }

    @Override
    public void error(String errorCode, String errorMessage, Object errorDetails) {
        value = "error " + errorCode;
        answered = true;
    }

    @Override
    public void notImplemented() {
        value = "notImplemented";
        answered = true;
    }
}
