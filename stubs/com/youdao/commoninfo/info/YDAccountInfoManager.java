/* Replacement of the maker's common-info library (not part of this project): holds the signed-in
 * account the app hands over; with none set, nobody is signed in. */
package com.youdao.commoninfo.info;

import com.youdao.commoninfo.info.base.YDBaseAccountInfo;

import java.util.Map;

public class YDAccountInfoManager {
    private static final YDAccountInfoManager INSTANCE = new YDAccountInfoManager();
    private static volatile YDBaseAccountInfo accountInfo;

    public static YDAccountInfoManager getInstance() {
        return INSTANCE;
    }

    public static void setYdAccountInfo(YDBaseAccountInfo info) {
        accountInfo = info;
    }

    public boolean isLogin() {
        YDBaseAccountInfo info = accountInfo;
        return info != null && info.isLogin();
    }

    public String getUserId() {
        YDBaseAccountInfo info = accountInfo;
        return info == null ? null : info.getUserId();
    }

    public Map<String, String> getCookieHeader() {
        YDBaseAccountInfo info = accountInfo;
        return info == null ? null : info.getCookieHeader();
    }
}
