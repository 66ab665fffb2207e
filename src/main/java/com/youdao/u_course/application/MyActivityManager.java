/*
 * Holds a weak reference to the most recently resumed activity, plus flags recording whether that
 * activity has since saved its state or stopped.
 */
package com.youdao.u_course.application;

import android.app.Activity;

import java.lang.ref.WeakReference;

public class MyActivityManager {

    private static MyActivityManager mInstance = new MyActivityManager();

    /**
     * A weak reference lets the activity be garbage-collected, after which getCurrentActivity
     * returns null.
     */
    private WeakReference<Activity> mCurrentActivityWeakRef;

    private boolean mStateSaved;
    
    private boolean mStopped;

    private MyActivityManager() {

    }

    public static MyActivityManager getInstance() {
        return mInstance;
    }

    public Activity getCurrentActivity() {
        Activity currentActivity = null;
        if (mCurrentActivityWeakRef != null) {
            currentActivity = mCurrentActivityWeakRef.get();
        }
        return currentActivity;
    }

    void setCurrentActivity(Activity activity) {
        // Both flags are reset on every resume, even for the same activity, so
        // isCurrentActivityStateSaved returns false again.
        if (mCurrentActivityWeakRef == null || mCurrentActivityWeakRef.get() != activity) {
            mCurrentActivityWeakRef = new WeakReference<>(activity);
        }
        mStateSaved = false;
        mStopped = false;
    }

    public boolean isCurrentActivityStateSaved() {
        return mStateSaved || mStopped;
    }

    void setCurrentActivityStateSaved(Activity activity) {
        // Events for other activities are ignored. If B resumes before A stops, A's stop leaves
        // B's flags false.
        if (mCurrentActivityWeakRef != null && mCurrentActivityWeakRef.get() == activity) {
            mStateSaved = true;
        }
    }

    void setCurrentActivityStopped(Activity activity) {
        if (mCurrentActivityWeakRef != null && mCurrentActivityWeakRef.get() == activity) {
            mStopped = true;
        }
    }
}
