/*
 * Process-wide singleton with a public context field, which stays null until some caller assigns
 * it.
 */
package com.bytedance.embedapplog.core;

import android.content.Context;

/**
 * 保存应用的 Context，供存储等模块使用
 */
public class AppHolder {
    private static final AppHolder INSTANCE = new AppHolder();

    public Context context;

    public static AppHolder getInstance() {
        return INSTANCE;
    }
}
