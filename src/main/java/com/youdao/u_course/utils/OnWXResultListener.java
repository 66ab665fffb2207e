/*
 * Callback for a sign-in outcome: onResult carries the returned code, while cancel and failure
 * carry nothing.
 */
package com.youdao.u_course.utils;

/**
 * Outcome of a WeChat sign-in request, as WXLoginUtil hands it on from WXEntryActivity.
 */
public interface OnWXResultListener {

    void onResult(String code);

    void onCancel();

    void onFailed();
}
