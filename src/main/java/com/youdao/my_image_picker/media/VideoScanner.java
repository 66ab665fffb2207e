/*
 * Scans the external video table with MediaFile's columns plus duration, building a VideoInfo for
 * each row.
 */
package com.youdao.my_image_picker.media;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

public class VideoScanner extends MediaScanner<VideoInfo> {
    /**
     * Built once from the shared columns; VideoInfo reads DURATION from each row.
     */
    private static final String[] PROJECTION = columns(MediaStore.Video.Media.DURATION);

    public VideoScanner(Context context) {
        super(context);
    }

    @Override
    protected Uri getScanUri() {
        return MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
    }

    @Override
    protected String[] getProjection() {
        return PROJECTION;
    }

    @Override
    protected VideoInfo parse(Cursor cursor) {
        // Each video's URI is the video table plus its row id.
        return new VideoInfo(cursor, getScanUri());
    }
}
