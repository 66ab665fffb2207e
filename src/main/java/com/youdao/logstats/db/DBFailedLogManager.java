/*
 * Stores logs whose upload failed and hands them back for retry. addFailedLog writes one row, with
 * the server serialized through LogStatsJson and the extras map stored as JSON through Gson.
 * getFailedLogs reads a batch of rows that may be retried now and deletes those same rows inside
 * one transaction, so a committed batch is handed out once. To retry a log again, the caller must
 * store it again with addFailedLog. On errors both methods return -1 or the list gathered so far,
 * and do not throw.
 */
package com.youdao.logstats.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.youdao.logstats.manager.YDLogTracker;
import com.youdao.logstats.model.FailedLog;
import com.youdao.logstats.model.Server;
import com.youdao.logstats.util.DateUtil;
import com.youdao.logstats.util.LogStatsJson;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class DBFailedLogManager {

    private Context mContext;

    public DBFailedLogManager(Context context) {
        mContext = context;
    }

    /**
     * Returns the new row id, or -1 for a null log or any failure while building or inserting the
     * row.
     */
    public long addFailedLog(FailedLog failedLog) {
        if (failedLog == null) {
            return -1;
        }

        try {
            ContentValues values = new ContentValues();
            values.put(DBContract.FailedLogEntry.LOG_CONTENT, failedLog.getLogContent());
            values.put(DBContract.FailedLogEntry.LOG_SERVER, LogStatsJson.getString(failedLog.getLogServer(), Server.class));
            values.put(DBContract.FailedLogEntry.LOG_RETRY_TIMES, failedLog.getLogRetryTimes());
            values.put(DBContract.FailedLogEntry.LOG_RETRY_DATE, failedLog.getLogRetryDate());
            values.put(DBContract.FailedLogEntry.LOG_COUNT, failedLog.getLogCount());

            Gson gson = new Gson();
            // Written as Map<String, Object> but read back in getFailedLogs as Map<String,
            // String>.
            String extrasString = gson.toJson(
                    failedLog.getExtras(),
                    new TypeToken<Map<String, Object>>() {
                    }.getType());
            values.put(DBContract.FailedLogEntry.EXTRAS, extrasString);

            DBHelper helper = DBHelper.getInstance(mContext);
            SQLiteDatabase db = helper.getWritableDatabase();
            return db.insert(DBContract.FailedLogEntry.TABLE_NAME, null, values);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return -1;
    }

    public List<FailedLog> getFailedLogs(int limit) {
        // start 0 takes rows from the first id, because ids assigned by insert are positive.
        return getFailedLogs(0, limit);
    }

    public List<FailedLog> getFailedLogs(int start, int limit) {
        List<FailedLog> list = new ArrayList<>();
        SQLiteDatabase db = null;
        try {
            DBHelper helper = DBHelper.getInstance(mContext);
            db = helper.getWritableDatabase();
            db.beginTransaction();

            // A row qualifies if its retry date is before today, or is today with a retry count
            // below the daily limit. With a limit of 3, a row dated today with count 3 is skipped,
            // while one dated yesterday is taken whatever its count. Dates compare as text. Only
            // ids above start qualify. Locale.US keeps the formatted numbers in ASCII digits.
            String sql = String.format(Locale.US, "select * from " + DBContract.FailedLogEntry.TABLE_NAME
                            + " where _id > %d and (" + DBContract.FailedLogEntry.LOG_RETRY_DATE
                            + " < '%s' or (" + DBContract.FailedLogEntry.LOG_RETRY_DATE + " = '%s' and "
                            + DBContract.FailedLogEntry.LOG_RETRY_TIMES + " < %d )) limit %d ", start,
                    DateUtil.currentDate(), DateUtil.currentDate(), YDLogTracker.getLogConfig().getDailyRetryTimes(), limit);
            Cursor cursor = db.rawQuery(sql, null);
            // With no rows, nothing is deleted and the transaction ends unmarked, which changes
            // nothing.
            if (cursor != null && cursor.getCount() > 0) {
                StringBuilder ids = new StringBuilder("(");
                try {
                    while (cursor.moveToNext()) {
                        int id = cursor.getInt(cursor.getColumnIndex(DBContract.FailedLogEntry._ID));
                        ids.append(id);
                        // Prevents a trailing comma: ids 4, 7 and 9 give "(4,7,9)" once the
                        // closing parenthesis is added below.
                        if (!cursor.isLast()) {
                            ids.append(",");
                        }
                        FailedLog failedLog = new FailedLog();
                        failedLog.setId(id);
                        failedLog.setLogContent(cursor.getString(cursor.getColumnIndex(DBContract.FailedLogEntry.LOG_CONTENT)));
                        failedLog.setLogRetryDate(cursor.getString(cursor.getColumnIndex(DBContract.FailedLogEntry.LOG_RETRY_DATE)));
                        failedLog.setLogRetryTimes(cursor.getInt(cursor.getColumnIndex(DBContract.FailedLogEntry.LOG_RETRY_TIMES)));
                        failedLog.setLogServer(LogStatsJson.getObj(cursor.getString(cursor.getColumnIndex(DBContract.FailedLogEntry.LOG_SERVER)), Server.class));
                        failedLog.setLogCount(cursor.getInt(cursor.getColumnIndex(DBContract.FailedLogEntry.LOG_COUNT)));

                        Gson gson = new Gson();
                        Map<String, String> extras = gson.fromJson(cursor.getString(cursor.getColumnIndex(DBContract.FailedLogEntry.EXTRAS)), new TypeToken<Map<String, String>>() {
                        }.getType());
                        failedLog.setExtras(extras);

                        list.add(failedLog);
                    }
                } finally {
                    cursor.close();
                }

                // Deletes exactly the rows read above, and only after every row has been parsed.
                // If parsing throws first, the rows stay stored, and the list still returns the
                // entries built before the error.
                db.execSQL("delete from " + DBContract.FailedLogEntry.TABLE_NAME + " where _id in " + ids.append(")"));
                db.setTransactionSuccessful();
            } else if (cursor != null) {
                cursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // endTransaction commits only if setTransactionSuccessful ran; otherwise it rolls
            // back.
            if (db != null && db.inTransaction()) {
                db.endTransaction();
            }
        }

        return list;
    }
}
