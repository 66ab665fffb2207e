/*
 * A video cell that adds a duration label from the video layout. The adapter fills it as
 * minutes:seconds.
 */
package com.youdao.my_image_picker.adapter;

import android.view.View;
import android.widget.TextView;

import com.youdao.u_course.R;

public class VideoViewHolder extends MediaViewHolder {

    public TextView durationTextView;
    public VideoViewHolder(View view) {
        super(view);
        durationTextView = view.findViewById(R.id.item_duration_text);
    }
}
