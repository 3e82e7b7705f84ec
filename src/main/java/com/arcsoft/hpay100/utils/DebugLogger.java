/*
 * Sends every message to the Android debug log under the caller's tag, with no enable switch.
 */
package com.arcsoft.hpay100.utils;

import android.util.Log;

public class DebugLogger {
    public static void debug(String tag, String msg) {
        Log.d(tag, msg);
    }
}
