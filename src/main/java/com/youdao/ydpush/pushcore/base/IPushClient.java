/*
 * Common operations that every platform client implements, so YDPushContext can drive any platform
 * the same way; the shown clients expect initContext before the rest.
 */
package com.youdao.ydpush.pushcore.base;

import android.content.Context;

/**
 * A push platform (hangyan or a phone maker's push) as YDPushContext drives it.
 */
public interface IPushClient {

    void initContext(Context context);

    void register();

    void unRegister();

    void login();

    void logout();

    void bindAlias(String alias);

    void unBindAlias(String alias);

    void addTag(String tag);

    void deleteTag(String tag);

    void awake(Context context, String wakePath, String wakeUri);
}
