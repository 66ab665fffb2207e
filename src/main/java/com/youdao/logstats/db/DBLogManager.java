/*
 * Queues log records in the log table and drains them grouped by server. addLog inserts one row.
 * getLogs reads up to limit rows in _id order, groups their contents by server string, then
 * deletes every row with an _id up to that of the last row read. The read and the delete run in
 * one transaction, so a read batch is removed only if the delete succeeds. getAllLogs passes -1 to
 * read the whole table.
 */
package com.youdao.logstats.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DBLogManager {

    private Context mContext;

    public DBLogManager(Context context) {
        mContext = context;
    }

    /**
     * Returns the new row id, or -1 if the insert throws.
     */
    public long addLog(String logContent, String logServer) {
        try {
            ContentValues values = new ContentValues();
            values.put(DBContract.LogEntry.LOG_CONTENT, logContent);
            values.put(DBContract.LogEntry.LOG_SERVER, logServer);

            DBHelper helper = DBHelper.getInstance(mContext);
            SQLiteDatabase db = helper.getWritableDatabase();
            return db.insert(DBContract.LogEntry.TABLE_NAME, null, values);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return -1;
    }

    public Map<String, List<String>> getAllLogs() {
        return getLogs(-1);
    }

    public Map<String, List<String>> getLogs(int limit) {
        Map<String, List<String>> map = new HashMap<>();

        SQLiteDatabase db = null;
        try {
            DBHelper helper = DBHelper.getInstance(mContext);
            db = helper.getWritableDatabase();
            db.beginTransaction();

            String sql = "select * from " + DBContract.LogEntry.TABLE_NAME + " order by _id limit ? ";
            String[] params = new String[]{String.valueOf(limit)};
            // -1 means no limit: the query drops both LIMIT and ORDER BY and takes no arguments.
            if (limit == -1) {
                sql = "select * from " + DBContract.LogEntry.TABLE_NAME;
                params = new String[0];
            }

            Cursor cursor = db.rawQuery(sql, params);
            // With no rows, maxId stays 0 and the delete of _id <= 0 removes nothing.
            int maxId = 0;
            try {
                while (cursor.moveToNext()) {
                    maxId = cursor.getInt(cursor.getColumnIndex(DBContract.LogEntry._ID));
                    String logServer = cursor.getString(cursor.getColumnIndex(DBContract.LogEntry.LOG_SERVER));
                    // Rows with the same server string share one list, kept in cursor order.
                    if (!map.containsKey(logServer)) {
                        map.put(logServer, new ArrayList<String>());
                    }
                    map.get(logServer).add(cursor.getString(cursor.getColumnIndex(DBContract.LogEntry.LOG_CONTENT)));
                }
            } finally {
                cursor.close();
            }

            // With limit 50 and rows 1 to 120, the read covers 1 to 50, so maxId is 50 and rows 51
            // to 120 stay for the next call.
            db.delete(DBContract.LogEntry.TABLE_NAME, DBContract.LogEntry._ID + " <= ?", new String[]{String.valueOf(maxId)});
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Commits the read and the delete together only if setTransactionSuccessful ran; after
            // an error the rows stay and the map holds whatever was read.
            if (db != null && db.inTransaction()) {
                db.endTransaction();
            }
        }

        return map;
    }
}
