package cn.m4399.operate;

import android.content.Context;

import cn.m4399.recharge.ui.widget.ToastUtil;

/**
 * 短提示：复用 recharge 的 ToastUtil（同一个 Toast，到时自动取消）。
 */
public class ToastUtils {
    private static final int DURATION_MILLIS = 2000;

    public static void show(Context context, CharSequence msg) {
        ToastUtil.show(context, String.valueOf(msg), DURATION_MILLIS);
    }
}
