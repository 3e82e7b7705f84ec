/*
 * Reads the stored period string from the m4399_time_window preferences, or an empty string when
 * none is saved.
 */
package cn.m4399.operate;

import android.content.Context;

/**
 * 时间段配置（格式 "yyyy-MM-dd&yyyy-MM-dd"），存于 SharedPreferences 文件 m4399_time_window
 */
public class PeriodSource {
    static final String FILE = "m4399_time_window";

    public static String getPeriod(Context context) {
        return PrefsStore.getString(context, FILE, "period", "");
    }
}
