/*
 * Gives the device's current offset from UTC as text.
 */
package com.youdao.logstats.common;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class DateAndTime {

    /**
     * The default time zone's offset from UTC at this moment, such as "+0800".
     */
    public static String getTimeZoneOffsetString() {
        // A new formatter per call, since SimpleDateFormat is not thread-safe; formatting the
        // current instant reflects daylight saving.
        SimpleDateFormat format = new SimpleDateFormat("Z", Locale.US);
        format.setTimeZone(TimeZone.getDefault());
        return format.format(new Date());
    }
}
