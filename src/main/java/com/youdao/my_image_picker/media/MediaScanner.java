/*
 * Template for a MediaStore scan: subclasses supply the table, the projection and the row parser,
 * and queryMedia runs the query on the calling thread and collects the rows.
 */
package com.youdao.my_image_picker.media;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.util.ArrayList;
import java.util.List;

/**
 * Queries one MediaStore table, newest first, and makes a media file of each row.
 */
public abstract class MediaScanner<T extends MediaFile> {
    private final Context context;

    public MediaScanner(Context context) {
        this.context = context;
    }

    protected abstract Uri getScanUri();

    protected abstract String[] getProjection();

    protected abstract T parse(Cursor cursor);

    /** A new, mutable list; empty when the table can't be read. */
    public List<T> queryMedia() {
        List<T> list = new ArrayList<>();
        // Sorted by DATE_TAKEN descending, so index 0 is the newest file; with no selection, every
        // row of the table is returned.
        Cursor cursor = context.getContentResolver().query(getScanUri(), getProjection(), null, null,
                MediaStore.MediaColumns.DATE_TAKEN + " DESC");
        // query returns null when the provider can't be reached.
        if (cursor == null) {
            return list;
        }
        // The cursor is closed even when parse throws, e.g. for a column missing from the
        // projection.
        try {
            while (cursor.moveToNext()) {
                list.add(parse(cursor));
            }
        } finally {
            cursor.close();
        }
        return list;
    }

    /**
     * Appends a subclass's extra columns after MediaFile.COLUMNS; e.g. 6 base columns plus WIDTH
     * and HEIGHT give 8 names, base ones first.
     */
    static String[] columns(String... extra) {
        String[] all = new String[MediaFile.COLUMNS.length + extra.length];
        System.arraycopy(MediaFile.COLUMNS, 0, all, 0, MediaFile.COLUMNS.length);
        System.arraycopy(extra, 0, all, MediaFile.COLUMNS.length, extra.length);
        return all;
    }
}
