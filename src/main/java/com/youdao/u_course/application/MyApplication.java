/*
 * Application entry point that sets up the process when it is created. onCreate stores the
 * instance, then only in the main process it starts the log tracker and registers a broadcast
 * receiver. It also creates the URSdk API, configures AutoSize and UMConfigure, and attaches
 * process lifecycle observers and the activity callbacks helper. Other processes get only the
 * stored instance, and onTerminate undoes the receiver and helper registrations.
 */
package com.youdao.u_course.application;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.multidex.MultiDex;

import com.meituan.android.walle.WalleChannelReader;
import com.netease.loginapi.URSdk;
import com.umeng.analytics.MobclickAgent;
import com.umeng.commonsdk.UMConfigure;
import com.umeng.umcrash.UMCrash;
import com.youdao.logstats.manager.LogConfig;
import com.youdao.logstats.manager.YDLogTracker;
import com.youdao.u_course.plugin.EyeProtectPlugin;
import com.youdao.u_course.receiver.HomeWatcherReceiver;
import com.youdao.u_course.utils.JNIUtils;
import com.youdao.u_course.utils.LogHelper;
import com.youdao.u_course.utils.MyAutoAdaptStrategy;
import com.youdao.u_course.utils.SystemHelper;

import io.flutter.app.FlutterApplication;

import me.jessyan.autosize.AutoSizeConfig;

public class MyApplication extends FlutterApplication implements ApplicationLifecycleObserver {

    private static final String UMENG_APPKEY = "YOUR_UMENG_APPKEY";

    /**
     * Set in onCreate; getInstance returns null before that point.
     */
    private static Application mInstance;
    private static HomeWatcherReceiver mHomeKeyReceiver;
    private static final String TAG = "MyApplication";
    private AppFrontBackHelper mAppFrontBackHelper = new AppFrontBackHelper();

    @Override
    public void onCreate() {
        super.onCreate();
        mInstance = this;
        //仅在主进程中进行应用的初始化
        if (SystemHelper.isMainProcess(this)) {
            initLogTracker();
            registerHomeKeyReceiver(this);
            setupURSdk();
            AutoSizeConfig.getInstance().setAutoAdaptStrategy(new MyAutoAdaptStrategy());
            AutoSizeConfig.getInstance().setCustomFragment(false);
            initUmengSDK();

            //初始化lifecycle
            ProcessLifecycleOwner.get().getLifecycle().addObserver(this);
            ProcessLifecycleOwner.get().getLifecycle().addObserver(EyeProtectPlugin.INSTANCE);
            // With a null listener, the helper is registered only for its MyActivityManager
            // updates.
            initAppFrontBackHelper();
        }
    }

    public void initLogTracker() {
        LogConfig logConfig = new LogConfig.Builder(getApplicationContext())
                .setDebugMode(false) // 打印控制台
                .setChannel(WalleChannelReader.getChannel(getApplicationContext())) // 设置渠道号
                .build();
        YDLogTracker.init(logConfig); // 初始化
    }

    private void initUmengSDK() {
        UMConfigure.init(this,UMENG_APPKEY, WalleChannelReader.getChannel(getApplicationContext()), UMConfigure.DEVICE_TYPE_PHONE, null);
        UMConfigure.setLogEnabled(false);
        MobclickAgent.setPageCollectionMode(MobclickAgent.PageMode.AUTO);
        MobclickAgent.setCatchUncaughtExceptions(true);
        UMConfigure.setProcessEvent(true);
        UMCrash.setDebug(false);
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Installs the secondary dex files before onCreate runs, so classes stored in them can be
        // loaded during initialization.
        MultiDex.install(this);
    }

    private void setupURSdk() {
        // The product value and the two key values come from native methods in JNIUtils, not from
        // Java constants.
        URSdk.createAPI(this, JNIUtils.getURSdkProductFromJNI(), JNIUtils.getURSdkServerPubKeyFromJNI(), JNIUtils.getURSdkClientPriKeyFromJNI());
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        // 程序终止的时候执行
        unregisterHomeKeyReceiver(this);
        mAppFrontBackHelper.unRegister(this);
    }

    public static Application getInstance() {
        return mInstance;
    }

    private static void registerHomeKeyReceiver(Context context) {
        mHomeKeyReceiver = new HomeWatcherReceiver();
        // ACTION_CLOSE_SYSTEM_DIALOGS is the broadcast the system sends when system dialogs close,
        // for example when Home is pressed.
        final IntentFilter homeFilter = new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        context.registerReceiver(mHomeKeyReceiver, homeFilter);
    }

    private static void unregisterHomeKeyReceiver(Context context) {
        // Skips unregistering when registerHomeKeyReceiver never ran, as in a non-main process.
        if (null != mHomeKeyReceiver) {
            context.unregisterReceiver(mHomeKeyReceiver);
        }
    }

    @Override
    public void onAppForeground() {
        LogHelper.e(TAG, "ApplicationObserver: app moved to foreground");
    }

    @Override
    public void onAppBackground() {
        //app moved to background
        LogHelper.e(TAG, "ApplicationObserver: app moved to background");
    }

    private void initAppFrontBackHelper() {
        mAppFrontBackHelper.register(this, null);
    }
}
