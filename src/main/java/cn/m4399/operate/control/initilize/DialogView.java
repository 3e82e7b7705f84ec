/*
 * Minimal show, isShowing and dismiss contract for announcement-style popups.
 */
package cn.m4399.operate.control.initilize;

/**
 * 通告类弹窗的展示接口，T 为承载内容的窗口类型
 */
public interface DialogView<T> {
    void show();

    boolean isShowing();

    void dismiss();
}
