/*
 * Bridges the Flutter method channel "channel/push" to the YDPush SDK and the shared account
 * store. A loginPushService call wraps its argument map in AccountInfo, installs it, and sets up
 * the environment and network client. It then registers push at once if phone-state and storage
 * permissions are held, or asks for them and registers from the permission-result listener.
 * Receivers reach the same object through getInstance to send onReceiverMessage or onJumpToPage to
 * Dart, and a URL from a push tap is kept until Dart collects it once. onAttachedToEngine must run
 * before any call, since it supplies the context and channel.
 */
package com.youdao.u_course.plugin.push;

import android.Manifest;
import android.app.ActivityManager;
import android.app.NotificationChannel;
import android.app.NotificationChannelGroup;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Process;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import com.huawei.android.hms.agent.HMSAgent;
import com.youdao.commoninfo.Env;
import com.youdao.commoninfo.info.YDAccountInfoManager;
import com.youdao.commoninfo.info.base.YDBaseAccountInfo;
import com.youdao.retrofitlib.RetrofitManager;
import com.youdao.u_course.application.MyApplication;
import com.youdao.u_course.utils.LogHelper;
import com.youdao.ydpush.pushcore.YDPush;
import com.youdao.ydpush.pushcore.common.PushConsts;
import com.youdao.ydpush.pushcore.common.RomUtils;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.PluginRegistry;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class PushServicePlugin implements FlutterPlugin, MethodChannel.MethodCallHandler, ActivityAware {

    private static final String CHANNEL_NAME = "channel/push";
    private static final String TAG = "PushServicePlugin";
    private static final int REQUEST_PERMISSIONS_CODE = 1010;
    private MethodChannel channel;
    private Context context;
    private ActivityPluginBinding activityPluginBinding;
    /**
     * The constructor is private, so any instance registered with the engine comes from
     * getInstance, and push receivers reach that same object and its channel.
     */
    private static PushServicePlugin instance;
    /**
     * Set by setUrlFromPushIn and handed out once by getPushUrlIfFromPush, which clears it.
     */
    private String urlFromPushIn;

    public static PushServicePlugin getInstance(){
        if(instance ==  null){
            instance = new PushServicePlugin();
        }
        return instance;
    }


    private PushServicePlugin (){
    }

    @Override
    public void onAttachedToEngine( FlutterPluginBinding binding) {
        // An application context rather than an activity, so it stays valid across activity
        // changes; it is cleared on detach from the engine.
        context = binding.getApplicationContext();
        channel = new MethodChannel(binding.getBinaryMessenger(),CHANNEL_NAME);
        channel.setMethodCallHandler(this);
    }

    @Override
    public void onDetachedFromEngine(FlutterPluginBinding binding) {
        if(channel != null ){
            channel.setMethodCallHandler(null);
        }
        // With channel null, onReceiverMessage and jumpPage drop their calls instead of sending to
        // a detached engine.
        channel =null;
        context = null;
    }

    public void onReceiverMessage(){
        if(channel != null) {
            channel.invokeMethod("onReceiverMessage", null);
        }
    }

    public void jumpPage(String url){
        if(channel != null) {
            channel.invokeMethod("onJumpToPage", url);
        }
    }

    public void setUrlFromPushIn(String url){
        urlFromPushIn = url;
    }


    @Override
    public void onMethodCall( MethodCall call,  MethodChannel.Result result) {
        switch (call.method) {
            case "loginPushService":
                loginPushService(call, result);
                break;
            case "unRegister":
                // The finally block replies even when the SDK throws, so the Dart future completes
                // even then; the exception is only printed.
                try {
                    YDPush.unRegister();
                }catch (Exception e){
                    e.printStackTrace();
                }finally {
                    result.success(null);
                }
                break;
            case "logout":
                try {
                    YDPush.logout();
                }catch (Exception e){
                    e.printStackTrace();
                }finally {
                    // The stored account is cleared in finally, so the local logout happens even
                    // if YDPush.logout throws.
                    YDAccountInfoManager.setYdAccountInfo(null);
                    result.success(null);
                }
                break;
            case "getPushUrlIfFromPush":
                // One-shot read: a first call returns the stored URL, say "a/b", and a second call
                // returns null until another push sets it again.
                result.success(urlFromPushIn);
                urlFromPushIn = null ;
                break;
            default:
                // Unmatched method names reply notImplemented, which Dart sees as a
                // MissingPluginException.
                result.notImplemented();
                break;
        }
    }

    private void askPushPermissions() {
        // With no activity attached nothing is requested, and registration then waits on a
        // permission result that never comes, so push stays unregistered until a later
        // loginPushService call finds the permissions held.
        if (activityPluginBinding != null) {
            List<String> permissions = new ArrayList<>();
            boolean phoneState = ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED;
            boolean readPermission = ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
            boolean writePermission = ActivityCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
            if (!phoneState) {
                permissions.add(Manifest.permission.READ_PHONE_STATE);
            }
            if (!readPermission) {
                permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
            }
            if (!writePermission) {
                permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }
            if (permissions.isEmpty()) {
                return;
            }
            // Only missing permissions are asked for: with phone state granted and both storage
            // permissions missing, the array has two entries. The answer comes back through the
            // listener under REQUEST_PERMISSIONS_CODE.
            ActivityCompat.requestPermissions(activityPluginBinding.getActivity(), permissions.toArray(new String[permissions.size()]), REQUEST_PERMISSIONS_CODE);
        }
    }

    private PluginRegistry.RequestPermissionsResultListener requestPermissionsResultListener = new PluginRegistry.RequestPermissionsResultListener() {

        @Override
        public boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            switch (requestCode) {
                case REQUEST_PERMISSIONS_CODE:
                    // Registration runs for this request code whatever grantResults hold, so a
                    // denial still registers push.
                    initPushService();
                    break;
                default:
            }
            // Returning false leaves the result unhandled, so other listeners on the binding still
            // receive it.
            return false;
        }
    };

    private boolean checkPushPermissions() {
        boolean havePermission = false;
        if (context != null) {
            boolean phoneState = ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED;
            boolean readPermission = ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
            boolean writePermission = ActivityCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
            // True only when all three are granted; a null context gives false.
            havePermission = phoneState && readPermission && writePermission;
        }
        return havePermission;
    }

    private void loginPushService(MethodCall call,  MethodChannel.Result result) {
        // A null argument yields an AccountInfo with a null map, which reports not logged in and
        // null fields.
        Map map = (Map) call.arguments;
        YDBaseAccountInfo accountInfo = getUserLoginInfoFromMap(map);
        // Only the keys are logged; the values carry login cookies.
        LogHelper.d(TAG, "initPushService " + (map == null ? null : map.keySet()));
        // Setup runs only in the app's main process; in any other process the call just replies
        // success.
        if (shouldInitPushService()) {
            // These run before either path to initPushService, so the environment, account and
            // network client are set before registration.
            Env.init(context, "ucourse");
            YDAccountInfoManager.setYdAccountInfo(accountInfo);
            RetrofitManager.getInstance().init(context);
            boolean havePermission = checkPushPermissions();
            if (havePermission) {
                initPushService();
            } else {
                askPushPermissions();
            }
        }
       // Replies at once, before any permission dialog is answered or registration finishes, so
       // completion on the Dart side does not mean push is registered.
       result.success(null);
    }

    private void initPushService() {
        YDPush.init(MyApplication.getInstance());
        if (RomUtils.supportHuaweiPush() && PushConsts.SUPPORT_HUAWEI) {
            HMSAgent.init(MyApplication.getInstance());
            // The activity binding is read without a null check, so this branch needs an attached
            // activity.
            HMSAgent.connect(activityPluginBinding.getActivity(), code -> Log.d(TAG, "huawei AMS onConnect"));
        }

        if (RomUtils.supportOPPOPush(context)) {
            if (!TextUtils.isEmpty(PushConsts.OPPO_APP_KEY) && !TextUtils.isEmpty(PushConsts.OPPO_APP_SECRET)) {
                // Android 8.0 and later need a channel for notifications; the group and channel
                // share the id "notify", and the channel goes into that group with high
                // importance.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
                    NotificationChannelGroup group = new NotificationChannelGroup("notify", "notify_message");
                    if (notificationManager != null) {
                        notificationManager.createNotificationChannelGroup(group);
                    }
                    NotificationChannel notificationChannel = new NotificationChannel("notify", "notify_message", NotificationManager.IMPORTANCE_HIGH);
                    notificationChannel.setGroup("notify");
                    if (notificationManager != null) {
                        notificationManager.createNotificationChannel(notificationChannel);
                    }
                }
            }
        }

        // Registration comes last, after the vendor-specific setup above.
        YDPush.register();
    }

    private YDBaseAccountInfo getUserLoginInfoFromMap(Map map) {
        return new AccountInfo(map);
    }

    private boolean shouldInitPushService() {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (am == null) return false;
        List<ActivityManager.RunningAppProcessInfo> runningAppProcesses = am.getRunningAppProcesses();
        // A process matches only on both pid and the application's declared process name, so a
        // secondary process of the app, which runs under its own name, returns false.
        String processName = context.getApplicationInfo().processName;
        int pid = Process.myPid();
        for (ActivityManager.RunningAppProcessInfo info : runningAppProcesses) {
            if (info.pid == pid && processName.equals(info.processName)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onAttachedToActivity( ActivityPluginBinding binding) {
        activityPluginBinding = binding;
        // Registered here and on reattach so the results of askPushPermissions reach this
        // listener.
        binding.addRequestPermissionsResultListener(requestPermissionsResultListener);
    }

    @Override
    public void onDetachedFromActivityForConfigChanges() {
        // While the binding is null askPushPermissions does nothing, until
        // onReattachedToActivityForConfigChanges restores it.
        this.activityPluginBinding = null;
    }

    @Override
    public void onReattachedToActivityForConfigChanges( ActivityPluginBinding binding) {
        this.activityPluginBinding = binding;
        binding.addRequestPermissionsResultListener(requestPermissionsResultListener);
    }

    @Override
    public void onDetachedFromActivity() {
        activityPluginBinding = null;
    }


}
