/*
 * Confirm button with a text label and a loading indicator stacked in one frame; showLoading swaps
 * the text for the indicator, and hideLoading restores it.
 */
package cn.m4399.operate.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import cn.m4399.operate.ResourceUtils;

/**
 * 确认按钮：提交中显示转圈并隐藏文字
 */
public class SureButtonView extends FrameLayout {
    private final TextView textView;
    private final View loadingView;

    public SureButtonView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(ResourceUtils.getLayoutId("m4399_ope_sure_button"), this);
        textView = (TextView) findViewById(ResourceUtils.getId("m4399_ope_sure_text"));
        loadingView = findViewById(ResourceUtils.getId("m4399_ope_sure_loading"));
    }

    public void setButtonText(String text) {
        textView.setText(text);
    }

    /**
     * The label follows the button's enabled state as well. Loading does not disable the button,
     * so callers pair showLoading with setEnabled(false) when clicks must stop.
     */
    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        textView.setEnabled(enabled);
    }

    public void showLoading() {
        loadingView.setVisibility(View.VISIBLE);
        // INVISIBLE rather than GONE keeps the label's space, so the button does not change size
        // while loading.
        textView.setVisibility(View.INVISIBLE);
    }

    public void hideLoading() {
        loadingView.setVisibility(View.GONE);
        textView.setVisibility(View.VISIBLE);
    }
}
