/*
 * Immutable value that carries one delivered push across the broadcast from YDConverter to the
 * app's receiver. All six fields are set once in the constructor, and it is Serializable so that
 * it fits in an Intent extra. Only notifyId, msg and extraMsg have getters.
 */
package com.youdao.ydpush.pushcore.converter;

import java.io.Serializable;

/**
 * One push message or notification, as the app's BaseYDPushReceiver gets it. notifyId is the
 * platform's type or notification id (-1 when it has none), msg the payload.
 */
public class YDPushMsg implements Serializable {

    /**
     * -1 for pass-through messages, as YDConverter.transmitMessage sets it.
     */
    private final int notifyId;
    private final String title;
    /**
     * Both YDConverter calls pass null here.
     */
    private final String content;
    private final String msg;
    private final String extraMsg;
    private final String messageId;

    public YDPushMsg(int notifyId, String title, String content, String msg, String extraMsg, String messageId) {
        this.notifyId = notifyId;
        this.title = title;
        this.content = content;
        this.msg = msg;
        this.extraMsg = extraMsg;
        this.messageId = messageId;
    }

    public int getNotifyId() {
        return notifyId;
    }

    public String getMsg() {
        return msg;
    }

    public String getExtraMsg() {
        return extraMsg;
    }

    /**
     * YDConverter logs this text before every broadcast, so every field, payload included, reaches
     * the log.
     */
    @Override
    public String toString() {
        return "YDPushMsg{notifyId=" + notifyId + ", title=" + title + ", content=" + content
                + ", msg=" + msg + ", extraMsg=" + extraMsg + ", messageId=" + messageId + "}";
    }
}
