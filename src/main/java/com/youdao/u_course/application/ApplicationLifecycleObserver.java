/*
 * Observer interface whose two methods are bound by annotation to the ON_START and ON_STOP
 * lifecycle events.
 */
package com.youdao.u_course.application;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;

/**
 * 监听app的前台后台切换
 */
public interface ApplicationLifecycleObserver extends LifecycleObserver {

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    void onAppForeground();

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    void onAppBackground();
}
