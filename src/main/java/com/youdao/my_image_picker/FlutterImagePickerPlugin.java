/*
 * Connects a Flutter method channel to a native media picker. A choose call starts
 * ImagePickActivity for a result and keeps the channel Result as pendingResult. The
 * activity-result listener later answers it with the selection from MediaManager, sent as a list
 * of maps. Only one choose call can be pending; later calls get an error until the first is
 * answered. The listener is registered while an activity binding exists. MediaManager is
 * initialised on engine attach and released on engine detach.
 */
package com.youdao.my_image_picker;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.youdao.my_image_picker.media.MediaFile;
import com.youdao.my_image_picker.media.VideoInfo;
import com.youdao.my_image_picker.view.ImagePickActivity;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.PluginRegistry;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FlutterImagePickerPlugin implements FlutterPlugin, MethodChannel.MethodCallHandler, ActivityAware {
    private static final String CHANNEL_NAME = "youdao/plugin/flutterimagepicker";
    private static final String TAG = "ImagePickerPlugin";
    /**
     * The request code links the picker's result to this plugin. The listener ignores results with
     * any other code.
     */
    private static final int CHOOSE_GALLERY_CODE = 0x457;
    private MethodChannel channel;
    private Context context;
    /**
     * Set just before the picker launches and cleared once it is answered. While it is non-null,
     * every choose method rejects new calls.
     */
    private MethodChannel.Result pendingResult;
    private ActivityPluginBinding activityBinding;

    /** for v2 embedding
     * */
    @Override
    public void onAttachedToEngine(@NonNull FlutterPlugin.FlutterPluginBinding flutterPluginBinding) {
        this.context = flutterPluginBinding.getApplicationContext();
        this.channel = new MethodChannel(flutterPluginBinding.getBinaryMessenger(), CHANNEL_NAME);
        channel.setMethodCallHandler(this);
        MediaManager.getInstance().init(context);
    }

    /**
     * for v1 embedding
     * */
    public static void registerWith(PluginRegistry.Registrar registrar) {
        FlutterImagePickerPlugin plugin = new FlutterImagePickerPlugin();
        plugin.context = registrar.context();
        plugin.channel = new MethodChannel(registrar.messenger(), CHANNEL_NAME);
        plugin.channel.setMethodCallHandler(plugin);
    }

    @Override
    public void onMethodCall(@NonNull MethodCall call, @NonNull MethodChannel.Result result) {
        switch (call.method) {
            case "getPlatformVersion":
                result.success("Android " + Build.VERSION.RELEASE);
                break;
            case "chooseImages":
                chooseImages(call, result);
                break;
            case "chooseVideos":
                chooseVideos(call, result);
                break;
            case "chooseImagesAndVideos":
                chooseImagesAndVideos(call, result);
                break;

            default:
                // An unknown method name gets notImplemented, which the Dart side receives as a
                // MissingPluginException.
                result.notImplemented();
                break;
        }
    }


    private void chooseVideos(@NonNull MethodCall call, @NonNull MethodChannel.Result result) {
        if (pendingResult != null) {
            result.error("pendingResult not null", "already call chooseXXX method", null);
            return;
        }
        if (activityBinding != null) {
            // The arguments must be a map with an integer max. A missing max unboxes null and
            // throws before pendingResult is set, so no call is left pending.
            Map<String, Object> map = (Map<String, Object>) call.arguments;
            int max = (int) map.get("max");
            Intent intent = new Intent(activityBinding.getActivity(), ImagePickActivity.class);
            intent.putExtra("onlyVideo", true);
            intent.putExtra("max", max);
            // pendingResult is assigned before the activity starts, so the listener always finds
            // it when the result comes back.
            pendingResult = result;
            activityBinding.getActivity().startActivityForResult(intent, CHOOSE_GALLERY_CODE);
        }else {
            result.error("no activity", "no activity", null);
        }
    }

    private void chooseImagesAndVideos(@NonNull MethodCall call, @NonNull MethodChannel.Result result) {
        if (pendingResult != null) {
            result.error("pendingResult not null", "already call chooseXXX method", null);
            return;
        }
        if (activityBinding != null) {
            Map<String, Object> map = (Map<String, Object>) call.arguments;
            int max = (int) map.get("max");
            // Unlike the other two choose methods, this one sends no onlyImage or onlyVideo extra,
            // only max.
            Intent intent = new Intent(activityBinding.getActivity(), ImagePickActivity.class);
            pendingResult = result;
            intent.putExtra("max", max);
            activityBinding.getActivity().startActivityForResult(intent, CHOOSE_GALLERY_CODE);
        }else {
            result.error("no activity", "no activity", null);
        }
    }

    private void chooseImages(@NonNull MethodCall call, @NonNull MethodChannel.Result result) {
        if (pendingResult != null) {
            result.error("pendingResult not null", "already call chooseXXX method", null);
            return;
        }
        if (activityBinding != null) {
            Map<String, Object> map = (Map<String, Object>) call.arguments;
            int max = (int) map.get("max");
            Intent intent = new Intent(activityBinding.getActivity(), ImagePickActivity.class);
            intent.putExtra("onlyImage", true);
            intent.putExtra("max", max);
            pendingResult = result;
            activityBinding.getActivity().startActivityForResult(intent, CHOOSE_GALLERY_CODE);
        }else {
            result.error("no activity", "no activity", null);
        }
    }

    private final PluginRegistry.ActivityResultListener activityResultListener = new PluginRegistry.ActivityResultListener() {
        @Override
        public boolean onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
            // The method returns false even for its own request code, so other result listeners
            // still see the result.
            if (requestCode == CHOOSE_GALLERY_CODE) {
                if (resultCode == Activity.RESULT_OK) {
                    // On RESULT_OK the selection is read from the MediaManager singleton, and the
                    // Intent data is ignored. Each selected file becomes one map, in selection
                    // order.
                    ArrayList<MediaFile> selected = MediaManager.getInstance().getSelectedMediaList();
                    if (selected != null) {
                        List<Map<String,Object>> results = new ArrayList<>();
                        for (MediaFile mediaFile : selected) {
                            results.add(handleMediaInfoToMap(mediaFile));
                        }
                        if (pendingResult != null){
                            pendingResult.success(results);
                            pendingResult = null;
                        }
                    }
                }else {
                    // Any other result code, such as the user backing out, answers success with
                    // null rather than an error. Dart therefore receives null for a cancelled
                    // pick.
                    if (pendingResult != null){
                        pendingResult.success(null);
                        pendingResult = null;
                    }
                }
            }
            return false;
        }
    };

    /**
     * Turns a MediaFile into values the standard channel codec can encode, so the Uri is sent as a
     * string. A VideoInfo adds isVideo true and its duration; any other file gets only isVideo
     * false.
     */
    private Map<String,Object> handleMediaInfoToMap(MediaFile mediaFile){
        Map<String,Object> map = new HashMap<>();
        map.put("path",mediaFile.getPath());
        map.put("mime",mediaFile.getMime());
        map.put("folderId",mediaFile.getFolderId());
        map.put("folderName",mediaFile.getFolderName());
        map.put("dateToken",mediaFile.getDateToken());
        map.put("uri",mediaFile.getUri().toString());
        if (mediaFile instanceof VideoInfo){
            map.put("isVideo",true);
            map.put("duration",((VideoInfo)mediaFile).getDuration());
        }else {
            map.put("isVideo",false);
        }
        return map;
    }


    /**
     * Used for both the first attach and the reattach after a configuration change, so the
     * listener is added to each new binding.
     */
    private void onAttached(ActivityPluginBinding binding){
        this.activityBinding = binding;
        this.activityBinding.addActivityResultListener(activityResultListener);
    }

    /**
     * Used for both detach callbacks. pendingResult is not cleared here.
     */
    private void onDetached(){
        activityBinding.removeActivityResultListener(activityResultListener);
        activityBinding = null;
    }

    @Override
    public void onDetachedFromEngine(@NonNull FlutterPlugin.FlutterPluginBinding binding) {
        channel.setMethodCallHandler(null);
        context = null;
        // release drops the MediaManager singleton, so a later engine attach gets a new instance
        // through getInstance and init.
        MediaManager.getInstance().release();
        Log.d(TAG,"onDetachedFromEngine");
    }

    @Override
    public void onAttachedToActivity(@NonNull ActivityPluginBinding binding) {
        onAttached(binding);
    }

    @Override
    public void onDetachedFromActivityForConfigChanges() {
        onDetached();
    }

    @Override
    public void onReattachedToActivityForConfigChanges(@NonNull ActivityPluginBinding binding) {
        onAttached(binding);
    }

    @Override
    public void onDetachedFromActivity() {
        onDetached();
    }
}
