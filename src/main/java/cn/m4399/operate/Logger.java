/*
 * Writes log lines under one Android log tag at verbose, debug, info, warn or error level. The
 * many short aliases (log, d, logf, logFormat, debugFormat, and so on) all forward to those five
 * levels.
 */
package cn.m4399.operate;

import android.util.Log;

/**
 * SDK 日志：每个方法都接受 (String fmt, Object... args)，有参数时按 String.format 格式化。
 */
public class Logger {
    private static final String TAG = "M4399OperateSDK";

    private static String format(String fmt, Object... args) {
        // With no args the text is logged as it is, so a message such as "100%" is not parsed as a
        // format string. A null fmt is logged as "null".
        if (args == null || args.length == 0) {
            return String.valueOf(fmt);
        }
        return String.format(fmt, args);
    }

    public static void verbose(String fmt, Object... args) {
        Log.v(TAG, format(fmt, args));
    }

    public static void debug(String fmt, Object... args) {
        Log.d(TAG, format(fmt, args));
    }

    public static void info(String fmt, Object... args) {
        Log.i(TAG, format(fmt, args));
    }

    public static void warn(String fmt, Object... args) {
        Log.w(TAG, format(fmt, args));
    }

    public static void error(String fmt, Object... args) {
        Log.e(TAG, format(fmt, args));
    }

    public static void log(String fmt, Object... args) {
        debug(fmt, args);
    }

    public static void d(String fmt, Object... args) {
        debug(fmt, args);
    }

    public static void i(String fmt, Object... args) {
        info(fmt, args);
    }

    public static void w(String fmt, Object... args) {
        warn(fmt, args);
    }

    public static void e(String fmt, Object... args) {
        error(fmt, args);
    }

    public static void logf(String fmt, Object... args) {
        debug(fmt, args);
    }

    public static void logFormat(String fmt, Object... args) {
        debug(fmt, args);
    }

    public static void debugFormat(String fmt, Object... args) {
        debug(fmt, args);
    }
}
