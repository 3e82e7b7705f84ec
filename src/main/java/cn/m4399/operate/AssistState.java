/*
 * One state of the floating ball. Subclasses map each touch action to the next state, and the base
 * class supplies a default opacity and icon. transitTo pushes the target state's opacity and icon
 * to the view and then calls back.
 */
package cn.m4399.operate;

import cn.m4399.operate.ui.widget.ball.AssistView;
import cn.m4399.operate.ui.widget.ball.TouchDetector;

/**
 * 悬浮球状态机的一个状态：对触摸事件给出下一个状态，带自己的外观（透明度）和内容（图标资源名）
 */
public abstract class AssistState {

    public interface TransitionCallback {
        void onFinish();
    }

    /**
     * 返回自身表示不处理该事件
     */
    public abstract AssistState next(TouchDetector.TouchAction action);

    /**
     * 透明度：默认不透明
     */
    public Float getAppearance() {
        return 1.0f;
    }

    /**
     * 每个状态都显示悬浮球图标
     */
    public String getContent() {
        return "m4399_ope_ball_icon";
    }

    /**
     * 切换到 next 的外观
     */
    public void transitTo(AssistView view, AssistState next, TransitionCallback callback) {
        // Applies the target state's values, not this state's, and the callback runs right
        // afterwards within the same call.
        view.applyAppearance(next.getAppearance());
        view.applyContent(next.getContent());
        if (callback != null) {
            callback.onFinish();
        }
    }
}
