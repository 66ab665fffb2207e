/*
 * Exposes YDDevice's identifier under this library's name, with no caching or checks of its own.
 */
package com.youdao.logstats.util;

import android.content.Context;

import com.youdao.device.YDDevice;

public class DeviceUtils {

    /**
     * The id YDDevice keeps for this installation: the MD5 form of the IMEI, or a random UUID
     * where the IMEI can't be read.
     */
    public static String getDevicesId(Context context) {
        return YDDevice.getIMEI(context);
    }
}
