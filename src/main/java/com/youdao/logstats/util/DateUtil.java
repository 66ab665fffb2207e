/*
 * Supplies the current time as milliseconds and as a day string.
 */
package com.youdao.logstats.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateUtil {

    public static long currentTimeMillis() {
        return System.currentTimeMillis();
    }

    /**
     * Today as "yyyy-MM-dd", which sorts as text in date order.
     */
    public static String currentDate() {
        // Uses the default time zone, so the day changes at local midnight; a new formatter per
        // call avoids sharing one across threads.
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date(currentTimeMillis()));
    }
}
