/*
 * Records how a native method-channel handler answered one call. Each callback sets answered along
 * with value, errorCode or notImplemented. call invokes the method through the engine's Dart
 * executor, then idles the main looper so work the handler posted to the platform thread runs
 * before the fields are read.
 */
package com.youdao.u_course.plugin;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodChannel;

/** The Dart side of a channel call: the answer the native handler gave. */
public class DartSide implements MethodChannel.Result {
    /**
     * Stays null on success(null), so answered is what tells a null answer apart from no answer.
     */
    public Object value;
    public String errorCode;
    public boolean answered;
    public boolean notImplemented;

    public static DartSide call(FlutterEngine engine, String channel, String method, Object arguments) {
        DartSide answer = new DartSide();
        engine.getDartExecutor().invokeMethod(channel, method, arguments, answer);
        // Then what the call posted to the platform thread runs.
        shadowOf(Looper.getMainLooper()).idle();
        return answer;
    }

    @Override
    public void success(Object result) {
        value = result;
        answered = true;
    }

    @Override
    public void error(String errorCode, String errorMessage, Object errorDetails) {
        this.errorCode = errorCode;
        answered = true;
    }

    @Override
    public void notImplemented() {
        notImplemented = true;
        answered = true;
    }

    @Override
    public String toString() {
        // Checks notImplemented first, then an error code, and otherwise reports success with its
        // value.
        return notImplemented ? "notImplemented" : errorCode != null ? "error " + errorCode : "success " + value;
    }
}
