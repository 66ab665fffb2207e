package com.youdao.my_image_picker;

import io.flutter.plugin.common.MethodChannel;

/** Test helper: what the Dart side is answered on one call. */
public class Answer implements MethodChannel.Result {
    public boolean answered;
    public Object value;
    public String error;

    @Override
    public void success(Object result) {
        answered = true;
        value = result;
    }

    @Override
    public void error(String errorCode, String errorMessage, Object errorDetails) {
        answered = true;
        error = errorCode;
    }

    @Override
    public void notImplemented() {
        error = "notImplemented";
    }
}
