/*
 * Inflates an error panel and switches it between three states. Each state sets an image, a tip
 * text and whether the check button shows. No network and no WiFi show the button, while the
 * unavailable state hides it. The button's click handler comes separately from setCheckBtnListener
 * and is kept across state changes.
 */
package cn.m4399.operate.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.m4399.operate.ResourceUtils;

/**
 * 网络错误提示：无网络、无 WiFi、服务不可用三种状态；“检查网络”按钮另设监听
 */
public class NetworkErrorView extends LinearLayout {
    private final ImageView imageView;
    private final TextView tipView;
    private final View checkButton;

    public NetworkErrorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(ResourceUtils.getLayoutId("m4399_ope_network_error_view"), this);
        imageView = (ImageView) findViewById(ResourceUtils.getId("m4399_ope_network_error_img"));
        tipView = (TextView) findViewById(ResourceUtils.getId("m4399_ope_network_error_tip"));
        checkButton = findViewById(ResourceUtils.getId("m4399_ope_network_check_btn"));
    }

    public void setCheckBtnListener(View.OnClickListener listener) {
        checkButton.setOnClickListener(listener);
    }

    /**
     * States can be switched in any order; the last call decides the image, the text and the
     * button's visibility.
     */
    private void showState(String imageName, String tipName, boolean canCheck) {
        imageView.setImageResource(ResourceUtils.getDrawableId(imageName));
        tipView.setText(ResourceUtils.getString(tipName));
        checkButton.setVisibility(canCheck ? View.VISIBLE : View.GONE);
    }

    public void showNoNetwork() {
        showState("m4399_ope_network_error_no_network", "m4399_ope_network_no_network", true);
    }

    public void showNoWifi() {
        showState("m4399_ope_network_error_no_wifi", "m4399_ope_network_no_wifi", true);
    }

    public void showUnavailable() {
        showState("m4399_ope_network_error_unavailable", "m4399_ope_network_unavailable", false);
    }
}
