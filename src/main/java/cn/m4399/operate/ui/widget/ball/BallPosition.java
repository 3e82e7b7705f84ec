/*
 * Holds the ball window's top-left offset, which AssistView writes from inside this package, plus
 * a close-area rectangle fixed at construction.
 */
package cn.m4399.operate.ui.widget.ball;

import android.graphics.Rect;

/**
 * 悬浮球在屏幕上的位置（左上角坐标），以及关闭区域所在的矩形（屏幕坐标）
 */
public class BallPosition {
    private final Rect closeRect;
    int x;
    int y;

    public BallPosition(Rect closeRect) {
        this.closeRect = closeRect;
    }

    public Rect getCloseRect() {
        return closeRect;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }
}
