/*
 * Base for the captcha views. The constructor inflates the subclass's layout into this view and
 * finds the shared loading and retry views. Retry and close taps are routed to a listener whose
 * type the subclass chooses.
 */
package cn.m4399.operate.ui.widget.captcha;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import cn.m4399.operate.ResourceUtils;

/**
 * 滑块与点选验证码界面共用：载入布局，重试钮要求换一题，关闭钮结束验证
 */
public abstract class CaptchaLayout<L extends CaptchaLayout.Actions> extends FrameLayout {

    public interface Actions {
        void onRefresh(boolean initial);

        void onClose();
    }

    /**
     * Null until setListener is called; every tap checks it.
     */
    L listener;
    final View loading;
    final View retry;

    CaptchaLayout(Context context, AttributeSet attrs, String layout) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(ResourceUtils.getLayoutId(layout), this);
        loading = view("m4399_ope_captcha_loading");
        retry = view("m4399_ope_captcha_retry");
        retry.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    // false marks a refresh the user asked for, as opposed to the first load.
                    listener.onRefresh(false);
                }
            }
        });
        view("m4399_ope_captcha_close").setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onClose();
                }
            }
        });
    }

    public void setListener(L listener) {
        this.listener = listener;
    }

    /**
     * Searches the layout inflated in the constructor, so subclasses can use it right after
     * calling super.
     */
    final View view(String id) {
        return findViewById(ResourceUtils.getViewId(id));
    }
}
