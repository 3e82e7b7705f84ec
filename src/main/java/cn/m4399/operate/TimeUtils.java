package cn.m4399.operate;

import android.content.Context;

import java.util.Calendar;

/**
 * 订单记录按天显示用的时间基准：当天零点（本地时区）的毫秒数，
 * 调用处把 [基准, 基准 + 1 天) 当作“今天”。
 */
public class TimeUtils {

    public static long startOfTodayMillis(Context context) {
        Calendar today = Calendar.getInstance();
        today.set(Calendar.HOUR_OF_DAY, 0);
        today.set(Calendar.MINUTE, 0);
        today.set(Calendar.SECOND, 0);
        today.set(Calendar.MILLISECOND, 0);
        return today.getTimeInMillis();
    }
}
