package cn.m4399.operate;

import android.app.Activity;

/**
 * ActivityGuard 的另一组名字。
 */
public class ActivityUtils {

    public static boolean isValid(Activity activity) {
        return ActivityGuard.isAlive(activity);
    }

    public static boolean isActive(Activity activity) {
        return ActivityGuard.isAlive(activity);
    }

    /** Activity 有效时才能向它的窗口添加悬浮视图 */
    public static boolean canAddWindow(Activity activity) {
        return ActivityGuard.isAlive(activity);
    }
}
