/*
 * Identifies the running process and the device, and wraps reflective field reads and method calls
 * so that their failures are logged instead of thrown. isMainProcess compares the package name
 * with the current process name. getProcessName first reads that name from the kernel's
 * per-process cmdline file and polls ActivityManager only when the read fails. The device getters
 * reach the telephony service and the settings provider through the application instance, so that
 * instance must exist first.
 */
package com.youdao.u_course.utils;

import android.Manifest;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import androidx.core.content.ContextCompat;

import com.youdao.u_course.application.MyApplication;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.List;

public class SystemHelper {

    /**
     * 是否是主进程
     */
    public static boolean isMainProcess(Context context) {
        if (context == null) {
            return false;
        }
        // The main process carries the bare package name, while a process declared with a suffix,
        // such as pkg:push, does not match and gives false.
        return context.getApplicationContext().getPackageName().equals(getProcessName(context));
    }

    public static String getProcessName(Context context) {
        String processName = null;
        processName = getProcessFromFile();
        // Only a null from the file read, which comes from an exception, triggers the fallback; an
        // empty file gives an empty string, and that string is returned as is.
        if (processName == null) {
            // 通过ActivityManager
            processName = getProcessNameByAM(context);
        }
        return processName;
    }

    /**
     * read the cmdline file,
     */
    private static String getProcessFromFile() {
        BufferedReader reader = null;
        try {
            String path = "/proc/" + android.os.Process.myPid() + "/cmdline";
            // ISO-8859-1 maps each byte to exactly one char, so no byte sequence can fail to
            // decode.
            reader = new BufferedReader(new InputStreamReader(new FileInputStream(path), StandardCharsets.ISO_8859_1));
            StringBuilder sb = new StringBuilder();
            int c = 0;
            // read() returns 0 at the NUL byte that ends the first argument and -1 at end of
            // stream, and both stop the loop, so only the process name is kept and later arguments
            // are not.
            while ((c = reader.read()) > 0) {
                sb.append((char) c);
            }
            return sb.toString();
        } catch (Exception e) {
            // ignore
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }

    private static String getProcessNameByAM(Context context) {
        ActivityManager am = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
        String processName = null;
        if (am == null) {
            return null;
        }

        // 一直重试, 直到在运行进程列表中找到当前进程
        while (true) {
            // Polls every 100 ms until an entry with this pid and a non-empty name appears, and
            // the calling thread waits until then; an interruption is only printed, and polling
            // goes on.
            List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
            if (processes != null) {
                for (ActivityManager.RunningAppProcessInfo info : processes) {
                    if (info.pid == android.os.Process.myPid()) {
                        processName = info.processName;
                        break;
                    }
                }
            }
            if (!TextUtils.isEmpty(processName)) {
                return processName;
            }
            try {
                Thread.sleep(100L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Reads a field declared on clazz itself (inherited fields are not found) and casts it
     * unchecked to the caller's type; each failure is logged and gives null.
     */
    public static <T> T getConstantValue(Class clazz, String fieldName) {
        try {
            Field f = clazz.getDeclaredField(fieldName);
            // A null receiver works only for static fields; an instance field throws
            // NullPointerException, which the generic catch below handles.
            return (T)f.get(null);
        } catch (NoSuchFieldException e) {
            LogHelper.e("error", "can not find " + fieldName + " in " + clazz.getName());
        } catch (IllegalAccessException e) {
            LogHelper.e("error", fieldName + " is not accessible");
        } catch (IllegalArgumentException e) {
            LogHelper.e("error", "arguments error when get " + fieldName);
        } catch (Exception e) {
            LogHelper.e("error", "can not get constant" + fieldName);
        }
        return null;
    }

    /**
     * getMethod finds only public methods, inherited ones included, whose parameter types match
     * argsType; the return value is discarded, and a null receiver throws before the try.
     */
    public static <T> void invokeInstanceMethod(Object receiver, String methodName, Class[] argsType, Object[] args) {
        Class cls = receiver.getClass();

        try {
            Method m = cls.getMethod(methodName, argsType);
            m.invoke(receiver, args);
        } catch (NoSuchMethodException e) {
            LogHelper.e("error", "can not find " + methodName + " in " + cls.getName());
        } catch (IllegalAccessException e) {
            LogHelper.e("error", methodName + " is not accessible");
        } catch (IllegalArgumentException e) {
            LogHelper.e("error", "arguments are error when invoking " + methodName);
        } catch (InvocationTargetException e) {
            LogHelper.e("error", "an exception was thrown by the invoked method when invoking " + methodName);
        }

    }

    public static String getDeviceId() {
        Context ctx = MyApplication.getInstance().getApplicationContext();
        // Without the READ_PHONE_STATE grant, the telephony service is never queried and null is
        // returned.
        if (ContextCompat.checkSelfPermission(ctx, Manifest.permission.READ_PHONE_STATE)
            == PackageManager.PERMISSION_GRANTED) {
            TelephonyManager tm = (TelephonyManager)(ctx.getSystemService(Context.TELEPHONY_SERVICE));
            return tm.getDeviceId();
        }
        return null;
    }

    public static String getAndroidId() {
        Context ctx = MyApplication.getInstance().getApplicationContext();
        return Settings.System.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static String getDeviceBrand() {
        return Build.BRAND;
    }

    public static String getSystemModel() {
        return Build.MODEL;
    }

    public static String getSystemProduct() {
        return Build.PRODUCT;
    }


}
