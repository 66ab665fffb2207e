/*
 * Adds an image's pixel size to the columns MediaFile reads and reports the Image type.
 */
package com.youdao.my_image_picker.media;

import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

public class ImageInfo extends MediaFile {
    private final long width;
    private final long height;

    ImageInfo(Cursor cursor, Uri contentUri) {
        super(cursor, contentUri);
        // Throws IllegalArgumentException if the query left out WIDTH or HEIGHT, so it needs
        // ImageScanner's projection.
        width = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.WIDTH));
        height = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.HEIGHT));
    }

    @Override
    public MediaType getMediaType() {
        return MediaType.Image;
    }

    public long getWidth() {
        return width;
    }

    public long getHeight() {
        return height;
    }
}
