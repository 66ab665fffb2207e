/*
 * Runs WeChat login through the open SDK as a lazily created singleton. init stores the app key
 * and secret in static fields and registers the key with the API from WXApiUtil; jumpWeChat then
 * sends an authorization request through that API. Results come back through setLoginCode,
 * userCancel or onFailed, each of which is passed to the one listener last given to
 * setCodeListener, or dropped when none is set.
 */
package com.youdao.u_course.utils;

import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.youdao.u_course.wxapi.WXApiUtil;

public class WXLoginUtil {
    private static String APP_KEY;
    private static String APP_SECRET;
    private OnWXResultListener mCodeListener;
    private static WXLoginUtil mInstance;

    public static WXLoginUtil getInstance() {
        if (mInstance == null) {
            synchronized (WXLoginUtil.class) {
                // Checked again inside the lock, so that two threads racing past the first check
                // create only one instance.
                if (mInstance == null) {
                    mInstance = new WXLoginUtil();
                }
            }
        }
        return mInstance;
    }

    public void setCodeListener(OnWXResultListener codeListener) {
        mCodeListener = codeListener;
    }

    public void init(String appKey, String appSecret) {
        APP_KEY = appKey;
        APP_SECRET = appSecret;
        getIWXAPI().registerApp(APP_KEY);
    }

    private WXLoginUtil() {
    }

    private IWXAPI getIWXAPI() {
        return WXApiUtil.getWXApi();
    }

    public String getAppKey() {
        return APP_KEY;
    }

    public void setLoginCode(String authCode) {
        if (mCodeListener != null) {
            mCodeListener.onResult(authCode);
        }
    }

    public void userCancel() {
        if (mCodeListener != null) {
            mCodeListener.onCancel();
        }
    }

    public void onFailed() {
        if (mCodeListener != null) {
            mCodeListener.onFailed();
        }
    }

    public boolean isSupport() {
        return getIWXAPI().isWXAppInstalled();
    }

    public void jumpWeChat() {
        applyCode();
    }
    private void applyCode() {
        final SendAuth.Req req = new SendAuth.Req();
        //应用授权作用域，如获取用户个人信息则填写snsapi_userinfo
        req.scope = "snsapi_userinfo";
        req.state = "com.youdao.pupilmath";
        getIWXAPI().sendReq(req);
    }
}
