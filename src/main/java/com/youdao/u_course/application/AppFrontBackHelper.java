/*
 * Tracks whether any of the app's activities is visible by counting activity starts and stops, and
 * reports each transition to an optional listener. The same callbacks feed MyActivityManager: a
 * resume records the current activity, and a stop or a state save marks it. Nothing happens until
 * register is called with an Application, and unRegister removes that same callbacks object.
 */
package com.youdao.u_course.application;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * 监听应用的前台后台状态的工具类。
 */
class AppFrontBackHelper {
    
    private OnAppStatusListener mOnAppStatusListener;

    private Application.ActivityLifecycleCallbacks activityLifecycleCallbacks = new Application.ActivityLifecycleCallbacks() {

        // Counts started but not yet stopped activities. Going from A to B runs B's start (count
        // 2) before A's stop (count 1), so the count never reaches 0 and onBack does not fire.
        private int activityStartCount = 0;

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        }

        @Override
        public void onActivityStarted(Activity activity) {
            activityStartCount++;
            //数值从0变到1说明是从后台切到前台
            if (activityStartCount == 1) {
                //从后台切到前台
                if (mOnAppStatusListener != null) {
                    mOnAppStatusListener.onFront();
                }
            }
        }

        @Override
        public void onActivityResumed(Activity activity) {
            MyActivityManager.getInstance().setCurrentActivity(activity);
        }

        @Override
        public void onActivityPaused(Activity activity) {
        }

        @Override
        public void onActivityStopped(Activity activity) {
            activityStartCount--;
            //数值从1到0说明是从前台切到后台
            if (activityStartCount == 0) {
                //从前台切到后台
                if (mOnAppStatusListener != null) {
                    mOnAppStatusListener.onBack();
                }
            }
            // The manager ignores this call unless the stopped activity is still the one last
            // resumed.
            MyActivityManager.getInstance().setCurrentActivityStopped(activity);
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            MyActivityManager.getInstance().setCurrentActivityStateSaved(activity);
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
        }
    };

    void register(Application application, OnAppStatusListener onAppStatusListener) {
        // A null listener is allowed; the callbacks still run and keep MyActivityManager updated.
        mOnAppStatusListener = onAppStatusListener;
        application.registerActivityLifecycleCallbacks(activityLifecycleCallbacks);
    }

    void unRegister(Application application){
        application.unregisterActivityLifecycleCallbacks(activityLifecycleCallbacks);
    }

    public interface OnAppStatusListener {
        void onFront();

        void onBack();
    }
}
