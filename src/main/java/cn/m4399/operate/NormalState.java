/*
 * The floating ball's normal state: it can be clicked and dragged. A drag moves it to DragState. A
 * timeout posted IDLE_DELAY ms after bind moves it to IdleState.
 */
package cn.m4399.operate;

import android.os.Handler;

import cn.m4399.operate.ui.widget.ball.BallState;
import cn.m4399.operate.ui.widget.ball.TouchDetector;

/**
 * 常态：可点击、可拖动；闲置 IDLE_DELAY 后发出超时事件转为半透明的闲置状态
 */
public class NormalState extends AssistState implements BallState {
    static final long IDLE_DELAY = 5000;

    @Override
    public AssistState next(TouchDetector.TouchAction action) {
        // Any action other than Drag or Timeout keeps this same instance.
        switch (action) {
            case Drag:
                return new DragState();
            case Timeout:
                return new IdleState();
            default:
                return this;
        }
    }

    @Override
    public void bind(final TouchDetector.TouchListener listener, Handler handler) {
        // Each bind posts its own Timeout event 5000 ms later, and this class never removes it.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                listener.onEvent(TouchDetector.TouchAction.Timeout);
            }
        }, IDLE_DELAY);
    }
}
