/*
 * Reads the WeChat app id and secret from KeyRepository once, when WXEntry initializes.
 */
package com.youdao.u_course.wxapi;

import com.youdao.u_course.utils.KeyRepository;

public class WXApiManager {

    public interface WXEntry {
        String APP_ID = KeyRepository.getWeChatAppId();
        String APP_SECRET = KeyRepository.getWeChatAppSecret();
    }
}
