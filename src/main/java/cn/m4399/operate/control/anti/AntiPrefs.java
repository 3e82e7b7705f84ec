/*
 * Stores seconds of play per uid in a private SharedPreferences file so the timer can survive
 * process restarts. Every method returns or does nothing when no session context exists.
 */
package cn.m4399.operate.control.anti;

import android.content.Context;
import android.content.SharedPreferences;

import cn.m4399.operate.OperateSession;

final class AntiPrefs {
    // Get timing
    static int getInt(String uid) {
        SharedPreferences sp = prefs();
        if (sp == null) {
            return 0;
        }
        return sp.getInt(uid, 0);
    }

    private static SharedPreferences prefs() {
        OperateSession os = OperateSession.getInstance();
        Context c = os.getContext();
        if (c == null) {
            return null;
        }
        return c.getSharedPreferences("sdk_anti_module", Context.MODE_PRIVATE);
    }

    // Add timing
    static void addInt(String uid, int interval) {
        SharedPreferences sp = prefs();
        if (sp == null) {
            return;
        }
        int old = sp.getInt(uid, 0);
        int t = old + interval;

        sp.edit().putInt(uid, t).apply();
    }

    /**
     * Overwrites the value; the handler writes 0 after each processed heartbeat result.
     */
    static void putInt(String uid, int t) {
        SharedPreferences sp = prefs();
        if (sp == null) {
            return;
        }
        sp.edit().putInt(uid, t).apply();
    }

    // Clear saved time for all user.
    static void clearAll() {
        SharedPreferences sp = prefs();
        if (sp == null) {
            return;
        }
        sp.edit().clear().apply();
    }
}
