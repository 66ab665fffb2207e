/*
 * Serves MediaStore's image and video tables from an in-memory SQLite database for Robolectric
 * tests. register installs a new provider under the media authority, and its onCreate builds both
 * tables. add writes a file under the app's files directory and inserts its row through the
 * resolver, which lands in insert here and notifies observers of the table URI. It also registers
 * a stream supplier so that opening the row's URI reads that file. query passes straight to SQLite
 * on the table named in the URI; getType, delete and update return fixed values.
 */
package com.youdao.my_image_picker;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.MediaStore;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Test helper: the media provider's image and video tables (Robolectric registers no "media"
 * provider), in an in-memory SQLite database, and files put on disk and into MediaStore through
 * the ContentResolver. Robolectric's file descriptors need java.io opened to reflection, so a
 * row's content is read through ShadowContentResolver.registerInputStreamSupplier.
 */
public class TestMediaStore extends ContentProvider {
    /**
     * Created in onCreate and held only in memory, so each registered provider starts empty.
     */
    private SQLiteDatabase db;

    public static void register() {
        Robolectric.setupContentProvider(TestMediaStore.class, MediaStore.AUTHORITY);
    }

    /** Writes the file (unless onDisk is false) and inserts its row; returns the row's URI. */
    public static Uri add(Uri table, String bucket, String name, String mime, long taken, long duration,
                          boolean onDisk) throws IOException {
        // The path is built even when onDisk is false, so such a row still points at a file that
        // does not exist.
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), bucket + "/" + name);
        if (onDisk) {
            file.getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(file)) {
                // The file's content is the name's bytes, so every file written is non-empty.
                out.write(name.getBytes());
            }
        }
        ContentValues values = new ContentValues();
        values.put("_data", file.getPath());
        values.put("mime_type", mime);
        // Files in the same bucket share a parent directory and so get the same bucket_id;
        // different buckets almost surely differ.
        values.put("bucket_id", file.getParent().hashCode());
        values.put("bucket_display_name", bucket);
        values.put("datetaken", taken);
        values.put("duration", duration);
        Uri row = RuntimeEnvironment.getApplication().getContentResolver().insert(table, values);
        // The supplier opens the file afresh on every read. For a row not on disk, it throws
        // IllegalStateException wrapping the FileNotFoundException.
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStreamSupplier(row, () -> {
            try {
                return new FileInputStream(file);
            } catch (FileNotFoundException e) {
                throw new IllegalStateException(e);
            }
        });
        return row;
    }

    @Override
    public boolean onCreate() {
        // A null path makes SQLite create the database in memory.
        db = SQLiteDatabase.create(null);
        // These names match the second path segment of the Images and Video content URIs.
        for (String table : new String[]{"images", "video"}) {
            db.execSQL("CREATE TABLE " + table + " (_id INTEGER PRIMARY KEY, _data TEXT, mime_type TEXT,"
                    + " bucket_id INTEGER, bucket_display_name TEXT, datetaken INTEGER, width INTEGER,"
                    + " height INTEGER, duration INTEGER)");
        }
        return true;
    }

    /** content://media/external/images/media[/id] */
    private static String table(Uri uri) {
        return uri.getPathSegments().get(1);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        // No grouping or having clauses. A projection column missing from the table makes SQLite
        // fail the query.
        return db.query(table(uri), projection, selection, args, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // The new row id is appended to the table URI. A failed insert gives id -1.
        Uri row = ContentUris.withAppendedId(uri, db.insert(table(uri), null, values));
        // Observers of the table URI hear of every insert, including rows added after a picker has
        // loaded.
        getContext().getContentResolver().notifyChange(uri, null);
        return row;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}
