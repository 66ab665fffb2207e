package com.youdao.u_course.plugin;

import io.flutter.plugin.common.MethodChannel;

/** Test helper: the Dart caller's side of a method call, keeping the reply. */
public class DartResult implements MethodChannel.Result {
    public String reply;

    @Override
    public void success(Object result) {
        reply = "success " + result;
    }

    @Override
    public void error(String errorCode, String errorMessage, Object errorDetails) {
        reply = "error " + errorCode;
    }

    @Override
    public void notImplemented() {
        reply = "notImplemented";
    }
}
