/*
 * Runs a raw query or a write statement up to four times, stopping at the first success or at the
 * first error that DbUtils.shouldRetry rejects. Any other exception stops it at once after a stack
 * trace, and the attempts follow each other with no pause.
 */
package com.netease.wakeup.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.netease.wakeup.utils.DebugLog;

public class SqlRetryHelper {
    private static final int MAX_RETRIES = 4;

    public static final Cursor rawQueryWithRetry(SQLiteDatabase db, String sql, String[] selectionArgs) {
        Cursor cursor = null;
        for (int i = 0; i < MAX_RETRIES; i++) {
            boolean retry;
            try {
                cursor = db.rawQuery(sql, selectionArgs);
                retry = false;
            } catch (SQLiteException e) {
                retry = DbUtils.shouldRetry(e);
            } catch (Exception e) {
                e.printStackTrace();
                retry = false;
            }
            // A successful query leaves retry false, so this stops after the first good attempt as
            // well as after a non-retryable failure.
            if (cursor != null || !retry) {
                break;
            }
        }
        if (cursor == null) {
            DebugLog.warn("rawQuery fail:" + sql);
        }
        // After four retryable failures the cursor is still null, and it is handed to
        // DbUtils.nonNullCursor rather than returned directly.
        return DbUtils.nonNullCursor(cursor);
    }

    public static final void execSqlWithRetry(WakeupDbHelper db, String sql, Object[] args) {
        boolean success = false;
        for (int i = 0; i < MAX_RETRIES; i++) {
            boolean retry;
            try {
                db.getWritableDatabase().execSQL(sql, args);
                success = true;
                retry = false;
            } catch (SQLiteException e) {
                retry = DbUtils.shouldRetry(e);
            } catch (Exception e) {
                e.printStackTrace();
                retry = false;
            }
            // A non-retryable failure also returns here, so the warning below is skipped for it.
            if (success || !retry) {
                return;
            }
        }
        // only reached when every attempt failed with a retryable error
        DebugLog.warn("exeSQL fail:" + sql);
    }
}
