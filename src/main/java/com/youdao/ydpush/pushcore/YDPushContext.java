/*
 * Acts as the process-wide entry point: it picks one vendor push client at startup and forwards
 * each push operation to it. init reads vendor keys from the manifest meta-data into PushConsts
 * and AccountConstants. It then tests ROM and key conditions in a fixed order (Xiaomi, Huawei,
 * vivo, OPPO), falls back to HangYan, and stores the chosen client and its name. init must run
 * before the other methods, which all call the chosen client; register also needs the stored
 * Application for WakeUpManager.
 */
package com.youdao.ydpush.pushcore;

import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.netease.wakeup.WakeUpManager;
import com.youdao.ydpush.hangyan.HangYanPushClient;
import com.youdao.ydpush.hangyan.wakeup.AccountConstants;
import com.youdao.ydpush.huawei.HuaweiPushClient;
import com.youdao.ydpush.miui.XiaomiPushClient;
import com.youdao.ydpush.oppo.OppoPushClient;
import com.youdao.ydpush.pushcore.base.IPushClient;
import com.youdao.ydpush.pushcore.common.PushConsts;
import com.youdao.ydpush.pushcore.common.RomUtils;
import com.youdao.ydpush.pushcore.common.YDLog;
import com.youdao.ydpush.vivo.VivoPushClient;

public class YDPushContext {


    private IPushClient mIPushClient;
    private String mPlatformName;

    private Application application;

    /**
     * Holder class: the JVM initializes it once, on the first getInstance call, so every caller
     * gets the same instance without explicit locking.
     */
    private static class Single {
        public static YDPushContext sInstance = new YDPushContext();
    }

    public static YDPushContext getInstance() {
        return Single.sInstance;
    }

    /**
     * If the manifest declares no meta-data, ai.metaData is null and the first read throws. Any
     * exception is logged and stops reading, so keys not yet read keep their previous values.
     */
    private void getMetaData(Application application) {

        try {
            ApplicationInfo ai = application.getPackageManager().getApplicationInfo(application.getPackageName(), PackageManager.GET_META_DATA);
            PushConsts.MI_APP_ID = ai.metaData.getString("ydpush_xiaomi_app_id", null);
            PushConsts.MI_APP_KEY = ai.metaData.getString("ydpush_xiaomi_app_key", null);
            // A Xiaomi value longer than two characters has its first two characters removed; for
            // example, "ab12345" becomes "12345". Values of one or two characters are kept as they
            // are.
            if (!TextUtils.isEmpty(PushConsts.MI_APP_ID) && PushConsts.MI_APP_ID.length() > 2) {
                PushConsts.MI_APP_ID = PushConsts.MI_APP_ID.substring(2);
            }
            if (!TextUtils.isEmpty(PushConsts.MI_APP_KEY) && PushConsts.MI_APP_KEY.length() > 2) {
                PushConsts.MI_APP_KEY = PushConsts.MI_APP_KEY.substring(2);
            }
            PushConsts.OPPO_APP_KEY  = ai.metaData.getString("ydpush_oppo_app_key", null);
            PushConsts.OPPO_APP_SECRET  = ai.metaData.getString("ydpush_oppo_app_secret", null);
            PushConsts.VIVO_APP_KEY = ai.metaData.getString("com.vivo.push.api_key", null);
            // The vivo app id is read as an int, with -1 standing for "absent". 12345 becomes
            // "12345", while a missing id becomes null and fails the vivo check in init.
            int vivoAppId = ai.metaData.getInt("com.vivo.push.app_id",-1);
            PushConsts.VIVO_APP_ID = vivoAppId == -1 ? null : String.valueOf(vivoAppId);
            PushConsts.HANGYAN_PRODUCT_KEY = ai.metaData.getString("ydpush_hangyan_key", null);
            PushConsts.HANGYAN_PRODUCT_TEST_KEY = ai.metaData.getString("ydpush_hangyan_test_key", null);
            PushConsts.HANGYAN_DOMAIN = ai.metaData.getString("NETEASE_DOMAIN", null);
            AccountConstants.ACCOUNT_NAME = ai.metaData.getString("ydpush_hangyan_account_name", null);
            AccountConstants.ACCOUNT_TYPE = ai.metaData.getString("ydpush_hangyan_account_type", null);
            AccountConstants.CONTENT_AUTHORITY = ai.metaData.getString("ydpush_hangyan_content_authority", null);
        } catch (Exception e) {
            YDLog.e("getMetaData Error e = " + e);
        }
    }

    public void init(Application application) {
        this.application = application;
        // Meta-data must be loaded first, because the branch conditions below read the keys it
        // sets.
        getMetaData(application);

        // 步骤1：先判断是否是小米
        if (RomUtils.isMiuiRom() && !TextUtils.isEmpty(PushConsts.MI_APP_ID) && !TextUtils.isEmpty(PushConsts.MI_APP_KEY)) {
            // The first branch whose conditions hold wins, so a device passing several checks gets
            // Xiaomi before Huawei, vivo and OPPO. Huawei depends on PushConsts.SUPPORT_HUAWEI;
            // each of the other vendors also needs its meta-data keys to be non-empty.
            mIPushClient = new XiaomiPushClient();
            mIPushClient.initContext(application);
            mPlatformName = "xiaomi";
        }
        // 步骤2：再判断是否支持华为推送
        else if (RomUtils.supportHuaweiPush() && PushConsts.SUPPORT_HUAWEI) {
            mIPushClient = new HuaweiPushClient();
            mIPushClient.initContext(application);
            mPlatformName = "huawei";
        }
        // 步骤3：再判断是否支持vivo推送
        else if (RomUtils.supportVivoPush(application) && !TextUtils.isEmpty(PushConsts.VIVO_APP_ID) && !TextUtils.isEmpty(PushConsts.VIVO_APP_KEY)) {
            mIPushClient = new VivoPushClient();
            mIPushClient.initContext(application);
            mPlatformName = "vivo";
        }
        // 步骤4：获取是否是OPPO,
        else if (RomUtils.supportOPPOPush(application) && !TextUtils.isEmpty(PushConsts.OPPO_APP_KEY) && !TextUtils.isEmpty(PushConsts.OPPO_APP_SECRET)) {
            mIPushClient = new OppoPushClient();
            mIPushClient.initContext(application);
            mPlatformName = "oppo";
        }
        // 步骤5：剩余用户使用 HangYan 推送
        else {
            // Reached whenever no vendor branch matched, including when a vendor ROM is detected
            // but its keys are missing.
            mIPushClient = new HangYanPushClient();
            mIPushClient.initContext(application);
            mPlatformName = "hangyan";
        }

    }

    /**
     * Starts WakeUpManager with the Application saved by init, then registers the chosen client.
     * Before init, mIPushClient is null and this call fails.
     */
    public void register() {
        WakeUpManager.setDebug(false);
        WakeUpManager.init(application);
        YDLog.i(String.format("%s--%s", getPushPlatFormName(), "register()"));
        mIPushClient.register();
    }

    /**
     * 注销YDPush
     */
    public void unRegister() {
        YDLog.i(String.format("%s--%s", getPushPlatFormName(), "unRegister()"));
        mIPushClient.unRegister();
    }

    /**
     * 登录
     */
    public void login() {
        YDLog.i(String.format("%s--%s", getPushPlatFormName(), "login()"));
        mIPushClient.login();
    }


    /**
     * 退出
     */
    public void logout() {
        YDLog.i(String.format("%s--%s", getPushPlatFormName(), "bindAlias()"));
        mIPushClient.logout();
    }

    /**
     * 绑定别名
     */
    public void bindAlias(String alias) {
        YDLog.i(String.format("%s--%s", getPushPlatFormName(), "bindAlias(" + alias + ")"));
        mIPushClient.bindAlias(alias);
    }

    /**
     * 解绑别名
     */
    public void unBindAlias(String alias) {
        YDLog.i(String.format("%s--%s", getPushPlatFormName(), "unBindAlias(" + alias + ")"));
        mIPushClient.unBindAlias(alias);
    }

    /**
     * 添加标签
     */
    public void addTag(String tag) {
        YDLog.i(String.format("%s--%s", getPushPlatFormName(), "addTag(" + tag + ")"));
        mIPushClient.addTag(tag);
    }

    /**
     * 删除标签
     */
    public void deleteTag(String tag) {
        YDLog.i(String.format("%s--%s", getPushPlatFormName(), "deleteTag(" + tag + ")"));
        mIPushClient.deleteTag(tag);
    }

    /**
     * 唤醒
     */
    public void awake(Context context, String wakePath, String wakeUri) {
        YDLog.i(String.format("%s--%s", getPushPlatFormName(), "awake( from " + wakePath + " , frompackage" + wakeUri + ")"));
        mIPushClient.awake(context, wakePath, wakeUri);
    }


    /**
     * 获取推送平台名称
     */
    public String getPushPlatFormName() {
        // After init this is one of "xiaomi", "huawei", "vivo", "oppo" or "hangyan", and null
        // before it. The forwarding methods put it at the start of their log lines.
        return mPlatformName;
    }

}
