// Replacement of AndroidAutoSize, which no registry serves.
package me.jessyan.autosize.internal;

/**
 * Replacement of AndroidAutoSize: marks an activity or fragment that keeps the system density.
 */
public interface CancelAdapt {
}
