/*
 * Drives registration with the push service library through a chain of asynchronous callbacks.
 * registerPush asks the app server for a mask, and registerHangYanPush then registers the device
 * with the library and reports the mask if it changed. The register callback calls
 * getPushSignature, which fetches a signature for a logged-in user and binds the account. All
 * library calls share one lazily created ServiceManager, started on first use. Preferences hold
 * the last mask and the last successful registration day for each app version, and awake restarts
 * registration when the service is not running under this package.
 */
package com.youdao.ydpush.hangyan;

import android.app.ActivityManager;
import android.content.Context;
import android.text.TextUtils;

import com.netease.pushservice.core.ServiceManager;
import com.netease.pushservice.event.Event;
import com.netease.pushservice.event.EventHandler;
import com.youdao.commoninfo.Env;
import com.youdao.commoninfo.info.YDAccountInfoManager;
import com.youdao.commoninfo.info.YDCommonLogManager;
import com.youdao.device.YDDevice;
import com.youdao.retrofitlib.MyCallback;
import com.youdao.retrofitlib.ResponseError;
import com.youdao.retrofitlib.RetrofitManager;
import com.youdao.tools.PreferenceUtil;
import com.youdao.ydpush.pushcore.common.PushConsts;
import com.youdao.ydpush.pushcore.common.PushHttpConsts;
import com.youdao.ydpush.pushcore.common.YDLog;
import com.youdao.yjson.YJson;

import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HangYanPushHelper {

    /**
     * Preference key for the last mask string from the register response; a change triggers a mask
     * report.
     */
    private static final String PUSH_MASK = "push_mask";
    /**
     * Suffix of a preference key prefixed by the app version, so each version keeps its own last
     * registration day.
     */
    private static final String LAST_REG_PUSH_DATE = "last_reg_push_date";

    private HangYanPushHelper() {
    }

    public static final String NETEASE_PUSH_SERVICE =
            "com.netease.pushservice.core.NetEasePushMessageService_V1";

    /**
     * Access point host used only when PushConsts.PUSH_DEBUG is set, together with port 6002.
     */
    private static final String TEST_ACCESS_POINT_HOST = "203.0.113.10";

    /**
     * Volatile so the double-checked lock in getPushManager publishes the fully started manager to
     * other threads.
     */
    private static volatile ServiceManager mPushManager;

    static void getPushSignature(Context context) {
        final Context appCtx = context.getApplicationContext();
        // Binding needs a user id, so without a login no signature is fetched.
        if (!YDAccountInfoManager.getInstance().isLogin()) {
            return;
        }
        //1、请求app签名
        String url = String.format(PushHttpConsts.GET_SIGNATURE_URL, Env.agent().keyFrom());
        url += Env.agent().getCommonInfo();

        RetrofitManager.getInstance().getResponseToString(url,
                YDAccountInfoManager.getInstance().getCookieHeader(), new MyCallback<String>() {
            @Override
            public void onSuccess(String result) {
                YDLog.i("result : " + result);
                // resetData returns true for any parseable JSON, including a response with success
                // false; doBindAccount then stops because isExpired reports true for it.
                if (result != null && PushSignature.getInstance(appCtx).resetData(result)) {
                    //绑定应用
                    doBindAccount(appCtx, new EventHandler() {
                        @Override
                        public void processEvent(Event event) {
                            if (event.isSuccess()) {
                                YDLog.i("bind account successfully");
                            } else {
                                YDLog.i(String.format("bind account failed:%s",
                                        event.getMsg() == null ? "" : event.getMsg()));
                            }
                        }
                    });
                }
            }

            @Override
            public void onFail(ResponseError responseError, Throwable cause) {
                YDLog.i("getPushSignature Failed " + responseError);
            }
        });
    }

    static void registerPush(final Context context) {
        String url = String.format(PushHttpConsts.REGISTER_URL_HANGYAN,
                YDDevice.getIMEI(context), Env.agent().keyFrom());
        RetrofitManager.getInstance().getResponseToString(url,
                YDAccountInfoManager.getInstance().getCookieHeader(), new MyCallback<String>() {
            @Override
            public void onSuccess(String result) {

                YDLog.i("register Push succ");

                // A null parse or success false ends the chain here, with no library registration.
                RegisterModel response = YJson.getObj(result, RegisterModel.class);
                if (response != null && response.isSuccess()) {
                    boolean needRegReport = false;
                    String savedMask = PreferenceUtil.getString(PUSH_MASK, "");
                    // The stored default is the empty string and String.valueOf never yields one,
                    // so the first successful response always counts as changed; e.g. stored "3"
                    // with new mask 3 skips the report, while new mask 4 stores "4" and reports.
                    if (!savedMask.equals(String.valueOf(response.getMask()))) {
                        needRegReport = true;
                        PreferenceUtil.putString(PUSH_MASK, String.valueOf(response.getMask()));
                    }
                    registerHangYanPush(context, getPushManager(context), needRegReport);
                }
            }

            @Override
            public void onFail(ResponseError responseError, Throwable cause) {
                YDLog.i("register Push Failed");

            }
        });
    }

    private static void doBindAccount(Context context, EventHandler handler) {
        PushSignature signature = PushSignature.getInstance(context.getApplicationContext());
        // A signature that is missing, failed or past its expire time skips binding; expire_time
        // is compared directly with System.currentTimeMillis().
        if (signature.isExpired()) {
            return;
        }
        getPushManager(context).bindAccount(context.getApplicationContext(),
                YDAccountInfoManager.getInstance().getUserId(),
                getPushManager(context).getDomain(), getProductKey(),
                Env.agent().version(), signature.getSignature(),
                signature.getNonce(), signature.getExpireTime(), false,
                null, handler);
    }

    static void unBindAccount(Context context) {
        // The user id is read at call time, so the binding cancelled is for whatever id the
        // account manager holds when logout runs.
        getPushManager(context).cancelBind(context, getPushManager(context).getDomain(),
                YDAccountInfoManager.getInstance().getUserId(), new EventHandler() {
                    @Override
                    public void processEvent(Event event) {
                        if (event.isSuccess()) {
                            YDLog.i("unbind成功");
                        } else {
                            YDLog.i("unbind失败");
                        }
                    }
                });
    }


    static void ackMessage(Context context, String msg) {
        // Acknowledges the whole raw payload string the receiver got, not a single parsed item.
        getPushManager(context).ackMessage(context, getDomain(), msg);
    }

    private static ServiceManager getPushManager(Context context) {
        if (mPushManager == null) {
            synchronized (HangYanPushHelper.class) {
                if (mPushManager == null) {
                    ServiceManager.setLoggerLevel(0);
                    ServiceManager instance = ServiceManager.getInstance();
                    // Debug builds point the manager at the test host and port 6002; otherwise the
                    // library's default init is used.
                    if (PushConsts.PUSH_DEBUG) {
                        instance.init(TEST_ACCESS_POINT_HOST, 6002, context.getApplicationContext());
                    } else {
                        instance.init(context.getApplicationContext());
                    }
                    instance.startService(context.getApplicationContext());
                    // Assigned only after init and startService, so no thread sees a manager that
                    // has not been started.
                    mPushManager = instance;
                }
            }
        }

        return mPushManager;
    }

    private static void registerHangYanPush(final Context context, ServiceManager pushManager, boolean needRegReport) {
        Map<String, String> reportInfo = new HashMap<>();
        // Reads the mask back from preferences, which registerPush has just written when it
        // changed, so registration carries the newest mask.
        String mask = PreferenceUtil.getString(PUSH_MASK, "");
        reportInfo.put("mask", mask);
        reportInfo.put("oldDeviceId", Env.agent().imei());
        reportInfo.put("packageName", context.getPackageName());
        reportInfo.put("receiverClass", "com.youdao.ydpush.hangyan.HangyanPushReceiver");
        final String domain = PushConsts.HANGYAN_DOMAIN;
        YDLog.i("reportInfo  mask: " + mask);
        try {
            // Captured before the asynchronous register call, so the day saved on success is the
            // day registration was started.
            final int curDate = getCurDateByInt();
            final int lastRegDate = PreferenceUtil.getInt(Env.agent().version() + LAST_REG_PUSH_DATE, 0);
            YDLog.i("HangYan push curDate: " + curDate + " lastRegDate: " + lastRegDate);

            pushManager.register(context, domain,
                    getProductKey(), "1.0", reportInfo,
                    new EventHandler() {
                        @Override
                        public void processEvent(Event event) {
                            if (event.isSuccess()) {
                                YDLog.i("HangYan Push注册成功");
                                // Only a successful registration records the day under this
                                // version's key.
                                PreferenceUtil.putInt(Env.agent().version() + LAST_REG_PUSH_DATE, curDate);
                            } else {
                                YDLog.i("HangYan Push注册失败");
                            }
                            // Runs after success and failure alike, so a failed registration still
                            // attempts the signature fetch and account bind.
                            getPushSignature(context);
                        }
                    });

            // Sent alongside register without waiting for it, and only when registerPush saw a new
            // mask.
            if (needRegReport) {
                pushManager.reportInfo(context, domain,
                        reportInfo,
                        new EventHandler() {
                            @Override
                            public void processEvent(Event event) {
                                if (event.isSuccess()) {
                                    YDLog.i("Mask上报成功");
                                } else {
                                    YDLog.i("Mask上报失败");
                                }
                            }
                        });
            }
        } catch (Exception e) {
            // Any exception thrown while building or issuing these calls is printed and swallowed;
            // the caller gets no signal.
            e.printStackTrace();
        }
    }

    private static String getDomain() {
        return PushConsts.HANGYAN_DOMAIN;
    }

    private static String getProductKey() {
        // Debug builds register and bind with the test product key, all others with the release
        // key.
        return PushConsts.PUSH_DEBUG ?
                PushConsts.HANGYAN_PRODUCT_TEST_KEY : PushConsts.HANGYAN_PRODUCT_KEY;
    }

    private static String getAction() {
        // The broadcast action is the domain followed by "_G7"; isPushAction matches it exactly,
        // so a null action yields false.
        return String.format("%s_G7", getDomain());
    }

    static boolean isPushAction(String action) {
        return getAction().equals(action);
    }

    private static void startService(Context context) {
        getPushManager(context.getApplicationContext()).startService(context.getApplicationContext());
    }

    static void awake(Context context, String wakePath, String wakeUri) {
        // The event name is wakePath alone, or wakePath_wakeUri when the uri is non-empty; e.g.
        // path "a" and uri "b" log "wakeup_a_b".
        String name = wakePath;
        if (!TextUtils.isEmpty(wakeUri)) {
            name = wakePath + "_" + wakeUri;
        }
        //无拉起  打点
        YDCommonLogManager.getInstance().logOnlyName(context, "wakeup_" + name);

        // Registration is redone only when the library service is not running under this package;
        // startService runs in both cases.
        if (!isCoursePushServiceRunning(context)) {
            registerPush(context);
        }
        startService(context);
    }

    private static boolean isCoursePushServiceRunning(Context context) {
        try {
            ActivityManager am = (ActivityManager) context.getSystemService(
                    Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningServiceInfo> runningServices =
                    am.getRunningServices(Integer.MAX_VALUE);
            for (ActivityManager.RunningServiceInfo info : runningServices) {
                // The first running service with that class name decides the result, with no
                // further entries checked.
                if (NETEASE_PUSH_SERVICE.equals(info.service.getClassName())) {
                    // 根据 NETEASE_PUSH_SERVICE所在的包是否与 CoursePush的相同决定启动或注册
                    return info.service.getPackageName().equals(context.getPackageName());
                }
            }
        } catch (Exception e) {

        }
        // No match, or any exception while querying, counts as not running.
        return false;
    }

    private static int getCurDateByInt() {
        Calendar calendar = Calendar.getInstance();
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH) + 1;
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        // Packs the day into one yyyymmdd-style integer, e.g. month index 2 plus one gives 3 and
        // day 5 adds 5, contributing 305, so later days compare larger.
        int date = year * 10000 + month * 100 + day;
        return date;
    }
}
