/*
 * Static access to the Context kept by ResourceUtils; get, getContext and context return the same
 * object, and the format methods fill a plain or a resource template.
 */
package cn.m4399.operate;

import android.content.Context;

/**
 * 应用 Context（ResourceUtils.init 时保存的那一个）及按它格式化文本。
 */
public class ContextHolder {

    public static Context get() {
        return ResourceUtils.getContext();
    }

    public static Context getContext() {
        return get();
    }

    public static Context context() {
        return get();
    }

    public static String format(String format, Object... args) {
        return String.format(format, args);
    }

    /** 以字符串资源为模板 */
    public static String format(int formatRes, Object... args) {
        return get().getString(formatRes, args);
    }
}
