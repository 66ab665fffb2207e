/*
 * Reads the shared MediaStore columns of one row into final fields and builds the file's content
 * URI from the row id. Subclasses add their own columns and type; since the constructor is
 * package-private, only code in this package creates instances, from a cursor already positioned
 * on a row.
 */
package com.youdao.my_image_picker.media;

import android.content.ContentUris;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

/**
 * One image or video row of MediaStore. Two entries are equal when their content URIs are, so a
 * selection made on one load still matches the objects of the next load.
 */
public class MediaFile {
    /** The MediaStore columns every media file is read from. */
    static final String[] COLUMNS = {MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DATA,
            MediaStore.MediaColumns.MIME_TYPE, MediaStore.Images.Media.BUCKET_ID,
            MediaStore.Images.Media.BUCKET_DISPLAY_NAME, MediaStore.MediaColumns.DATE_TAKEN};

    /**
     * index must equal the constant's position in declaration order, because typeOf looks the
     * value up by position.
     */
    public enum MediaType {
        Image(0), Video(1);

        public final int index;

        MediaType(int index) {
            this.index = index;
        }

        /**
         * E.g. typeOf(1) gives Video; any index outside 0..1 throws
         * ArrayIndexOutOfBoundsException.
         */
        public static MediaType typeOf(int index) {
            return values()[index];
        }
    }

    private final String path;
    private final String mime;
    private final int folderId;
    private final String folderName;
    private final long dateToken;
    private final Uri uri;

    /** Reads the row the cursor is on; contentUri is the table it was queried from. */
    MediaFile(Cursor cursor, Uri contentUri) {
        // COLUMNS is read by position, so reordering it changes which field gets which column.
        uri = ContentUris.withAppendedId(contentUri, cursor.getLong(cursor.getColumnIndexOrThrow(COLUMNS[0])));
        path = cursor.getString(cursor.getColumnIndexOrThrow(COLUMNS[1]));
        mime = cursor.getString(cursor.getColumnIndexOrThrow(COLUMNS[2]));
        // BUCKET_ID is read as an int.
        folderId = cursor.getInt(cursor.getColumnIndexOrThrow(COLUMNS[3]));
        folderName = cursor.getString(cursor.getColumnIndexOrThrow(COLUMNS[4]));
        // DATE_TAKEN is in milliseconds since the epoch and is also the scanners' sort key.
        dateToken = cursor.getLong(cursor.getColumnIndexOrThrow(COLUMNS[5]));
    }

    /**
     * The base returns null; ImageInfo and VideoInfo override it with their type.
     */
    public MediaType getMediaType() {
        return null;
    }

    public String getPath() {
        return path;
    }

    public String getMime() {
        return mime;
    }

    public int getFolderId() {
        return folderId;
    }

    public String getFolderName() {
        return folderName;
    }

    public long getDateToken() {
        return dateToken;
    }

    public Uri getUri() {
        return uri;
    }

    @Override
    public boolean equals(Object o) {
        // E.g. row id 42 of the images table gives the same URI on every scan, so old and new
        // objects for that row compare equal, and hashCode agrees because both use uri.
        return o instanceof MediaFile && uri.equals(((MediaFile) o).uri);
    }

    @Override
    public int hashCode() {
        return uri.hashCode();
    }
}
