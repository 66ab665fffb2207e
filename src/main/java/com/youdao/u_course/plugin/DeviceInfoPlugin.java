/*
 * Serves one Flutter method, getDeviceInfo, over the device_info channel. It gathers the device
 * brand, model and product, the screen density and pixel size, and the Walle channel into a map
 * and returns that map to Dart. The channel and the application context are set when the engine
 * attaches and cleared when it detaches.
 */
package com.youdao.u_course.plugin;

import android.content.Context;

import androidx.annotation.NonNull;

import com.meituan.android.walle.WalleChannelReader;
import com.youdao.u_course.utils.SystemHelper;
import com.youdao.u_course.utils.UiUtils;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;
import java.util.Map;

public class DeviceInfoPlugin implements MethodChannel.MethodCallHandler, FlutterPlugin {
    private static String CHANNEL_NAME = "channel/device_info";
    private Context context;
    /**
     * One per instance, so each engine's detach clears only its own channel.
     */
    private MethodChannel mChannel;

    @Override
    public void onMethodCall(@NonNull MethodCall call, @NonNull MethodChannel.Result result) {
        // Any other method name gets notImplemented. The width, height and channel entries read
        // the stored context, so a call is only valid between attach and detach.
        if (call.method.equals("getDeviceInfo")) {
            Map<String, Object> deviceInfoMap = new HashMap<>();
            deviceInfoMap.put("deviceBrand", SystemHelper.getDeviceBrand());
            deviceInfoMap.put("systemModel", SystemHelper.getSystemModel());
            deviceInfoMap.put("systemProduct", SystemHelper.getSystemProduct());
            deviceInfoMap.put("dpi", UiUtils.getScreenDensityDpi());  //每英寸的像素点
            deviceInfoMap.put("density", UiUtils.getScreenDensity()); //渲染比例

            //屏幕长宽
            deviceInfoMap.put("width", UiUtils.getScreenWidthPixels(context));
            deviceInfoMap.put("height", UiUtils.getScreenHeightPixels(context));

            //添加渠道兼容flutter
            deviceInfoMap.put("channel", WalleChannelReader.getChannel(context.getApplicationContext()));
            result.success(deviceInfoMap);
        } else {
            result.notImplemented();
        }
    }

    @Override
    public void onAttachedToEngine(@NonNull FlutterPluginBinding binding) {
        context = binding.getApplicationContext();
        mChannel = new MethodChannel(binding.getBinaryMessenger(), CHANNEL_NAME);
        mChannel.setMethodCallHandler(this);
    }

    @Override
    public void onDetachedFromEngine(@NonNull FlutterPluginBinding binding) {
        // The handler is cleared before the reference is dropped, so this instance gets no calls
        // after its engine detaches. The null check covers a detach that had no earlier attach.
        context = null;
        if (mChannel != null) {
            mChannel.setMethodCallHandler(null);
        }
        mChannel = null;
    }
}
