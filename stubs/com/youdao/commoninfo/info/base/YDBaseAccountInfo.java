/* Replacement of the maker's common-info library (not part of this project): the account facts an
 * app provides. */
package com.youdao.commoninfo.info.base;

import android.app.Activity;

import java.util.Map;

public abstract class YDBaseAccountInfo {

    public abstract boolean isLogin();

    public abstract void loginForResult(Activity activity, int requestCode);

    public abstract String getOriginalUserId();

    public abstract String getUserImageUrl();

    public abstract String getUserId();

    public abstract String getNickName();

    public abstract String getLoginCookie();

    public abstract String getSessionCookie();

    public abstract String getPersistCookie();

    public abstract String getCookieString();

    /** The request headers that carry the sign-in cookies. */
    public abstract Map<String, String> getCookieHeader();
}
