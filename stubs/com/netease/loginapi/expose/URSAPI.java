// Plain stand-in of the sign-in SDK (a sign-in service, not rebuilt).
package com.netease.loginapi.expose;

/**
 * Plain stand-in of the sign-in SDK: which call an answer belongs to.
 */
public enum URSAPI {
    AQUIRE_SMS_CODE,
    VERTIFY_SMS_CODE,
    CHECK_TOKEN
}
