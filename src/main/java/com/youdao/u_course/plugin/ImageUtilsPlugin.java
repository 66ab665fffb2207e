/*
 * Saves image bytes sent from Flutter into the device gallery through MediaStore. It replies with
 * a boolean that tells whether the insert produced a content URL. The binding's application
 * context is kept from engine attach until detach, for the permission check and the content
 * resolver.
 */
package com.youdao.u_course.plugin;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.provider.MediaStore;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.Map;

public class ImageUtilsPlugin implements MethodChannel.MethodCallHandler, FlutterPlugin {

    private static String CHANNEL_NAME = "channel/image_utils";
    private MethodChannel channel;
    private Context context;

    @Override
    public void onMethodCall(@NonNull MethodCall call, @NonNull MethodChannel.Result result) {
        if (call.method.equals("insertImageToGallery")) {
            // Arguments must be a map in which "data" holds the encoded image bytes and "name" is
            // the gallery title. Any other type fails the cast.
            Map<String, Object> argsMap = (Map<String, Object>) call.arguments;
            byte[] byteArray = (byte[]) argsMap.get("data");
            String fileName = (String) argsMap.get("name");
            String imageUrl = null;

            // 检查存储写入权限
            boolean hasPermission = (PackageManager.PERMISSION_GRANTED ==
                    ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE));

            // Without write permission, or with no bytes, nothing is inserted; imageUrl stays null
            // and Dart gets false.
            if (hasPermission && byteArray != null) {
                Bitmap bitmap = BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length);
                // insertImage returns the new image's URL, or null when the insert fails, which
                // becomes the false reply below.
                imageUrl = MediaStore.Images.Media.insertImage(context.getContentResolver(), bitmap, fileName, "description");
            }
            if (imageUrl != null) {
                result.success(true);
            } else {
                result.success(false);
            }
        }
    }

    @Override
    public void onAttachedToEngine(@NonNull FlutterPluginBinding binding) {
        channel = new MethodChannel(binding.getBinaryMessenger(), CHANNEL_NAME);
        context = binding.getApplicationContext();
        channel.setMethodCallHandler(this);
    }

    @Override
    public void onDetachedFromEngine(@NonNull FlutterPluginBinding binding) {
        channel.setMethodCallHandler(null);
        context = null;
        channel = null;
    }
}
