/*
 * Static helpers that read and write strings in private SharedPreferences files chosen on each
 * call.
 */
package cn.m4399.operate;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;

/**
 * 按文件名分开的 SharedPreferences 读写
 */
public class PrefsStore {
    public static String getString(Context context, String file, String key, String def) {
        return context.getSharedPreferences(file, Context.MODE_PRIVATE).getString(key, def);
    }

    /**
     * Every entry goes into one editor, so all values are applied together.
     */
    public static void save(Context context, String file, Map<String, String> values) {
        SharedPreferences.Editor editor = context.getSharedPreferences(file, Context.MODE_PRIVATE).edit();
        for (Map.Entry<String, String> entry : values.entrySet()) {
            editor.putString(entry.getKey(), entry.getValue());
        }
        // apply() updates memory at once and writes to disk in the background, so the caller is
        // not blocked.
        editor.apply();
    }

    public static void putAll(Context context, String file, Map<String, String> values) {
        save(context, file, values);
    }
}
