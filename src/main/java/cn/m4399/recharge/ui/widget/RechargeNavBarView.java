/*
 * Title bar that inflates its layout, keeps the left and right containers, their texts and a help
 * icon, and forwards taps on either container to a NavListener. Click handlers are installed once
 * in the constructor and read navListener when clicked, so a listener set later still takes
 * effect. Text setters show the text view as they set it, and setHelpVisible toggles the icon
 * between visible and gone.
 */
package cn.m4399.recharge.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.m4399.operate.ResourceUtils;

/**
 * 主界面顶栏按钮
 */
public class RechargeNavBarView extends RelativeLayout {
    private ImageView helpIcon;
    private LinearLayout leftView;
    private LinearLayout rightView;
    private TextView leftText;
    private TextView rightText;
    /**
     * Null until set, in which case taps on either side do nothing.
     */
    private NavListener navListener;

    public RechargeNavBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);

        leftView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (navListener != null) {
                    navListener.onLeftClick();
                }
            }

        });
        rightView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                if (navListener != null) {
                    navListener.onRightClick();
                }
            }

        });
    }

    /**
     * 设置导航栏两侧的点击监听
     */
    public void setOnClickListener(NavListener navListener) {
        // Takes a NavListener, unlike View.setOnClickListener, and registers nothing on the bar
        // itself; a new call replaces the previous listener.
        this.navListener = navListener;
    }

    public void setLeftText(String text) {
        if (leftText != null) {
            leftText.setVisibility(View.VISIBLE);
            leftText.setText(text);
        }
    }

    public void setRightText(String text) {
        if (rightText != null) {
            rightText.setVisibility(View.VISIBLE);
            rightText.setText(text);
        }
    }

    /**
     * leftView and rightView are used without null checks in the constructor, so the layout must
     * contain them. The text and help views are null-checked where used.
     */
    private void initView(Context context) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View parent = inflater.inflate(ResourceUtils.getLayoutId("m4399_rec_sec_main_page_title"),
                this);
        leftView = (LinearLayout) parent.findViewById(ResourceUtils.getId("left_view"));
        rightView = (LinearLayout) parent.findViewById(ResourceUtils.getId("sdk_title_right"));
        leftText = (TextView) parent.findViewById(ResourceUtils.getId("left_tv"));
        rightText = (TextView) parent.findViewById(ResourceUtils.getId("sdk_title_right_tv"));
        helpIcon = (ImageView) parent.findViewById(ResourceUtils.getId("sdk_help_img"));
    }

    /**
     * 处理导航上部标题栏的两边点击事件
     */
    public interface NavListener {
        void onLeftClick();

        void onRightClick();
    }

    public void setHelpVisible(boolean visible) {
        if (helpIcon != null) {
            // GONE removes the icon from layout instead of leaving blank space.
            helpIcon.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }
}
