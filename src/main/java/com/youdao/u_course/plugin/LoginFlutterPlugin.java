/*
 * Handles the Flutter login channel for SMS-code login through URSdk and for WeChat authorisation
 * through WXLoginCodeActivity. SMS calls are answered from URSdk callbacks, and SDK error codes
 * are translated into ResultCode values. A WeChat call stores its Result in the static
 * mPendingResult, starts the activity for a result, and is answered in onActivityResult. Every
 * reply is a map with a "code" entry (0 for success, 1 or a ResultCode for failure) and an
 * optional "data" map. Most replies are posted to the main thread through sendResult.
 */
package com.youdao.u_course.plugin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;

import com.netease.loginapi.NEConfig;
import com.netease.loginapi.URSdk;
import com.netease.loginapi.expose.URSAPI;
import com.netease.loginapi.expose.URSAPICallback;
import com.netease.loginapi.expose.vo.LoginOptions;
import com.netease.loginapi.expose.vo.URSAccount;
import com.youdao.u_course.utils.LogHelper;
import com.youdao.u_course.utils.WXLoginUtil;
import com.youdao.u_course.view.WXLoginCodeActivity;
import com.youdao.u_course.wxapi.WXApiManager;
import com.youdao.u_course.wxapi.WXPackageUtil;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.PluginRegistry;

import java.util.HashMap;
import java.util.Map;

/**
 * 登录方式：
 * 1、短信验证码登录
 * 2、微信登录
 */
public class LoginFlutterPlugin implements FlutterPlugin, ActivityAware, PluginRegistry.ActivityResultListener, MethodChannel.MethodCallHandler {
    private static String CHANNEL_NAME = "channel/login_utils";
    private static String TAG = LoginFlutterPlugin.class.getSimpleName();
    private static final String RESULT_CODE = "code";
    private static final String RESULT_DATA = "data";
    /**
     * These are the generic values of the "code" entry. ResultCode values mark specific failures,
     * and none of them equals 0 or 1.
     */
    private static final int RESULT_OK = 0;
    private static final int RESULT_FAILED = 1;
    private Activity activity;
    private ActivityPluginBinding activityBinding;
    /**
     * mChannel, mPendingResult and mHandler are static, so every instance shares them. The last
     * attach or registerWith replaces the channel, and only one WeChat request can wait at a time.
     */
    private static MethodChannel mChannel;
    /**
     * Request code passed to startActivityForResult; onActivityResult ignores results that carry
     * any other code.
     */
    private static final int WX_REQUEST_CODE = 123;
    private static MethodChannel.Result mPendingResult;
    private Context context;
    private static Handler mHandler;

    @Override
    public void onAttachedToEngine(@NonNull FlutterPluginBinding binding) {
        context = binding.getApplicationContext();
        mChannel = new MethodChannel(binding.getBinaryMessenger(), CHANNEL_NAME);
        mChannel.setMethodCallHandler(this);
    }

    @Override
    public void onDetachedFromEngine(@NonNull FlutterPluginBinding binding) {
        context = null;
        // This must follow onAttachedToEngine, because mChannel is used here without a null check.
        mChannel.setMethodCallHandler(null);
        mChannel = null;
    }

    public LoginFlutterPlugin() {
        // The handler is bound to the main looper, so sendResult delivers replies on the main
        // thread whatever thread the SDK callbacks use. Each constructor call also runs the WeChat
        // SDK init again.
        mHandler = new Handler(Looper.getMainLooper());
        registerWXLoginSDK();
    }

    /**
     * Builds {"code": 0, "data": {"code": <WeChat login code>}} for a successful WeChat
     * authorisation.
     */
    private void sendWXCodeResult(MethodChannel.Result result, String code) {
        Map<String, Object> resultMap = new HashMap<>();
        Map<String, Object> dataMap = new HashMap<>();
        resultMap.put(RESULT_CODE, RESULT_OK);
        resultMap.put(RESULT_DATA, dataMap);
        dataMap.put("code", code);
        sendResult(result, resultMap);
    }

    /**
     * Codes placed in a reply's "code" entry. The account codes 4401, 4301 and 4302 equal the
     * URSdk error codes they come from and are passed through unchanged.
     */
    class ResultCode {
        /**
         * 此账号已设置全局冻结策略，请联系管理员处理
         */
        static final int ACCOUNT_UNBIND_SECURITY_PHONE_FREEZE = 4401;
        /**
         * 账号处于注销期
         */
        static final int ACCOUNT_CANCELING = 4301;
        /**
         * 账号已经注销，不能登录
         */
        static final int ACCOUNT_CANCELED = 4302;
        /**
         * 非法的手机号码
         */
        static final int SEND_SMS_ILL_CELLPHONE = 100;
        /**
         * 发送短信验证码次数过多（每日限制数）
         */
        static final int SEND_SMS_MANY_TIMES = 101;
        /**
         * 手机号码暂时被锁定，10分钟内请勿再次发送
         */
        static final int SEND_SMS_BLOCKING = 102;
        /**
         * 发送短信接口调用失败
         */
        static final int SEND_SMS_NET_ERROR = 103;
        /**
         * 发送短信验证码次数过多（10分钟时间限制）
         */
        static final int SEND_SMS_DEFAULT = 104;
        /**
         * 有找回过该账号，发送回复短信
         */
        static final int SEND_SMS_NEED_SEND_MSG = 105;
        /**
         * 获取短信验证码失败次数限制
         */
        static final int SEND_SMS_MANY_TIMES_1 = 106;
        /**
         * 长时间未获取到短信验证码，请选择语音验证码
         */
        static final int SEND_SMS_ERROR_MANY_TIMES = 107;
        /**
         * 登录错误次数太多
         */
        static final int PHONE_LOGIN_MANY_TIMES = 201;
        /**
         * 用户被暂时锁定
         */
        static final int PHONE_LOGIN_BLOCKING = 202;
        /**
         * 验证错误5次后，请24小时后重试
         */
        static final int PHONE_LOGIN_RETRY_TOMORROW = 203;
        /**
         * 验证错误次数太多后，请输入图形验证码
         */
        static final int PHONE_LOGIN_VERIFY_FAILED = 200;
        /**
         * 微信应用尚未安装
         */
        static final int WECHAT_NOT_INSTALLED = 400;
    }

    /**
     * Registration path for the Registrar API. It builds the static channel, gives a new instance
     * the registrar's context and activity, and adds the activity-result listener through the
     * registrar instead of ActivityPluginBinding.
     */
    public static void registerWith(PluginRegistry.Registrar registrar) {
        mChannel = new MethodChannel(registrar.messenger(), CHANNEL_NAME);
        LoginFlutterPlugin plugin = new LoginFlutterPlugin();
        plugin.setContext(registrar.context());
        plugin.setActivity(registrar.activity());
        registrar.addActivityResultListener(plugin);
        mChannel.setMethodCallHandler(plugin);
    }

    private void registerWXLoginSDK() {
        WXLoginUtil.getInstance().init(WXApiManager.WXEntry.APP_ID, WXApiManager.WXEntry.APP_SECRET);
    }

    @Override
    public void onMethodCall(@NonNull MethodCall methodCall, @NonNull MethodChannel.Result result) {

        // A new call of any method answers a still-waiting WeChat request with notImplemented and
        // clears it. An exception from that reply is caught and logged, and the finally block
        // clears the request either way.
        if (mPendingResult != null) {
            try {
                mPendingResult.notImplemented();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                mPendingResult = null;
            }
        }

        String methodName = methodCall.method;
        Object args = methodCall.arguments;
        LogHelper.i(TAG, methodName);

        switch (methodName) {
            // 短信验证码登录
            case "sendSmsVerify":
                // The sendSmsVerify argument is the bare phone number string, not a map.
                sendSmsCode((String) args, result);
                break;
            case "checkSmsVCode":
                // checkSmsVCode expects a map with string entries "phone" and "code".
                Map<String, Object> argsMap = (Map<String, Object>) methodCall.arguments;
                String phoneNumber = (String) argsMap.get("phone");
                String smsCode = (String) argsMap.get("code");
                checkSmsVerifyCode(result, phoneNumber, smsCode);
                break;
            case "getUrsTokenAndAppId":
                Map<String, Object> map = new HashMap<>();
                // This case calls result.success directly from the callback instead of going
                // through sendResult. On success, "data" holds the current token and app id from
                // NEConfig; on error only code 1 is sent.
                URSdk.attach(new URSAPICallback() {
                    @Override
                    public void onSuccess(URSAPI api, Object data, Object dataExt) {
                        Map<String, Object> resultMap = new HashMap<>();
                        map.put(RESULT_CODE, RESULT_OK);
                        map.put(RESULT_DATA, resultMap);
                        resultMap.put("token", NEConfig.getToken());
                        resultMap.put("appId", NEConfig.getId());
                        result.success(map);
                    }

                    @Override
                    public void onError(URSAPI api, int type, int code, Object data, Object dataExt) {
                        map.put(RESULT_CODE, RESULT_FAILED);
                        result.success(map);
                    }
                }).requestCheckToken();
                break;
            // 微信登录（微信授权登录，得到Code）
            case "getWeChatLoginData":
                getWXLoginCode(result);
                break;
            default:
                result.notImplemented();
                break;
        }
    }

    /**
     * Verifies the SMS code as a mobile-account login. On success the reply data holds the account
     * token and the NEConfig app id; on failure handleUrsError maps the error code.
     */
    private void checkSmsVerifyCode(MethodChannel.Result result, String phoneNumber, String smsCode) {
        URSdk.attach(new URSAPICallback() {
            @Override
            public void onSuccess(URSAPI api, Object data, Object dataExt) {
                // 处理登录结果
                LogHelper.e(TAG, "手机号验证码验证成功");
                // The cast relies on URSdk passing a URSAccount as data on success.
                URSAccount ursAccount = (URSAccount) data;
                String token = ursAccount.getToken();
                String appId = NEConfig.getId();

                Map<String, Object> map = new HashMap<>();
                Map<String, Object> dataMap = new HashMap<>();
                map.put(RESULT_CODE, RESULT_OK);
                map.put(RESULT_DATA, dataMap);
                dataMap.put("token", token);
                dataMap.put("appId", appId);
                sendResult(result, map);
            }

            @Override
            public void onError(URSAPI api, int type, int code, Object data, Object dataExt) {
                LogHelper.e(TAG, "Urs验证失败：" + type + "  " + String.valueOf(data));
                handleUrsError(result, code);
            }
        }).vertifySmsCode(phoneNumber, smsCode, new LoginOptions(LoginOptions.AccountType.MOBILE));
    }

    /**
     * Maps a URSdk login error code to a ResultCode: 413 becomes 200 and 602 becomes 202, while
     * 4301 is sent unchanged. Any code not listed becomes the generic 1.
     */
    private void handleUrsError(MethodChannel.Result result, int code) {
        Map<String, Object> map = new HashMap<>();
        switch (code) {
            case 413:
                map.put(RESULT_CODE, ResultCode.PHONE_LOGIN_VERIFY_FAILED);
                break;
            case 412:
                map.put(RESULT_CODE, ResultCode.PHONE_LOGIN_MANY_TIMES);
                break;
            case 415:
                map.put(RESULT_CODE, ResultCode.PHONE_LOGIN_RETRY_TOMORROW);
                break;
            case 422:
            case 602:
            case 635:
                map.put(RESULT_CODE, ResultCode.PHONE_LOGIN_BLOCKING);
                break;
            // 账号注销和注销期
            case ResultCode.ACCOUNT_UNBIND_SECURITY_PHONE_FREEZE:
            case ResultCode.ACCOUNT_CANCELING:
            case ResultCode.ACCOUNT_CANCELED:
                map.put(RESULT_CODE, code);
                break;
            default:
                map.put(RESULT_CODE, RESULT_FAILED);
                break;
        }
        sendResult(result, map);

    }

    /**
     * Requests an SMS code for the given number. Success replies only {"code": 0}, and errors are
     * mapped to the SEND_SMS codes below.
     */
    private void sendSmsCode(String mobile, MethodChannel.Result result) {
        URSdk.attach(new URSAPICallback() {
            @Override
            public void onSuccess(URSAPI api, Object data, Object dataExt) {
                Map<String, Object> map = new HashMap<>();
                map.put(RESULT_CODE, RESULT_OK);
                sendResult(result, map);
            }

            @Override
            public void onError(URSAPI api, int type, int rc, Object data, Object dataExt) {
                LogHelper.e(TAG + "  sendSmsVerifyCode", String.valueOf(data));
                Map<String, Object> map = new HashMap<>();

                // The SMS table maps, for example, 413 to 101 and 2002 to 103; any code not listed
                // becomes 104.
                switch (rc) {
                    case 413:
                        map.put(RESULT_CODE, ResultCode.SEND_SMS_MANY_TIMES);
                        break;
                    case 401:
                        map.put(RESULT_CODE, ResultCode.SEND_SMS_ILL_CELLPHONE);
                        break;
                    case 411:
                        map.put(RESULT_CODE, ResultCode.SEND_SMS_NEED_SEND_MSG);
                        // For 411 the SDK data is parsed into sendCode and sendNumber. When data
                        // is null the code falls back to 104 and no data is attached.
                        if (data != null) {
                            Map<String, String> codeMap = new HashMap<>();
                            String sendCode = "";
                            String sendNumber = "";
                            // Expects exactly two space-separated tokens, each in key:value form,
                            // and takes the text after the colon. "a:X b:Y" gives sendCode X and
                            // sendNumber Y. Three tokens leave both fields empty, and a token with
                            // no colon or a second colon leaves its field empty.
                            String[] listStr = data.toString().split(" ");
                            if (listStr.length == 2) {
                                String[] listCode = listStr[0].split(":");
                                if (listCode.length == 2) {
                                    sendCode = listCode[1];
                                }
                                String[] listNumber = listStr[1].split(":");
                                if (listNumber.length == 2) {
                                    sendNumber = listNumber[1];
                                }
                            }
                            codeMap.put("sendCode", sendCode);
                            codeMap.put("sendNumber", sendNumber);
                            map.put(RESULT_DATA, codeMap);
                        } else {
                            map.put(RESULT_CODE, ResultCode.SEND_SMS_DEFAULT);
                        }
                        break;
                    case 412:
                        map.put(RESULT_CODE, ResultCode.SEND_SMS_MANY_TIMES_1);
                        break;
                    case 2002:
                        map.put(RESULT_CODE, ResultCode.SEND_SMS_NET_ERROR);
                        break;
                    case 422:
                    case 602:
                    case 635:
                        map.put(RESULT_CODE, ResultCode.SEND_SMS_BLOCKING);
                        break;
                    case 414:
                        map.put(RESULT_CODE, ResultCode.SEND_SMS_ERROR_MANY_TIMES);
                        break;
                    // 账号注销和注销期
                    case ResultCode.ACCOUNT_UNBIND_SECURITY_PHONE_FREEZE:
                    case ResultCode.ACCOUNT_CANCELING:
                    case ResultCode.ACCOUNT_CANCELED:
                        map.put(RESULT_CODE, rc);
                        break;
                    default:
                        map.put(RESULT_CODE, ResultCode.SEND_SMS_DEFAULT);
                        break;
                }
                sendResult(result, map);
            }

        }).aquireSmsCode(1, mobile);
    }

    private void getWXLoginCode(MethodChannel.Result result) {
        // Without a context or an attached activity the intent cannot be started, so Dart gets
        // code 1 at once.
        if (context == null || activity == null) {
            Map<String, Object> map = new HashMap<>();
            map.put(RESULT_CODE, RESULT_FAILED);
            sendResult(result, map);
            return;
        }
        if (WXPackageUtil.isWeChatAppInstalled(context)) {
            Intent intent = new Intent(activity, WXLoginCodeActivity.class);
            // The Result is stored before the activity starts so that onActivityResult can answer
            // it later. onMethodCall has already answered and cleared any earlier pending request.
            mPendingResult = result;
            activity.startActivityForResult(intent, WX_REQUEST_CODE);
        } else {
            Map<String, Object> map = new HashMap<>();
            // WeChat is not installed, so the reply is code 400 with no data.
            map.put(RESULT_CODE, ResultCode.WECHAT_NOT_INSTALLED);
            sendResult(result, map);
        }

    }

    /**
     * Replies {"code": 1, "data": {"isCancel": ...}} to the pending WeChat request and clears it.
     * Does nothing when no request is waiting.
     */
    private static void sendWXLoginFailed(boolean isCancel) {
        if (mPendingResult != null) {
            Map<String, Object> map = new HashMap<>();
            Map<String, Object> dataMap = new HashMap<>();
            dataMap.put("isCancel", isCancel);
            map.put(RESULT_CODE, RESULT_FAILED);
            map.put(RESULT_DATA, dataMap);
            sendResult(mPendingResult, map);
            mPendingResult = null;
        }
        //发送一个退出通知，用户取消或登录失败
    }

    /********************************************
     * Activity Lifecycle
     *******************************************/

    @Override
    public void onAttachedToActivity(@NonNull ActivityPluginBinding binding) {
        setup(binding);
    }

    @Override
    public void onDetachedFromActivityForConfigChanges() {
        tearDown();
    }

    @Override
    public void onReattachedToActivityForConfigChanges(@NonNull ActivityPluginBinding binding) {
        setup(binding);
    }

    @Override
    public void onDetachedFromActivity() {
        tearDown();
    }

    /********************************************
     * 清理回收资源
     *******************************************/

    private void tearDown() {
        // tearDown undoes setup: it removes the listener from the binding it was added to and
        // drops the activity. Until the next attach, getWXLoginCode answers with code 1.
        if (activityBinding != null) {
            activityBinding.removeActivityResultListener(this);
            activityBinding = null;
        }
        activity = null;
    }

    /********************************************
     * 设置Activity
     *******************************************/
    private void setup(ActivityPluginBinding binding) {
        activity = binding.getActivity();
        activityBinding = binding;
        activityBinding.addActivityResultListener(this);
    }


    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results with other request codes are left to other listeners.
        if (requestCode != WX_REQUEST_CODE) {
            return false;
        }
        // Only RESULT_OK with an Intent is read for a WeChatResultData under "wx_result". Any
        // other activity result is reported as a failure that is not a cancel.
        if (resultCode == Activity.RESULT_OK && data != null) {
            WeChatResultData wxResult = data.getParcelableExtra("wx_result");
            if (wxResult != null && mPendingResult != null) {
                // SUCCESS sends the login code, CANCEL sends isCancel true and FAILED sends
                // isCancel false. mPendingResult is cleared after the switch whatever the value
                // was.
                switch (wxResult.getResultCode()) {
                    case WeChatResultData.SUCCESS:
                        //获取登录验证 code
                        String loginCode = wxResult.getLoginCode();
                        // sendResult captures this Result before mPendingResult is cleared below,
                        // so the posted reply still reaches the caller that was waiting.
                        sendWXCodeResult(mPendingResult, loginCode);
                        break;
                    case WeChatResultData.CANCEL:
                        //用户取消或登录失败
                        sendWXLoginFailed(true);
                        break;
                    case WeChatResultData.FAILED:
                        //登录失败或其他错误
                        sendWXLoginFailed(false);
                        break;
                }
                mPendingResult = null;
            } else if (wxResult == null && mPendingResult != null) {
                sendWXLoginFailed(false);
            }
        } else {
            sendWXLoginFailed(false);
            //登录失败或其他错误
        }
        return false;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    /**
     * Replies are posted to the main-thread handler, and nothing is sent if no instance has been
     * constructed yet. An IllegalStateException from answering a Result that was already answered
     * is caught and logged.
     */
    private static void sendResult(final MethodChannel.Result result, final Object msg) {
        if (null != mHandler) {
            mHandler.post(() -> {
                try {
                    result.success(msg);
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }
            });
        }

    }
}
