/*
 * Stores a single camera output path under one key in a private preferences file. The delegate
 * writes it before the activity may be recycled, reads it back in the camera result, and then
 * clears the file.
 */
package com.youdao.u_course.plugin.image_picker;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps the pending camera call's file in the app's preferences when the delegate is asked to
 * save its state, so that a delegate made for a recreated activity still finds the photo.
 */
public class ImagePickerCache {
    private static final String PREFERENCES = "image_picker_cache";
    private static final String CAMERA_IMAGE_PATH = "camera_image_path";

    private final SharedPreferences preferences;

    public ImagePickerCache(Context context) {
        preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    void saveCameraImagePath(String path) {
        preferences.edit().putString(CAMERA_IMAGE_PATH, path).apply();
    }

    String retrieveCameraImagePath() {
        // Null when nothing was saved, as when the activity was never recycled.
        return preferences.getString(CAMERA_IMAGE_PATH, null);
    }

    void clear() {
        // Clears the whole file, not just the path key; that key is the only one this class
        // writes.
        preferences.edit().clear().apply();
    }
}
