/*
 * Receives the results that the WeChat client sends back. On create and on each new intent it
 * passes the intent to the shared IWXAPI, which calls back onReq or onResp on this activity. Both
 * callbacks finish the activity. onResp sends login results to WXLoginUtil. It sends share results
 * to the Flutter plugin and, on success, to the callback registered in WXShareManager.
 */
package com.youdao.u_course.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.youdao.u_course.plugin.WXApiFlutterPlugin;
import com.youdao.u_course.utils.LogHelper;
import com.youdao.u_course.utils.WXLoginUtil;

/**
 * 微信回调的Entry对象
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {
    private static final String TAG = "WXEntryActivity";

    /**
     * Initialized at construction, so the shared API is created here if no share or login call has
     * created it yet.
     */
    protected IWXAPI mWxApi = WXApiUtil.getWXApi();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mWxApi.handleIntent(getIntent(), this);
        // Zero animations make the pass through this activity show no transition.
        overridePendingTransition(0, 0);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so that later getIntent calls see the newest one.
        setIntent(intent);
        mWxApi.handleIntent(intent, this);
    }

    @Override
    public void onReq(BaseReq baseReq) {
        // Incoming requests are not handled; the activity simply closes.
        finish();
    }

    /**
     * 处理微信登录（type 1）与分享（type 2）的回调结果
     */
    @Override
    public void onResp(BaseResp resp) {
        // A null response skips straight to finish.
        if (resp != null) {
            int errCode = resp.errCode;
            LogHelper.e(TAG, "getType::" + resp.getType());
            LogHelper.e(TAG, "errCode::" + errCode);
            // Unsupported, denied, failed-send and common errors all call onFailed, and a cancel
            // calls userCancel. A success with a null or empty code reports nothing, and other
            // codes are ignored.
            if (resp.getType() == ConstantsAPI.COMMAND_SENDAUTH) {
                switch (errCode) {
                    case BaseResp.ErrCode.ERR_UNSUPPORT:
                    case BaseResp.ErrCode.ERR_AUTH_DENIED:
                    case BaseResp.ErrCode.ERR_SENT_FAILED:
                        WXLoginUtil.getInstance().onFailed();
                        LogHelper.e(TAG, "获取微信code失败");
                        break;
                    case BaseResp.ErrCode.ERR_USER_CANCEL:
                        WXLoginUtil.getInstance().userCancel();
                        LogHelper.e(TAG, "用户取消");
                        break;
                    case BaseResp.ErrCode.ERR_COMM:
                        WXLoginUtil.getInstance().onFailed();
                        LogHelper.e(TAG, "获取微信code失败");
                        break;
                    case BaseResp.ErrCode.ERR_OK:
                        // The cast depends on the type check above, which guarantees a SendAuth
                        // response.
                        String code = ((SendAuth.Resp) resp).code;
                        if (code != null && !code.isEmpty()) {
                            LogHelper.e(TAG, "code::received");
                            WXLoginUtil.getInstance().setLoginCode(code);
                        }
                        break;
                    default:
                        break;
                }
            } else if (resp.getType() == ConstantsAPI.COMMAND_SENDMESSAGE_TO_WX) {
                //分享结果
                switch (errCode) {
                    // All listed errors, including a user cancel, are reported to Flutter as one
                    // failure with no separate cancel signal.
                    case BaseResp.ErrCode.ERR_BAN:
                    case BaseResp.ErrCode.ERR_UNSUPPORT:
                    case BaseResp.ErrCode.ERR_AUTH_DENIED:
                    case BaseResp.ErrCode.ERR_SENT_FAILED:
                    case BaseResp.ErrCode.ERR_USER_CANCEL:
                    case BaseResp.ErrCode.ERR_COMM:
                        WXApiFlutterPlugin.sendShareFailed();
                        break;
                    case BaseResp.ErrCode.ERR_OK:
                        WXApiFlutterPlugin.sendShareSuccess();//通知flutter微信分享成功
                        // The callback is static and is null when none was added or it has been
                        // removed.
                        WXShareManager.onWXShareCallback callback = WXShareManager.getWXShareCallback();
                        if (callback != null) {
                            callback.onShareSuccess();
                        }
                        break;
                    default:
                        break;

                }
            }
        }
        // Runs for every response, including null ones and unmatched types.
        finish();
    }
}
