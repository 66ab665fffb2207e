/*
 * The launcher activity that hosts the Flutter engine. On start it sets the autosize
 * custom-fragment option, logs screen and device details, and records whether the device counts as
 * low-memory. It checks each incoming intent for a push link. A push is recognised either by a
 * data URI with scheme "jump" and host "flutter.page", or by an intent flagged from_push that
 * carries push_url. The link goes to PushServicePlugin, which stores it at launch and jumps to it
 * right away for later intents. Flutter plugins are registered through FlutterPluginRegistrant.
 */
package com.youdao.u_course.view;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;

import com.youdao.u_course.FlutterPluginRegistrant;
import com.youdao.u_course.plugin.push.PushServicePlugin;
import com.youdao.u_course.utils.LogHelper;
import com.youdao.u_course.utils.SpUserInfoUtils;
import com.youdao.u_course.utils.SystemHelper;
import com.youdao.u_course.utils.UiUtils;
import com.youdao.u_course.view.base.BaseFlutterActivity;

import io.flutter.embedding.engine.FlutterEngine;

import me.jessyan.autosize.AutoSizeConfig;

public class MainActivity extends BaseFlutterActivity {
    private static final String TAG = "MainActivity";
    public static final String PUSH_SCHEME = "jump";
    public static final String PUSH_HOST = "flutter.page";
    public static final String PUSH_URL = "push_url";
    public static final String FROM_PUSH = "from_push";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initAutoSizeConfig();
        // init UI parameter
        initUiParameters();
        // init memory
        initMemoryClass();
        // true marks the launch path, so the URL is stored rather than used to navigate.
        checkFromPush(getIntent(), true);
    }

    @Override
    protected void onNewIntent(@NonNull Intent intent) {
        super.onNewIntent(intent);
        // The activity is already running here, so the push URL is used for navigation at once.
        checkFromPush(intent, false);
    }

    // 参数isOnCreate区分：若是在主页面启动时通过推送启动，则保存推送url，否则直接跳转对应页面
    private void checkFromPush(Intent intent, boolean isOnCreate) {
        Uri uri = intent.getData();
        if ((null != uri && PUSH_SCHEME.equals(uri.getScheme()) && PUSH_HOST.equals(uri.getHost()))
                || intent.getBooleanExtra(FROM_PUSH, false)) {
            String url = null;
            // When any URI is present, its full string wins over the push_url extra, even if only
            // the from_push flag matched.
            if (null != uri) {
                url = uri.toString();
            } else {
                url = intent.getStringExtra(PUSH_URL);
            }

            // A null or empty URL is dropped silently, with nothing logged.
            if (!TextUtils.isEmpty(url)) {
                if (isOnCreate) {
                    Log.d(TAG, "储存push url: " + url);
                    PushServicePlugin.getInstance().setUrlFromPushIn(url);
                } else {
                    Log.d(TAG, "跳转Flutter push页面: " + url);
                    PushServicePlugin.getInstance().jumpPage(url);
                }
            }
        }
    }

    @Override
    protected void registrarPlugins(FlutterEngine flutterEngine) {
        // Plugins are registered on the engine that this activity receives from its base class.
        FlutterPluginRegistrant.registerWith(flutterEngine);
    }

    private void initUiParameters() {
        LogHelper.e(TAG, "width::" + UiUtils.getScreenWidthPixels(this));
        LogHelper.e(TAG, "height::" + UiUtils.getScreenHeightPixels(this));
        LogHelper.e(TAG, "density::" + UiUtils.getScreenDensity());
        LogHelper.e(TAG, "dpi::" + UiUtils.getScreenDensityDpi());
        LogHelper.e(TAG, "设备厂商::" + SystemHelper.getDeviceBrand());
        LogHelper.e(TAG, "设备型号::" + SystemHelper.getSystemModel());
        LogHelper.e(TAG, "制造商::" + SystemHelper.getSystemProduct());
    }

    private void initAutoSizeConfig() {
        // Enables the autosize library's custom-fragment support before any fragments are shown.
        AutoSizeConfig.getInstance().setCustomFragment(true);
    }

    private void initMemoryClass() {
        ActivityManager activityManager = (ActivityManager) this.getSystemService(Context.ACTIVITY_SERVICE);
        // getMemoryClass gives the per-app heap limit in megabytes.
        int memoryClass = activityManager.getMemoryClass();
        LogHelper.e(TAG, "memory::" + memoryClass);

        // 单位 M，低于256视为低内存手机
        SpUserInfoUtils.setIsLowMemoryMode(memoryClass < 256);
    }

}
