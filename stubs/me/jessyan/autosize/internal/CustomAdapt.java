// Replacement of AndroidAutoSize, which no registry serves.
package me.jessyan.autosize.internal;

/**
 * Replacement of AndroidAutoSize: an activity or fragment that gives its own design size.
 */
public interface CustomAdapt {

    /**
     * True to fit the design size to the screen width, false to fit it to the height.
     */
    boolean isBaseOnWidth();

    float getSizeInDp();
}
