/*
 * Builds the map of device and app fields sent with an upload. A subclass resets the map, adds
 * fields through the setters and hands the map back; every setter goes through addParam.
 */
package com.youdao.logstats.common;

import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * Collects the device and app parameters that go with each upload. Subclasses fill {@link #params}
 * in generateUrlParams, starting from initUrlString.
 */
public abstract class BaseUrlGenerator {

    protected Map<String, String> params = new HashMap<>();

    public abstract Map<String, String> generateUrlParams();

    /**
     * Swaps in a new map rather than clearing the old one, so a map handed out earlier keeps its
     * entries.
     */
    protected void initUrlString() {
        params = new HashMap<>();
    }

    /**
     * Empty values are left out.
     */
    protected void addParam(String key, String value) {
        if (TextUtils.isEmpty(value)) {
            return;
        }
        params.put(key, value);
    }

    /**
     * String concatenation turns a null part into "null", so the value is never empty and dn is
     * always added; e.g. ("A", null, "C") gives "A,null,C".
     */
    protected void setDeviceInfo(String manufacturer, String model, String product) {
        addParam("dn", manufacturer + "," + model + "," + product);
    }

    protected void setAUid(String auid) {
        addParam("auid", auid);
    }

    protected void setAppVersion(String appVersion) {
        addParam("av", appVersion);
    }

    protected void setAndroidSdkInfo(String sdkInfo) {
        addParam("os", sdkInfo);
    }

    protected void setScreen(String screen) {
        addParam("ss", screen);
    }
}
