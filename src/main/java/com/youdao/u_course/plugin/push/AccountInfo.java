/*
 * Presents a login state carried in a string-keyed map as a YDBaseAccountInfo, each getter reading
 * one fixed key and casting its value to the return type. A null map makes isLogin false and the
 * other map-backed getters null, so an account built from absent data reads as logged out.
 */
package com.youdao.u_course.plugin.push;

import android.app.Activity;

import com.youdao.commoninfo.info.base.YDBaseAccountInfo;

import java.util.Map;

public class AccountInfo extends YDBaseAccountInfo {

    private Map<String, Object> map;

    public AccountInfo(Map<String, Object> map) {
        this.map = map;
    }

    @Override
    public boolean isLogin() {
        if (map == null) return false;
        // A non-null map must hold a Boolean under "isLogin": a missing key unboxes null and
        // throws NullPointerException, and a value of another type throws ClassCastException.
        return (boolean) map.get("isLogin");
    }

    @Override
    public void loginForResult(Activity activity, int requestCode) {

    }

    @Override
    public String getOriginalUserId() {
        // No map key backs this value, so it is null for every map.
        return null;
    }

    @Override
    public String getUserImageUrl() {
        if (map == null) return null;
        return (String) map.get("userImageUrl");
    }

    @Override
    public String getUserId() {
        if (map == null) return null;
        return (String) map.get("userId");
    }

    @Override
    public String getNickName() {
        if (map == null) return null;
        return (String) map.get("userNickName");
    }

    @Override
    public String getLoginCookie() {
        if (map == null) return null;
        return (String) map.get("loginCookie");
    }

    @Override
    public String getSessionCookie() {
        if (map == null) return null;
        return (String) map.get("sessionCookie");
    }

    @Override
    public String getPersistCookie() {
        if (map == null) return null;
        return (String) map.get("persistCookie");
    }

    @Override
    public String getCookieString() {
        if (map == null) return null;
        // Reads the same "loginCookie" key as getLoginCookie, so both return one value.
        return (String) map.get("loginCookie");
    }

    @Override
    public Map<String, String> getCookieHeader() {
        if (map == null) return null;
        // The generic cast is unchecked at run time; a map holding non-String entries is returned
        // as is and fails only when an entry is read as a String.
        return (Map<String, String>) map.get("cookiesHeader");
    }

    public Map<String, String> getCookieMap() {
        if (map == null) return null;
        return (Map<String, String>) map.get("cookiesMap");
    }
}
