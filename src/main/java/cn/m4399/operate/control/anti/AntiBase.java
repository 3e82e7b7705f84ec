/*
 * Abstract lifecycle contract of the anti-addiction engine as the facade and popup layer use it:
 * DefaultPopupView stores its dialogs through putDialog and getDialogs, calls resumeHeartbeat when
 * one closes, and calls destroy on exit.
 */
package cn.m4399.operate.control.anti;

import android.app.Dialog;

import java.util.Map;

/**
 * 防沉迷引擎面向外观类（AntiAddictionController）与弹窗层的生命周期接口
 */
abstract class AntiBase {
    abstract boolean isPopupShowing();

    abstract Map<String, Dialog> getDialogs();

    abstract void start();

    abstract void refreshUser();

    abstract void onLogout();

    abstract void startWatch();

    abstract void putDialog(String key, Dialog dialog);

    abstract void resumeHeartbeat();

    abstract void destroy();

    abstract void clearLastUid();
}
