/*
 * Drag state of the assist ball: each Drag yields a fresh DragState, Drop returns to NormalState,
 * and any other action keeps this state.
 */
package cn.m4399.operate;

import cn.m4399.operate.ui.widget.ball.TouchDetector;

/**
 * 拖动中：每次拖动都是新的状态（让控制器移动球），松手回到常态
 */
class DragState extends AssistState {

    @Override
    public AssistState next(TouchDetector.TouchAction action) {
        switch (action) {
            case Drag:
                return new DragState();
            case Drop:
                return new NormalState();
            default:
                return this;
        }
    }
}
