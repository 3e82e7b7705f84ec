/*
 * Holds two unrelated sets of helpers. The first is a foreground check that looks for this
 * process's pid in ActivityManager's running-process list. The second checks an 18-character
 * resident ID number for its format, its birth date and its check character, and tells whether the
 * holder is 18 or older today.
 */
package cn.m4399.operate;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Process;

import java.util.Calendar;
import java.util.List;

/**
 * 应用前后台判断和身份证号校验
 */
public class AppUtils {
    /**
     * Weights for the first 17 digits. The weighted sum mod 11 indexes ID_CHECK_CODES to give the
     * expected last character.
     */
    private static final int[] ID_WEIGHTS = {7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2};
    private static final String ID_CHECK_CODES = "10X98765432";

    /**
     * 本进程是否在前台
     */
    public static boolean isForeground() {
        Context context = ContextHolder.get();
        if (context == null) {
            // With no context, or with no process list below, the process is reported as not in
            // the foreground.
            return false;
        }
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = manager.getRunningAppProcesses();
        if (processes == null) {
            return false;
        }
        int pid = Process.myPid();
        for (ActivityManager.RunningAppProcessInfo info : processes) {
            if (info.pid == pid) {
                // Only IMPORTANCE_FOREGROUND counts; a process that is visible but not in the
                // foreground returns false.
                return info.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
            }
        }
        return false;
    }

    public static boolean isInBackground() {
        return !isForeground();
    }

    /**
     * 18 位身份证号：前 17 位数字、出生日期合法、末位校验码正确
     */
    public static boolean isIdCardFormatValid(String id) {
        if (id == null || !id.matches("\\d{17}[0-9Xx]")) {
            return false;
        }
        int month = Integer.parseInt(id.substring(10, 12));
        int day = Integer.parseInt(id.substring(12, 14));
        Calendar birth = Calendar.getInstance();
        // The day is set to 1 so the Calendar lands in the birth month before asking how many days
        // that month has, for example 29 for February of a leap year. The month range is checked
        // first, so a month of 0 or 13 is rejected before that maximum matters.
        birth.set(Integer.parseInt(id.substring(6, 10)), month - 1, 1);
        if (month < 1 || month > 12 || day < 1 || day > birth.getActualMaximum(Calendar.DAY_OF_MONTH)) {
            return false;
        }
        int sum = 0;
        for (int i = 0; i < 17; i++) {
            sum += (id.charAt(i) - '0') * ID_WEIGHTS[i];
        }
        // Example: if the sum mod 11 is 2, the last character must be X or x; a remainder of 0
        // needs a 1.
        return Character.toUpperCase(id.charAt(17)) == ID_CHECK_CODES.charAt(sum % 11);
    }

    public static boolean isValidIdCard(String id) {
        return isIdCardFormatValid(id);
    }

    /**
     * 按身份证上的出生日期，今天是否已满 18 周岁
     */
    public static boolean isAdult(String idNo) {
        // Only the birth date at positions 6 to 13 is read, and the rest of the number is not
        // checked here. Those eight positions must be digits, or parseInt throws
        // NumberFormatException.
        if (idNo == null || idNo.length() < 14) {
            return false;
        }
        int year = Integer.parseInt(idNo.substring(6, 10));
        int month = Integer.parseInt(idNo.substring(10, 12));
        int day = Integer.parseInt(idNo.substring(12, 14));
        Calendar now = Calendar.getInstance();
        int age = now.get(Calendar.YEAR) - year;
        int nowMonth = now.get(Calendar.MONTH) + 1;
        // The age drops by one until this year's birthday is reached. Example: someone born on day
        // 20 of month 5 and checked on day 19 of month 5, eighteen years later, is counted as 17.
        if (nowMonth < month || (nowMonth == month && now.get(Calendar.DAY_OF_MONTH) < day)) {
            age--;
        }
        return age >= 18;
    }
}
