/*
 * Static string get, save and remove on one private preferences file; any Context of the app
 * reaches the same file.
 */
package cn.m4399.operate;

import android.content.Context;

/**
 * 简单的键值缓存，存于 SharedPreferences 文件 m4399_cache_store
 */
public class CacheStore {
    private static final String FILE = "m4399_cache_store";

    public static String getCache(Context context, String key, String def) {
        return context.getSharedPreferences(FILE, Context.MODE_PRIVATE).getString(key, def);
    }

    public static void saveCache(Context context, String key, String value) {
        // apply writes to disk in the background, but a getCache call made right afterwards
        // already sees the new value.
        context.getSharedPreferences(FILE, Context.MODE_PRIVATE).edit().putString(key, value).apply();
    }

    public static void removeCache(Context context, String key) {
        context.getSharedPreferences(FILE, Context.MODE_PRIVATE).edit().remove(key).apply();
    }
}
