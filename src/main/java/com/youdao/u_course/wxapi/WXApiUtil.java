/*
 * Holds one shared IWXAPI, created lazily with the application context and app id and registered
 * on first use. Two share methods build the same image message and differ only in the target
 * scene, either the timeline or a chat. Each share method gets the API through getWXApi, so the
 * first share also creates it.
 */
package com.youdao.u_course.wxapi;

import android.graphics.Bitmap;

import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.youdao.u_course.application.MyApplication;

/**
 * 注册配置
 */
public class WXApiUtil {

    private static IWXAPI mIwxapi;


    /**
     * The first call creates and registers the instance; later calls return the same object
     * without registering again.
     */
    public static IWXAPI getWXApi() {
        if (mIwxapi == null) {
            mIwxapi = WXAPIFactory.createWXAPI(MyApplication.getInstance(), WXApiManager.WXEntry.APP_ID, false);
            mIwxapi.registerApp(WXApiManager.WXEntry.APP_ID);
        }
        return mIwxapi;
    }

    /**
     * 分享图片到朋友圈
     */
    public static void shareImageMoments(Bitmap bitmap) {
        // A null bitmap sends nothing and gives no callback.
        if (bitmap == null) {
            return;
        }
        //初始化一个 WXImageObject ，填写一张图片的Bitmap数据
        WXImageObject imgObj = new WXImageObject(bitmap);
        //发送多媒体消息到微信客户端API
        WXMediaMessage msg = new WXMediaMessage();
        //设置消息的多媒体数据成员
        msg.mediaObject = imgObj;
        //构造发送请求
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = buildTransaction();
        req.message = msg;
        // The timeline scene posts to moments, while shareImageFriend uses the session scene to
        // send to a chat.
        req.scene = SendMessageToWX.Req.WXSceneTimeline;
        getWXApi().sendReq(req);
    }

    /**
     * 分享图片到微信好友
     */
    public static void shareImageFriend(Bitmap bitmap) {
        if (bitmap == null) {
            return;
        }
        //初始化一个 WXImageObject ，填写一张图片的Bitmap数据
        WXImageObject imgObj = new WXImageObject(bitmap);
        //发送多媒体消息到微信客户端API
        WXMediaMessage msg = new WXMediaMessage();
        //设置消息的多媒体数据成员
        msg.mediaObject = imgObj;
        //构造发送请求
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = buildTransaction();
        req.message = msg;
        req.scene = SendMessageToWX.Req.WXSceneSession;
        getWXApi().sendReq(req);
    }

    private static String buildTransaction() {
        // A fixed prefix plus the current milliseconds, so ids differ per call unless two calls
        // fall in the same millisecond.
        return "imgshareappdata" + System.currentTimeMillis();
    }
}
