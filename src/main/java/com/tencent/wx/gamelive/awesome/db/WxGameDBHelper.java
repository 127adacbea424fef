/*
 * Opens the app's SQLite database, creating the game_record and game_log tables on a fresh install
 * and adding game_log when upgrading from version 1. One shared instance is built lazily. getDB
 * and closeDB count their users, so the connection opens on the first getDB and closes only when
 * the last holder calls closeDB.
 */
package com.tencent.wx.gamelive.awesome.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.tencent.mars.xlog.Log;

import java.util.concurrent.atomic.AtomicInteger;

public class WxGameDBHelper  extends SQLiteOpenHelper {
    private static final String TAG = "WXGameLive.WxGameDBHelper";
    //数据库名称
    private static final String DB_NAME = "wx_game";
    // 数据库版本
    public static final int VERSION = 2;
    /**
     * Number of getDB calls not yet matched by closeDB; db is the connection they share.
     */
    private final AtomicInteger concurrentNumber = new AtomicInteger();
    private SQLiteDatabase     db = null;

    private static volatile WxGameDBHelper singleton = null;

    private WxGameDBHelper(Context context, String name,
                           SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    /**
     * Double-checked locking on the volatile field builds the helper once; the context from the
     * first call is kept and later contexts are ignored.
     */
    public static WxGameDBHelper getWxGameDB(Context context) {
        if (singleton == null) {
            synchronized (WxGameDBHelper.class) {
                if (singleton == null) {
                    singleton = new WxGameDBHelper(context, DB_NAME, null, VERSION);
                }
            }
        }
        return singleton;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Column names here must match the strings GameRecordInfo.convertFromCursor passes to
        // getColumnIndexOrThrow; in %1s the 1 is only a minimum width, so names go in unchanged.
        String tableSql = String.format(
                "create table %1s(" +
                        "%2s text primary key not null," +
                        "%3s text," +
                        "%4s integer," +
                        "%5s integer," +
                        "%6s integer," +
                        "%7s text," +
                        "%8s text," +
                        "%9s integer" +
                        ")",
                "game_record",
                "roundId",
                "pathDir",
                "flowStatus",
                "score",
                "startRecordTimeUs",
                "eventCosPath",
                "gameVideoModels",
                "allVideoSize");
        Log.i(TAG, "create Database------------->" + tableSql);
        db.execSQL(tableSql);

        // This definition is repeated in onUpgrade; both must stay identical or fresh and upgraded
        // installs get different game_log tables.
        String logTableSql = String.format(
                "create table %1s(" +
                        "%2s text primary key not null," +
                        "%3s text," +
                        "%4s integer," +
                        "%5s integer," +
                        "%6s text," +
                        "%7s integer" +
                        ")",
                "game_log",
                "logTime",
                "pathDir",
                "retryTimes",
                "uploadStatus",
                "logCosPath",
                "logSize");
        Log.i(TAG, "create Database------------->" + logTableSql);
        db.execSQL(logTableSql);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.i(TAG, "update Database------------->");
        // 升级表，创建新表
        if (oldVersion <= 1) {
            String logTableSql = String.format(
                    "create table %1s(" +
                            "%2s text primary key not null," +
                            "%3s text," +
                            "%4s integer," +
                            "%5s integer," +
                            "%6s text," +
                            "%7s integer" +
                            ")",
                    "game_log",
                    "logTime",
                    "pathDir",
                    "retryTimes",
                    "uploadStatus",
                    "logCosPath",
                    "logSize");
            Log.i(TAG, "update Database------------->" + logTableSql);
            db.execSQL(logTableSql);
        }

    }

    /**
     * Example: two callers call getDB, the count goes to 1 then 2, only the first opens the
     * database, and both get the same object.
     */
    public SQLiteDatabase getDB() {
        if (concurrentNumber.incrementAndGet() == 1) {
            db = getWritableDatabase();
        }

        return db;
    }

    /**
     * Each call must pair with a getDB: of the two callers above, the first closeDB drops the
     * count to 1 and keeps the database open, the second reaches 0 and closes it, and a later
     * getDB reopens it.
     */
    public void closeDB() {
        if (concurrentNumber.decrementAndGet() == 0) {
            db.close();
        }
    }

}
