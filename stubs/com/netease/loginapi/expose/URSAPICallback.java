// Plain stand-in of the sign-in SDK (a sign-in service, not rebuilt).
package com.netease.loginapi.expose;

/**
 * Plain stand-in of the sign-in SDK's answer callback.
 */
public interface URSAPICallback {
    void onSuccess(URSAPI api, Object data, Object dataExt);

    void onError(URSAPI api, int type, int code, Object data, Object dataExt);
}
