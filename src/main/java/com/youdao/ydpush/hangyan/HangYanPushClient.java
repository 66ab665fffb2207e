/*
 * Adapts the push client interface to the helper's static calls. initContext stores the context
 * that register, login and logout pass on, so it must run before them. Register and login start
 * the same server registration, logout cancels the account binding, awake forwards directly, and
 * the alias and tag methods do nothing.
 */
package com.youdao.ydpush.hangyan;

import android.content.Context;

import com.youdao.ydpush.pushcore.base.IPushClient;
import com.youdao.ydpush.pushcore.common.YDLog;

public class HangYanPushClient implements IPushClient {
    private Context mContext;

    @Override
    public void unRegister() {

    }

    @Override
    public void initContext(Context context) {

        YDLog.i("hangyan register");
        mContext = context;
    }

    @Override
    public void register() {
        YDLog.i("hangyan register");
        HangYanPushHelper.registerPush(mContext);
    }

    @Override
    public void logout() {
        HangYanPushHelper.unBindAccount(mContext);
    }

    @Override
    public void login() {
        YDLog.i("hangyan login");
        // Login re-runs the full registration, whose callback chain ends by fetching a signature
        // and binding the now logged-in account.
        HangYanPushHelper.registerPush(mContext);
    }

    @Override
    public void bindAlias(String alias) {

    }

    @Override
    public void unBindAlias(String alias) {

    }

    @Override
    public void addTag(String tag) {

    }

    @Override
    public void deleteTag(String tag) {

    }

    @Override
    public void awake(Context context, String wakePath, String wakeUri) {
        YDLog.i("hangyan awake");
        HangYanPushHelper.awake(context, wakePath, wakeUri);
    }
}
