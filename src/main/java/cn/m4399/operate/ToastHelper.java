package cn.m4399.operate;

import android.content.Context;

/**
 * ToastUtils 的另一个名字（LimitEditText 使用）。
 */
public class ToastHelper {

    public static void show(Context context, CharSequence msg) {
        ToastUtils.show(context, msg);
    }
}
