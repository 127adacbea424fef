/*
 * Stand-in for the live SDK's own Log facade (part of its native logging library). It hands each
 * call on to android.util.Log, formatting the message with its arguments when given any.
 */
package com.tencent.mars.ilink.xlog;

public class Log {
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

    private static void log(int priority, String tag, String format, Object... args) {
        String msg = String.valueOf(format);
        if (args != null && args.length > 0) {
            msg = String.format(msg, args);
        }
        android.util.Log.println(priority, tag, msg);
    }
}
