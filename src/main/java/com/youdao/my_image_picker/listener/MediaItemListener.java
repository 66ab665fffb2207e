/*
 * Receives taps on a media item and changes to its checked state, by position in the list.
 */
package com.youdao.my_image_picker.listener;

import android.view.View;

import com.youdao.my_image_picker.media.MediaFile;

public interface MediaItemListener {
    void onItemClick(View view, int position, MediaFile mediaFile);

    void onItemCheck(int position, boolean isChecked);
}
