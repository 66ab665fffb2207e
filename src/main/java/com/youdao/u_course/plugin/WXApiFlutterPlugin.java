/*
 * Bridges a Flutter method channel to native sharing helpers. Query calls answer at once from
 * WXPackageUtil. Share calls decode the image bytes into a Bitmap, hand it to WXApiUtil and park
 * the Result in a static field. The outcome comes back later through sendShareSuccess or
 * sendShareFailed, which post the reply to the main looper. All state is static, so every instance
 * shares one channel, context, handler and pending result, and registerWith or onAttachedToEngine
 * must run first so the handler exists.
 */
package com.youdao.u_course.plugin;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;

import com.youdao.u_course.utils.LogHelper;
import com.youdao.u_course.wxapi.WXApiUtil;
import com.youdao.u_course.wxapi.WXPackageUtil;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.MethodChannel.MethodCallHandler;
import io.flutter.plugin.common.MethodChannel.Result;
import io.flutter.plugin.common.PluginRegistry;

public class WXApiFlutterPlugin implements FlutterPlugin, MethodCallHandler {

    private static String TAG = WXApiFlutterPlugin.class.getSimpleName();

    /**
     * Both registration paths open the channel under this name, so the Dart side has to call the
     * same string.
     */
    private static String CHANNEL_NAME = "channel/wxutil";

    private static MethodChannel mChannel;
    private static Context context;

    // 在 registerWith 与 onAttachedToEngine 中创建，用于切回主线程回复结果.
    private static Handler mHandler;

    // 等待分享结果的 result.
    private static Result mPendingResult;


    @Override
    public void onAttachedToEngine(@NonNull FlutterPluginBinding binding) {
        context = binding.getApplicationContext();
        mHandler = new Handler(Looper.getMainLooper());
        mChannel = new MethodChannel(binding.getBinaryMessenger(), CHANNEL_NAME);
        mChannel.setMethodCallHandler(this);
    }

    @Override
    public void onDetachedFromEngine(@NonNull FlutterPluginBinding binding) {
        // Only the channel handler, context and channel are cleared here; mHandler and any
        // mPendingResult stay in the static fields.
        mChannel.setMethodCallHandler(null);
        context = null;
        mChannel = null;
    }

    public static void registerWith(PluginRegistry.Registrar registrar) {
        mChannel = new MethodChannel(registrar.messenger(), CHANNEL_NAME);
        context = registrar.context();
        // Share results are replied to through this main-looper handler, created here and in
        // onAttachedToEngine; send() does nothing while it is null.
        mHandler = new Handler(Looper.getMainLooper());
        // The handler is a new instance, but since every field is static it acts on the same
        // shared state as an engine-attached instance.
        WXApiFlutterPlugin plugin = new WXApiFlutterPlugin();
        mChannel.setMethodCallHandler(plugin);
    }

    @Override
    public void onMethodCall(MethodCall call, Result result) {
        String method = call.method;
        LogHelper.d(TAG, "method = " + method);
        switch (method) {
            case "isWeChatAppInstalled":
                result.success(
                        WXPackageUtil.isWeChatAppInstalled(context)
                );
                break;
            case "isSupportShareMoments":
                result.success(
                        WXPackageUtil.isSupportShareMoments(context)
                );
                break;
            case "shareImage/moments":
                if (call.arguments instanceof byte[]) {
                    // Only one pending result is kept, so a second share call before the first
                    // reply replaces it and only the newer caller is answered by send().
                    mPendingResult = result;
                    byte[] bytes = (byte[]) call.arguments;
                    // BitmapFactory returns null when the bytes cannot be decoded, and that value
                    // is passed straight to the share helper.
                    Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                    WXApiUtil.shareImageMoments(bitmap);
                }
                break;
            case "shareImage/friend":
                if (call.arguments instanceof byte[]) {
                    mPendingResult = result;
                    byte[] bytes = (byte[]) call.arguments;
                    Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                    WXApiUtil.shareImageFriend(bitmap);
                }
                break;
            default:
                result.notImplemented();
                break;
        }
    }

    /**
     * Answers the waiting share call with true; does nothing if no share is pending.
     */
    public static void sendShareSuccess() {
        send(true);
    }

    public static void sendShareFailed() {
        send(false);
    }

    /**
     * Returns at once when nothing is pending or no handler was created; otherwise the reply is
     * posted so Result.success runs on the main thread, as Flutter channel replies require.
     */
    private static void send(boolean data) {
        if (mPendingResult == null || mHandler == null) {
            return;
        }
        mHandler.post(() -> {
            try {
                // Re-checked inside the posted task because two sends posted back to back both
                // pass the outer check; the first replies and clears the field, and the second
                // then finds it null and skips.
                if (mPendingResult != null) {
                    mPendingResult.success(data);
                }
                mPendingResult = null;
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        });
    }
}
