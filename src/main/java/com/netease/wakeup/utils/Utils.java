/*
 * Helpers for the wake-up records: a checksum of a package and its day, and a test for today's
 * date.
 */
package com.netease.wakeup.utils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Calendar;

public class Utils {

    /** Hex MD5 of "packageName:date", so an edited row no longer matches its checksum. */
    public static String computeChecksum(String packageName, long date) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(
                    (packageName + ":" + date).getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                // Each digest byte becomes two hex digits, so the 16-byte MD5 gives 32 characters.
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide MD5, so this line is not expected to run.
            throw new IllegalStateException(e);
        }
    }

    /** True when the time falls on today's date (local time). */
    public static boolean isValidDate(long date) {
        Calendar then = Calendar.getInstance();
        then.setTimeInMillis(date);
        Calendar now = Calendar.getInstance();
        // Compares year and day of year in the device's default time zone, so 23:59 yesterday
        // gives false and 00:01 today gives true.
        return then.get(Calendar.YEAR) == now.get(Calendar.YEAR)
                && then.get(Calendar.DAY_OF_YEAR) == now.get(Calendar.DAY_OF_YEAR);
    }
}
