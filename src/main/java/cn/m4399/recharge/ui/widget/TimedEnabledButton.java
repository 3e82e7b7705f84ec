/*
 * Button that turns itself back on: setEnabled(false) schedules enabler after ENABLE_DELAY ms (3
 * seconds), while disable keeps the button off. Both first drop any pending enabler.
 */
package cn.m4399.recharge.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * 点击后暂时不可用的按钮：setEnabled(false) 后过一段时间自动恢复，disable() 则一直不可用
 */
public class TimedEnabledButton extends Button {
    private static final long ENABLE_DELAY = 3000;

    private final Runnable enabler = new Runnable() {
        @Override
        public void run() {
            TimedEnabledButton.super.setEnabled(true);
        }
    };

    public TimedEnabledButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setEnabled(boolean enabled) {
        // Dropping the pending runnable first means the latest call wins, so an older timer cannot
        // re-enable a button that disable turned off.
        removeCallbacks(enabler);
        super.setEnabled(enabled);
        if (!enabled) {
            postDelayed(enabler, ENABLE_DELAY);
        }
    }

    public void disable() {
        removeCallbacks(enabler);
        super.setEnabled(false);
    }
}
