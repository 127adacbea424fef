/*
 * Keeps one GameRecordInfo row per round in game_record, and every read, update and delete finds
 * rows by roundId. Each public method takes the dbHelper lock before getDB and calls closeDB in a
 * finally block, so a failing statement still releases the handle. The private helpers update and
 * query take no lock themselves; they expect the caller to hold dbHelper already.
 */
package com.tencent.wx.gamelive.awesome.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows of the game_record table that WxGameDBHelper creates, one per recorded round. Calls
 * hold the helper, whose shared handle the log table's dao opens and closes too.
 */
public class GameRecordDbDao {
    private static final String TABLE = "game_record";
    /**
     * Double-checked singleton: volatile makes the fully built instance visible to threads that
     * skip the lock. Only the first caller's context is used, through its application context;
     * contexts passed in later are ignored.
     */
    private static volatile GameRecordDbDao singleton;
    private final WxGameDBHelper dbHelper;

    private GameRecordDbDao(Context context) {
        dbHelper = WxGameDBHelper.getWxGameDB(context.getApplicationContext());
    }

    public static GameRecordDbDao getInstance(Context context) {
        if (singleton == null) {
            synchronized (GameRecordDbDao.class) {
                if (singleton == null) {
                    singleton = new GameRecordDbDao(context);
                }
            }
        }
        return singleton;
    }

    /**
     * With CONFLICT_REPLACE, a row that clashes with an existing one on a table constraint
     * replaces it whole, so every column is rewritten from info rather than merged.
     */
    public void insertOrUpdate(GameRecordInfo info) {
        synchronized (dbHelper) {
            ContentValues values = new ContentValues();
            values.put("roundId", info.getRoundId());
            values.put("pathDir", info.getPathDir());
            values.put("flowStatus", info.getFlowStatus());
            values.put("score", info.getScore());
            values.put("startRecordTimeUs", info.getStartRecordTimeMs());
            values.put("eventCosPath", info.getEventCosPath());
            values.put("gameVideoModels", info.getVideoJsonArrayStr());
            values.put("allVideoSize", info.getAllVideoSize());
            SQLiteDatabase db = dbHelper.getDB();
            try {
                db.insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
            } finally {
                dbHelper.closeDB();
            }
        }
    }

    public GameRecordInfo selectByRoundId(String roundId) {
        synchronized (dbHelper) {
            // String.valueOf turns a null roundId into the text "null" instead of passing a null
            // argument. If several rows match, the first one returned is used; if none match, the
            // result is null.
            List<GameRecordInfo> rows = query("roundId = ?", new String[]{String.valueOf(roundId)});
            return rows.isEmpty() ? null : rows.get(0);
        }
    }

    public List<GameRecordInfo> queryAll() {
        synchronized (dbHelper) {
            return query(null, null);
        }
    }

    public List<GameRecordInfo> queryByStatus(int flowStatus) {
        synchronized (dbHelper) {
            return query("flowStatus = ?", new String[]{String.valueOf(flowStatus)});
        }
    }

    /**
     * The sum of allVideoSize over every row, in bytes.
     */
    public long queryTotalSizeBytes() {
        synchronized (dbHelper) {
            SQLiteDatabase db = dbHelper.getDB();
            try (Cursor cursor = db.rawQuery("select sum(allVideoSize) from " + TABLE, null)) {
                // A SUM query yields one row even on an empty table; the 0 fallback covers only a
                // cursor with no row.
                return cursor.moveToFirst() ? cursor.getLong(0) : 0;
            } finally {
                dbHelper.closeDB();
            }
        }
    }

    /**
     * Changes only flowStatus; a roundId with no row updates nothing and reports nothing.
     */
    public void updateStatus(String roundId, int flowStatus) {
        synchronized (dbHelper) {
            ContentValues values = new ContentValues();
            values.put("flowStatus", flowStatus);
            update(roundId, values);
        }
    }

    public void updateStatusAndScore(String roundId, int flowStatus, int score) {
        synchronized (dbHelper) {
            ContentValues values = new ContentValues();
            values.put("flowStatus", flowStatus);
            values.put("score", score);
            update(roundId, values);
        }
    }

    public void deleteByRoundId(String roundId) {
        synchronized (dbHelper) {
            SQLiteDatabase db = dbHelper.getDB();
            try {
                db.delete(TABLE, "roundId = ?", new String[]{String.valueOf(roundId)});
            } finally {
                dbHelper.closeDB();
            }
        }
    }

    /**
     * Callers already hold dbHelper; the handle is released here in finally whether or not the
     * update succeeds.
     */
    private void update(String roundId, ContentValues values) {
        SQLiteDatabase db = dbHelper.getDB();
        try {
            db.update(TABLE, values, "roundId = ?", new String[]{String.valueOf(roundId)});
        } finally {
            dbHelper.closeDB();
        }
    }

    /**
     * A null selection reads every row. Each row becomes a fresh GameRecordInfo filled by
     * convertFromCursor. try-with-resources closes the cursor before the finally block calls
     * closeDB.
     */
    private List<GameRecordInfo> query(String selection, String[] args) {
        List<GameRecordInfo> rows = new ArrayList<>();
        SQLiteDatabase db = dbHelper.getDB();
        try (Cursor cursor = db.query(TABLE, null, selection, args, null, null, null)) {
            while (cursor.moveToNext()) {
                GameRecordInfo info = new GameRecordInfo();
                info.convertFromCursor(cursor);
                rows.add(info);
            }
        } finally {
            dbHelper.closeDB();
        }
        return rows;
    }
}
