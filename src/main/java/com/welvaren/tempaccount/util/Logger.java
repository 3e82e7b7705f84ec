/*
 * Logs under one tag. debug prints only while the static flag set by setEnabled is true; info
 * always prints.
 */
package com.welvaren.tempaccount.util;

import android.util.Log;

/**
 * 临时账号模块日志；debug 级别仅在调试开关打开时输出
 */
public class Logger {
    private static final String TAG = "TempAccount";
    private static boolean enabled;

    public static void setEnabled(boolean debug) {
        enabled = debug;
    }

    public static void debug(String msg) {
        if (enabled) {
            Log.d(TAG, msg);
        }
    }

    public static void info(String msg) {
        Log.i(TAG, msg);
    }
}
