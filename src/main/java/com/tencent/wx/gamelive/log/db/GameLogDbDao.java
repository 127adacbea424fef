/*
 * Keeps one GameLogInfo row per day's log in game_log, and every lookup and delete finds rows by
 * the logTime string. Each public method locks the shared WxGameDBHelper, opens the handle with
 * getDB and closes it with closeDB in a finally block. The private query helper takes no lock and
 * relies on its caller holding dbHelper.
 */
package com.tencent.wx.gamelive.log.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.tencent.wx.gamelive.awesome.db.WxGameDBHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows of the game_log table that WxGameDBHelper creates, one per uploaded day's log. Calls hold
 * the helper, whose shared handle the record table's dao opens and closes too.
 */
public class GameLogDbDao {
    private static final String TABLE = "game_log";
    /**
     * Double-checked singleton: volatile makes the built instance visible to threads that skip the
     * lock, and only the first caller's context is used.
     */
    private static volatile GameLogDbDao singleton;
    private final WxGameDBHelper dbHelper;

    private GameLogDbDao(Context context) {
        dbHelper = WxGameDBHelper.getWxGameDB(context.getApplicationContext());
    }

    public static GameLogDbDao getInstance(Context context) {
        if (singleton == null) {
            synchronized (GameLogDbDao.class) {
                if (singleton == null) {
                    singleton = new GameLogDbDao(context);
                }
            }
        }
        return singleton;
    }

    /**
     * CONFLICT_REPLACE makes a row that clashes on a table constraint replace the old one whole,
     * so any field left unset on info overwrites the stored value with 0 or null.
     */
    public void insertOrUpdate(GameLogInfo info) {
        synchronized (dbHelper) {
            ContentValues values = new ContentValues();
            values.put("logTime", info.getLogTime());
            values.put("pathDir", info.getPathDir());
            values.put("retryTimes", info.getRetryTimes());
            values.put("uploadStatus", info.getUploadStatus());
            values.put("logCosPath", info.getLogCosPath());
            values.put("logSize", info.getLogSize());
            SQLiteDatabase db = dbHelper.getDB();
            try {
                db.insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
            } finally {
                dbHelper.closeDB();
            }
        }
    }

    public GameLogInfo selectByLogTime(String logTime) {
        synchronized (dbHelper) {
            // String.valueOf turns a null logTime into the text "null". With several matches the
            // first row is returned; with none the result is null.
            List<GameLogInfo> rows = query("logTime = ?", new String[]{String.valueOf(logTime)});
            return rows.isEmpty() ? null : rows.get(0);
        }
    }

    public List<GameLogInfo> queryAll() {
        synchronized (dbHelper) {
            return query(null, null);
        }
    }

    /**
     * Deleting a logTime that has no row changes nothing.
     */
    public void deleteByLogTime(String logTime) {
        synchronized (dbHelper) {
            SQLiteDatabase db = dbHelper.getDB();
            try {
                db.delete(TABLE, "logTime = ?", new String[]{String.valueOf(logTime)});
            } finally {
                dbHelper.closeDB();
            }
        }
    }

    private List<GameLogInfo> query(String selection, String[] args) {
        List<GameLogInfo> rows = new ArrayList<>();
        SQLiteDatabase db = dbHelper.getDB();
        // Columns are looked up by name. A missing column makes getColumnIndexOrThrow throw
        // IllegalArgumentException, and the cursor and the handle are still closed on the way out.
        try (Cursor cursor = db.query(TABLE, null, selection, args, null, null, null)) {
            while (cursor.moveToNext()) {
                GameLogInfo info = new GameLogInfo();
                info.setLogTime(cursor.getString(cursor.getColumnIndexOrThrow("logTime")));
                info.setPathDir(cursor.getString(cursor.getColumnIndexOrThrow("pathDir")));
                info.setRetryTimes(cursor.getInt(cursor.getColumnIndexOrThrow("retryTimes")));
                info.setUploadStatus(cursor.getInt(cursor.getColumnIndexOrThrow("uploadStatus")));
                info.setLogCosPath(cursor.getString(cursor.getColumnIndexOrThrow("logCosPath")));
                info.setLogSize(cursor.getLong(cursor.getColumnIndexOrThrow("logSize")));
                rows.add(info);
            }
        } finally {
            dbHelper.closeDB();
        }
        return rows;
    }
}
