/*
 * Shows a loading view and hides it once the number of pending dismiss calls reaches zero.
 */
package cn.m4399.operate;

import android.view.View;

/**
 * 页面加载指示：显示后等 count 个请求各自结束（dismiss）才隐藏
 */
public class ProgressController {
    /**
     * Can be null when the root has no such view; every visibility change checks for this.
     */
    private final View loadingView;
    private final int count;
    private int pending;

    public ProgressController(View root, int count) {
        this.loadingView = root.findViewById(ResourceUtils.getId("m4399_ope_id_loading"));
        this.count = count;
        // Shown at construction, so the first count dismiss calls hide it.
        show();
    }

    public void show() {
        showFor(count);
    }

    /**
     * 显示，等待 callers 个结束
     */
    public void showFor(int callers) {
        // Sets the count rather than adding to it, so an earlier pending count is dropped.
        pending = callers;
        if (loadingView != null) {
            loadingView.setVisibility(View.VISIBLE);
        }
    }

    public void dismiss() {
        // Never goes below zero, so extra dismiss calls leave the view hidden. For example, with
        // count 2 the view hides on the second dismiss.
        if (pending > 0) {
            pending--;
        }
        if (pending == 0 && loadingView != null) {
            loadingView.setVisibility(View.GONE);
        }
    }

    public void hide() {
        dismiss();
    }
}
