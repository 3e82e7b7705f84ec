/*
 * Logs a caught throwable with its stack trace at warning level under a fixed tag, and does not
 * rethrow it.
 */
package com.bytedance.embedapplog.util;

import android.util.Log;

/**
 * 记录内部捕获的异常
 */
public class ExceptionReporter {
    public static void report(Throwable t) {
        Log.w("embedapplog", "caught exception", t);
    }
}
