/*
 * Small database helpers: which SQLite errors to retry, and a cursor that is never null.
 */
package com.netease.wakeup.db;

import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabaseLockedException;
import android.database.sqlite.SQLiteException;

public class DbUtils {

    /** Only a locked or busy database is worth another try; other errors will not pass. */
    public static boolean shouldRetry(SQLiteException e) {
        return e instanceof SQLiteDatabaseLockedException;
    }

    /** An empty cursor in place of null. */
    public static Cursor nonNullCursor(Cursor cursor) {
        // A MatrixCursor with no columns has no rows, so callers can loop over it without a null
        // check.
        return cursor != null ? cursor : new MatrixCursor(new String[0]);
    }
}
