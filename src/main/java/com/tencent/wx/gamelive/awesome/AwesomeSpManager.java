/*
 * Persists per-day upload and record byte totals in the private "wx_game" preferences file, each
 * paired with the date it belongs to. The getters compare the stored date with
 * Utils.getTodayDateStr(). On a new day they write zero and today's date and return 0, so a total
 * never carries over into the next day.
 */
package com.tencent.wx.gamelive.awesome;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.tencent.wx.gamelive.util.Utils;

public class AwesomeSpManager {
    public static final String TODAY_DATE_KEY = "TODAY_DATE_STR";
    public static final String TODAY_UPLOAD_SIZE_KEY = "TODAY_UPLOAD_SIZE";
    public static final String TODAY_RECORD_SIZE_KEY = "TODAY_RECORD_SIZE";
    public static final String TODAY_RECORD_DATE_KEY = "TODAY_RECORD_DATE_STR";

    private volatile static AwesomeSpManager instance;

    /**
     * Static and set by the constructor, so the first context passed to getInstance decides which
     * preferences are used; later contexts are ignored.
     */
    private static SharedPreferences sharedPreferences;

    private AwesomeSpManager(Context context) {
        sharedPreferences = context.getSharedPreferences("wx_game", Context.MODE_PRIVATE);
    }

    public static AwesomeSpManager getInstance(Context context) {
        if (instance == null) {
            synchronized (AwesomeSpManager.class) {
                if (instance == null) {
                    instance = new AwesomeSpManager(context);
                }
            }
        }
        return instance;
    }


    /**
     * This does not touch TODAY_DATE_KEY. On a new day, getTodayUploadSize must be read first so
     * the date is stamped; otherwise a later read will wipe this value.
     */
    public void saveTodayUploadSize(long size) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putLong(TODAY_UPLOAD_SIZE_KEY, size);
        // apply updates the in-memory values at once and writes to disk in the background, so a
        // getter called right after sees the new value.
        editor.apply();
    }

    public long getTodayUploadSize() {
        // Example: if the stored date is yesterday and the size is 500, this returns 0 and stamps
        // today's date; on the same day it returns 500.
        if (TextUtils.equals(getTodayDate(), Utils.getTodayDateStr())) {
            return sharedPreferences.getLong(TODAY_UPLOAD_SIZE_KEY, 0);
        } else {
            saveTodayDate();
            saveTodayUploadSize(0);
            return 0;
        }
    }


    public void saveTodayRecordSize(long size) {
        // Zero and negative sizes are dropped without writing anything.
        if (size > 0) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putLong(TODAY_RECORD_SIZE_KEY, size);
            editor.apply();
        }
    }

    public long getTodayRecordSize() {
        // The record total keeps its own date, so the upload total's day change does not hide its own.
        if (TextUtils.equals(sharedPreferences.getString(TODAY_RECORD_DATE_KEY, ""), Utils.getTodayDateStr())) {
            return sharedPreferences.getLong(TODAY_RECORD_SIZE_KEY, 0);
        } else {
            // saveTodayRecordSize ignores 0, so reset the stored size directly
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putLong(TODAY_RECORD_SIZE_KEY, 0);
            editor.putString(TODAY_RECORD_DATE_KEY, Utils.getTodayDateStr());
            editor.apply();
            return 0;
        }
    }

    public void saveTodayDate() {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(TODAY_DATE_KEY, Utils.getTodayDateStr());
        editor.apply();
    }

    public String getTodayDate() {
        return sharedPreferences.getString(TODAY_DATE_KEY, "");
    }

}
