/*
 * One-method contract for a ball state to take over touch callbacks and a handler.
 */
package cn.m4399.operate.ui.widget.ball;

import android.os.Handler;

/**
 * 绑定触摸事件的接收者；handler 用于状态自己的定时事件（如闲置超时）
 */
public interface BallState {
    void bind(TouchDetector.TouchListener listener, Handler handler);
}
