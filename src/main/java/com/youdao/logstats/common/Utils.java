/*
 * Static helpers for the logging library: a lowercase hex SHA-1 of a UTF-8 string, a process-wide
 * counter that hands out ids, an installed-package check through PackageManager, a stack trace
 * rendered as text, and a bit-mask test. The id counter is the only shared state, and no method
 * needs another to run first.
 */
package com.youdao.logstats.common;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.security.MessageDigest;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicLong;

public class Utils {
    /**
     * Next id to hand out. It starts at 1 and is shared by every caller in the process.
     */
    private static final AtomicLong sNextGeneratedId = new AtomicLong(1);

    /*
     * Compute the SHA-1 hash of the input string, hexadecimal-encoded
     * in lowercase characters.
     */
    public static String sha1(String input) {
        StringBuilder result = new StringBuilder();
        try {
            MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
            byte[] bytes = input.getBytes("UTF-8");
            sha1.update(bytes, 0, bytes.length);
            byte[] hash = sha1.digest();
            for (byte b : hash) {
                // Each byte becomes two uppercase hex digits, so the 20-byte SHA-1 digest gives 40
                // characters before lowercasing.
                result.append(String.format("%02X", b));
            }
            return result.toString().toLowerCase(Locale.ENGLISH);
        } catch (Exception e) {
        }

        // Reached when hashing or encoding throws, for example on a null input, so callers get an
        // empty string and no exception.
        return "";
    }

    /**
     * 生成唯一id
     */
    public static long generateUniqueId() {
        long result, newValue;
        do {
            // Compare-and-set loop: it returns the value it read and advances the counter only if
            // no other thread changed it in between; otherwise it reads again and retries.
            result = sNextGeneratedId.get();
            newValue = result + 1;
            // Wraps before Long.MAX_VALUE. Reading Long.MAX_VALUE - 1 stores 1 as the next value,
            // so the ids returned stay between 1 and Long.MAX_VALUE - 1.
            if (newValue > Long.MAX_VALUE - 1) newValue = 1;
        } while (!sNextGeneratedId.compareAndSet(result, newValue));
        return result;
    }

    public static boolean isAppInstall(String pkgName, Context context) {
        PackageInfo packageInfo;
        try {
            // getPackageInfo throws NameNotFoundException for a package that is not installed, and
            // that case maps to false.
            packageInfo = context.getPackageManager().getPackageInfo(pkgName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            packageInfo = null;
        }
        if (packageInfo == null) {
            //未安装
            return false;
        } else {
            //已经安装
            return true;
        }
    }

    public static String getCallStack(Throwable e) {
        StringBuilder sb = new StringBuilder();
        sb.append(e.toString());
        sb.append("\n");
        StackTraceElement[] elements = e.getStackTrace();
        if (elements != null) {
            // The output is the throwable's toString, then one frame per line, and each line ends
            // with a newline.
            for (int i = 0, max = elements.length; i < max; i++) {
                sb.append(elements[i].toString());
                sb.append("\n");
            }
        }
        return sb.toString();
    }

    public static boolean bitMaskContainsFlag(final int bitMask,
                                              final int flag) {
        // True if any bit of flag is set in bitMask, so a multi-bit flag matches on partial
        // overlap: bitMask 0b0101 with flag 0b0110 gives true.
        return ((bitMask & flag) != 0);
    }
}
