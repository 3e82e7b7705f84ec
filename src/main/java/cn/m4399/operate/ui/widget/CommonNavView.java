/*
 * Inflates a title bar with back/title text on the left and a text button on the right, and
 * forwards clicks on either to a single NavListener; while no listener is set, clicks do nothing.
 * setRightButton shows the right button, applyDefaultStyle hides it, and compact shrinks the bar's
 * height and text sizes.
 */
package cn.m4399.operate.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.m4399.operate.ResourceUtils;

/**
 * 页面标题栏：左边是返回箭头加标题，右边一个文字按钮
 */
public class CommonNavView extends LinearLayout implements View.OnClickListener {

    public interface NavListener {
        void onClickLeft();

        void onClickRight();
    }

    private final TextView leftView;
    private final TextView rightView;
    private NavListener listener;

    public CommonNavView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(ResourceUtils.getLayoutId("m4399_ope_common_nav"), this);
        leftView = (TextView) findViewById(ResourceUtils.getId("m4399_ope_nav_left"));
        rightView = (TextView) findViewById(ResourceUtils.getId("m4399_ope_nav_right"));
        leftView.setOnClickListener(this);
        rightView.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (listener == null) {
            return;
        }
        if (v == leftView) {
            listener.onClickLeft();
        } else if (v == rightView) {
            listener.onClickRight();
        }
    }

    public void setLeftText(String text) {
        leftView.setText(text);
    }

    /**
     * This also makes the button visible, so a later applyDefaultStyle call hides it again.
     */
    public void setRightButton(String text) {
        rightView.setText(text);
        rightView.setVisibility(View.VISIBLE);
    }

    public void setINavListener(NavListener listener) {
        this.listener = listener;
    }

    /**
     * 紧凑样式：降低高度、缩小字号
     */
    public void compact() {
        // getLayoutParams is only non-null once the view has a parent, so compact must run after
        // that; setTextSize without a unit uses sp.
        getLayoutParams().height = ResourceUtils.dpToPx(40);
        leftView.setTextSize(14);
        rightView.setTextSize(12);
        requestLayout();
    }

    /**
     * 默认样式：只有返回和标题
     */
    public void applyDefaultStyle() {
        rightView.setVisibility(View.GONE);
    }
}
