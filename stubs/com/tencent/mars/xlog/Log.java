/*
 * Stand-in for the logging SDK's Log facade. Each call hands on to android.util.Log (formatting
 * the message with its arguments when given any) and, once an Xlog appender is set and open,
 * also to that appender's day file.
 */
package com.tencent.mars.xlog;

public class Log {
    private static Xlog logImp;

    public static void setLogImp(Xlog imp) {
        logImp = imp;
    }

    public static void v(String tag, String format, Object... args) {
        log(android.util.Log.VERBOSE, tag, format, args);
    }

    public static void d(String tag, String format, Object... args) {
        log(android.util.Log.DEBUG, tag, format, args);
    }

    public static void i(String tag, String format, Object... args) {
        log(android.util.Log.INFO, tag, format, args);
    }

    public static void w(String tag, String format, Object... args) {
        log(android.util.Log.WARN, tag, format, args);
    }

    public static void e(String tag, String format, Object... args) {
        log(android.util.Log.ERROR, tag, format, args);
    }

    public static void appenderFlush(boolean isSync) {
        if (logImp != null) {
            logImp.flush();
        }
    }

    public static void appenderClose() {
        if (logImp != null) {
            logImp.close();
        }
    }

    private static void log(int priority, String tag, String format, Object... args) {
        String msg = String.valueOf(format);
        if (args != null && args.length > 0) {
            msg = String.format(msg, args);
        }
        Xlog imp = logImp;
        if (imp == null || imp.isConsoleLogOpen()) {
            android.util.Log.println(priority, tag, msg);
        }
        if (imp != null) {
            imp.write(priority - android.util.Log.VERBOSE, tag, msg);
        }
    }
}
