/*
 * Static checks that UI code runs before it touches an Activity or its window. They cover whether
 * the activity still exists, whether its window is attached, its orientation, and whether the
 * SDK's resource context or the game Activity is missing.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.content.res.Configuration;

/**
 * Activity 状态判断。
 */
public class ActivityGuard {

    /** null、正在结束或已销毁 */
    public static boolean isInvalid(Activity activity) {
        return activity == null || activity.isFinishing() || activity.isDestroyed();
    }

    public static boolean isAlive(Activity activity) {
        return !isInvalid(activity);
    }

    /** 窗口还没有挂上（没有 window token），此时不能增删悬浮窗 */
    public static boolean isBlocked(Activity activity) {
        // isInvalid is tested first, so the later calls never run on a null activity. The decor
        // view's window token stays null until the window is attached.
        return isInvalid(activity) || activity.getWindow() == null
                || activity.getWindow().getDecorView().getWindowToken() == null;
    }

    public static boolean isLandscape(Activity activity) {
        return activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    /**
     * 进程被系统重建、SDK 未经 init（资源未初始化）：此时页面须自己恢复方向并初始化资源。
     */
    public static boolean isEnabled() {
        // True when the resource context is unset, meaning the SDK has not been initialised in
        // this process.
        return ResourceUtils.getContext() == null;
    }

    /** 游戏界面已不可用（没有有效的游戏 Activity），登录后的界面步骤应跳过 */
    public static boolean isIntercepted() {
        return isInvalid(OperateSession.getInstance().getActivity());
    }
}
