/*
 * Turns MediaStore change callbacks into a typed notice of which media kind changed, once the
 * observer is registered on that table's URI.
 */
package com.youdao.my_image_picker.media;

import android.database.ContentObserver;
import android.os.Handler;

/**
 * Watches one MediaStore table and tells its listener which kind of media changed.
 */
public class MediaContentObserver extends ContentObserver {

    public enum ChangeMediaType {
        Image, Video
    }

    public interface OnChangeListener {
        void onChange(ChangeMediaType mediaType);
    }

    private final ChangeMediaType mediaType;
    private OnChangeListener listener;

    /**
     * Callbacks run on the handler's thread; with a null handler they run on a binder thread.
     */
    public MediaContentObserver(Handler handler, ChangeMediaType mediaType) {
        super(handler);
        this.mediaType = mediaType;
    }

    public void setOnChangeListener(OnChangeListener listener) {
        this.listener = listener;
    }

    @Override
    public void onChange(boolean selfChange) {
        if (listener != null) {
            listener.onChange(mediaType);
        }
    }
}
