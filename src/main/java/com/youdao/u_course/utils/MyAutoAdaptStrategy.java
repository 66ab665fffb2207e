/*
 * The screen-adaptation library calls this strategy once per target and activity. It converts the
 * activity's resource density only for targets that opt in with their own design size.
 */
package com.youdao.u_course.utils;

import android.app.Activity;

import me.jessyan.autosize.AutoAdaptStrategy;
import me.jessyan.autosize.AutoSizeCompat;
import me.jessyan.autosize.internal.CancelAdapt;
import me.jessyan.autosize.internal.CustomAdapt;

/**
 * CancelAdapt targets keep their density; CustomAdapt targets are converted to their own design
 * size, by width or by height as they say. Other targets are left alone.
 */
public class MyAutoAdaptStrategy implements AutoAdaptStrategy {

    @Override
    public void applyAdapt(Object target, Activity activity) {
        // CancelAdapt wins even when a target also implements CustomAdapt.
        if (target instanceof CancelAdapt || !(target instanceof CustomAdapt)) {
            return;
        }
        CustomAdapt customAdapt = (CustomAdapt) target;
        // The target's design size in dp, measured along width or height as isBaseOnWidth says,
        // sets the new density.
        AutoSizeCompat.autoConvertDensity(activity.getResources(), customAdapt.getSizeInDp(), customAdapt.isBaseOnWidth());
    }
}
