/*
 * Stand-in for the logging SDK's Xlog appender (a native library that cannot be had here).
 * An open appender writes each line it is given to the day's file <prefix>_<yyyyMMdd>.xlog in its
 * cache folder, where the game-live log upload reads it.
 */
package com.tencent.mars.xlog;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Xlog {
    private boolean consoleLogOpen = true;
    private int logLevel = 0;
    private String cacheDir;
    private String prefix;
    private String openDay;
    private Writer writer;

    public void setConsoleLogOpen(boolean open) {
        consoleLogOpen = open;
    }

    public void setLogLevel(int level) {
        logLevel = level;
    }

    public void appenderOpen(int level, int mode, String cacheDir, String logDir, String nameprefix, int cacheDays, String pubKey) {
        logLevel = level;
        this.cacheDir = cacheDir;
        this.prefix = nameprefix;
        new File(cacheDir).mkdirs();
    }

    boolean isConsoleLogOpen() {
        return consoleLogOpen;
    }

    /** Appends one line to the day's file; levels are 0 verbose .. 4 error, as android.util.Log less 2. */
    synchronized void write(int level, String tag, String msg) {
        if (cacheDir == null || level < logLevel) {
            return;
        }
        Date now = new Date();
        String day = new SimpleDateFormat("yyyyMMdd", Locale.US).format(now);
        try {
            if (writer == null || !day.equals(openDay)) {
                closeWriter();
                writer = new FileWriter(new File(cacheDir, prefix + "_" + day + ".xlog"), true);
                openDay = day;
            }
            writer.write(new SimpleDateFormat("HH:mm:ss.SSS", Locale.US).format(now) + " " + "VDIWE".charAt(Math.min(level, 4)) + "/" + tag + ": " + msg + "\n");
            // Kept in the file at once, as the SDK's mapped cache keeps each line, so an upload reads it all.
            writer.flush();
        } catch (IOException e) {
            android.util.Log.e("Xlog", "write failed: " + e);
        }
    }

    synchronized void flush() {
        try {
            if (writer != null) {
                writer.flush();
            }
        } catch (IOException e) {
            android.util.Log.e("Xlog", "flush failed: " + e);
        }
    }

    synchronized void close() {
        closeWriter();
        cacheDir = null;
    }

    private void closeWriter() {
        if (writer != null) {
            try {
                writer.close();
            } catch (IOException e) {
                android.util.Log.e("Xlog", "close failed: " + e);
            }
            writer = null;
        }
    }
}
