/*
 * Idle state of the assist ball, drawn at half opacity: a Touch returns to NormalState, a Drag
 * goes straight to DragState, and other actions keep it idle.
 */
package cn.m4399.operate;

import cn.m4399.operate.ui.widget.ball.TouchDetector;

/**
 * 闲置：半透明；触摸唤醒回到常态，拖动直接进入拖动状态
 */
class IdleState extends AssistState {

    @Override
    public AssistState next(TouchDetector.TouchAction action) {
        switch (action) {
            case Touch:
                return new NormalState();
            case Drag:
                return new DragState();
            default:
                return this;
        }
    }

    @Override
    public Float getAppearance() {
        return 0.5f;
    }
}
