/*
 * Decides whether now falls in a date window: first the single period from PeriodSource, then
 * FallbackPeriods. Each period is "start&end" dates, open from midnight of the start day to
 * 23:59:59 of the end day plus a random extra delay.
 */
package cn.m4399.operate;

import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * 判断当前时间是否在配置的时间段内，先查配置的时间段，再查备用时间段
 */
public final class TimeWindowChecker {
    public static boolean isInAllowedPeriod(Context context) {
        List<String> desktop = new ArrayList<String>();
        desktop.add(PeriodSource.getPeriod(context));
        if (matchesPeriods(desktop)) {
            return true;
        }
        if (matchesPeriods(new FallbackPeriods())) {
            return true;
        }
        // 两个条件都不能满足
        return false;
    }

    /**
     * 时间段格式为 开始日期&结束日期（数组长度为2），结束时间再加上随机秒数。
     * @param list 时间段字符串
     * @return 当前时间是否落在任一时间段内
     */
    private static boolean matchesPeriods(List<String> list) {
        SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        fmt.setLenient(false);
        // [0 , 23:59:59]
        int t = (int) (Math.random() * 24 * 60 * 60) * 1;
        try {
            for (String obj : list) {
                String[] str = obj.split("&");
                // Entries without exactly one "&" are skipped; a date that fails strict parsing
                // throws and ends the whole check with false, so later entries are not tried.
                if (str == null || str.length != 2) {
                    continue;
                }
                Date now = new Date();
                Date b = fmt.parse(str[0] + " 00:00:00");
                Date e = fmt.parse(str[1] + " 23:59:59");
                Calendar c = Calendar.getInstance();
                c.setTime(e);
                c.add(Calendar.SECOND, t);
                e = c.getTime();
                // Both bounds are exclusive, so exactly midnight of the start day is outside the
                // window.
                if (now.after(b) && now.before(e)) {
                    return true;
                }
            }
        } catch (Exception ignored) { }

        return false;
    }

}
