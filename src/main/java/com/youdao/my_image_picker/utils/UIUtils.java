/*
 * Converts density-independent sizes to pixels, either by screen density or by scaling against a
 * 360 by 640 portrait reference.
 */
package com.youdao.my_image_picker.utils;

import android.content.Context;
import android.content.res.Configuration;

import com.youdao.u_course.application.MyApplication;

public class UIUtils {
    /**
     * 将dip转换为像素值
     */
    public static int dip2px(float dpValue) {
        final float scale = MyApplication.getInstance().getResources().getDisplayMetrics().density;
        // Adding 0.5 before the int cast rounds to nearest for non-negative input: 3 dp at density
        // 2.5 is 7.5 + 0.5 = 8.
        return (int) (dpValue * scale + 0.5f);
    }

    public static int dip2px(float dpValue, Context context) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }

    /**
     * 根据屏幕分辨率自适应dip
     */
    public static int resizeDip2px(float dpValue, Context context){
        // 屏幕横竖屏区分（横屏：orientationValue = 2;竖屏：orientationValue = 1）
        int orientationValue = context.getResources().getConfiguration().orientation;
        float height = context.getResources().getDisplayMetrics().heightPixels;
        float width = context.getResources().getDisplayMetrics().widthPixels;
        // Outside portrait the two sizes are swapped to keep portrait axes. A 1080 by 1920 screen
        // gives min(1920/640, 1080/360) = 3, so 10 dp becomes 30 px.
        if(orientationValue != Configuration.ORIENTATION_PORTRAIT){
            height = context.getResources().getDisplayMetrics().widthPixels;
            width = context.getResources().getDisplayMetrics().heightPixels;
        }

        return (int) ((double) dpValue * Math.min(height/640, width/360));
    }
}
