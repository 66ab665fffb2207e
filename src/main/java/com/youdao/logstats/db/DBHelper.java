/*
 * Opens the logging database once per process and creates its three tables: queued logs, failed
 * uploads with their retry state, and page durations. getInstance fixes the database name the
 * first time it runs. closeHelper closes the helper and clears the instance, so the next
 * getInstance opens a fresh helper under whatever name the config then gives.
 */
package com.youdao.logstats.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.youdao.logstats.constant.Constant;
import com.youdao.logstats.manager.LogConfig;
import com.youdao.logstats.manager.YDLogTracker;

/**
 * One helper per process for the tables DBContract describes, in the database the log config
 * names.
 */
public class DBHelper extends SQLiteOpenHelper {

    private static DBHelper sInstance;

    private DBHelper(Context context, String name) {
        super(context, name, null, DBContract.DB_VERSION);
    }

    public static synchronized DBHelper getInstance(Context context) {
        if (sInstance == null) {
            LogConfig config = YDLogTracker.getLogConfig();
            // Without a log config the default name from Constant is used; the name is read only
            // when the instance is created, so a later config change applies only after
            // closeHelper.
            String name = config != null ? config.getLogDBName() : Constant.DB_NAME;
            // The application context keeps this process-wide instance from holding on to an
            // activity.
            sInstance = new DBHelper(context.getApplicationContext(), name);
        }
        return sInstance;
    }

    /**
     * Shares the class lock with getInstance, so the reset of sInstance can't interleave with its
     * creation.
     */
    public static synchronized void closeHelper() {
        if (sInstance != null) {
            sInstance.close();
            sInstance = null;
        }
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Runs only when the database file is new; a column added here reaches installed databases
        // only through a version bump.
        db.execSQL("create table " + DBContract.LogEntry.TABLE_NAME + " ("
                + DBContract.LogEntry._ID + " integer primary key autoincrement, "
                + DBContract.LogEntry.LOG_CONTENT + " text, "
                + DBContract.LogEntry.LOG_SERVER + " text)");
        db.execSQL("create table " + DBContract.FailedLogEntry.TABLE_NAME + " ("
                + DBContract.FailedLogEntry._ID + " integer primary key autoincrement, "
                + DBContract.FailedLogEntry.LOG_CONTENT + " text, "
                + DBContract.FailedLogEntry.LOG_SERVER + " text, "
                + DBContract.FailedLogEntry.LOG_RETRY_DATE + " text, "
                + DBContract.FailedLogEntry.LOG_RETRY_TIMES + " integer, "
                + DBContract.FailedLogEntry.LOG_COUNT + " integer, "
                + DBContract.FailedLogEntry.EXTRAS + " text)");
        db.execSQL("create table " + DBContract.PageLogEntry.TABLE_NAME + " ("
                + DBContract.PageLogEntry._ID + " integer primary key autoincrement, "
                + DBContract.PageLogEntry.LOG_SERVER + " text, "
                + DBContract.PageLogEntry.PAGE_NAME + " text, "
                + DBContract.PageLogEntry.START_TIME + " integer, "
                + DBContract.PageLogEntry.END_TIME + " integer, "
                + DBContract.PageLogEntry.PARAMS + " text)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Any change of DBContract.DB_VERSION drops all three tables and recreates them empty, so
        // stored logs and retry state are lost on upgrade.
        db.execSQL("drop table if exists " + DBContract.LogEntry.TABLE_NAME);
        db.execSQL("drop table if exists " + DBContract.FailedLogEntry.TABLE_NAME);
        db.execSQL("drop table if exists " + DBContract.PageLogEntry.TABLE_NAME);
        onCreate(db);
    }
}
