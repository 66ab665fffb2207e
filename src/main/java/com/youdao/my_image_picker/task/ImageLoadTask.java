/*
 * Image-only MediaLoadTask: the base constructor calls createScanner, which returns an
 * ImageScanner, so run reports image folders and files.
 */
package com.youdao.my_image_picker.task;

import android.content.Context;

import com.youdao.my_image_picker.listener.MediaLoadListener;
import com.youdao.my_image_picker.media.ImageInfo;
import com.youdao.my_image_picker.media.ImageScanner;
import com.youdao.my_image_picker.media.MediaScanner;

public class ImageLoadTask extends MediaLoadTask<ImageInfo> {

    public ImageLoadTask(Context context, MediaLoadListener<ImageInfo> listener) {
        super(context, listener);
    }

    /**
     * Runs inside the base constructor, before this class's own fields are set.
     */
    @Override
    protected MediaScanner<ImageInfo> createScanner(Context context) {
        return new ImageScanner(context);
    }
}
