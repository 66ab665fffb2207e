package com.youdao.my_image_picker.task;

import android.content.Context;

import com.youdao.my_image_picker.listener.MediaLoadListener;
import com.youdao.my_image_picker.media.MediaScanner;
import com.youdao.my_image_picker.media.VideoInfo;
import com.youdao.my_image_picker.media.VideoScanner;

public class VideoLoadTask extends MediaLoadTask<VideoInfo> {
    public VideoLoadTask(Context context, MediaLoadListener<VideoInfo> listener) {
        super(context, listener);
    }

    /**
     * Runs during the superclass constructor, so it may rely only on the given context.
     */
    @Override
    protected MediaScanner<VideoInfo> createScanner(Context context) {
        return new VideoScanner(context);
    }
}
