/*
 * Records, for each package, the time it was last marked as woken along with a checksum from
 * Utils.computeChecksum over the package name and that time, and later answers whether a package
 * counts as woken. Reads recompute the checksum, reject rows whose stored value differs, and then
 * test the time against a window. A single shared instance comes from getInstance, and its
 * constructor eagerly opens the writable database, waiting on retryable errors. Queries and writes
 * go through SqlRetryHelper.
 */
package com.netease.wakeup.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.SystemClock;

import com.netease.wakeup.WakeupConfig;
import com.netease.wakeup.utils.DebugLog;
import com.netease.wakeup.utils.Utils;

public class WakeupDbHelper extends SQLiteOpenHelper {

    private static WakeupDbHelper instance;

    public static final String TABLE_NAME = "wakeup";

    /**
     * UNIQUE on packagename keeps one row per package, so the REPLACE in addPackageWakedUp
     * overwrites the earlier row instead of adding a second one.
     */
    public static final String CREATE_TABLE_SQL = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " (" +
            "_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
            "packagename VARCHAR NOT NULL UNIQUE, " +//one to one
            "wakeup_date INTEGER, " +
            "checksum VARCHAR NOT NULL" +
            ")";

    private WakeupDbHelper(Context context) {
        super(context, WakeupConfig.DATABASE_NAME, null, 1);
        long current = System.currentTimeMillis();
        // A retryable error sleeps 200 ms and tries again until 10 s have passed since entry,
        // which is about 50 attempts. The constructor returns without throwing whether or not the
        // database opened.
        while (true) {
            try {
                getWritableDatabase();
                break;
            } catch (SQLiteException e) {
                if (!DbUtils.shouldRetry(e)) {//database unaccessiable
                    e.printStackTrace();
                    DebugLog.error("get database fail:" + e);
                    break;
                }
            }
            DebugLog.debug("get database need to wait");
            SystemClock.sleep(200);
            if (System.currentTimeMillis() - current < 10000) {
                continue;
            } else {
                DebugLog.warn("wait timeout to get database");
                break;
            }
        }
    }

    /**
     * Synchronized so that concurrent first calls build only one helper; the context of the first
     * call is the one kept.
     */
    public synchronized static WakeupDbHelper getInstance(Context context) {
        if (instance == null) {
            instance = new WakeupDbHelper(context);
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(CREATE_TABLE_SQL);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    public boolean isPackageWakedUp(String packageName, int timeWindow) {
        Cursor cursor = null;
        try {
            SQLiteDatabase readableDatabase = getReadableDatabase();
            cursor = SqlRetryHelper.rawQueryWithRetry(readableDatabase, "SELECT * FROM " + TABLE_NAME + " WHERE packagename = ?", new String[]{packageName});
            // Only the first row is read, and a package with no row falls through to false.
            if (cursor.moveToNext()) {
                long date = cursor.getLong(cursor.getColumnIndex("wakeup_date"));
                String checksum = Utils.computeChecksum(packageName, date);
                String storedChecksum = cursor.getString(cursor.getColumnIndex("checksum"));
                DebugLog.debug("isPackageWakedUp:" + packageName + "," + date + "," + checksum + "," + storedChecksum);
                // A row whose wakeup_date no longer matches its stored checksum is treated as not
                // woken.
                if (!checksum.equals(storedChecksum)) {
                    return false;
                } else {
                    // A window of zero hands the check to Utils.isValidDate. Otherwise timeWindow
                    // is in milliseconds: 3600000 with a row written 30 minutes ago gives a delta
                    // of 1800000 and true, while a date in the future gives a negative delta and
                    // false.
                    if (timeWindow == 0) {
                        return Utils.isValidDate(date);
                    } else {
                        long now = System.currentTimeMillis();
                        long delta = now - date;
                        return delta >= 0 && delta < timeWindow;//time rang
                    }
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return false;
    }

    public void addPackageWakedUp(String packageName) {
        String sql = String.format("REPLACE INTO " + TABLE_NAME + "(%s, %s, %s)" + "VALUES(?, ?, ?)",
                "packagename",
                "wakeup_date",
                "checksum");
        try {
            // The same now is both stored and checksummed, so isPackageWakedUp recomputes the
            // identical value.
            long now = System.currentTimeMillis();
            String checksum = Utils.computeChecksum(packageName, now);
            DebugLog.debug("addPackageWakedUp:" + packageName + "," + now + "," + checksum);
            // The helper itself is passed, so each attempt asks it for the writable database
            // again.
            SqlRetryHelper.execSqlWithRetry(this, sql, new Object[]{packageName, now, checksum});
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }
}
