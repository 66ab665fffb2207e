/*
 * Scans the external images table with MediaFile's columns plus width and height, building an
 * ImageInfo for each row.
 */
package com.youdao.my_image_picker.media;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

public class ImageScanner extends MediaScanner<ImageInfo> {
    /**
     * Built once; ImageInfo's constructor reads these two extra columns, so they must stay in the
     * projection.
     */
    private static final String[] PROJECTION = columns(MediaStore.MediaColumns.WIDTH, MediaStore.MediaColumns.HEIGHT);

    public ImageScanner(Context context) {
        super(context);
    }

    @Override
    protected Uri getScanUri() {
        return MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
    }

    @Override
    protected String[] getProjection() {
        return PROJECTION;
    }

    @Override
    protected ImageInfo parse(Cursor cursor) {
        // Passing the scan URI makes each image's URI the images table plus its row id.
        return new ImageInfo(cursor, getScanUri());
    }
}
