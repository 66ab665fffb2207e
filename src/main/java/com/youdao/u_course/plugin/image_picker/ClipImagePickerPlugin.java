/*
 * Flutter image picker plugin. A "pickImage" call with source 0 (camera) or 1 (gallery) goes to an
 * ImagePickerDelegate that is rebuilt on each activity attach and registered for activity results
 * and permission replies. Engine attach opens the channel and registers Application-wide lifecycle
 * callbacks so the delegate can save its state before the bound activity is recycled. Replies pass
 * through MethodResultWrapper, which posts them to the main thread. Calls that arrive before an
 * activity is bound get a "no_activity" error.
 */
package com.youdao.u_course.plugin.image_picker;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.MethodChannel.MethodCallHandler;
import io.flutter.plugin.common.MethodChannel.Result;

import java.io.File;

@SuppressWarnings("FieldCanBeLocal")
public class ClipImagePickerPlugin implements FlutterPlugin, ActivityAware, MethodCallHandler {

    private static final String CHANNEL = "channel/image_picker";
    private static final String METHOD_CALL_IMAGE = "pickImage";

    /**
     * These are the integer values the Dart side passes in the "source" argument.
     */
    private static final int SOURCE_CAMERA = 0;
    private static final int SOURCE_GALLERY = 1;

    private Context applicationContext;
    private ImagePickerDelegate delegate;
    private ActivityPluginBinding activityPluginBinding;
    private MethodChannel channel;
    /**
     * 监听Activity的生命周期：保存选择器状态，Activity销毁时注销监听.
     */
    private Application.ActivityLifecycleCallbacks activityLifecycleCallbacks = new Application.ActivityLifecycleCallbacks() {
        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            // 系统方法
        }

        @Override
        public void onActivityStarted(Activity activity) {
            // 系统方法
        }

        @Override
        public void onActivityResumed(Activity activity) {
            // 系统方法
        }

        @Override
        public void onActivityPaused(Activity activity) {
            // 系统方法
        }

        @Override
        public void onActivityStopped(Activity activity) {
            // 系统方法
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            // Activity将要被回收，要先保存数据.
            if (activityPluginBinding != null && activityPluginBinding.getActivity() == activity) {
                delegate.saveStateBeforeResult();
            }
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            // 注销生命周期监听
            if (activityPluginBinding != null && activityPluginBinding.getActivity() == activity) {
                // onDetachedFromEngine nulls applicationContext, so after engine detach this
                // branch is skipped.
                if (applicationContext != null) {
                    ((Application) applicationContext).unregisterActivityLifecycleCallbacks(activityLifecycleCallbacks);
                }
            }
        }
    };

    /*
     * 插件挂到引擎上：创建方法通道并注册生命周期监听。
     */
    @Override
    public void onAttachedToEngine(@NonNull FlutterPluginBinding binding) {
        applicationContext = binding.getApplicationContext();
        // 用引擎的 binaryMessenger 和通道名创建方法通道，作为 Flutter 与原生通讯的桥梁。
        channel = new MethodChannel(binding.getBinaryMessenger(), CHANNEL);
        // 通道上的调用都回调到本对象的 onMethodCall。
        channel.setMethodCallHandler(this);
        ((Application) binding.getApplicationContext())
                .registerActivityLifecycleCallbacks(activityLifecycleCallbacks);
    }

    @Override
    public void onDetachedFromEngine(@NonNull FlutterPluginBinding binding) {
        // The channel handler is removed before the channel field is nulled, so no call reaches
        // this object after detach.
        applicationContext = null;
        channel.setMethodCallHandler(null);
        ((Application) binding.getApplicationContext())
                .unregisterActivityLifecycleCallbacks(activityLifecycleCallbacks);
        channel = null;
    }

    /*
    * ActivityAware：插件需要用到 activity 时的回调。
    * */
    @Override
    public void onAttachedToActivity(@NonNull ActivityPluginBinding binding) {
        setup(binding, binding.getActivity());
    }

    @Override
    public void onDetachedFromActivityForConfigChanges() {
        // A configuration change tears the delegate down, and
        // onReattachedToActivityForConfigChanges then builds a fresh delegate and cache for the
        // new activity.
        tearDown();
    }

    @Override
    public void onReattachedToActivityForConfigChanges(@NonNull ActivityPluginBinding binding) {
        setup(binding, binding.getActivity());
    }

    @Override
    public void onDetachedFromActivity() {
        tearDown();
    }

    private void setup(
            final ActivityPluginBinding activityBinding,
            final Activity activity) {
        activityPluginBinding = activityBinding;

        ImagePickerCache cache = new ImagePickerCache(activity);

        // getExternalFilesDir returns null when external storage is unavailable, and that null is
        // passed to the delegate as is.
        File directory = activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES);

        delegate = new ImagePickerDelegate(activity, directory, cache);

        // The same delegate instance is later removed in tearDown, so the field must still hold it
        // at that point.
        activityBinding.addActivityResultListener(delegate);
        activityBinding.addRequestPermissionsResultListener(delegate);
    }

    private void tearDown() {
        // The listeners are removed through the binding before it is nulled, because removal needs
        // both the binding and the delegate.
        activityPluginBinding.removeActivityResultListener(delegate);
        activityPluginBinding.removeRequestPermissionsResultListener(delegate);
        activityPluginBinding = null;
        delegate = null;
    }

    /*
     * 处理 Flutter 端的调用，call 中带有方法名和参数。
     */
    @Override
    @SuppressWarnings("unchecked")
    public void onMethodCall(MethodCall call, @NonNull Result result) {
        // Both fields are set only between setup and tearDown, so this check rejects calls made
        // while no activity is attached.
        if (delegate == null || activityPluginBinding == null || activityPluginBinding.getActivity() == null) {
            // 当整个选择器都没有设置前，直接算代码出问题
            result.error("no_activity", "image_picker plugin requires a foreground activity.", null);
            return;
        }

        int imageSource;

        // Delegate replies may arrive from activity-result or permission callbacks, and the
        // wrapper routes each of them to the main thread.
        MethodResultWrapper resultWrapper = new MethodResultWrapper(result);

        switch (call.method) {
            case METHOD_CALL_IMAGE:
                // The argument is unboxed to int, so a missing "source" key throws
                // NullPointerException here.
                imageSource = call.argument("source");
                switch (imageSource) {
                    case SOURCE_GALLERY:
                        delegate.chooseImageFromGallery(call, resultWrapper);
                        return;
                    case SOURCE_CAMERA:
                        delegate.takeImageWithCamera(call, resultWrapper);
                        return;
                    default:
                        // source 不合法
                        throw new IllegalArgumentException("Invalid image source: " + imageSource);
                }
            default:
                // 当没有针对方法做处理
                throw new IllegalArgumentException("Unknown method " + call.method);
        }
    }

    /**
     * 用于包装result，使其更换线程.
     */
    private static class MethodResultWrapper implements Result {

        private Handler handler;
        private Result methodResult;

        MethodResultWrapper(Result result) {
            methodResult = result;
            // Each wrapper creates its own main-looper handler, one per method call.
            handler = new Handler(Looper.getMainLooper());
        }

        @Override
        public void success(final Object result) {
            handler.post(() -> methodResult.success(result));
        }

        @Override
        public void error(
                final String errorCode, final String errorMessage, final Object errorDetails) {
            handler.post(() -> methodResult.error(errorCode, errorMessage, errorDetails));
        }

        @Override
        public void notImplemented() {
            handler.post(methodResult::notImplemented);
        }
    }
}
