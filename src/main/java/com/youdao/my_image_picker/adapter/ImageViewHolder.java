/*
 * An image cell; it adds nothing to the checkbox, mask and index handling of MediaViewHolder.
 */
package com.youdao.my_image_picker.adapter;

import android.view.View;

public class ImageViewHolder extends MediaViewHolder {

    public ImageViewHolder(View view) {
        super(view);
    }

}
