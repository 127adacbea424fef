/*
 * Small static helpers: null-or-empty checks, recursive file deletion, yyyyMMdd date strings in
 * the device's default time zone, and free external storage in whole megabytes.
 */
package com.tencent.wx.gamelive.util;

import android.os.Environment;
import android.os.StatFs;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.Locale;

public class Utils {
    private static final String DATE_FORMAT = "yyyyMMdd";

    public static boolean isNullOrEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }

    public static boolean fileExists(String path) {
        return path != null && !path.isEmpty() && new File(path).exists();
    }

    /**
     * Deletes a file, or a folder with everything in it.
     */
    public static void deleteAll(String path) {
        if (path == null || path.isEmpty()) {
            return;
        }
        deleteAll(new File(path));
    }

    private static void deleteAll(File file) {
        // listFiles returns null for a plain file, so only folders recurse. Children are deleted
        // first because a folder must be empty before it can be deleted. Failed deletes are
        // ignored.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteAll(child);
            }
        }
        file.delete();
    }

    public static String getTodayDateStr() {
        return getDateStr(System.currentTimeMillis());
    }

    public static String getDateStr(long timeMs) {
        // A new formatter is made on each call, so no SimpleDateFormat is shared between threads;
        // Locale.US keeps the digits ASCII.
        return new SimpleDateFormat(DATE_FORMAT, Locale.US).format(new Date(timeMs));
    }

    /**
     * Free space of the external storage in MB, or 0 when it cannot be read.
     */
    public static long getAvailableSpaceInMB() {
        try {
            StatFs statFs = new StatFs(Environment.getExternalStorageDirectory().getPath());
            // Shifting right by 20 divides by 1,048,576 and drops the remainder: 3,221,225,472
            // bytes give 3072, and 1,000,000 bytes give 0.
            return statFs.getAvailableBytes() >> 20;
        } catch (IllegalArgumentException e) {
            return 0;
        }
    }
}
