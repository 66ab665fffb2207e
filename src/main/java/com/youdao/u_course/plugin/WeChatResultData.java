/*
 * Parcelable carrier for a result code, one of SUCCESS, CANCEL or FAILED, plus an optional login
 * code, so it can be written into and rebuilt from a Parcel.
 */
package com.youdao.u_course.plugin;

import android.os.Parcel;
import android.os.Parcelable;

public class WeChatResultData implements Parcelable {

    /**
     * A new instance starts with resultCode 0, which reads as SUCCESS until set otherwise.
     */
    public static final int SUCCESS = 0;
    public static final int CANCEL = 1;
    public static final int FAILED = 2;

    // 结果码
    private int resultCode;
    // 公共：用于登录.
    private String loginCode;

    public int getResultCode() {
        return resultCode;
    }

    public void setResultCode(int resultCode) {
        this.resultCode = resultCode;
    }

    public String getLoginCode() {
        return loginCode;
    }

    public void setLoginCode(String loginCode) {
        this.loginCode = loginCode;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Write order, int then string, must match the read order in the Parcel constructor, or
        // the fields come back shifted.
        dest.writeInt(this.resultCode);
        dest.writeString(this.loginCode);
    }

    public WeChatResultData() {
    }

    /**
     * Reads in the same order as writeToParcel.
     */
    private WeChatResultData(Parcel in) {
        this.resultCode = in.readInt();
        this.loginCode = in.readString();
    }

    /**
     * Parcelable requires a public static field with exactly this name to rebuild instances.
     */
    public static final Parcelable.Creator<WeChatResultData> CREATOR = new Parcelable.Creator<WeChatResultData>() {
        @Override
        public WeChatResultData createFromParcel(Parcel source) {
            return new WeChatResultData(source);
        }

        @Override
        public WeChatResultData[] newArray(int size) {
            return new WeChatResultData[size];
        }
    };
}
