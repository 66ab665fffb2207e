// Replacement of AndroidAutoSize, which no registry serves.
package me.jessyan.autosize;

import android.app.Activity;

/**
 * Replacement of AndroidAutoSize (not served by a registry here): how a target, an activity or a
 * fragment, is adapted when it is created.
 */
public interface AutoAdaptStrategy {

    void applyAdapt(Object target, Activity activity);
}
