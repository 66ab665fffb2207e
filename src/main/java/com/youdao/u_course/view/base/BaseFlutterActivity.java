/*
 * Hosts Flutter with the same orientation-based AndroidAutoSize adaptation and immersive system UI
 * setup as BaseActivity, and registers plugins on the Flutter engine. getResources caches the
 * orientation on the main thread before converting density, and the size getters read that cache.
 * The class also tracks whether instance state has been saved since the last create or resume. It
 * creates a handler that holds the activity only through a weak reference.
 */
package com.youdao.u_course.view.base;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.youdao.u_course.utils.LogHelper;
import com.youdao.u_course.utils.SystemHelper;
import com.youdao.u_course.utils.UiUtils;

import io.flutter.embedding.android.FlutterFragmentActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugins.GeneratedPluginRegistrant;

import java.lang.ref.WeakReference;

import me.jessyan.autosize.AutoSizeCompat;
import me.jessyan.autosize.internal.CustomAdapt;

public class BaseFlutterActivity extends FlutterFragmentActivity implements CustomAdapt, OrientationCallBack {

    private static final String TAG = "BaseFlutterActivity";
    protected MyHandler mHandler;
    /**
     * True after onSaveInstanceState or onStop, and false again after onCreate or onResume;
     * exposed through isStateSaved.
     */
    private boolean mStateSaved;
    private int orientation = Configuration.ORIENTATION_PORTRAIT;

    @Override
    public int getOrientation() {
        return orientation;
    }

    /**
     * The generated plugins are registered first, then the registrarPlugins hook lets subclasses
     * add their own.
     */
    @Override
    public void configureFlutterEngine(FlutterEngine flutterEngine) {
        //注册自动生成的插件
        GeneratedPluginRegistrant.registerWith(flutterEngine);
        //业务侧插件注册处
        registrarPlugins(flutterEngine);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setSystemUIStyle();
        super.onCreate(savedInstanceState);
        // Created in onCreate, so subclasses must not use mHandler before their call to
        // super.onCreate returns.
        mHandler = new MyHandler(this);
        mStateSaved = false;
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        LogHelper.e(TAG, "onWindowFocusChanged");
        setSystemUIStyle();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mStateSaved = true;
    }


    @Override
    protected void onResume() {
        super.onResume();
        mStateSaved = false;
        // Runs on the main thread, so getResources also reconverts the density here, as well as
        // refreshing the cached orientation.
        orientation = getResources().getConfiguration().orientation;
        // Reapplies the style on every visibility change except the two fullscreen flags alone.
        getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(visibility -> {
            if (visibility != View.SYSTEM_UI_FLAG_FULLSCREEN && visibility != View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN) {
                LogHelper.e(TAG, "onSystemUiVisibilityChange");
                setSystemUIStyle();
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        mStateSaved = true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    private void setSystemUIStyle() {
        try {
            // Keeps the existing flags; below KitKat the value is written back unchanged through
            // reflection.
            int visibility = getWindow().getDecorView().getSystemUiVisibility();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                // SYSTEM_UI_FLAG_HIDE_NAVIGATION 隐藏虚拟按键
                // SYSTEM_UI_FLAG_IMMERSIVE_STICKY 沉浸式
                visibility |= (int) SystemHelper.getConstantValue(View.class, "SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION") |
                        (int) SystemHelper.getConstantValue(View.class, "SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN") |
                        (int) SystemHelper.getConstantValue(View.class, "SYSTEM_UI_FLAG_HIDE_NAVIGATION") |
                        (int) SystemHelper.getConstantValue(View.class, "SYSTEM_UI_FLAG_IMMERSIVE_STICKY") |
                        (int) SystemHelper.getConstantValue(View.class, "SYSTEM_UI_FLAG_LAYOUT_STABLE");
            }
            SystemHelper.invokeInstanceMethod(getWindow().getDecorView(), "setSystemUiVisibility", new Class[]{int.class}, new Object[]{visibility});
        } catch (NullPointerException n) {
            // Unlike in BaseActivity, the caught NullPointerException is logged instead of being
            // dropped silently.
            LogHelper.e(TAG, "hideVirtualButton", n);
        }
    }

    /**
     * True when state was saved after the last onCreate or onResume.
     */
    public boolean isStateSaved() {
        return mStateSaved;
    }

    @Override
    public Resources getResources() {
        // Unlike BaseActivity, there is no CancelAdapt check, so every instance gets its density
        // converted.
        Resources resources = super.getResources();
        // Density is only converted on the main thread
        if (Looper.myLooper() == Looper.getMainLooper()) {
            // Must be cached before the conversion, since getSizeInDp and isBaseOnWidth read it.
            orientation = resources.getConfiguration().orientation;
            AutoSizeCompat.autoConvertDensity(resources, getSizeInDp(), isBaseOnWidth());
        }
        return resources;
    }

    @Override
    public boolean isBaseOnWidth() {
        return UiUtils.isScaleBaseOnScreenWidth(orientation);
    }

    @Override
    public float getSizeInDp() {
        // Same mapping as BaseActivity: 360 dp for portrait width or landscape height, and 640 dp
        // for the other axis.
        return orientation == Configuration.ORIENTATION_PORTRAIT ? UiUtils.isScaleBaseOnScreenWidth(orientation) ? 360 : 640
                : UiUtils.isScaleBaseOnScreenWidth(orientation) ? 640 : 360;
    }

    /**
     * Empty hook called by configureFlutterEngine after the generated plugins; subclasses override
     * it to register business plugins.
     */
    protected void registrarPlugins(FlutterEngine flutterEngine) {

    }


    /**
     * A static nested class has no hidden outer reference, and the activity is held only weakly,
     * so the handler alone does not keep the activity reachable.
     */
    protected static class MyHandler extends Handler {
        WeakReference<BaseFlutterActivity> activityWeakReference;

        MyHandler(BaseFlutterActivity baseActivity) {
            activityWeakReference = new WeakReference<>(baseActivity);
        }

    }
}
