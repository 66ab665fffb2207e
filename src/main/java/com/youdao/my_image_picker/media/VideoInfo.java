/*
 * Adds a video's duration to MediaFile's columns and reports the Video type.
 */
package com.youdao.my_image_picker.media;

import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

public class VideoInfo extends MediaFile {
    /** In milliseconds. */
    private final long duration;

    VideoInfo(Cursor cursor, Uri contentUri) {
        super(cursor, contentUri);
        // Needs DURATION in the projection, which VideoScanner adds; without it the constructor
        // throws.
        duration = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DURATION));
    }

    @Override
    public MediaType getMediaType() {
        return MediaType.Video;
    }

    public long getDuration() {
        return duration;
    }
}
