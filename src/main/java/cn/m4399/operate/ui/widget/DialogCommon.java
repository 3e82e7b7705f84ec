/*
 * Title-less dialog built from one layout holding a title, a message and two buttons. setup fills
 * the texts through applyOptions and stores the optional listeners. onClick then calls the
 * listener for the tapped button, or dismisses when that button has no listener. contentRoot is
 * exposed so subclasses can find or add views.
 */
package cn.m4399.operate.ui.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import cn.m4399.operate.ResourceUtils;

/**
 * 标题、正文加两个按钮的对话框；内容区 dialog_content 可由子类追加视图。
 * 按钮设了监听时调用监听（由调用方关闭），否则关闭对话框。
 */
public class DialogCommon extends Dialog implements View.OnClickListener {

    public static class DialogInfo {
        public String title;
        public CharSequence message;
        /**
         * 依次是否定、肯定按钮的文字
         */
        public String[] buttons;
    }

    public interface OnPositiveListener {
        void onPositive();
    }

    public interface OnNegativeListener {
        void onNegative();
    }

    protected Context context;
    protected View contentRoot;
    protected Button negativeButton;
    protected Button positiveButton;
    private OnPositiveListener positiveListener;
    private OnNegativeListener negativeListener;

    public DialogCommon(Context context) {
        super(context);
        this.context = context;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        contentRoot = LayoutInflater.from(context).inflate(ResourceUtils.getLayoutId("m4399_ope_dialog_common"), null);
        setContentView(contentRoot);
        negativeButton = (Button) contentRoot.findViewById(ResourceUtils.getId("dialog_negative"));
        positiveButton = (Button) contentRoot.findViewById(ResourceUtils.getId("dialog_positive"));
        negativeButton.setOnClickListener(this);
        positiveButton.setOnClickListener(this);
    }

    /**
     * Title and message are always written, and null clears them. Button texts change only when
     * buttons has at least two entries; for example, a one-element array keeps both layout
     * defaults, and entries past index 1 are ignored.
     */
    public void applyOptions(DialogInfo info) {
        ((TextView) contentRoot.findViewById(ResourceUtils.getId("dialog_title"))).setText(info.title);
        ((TextView) contentRoot.findViewById(ResourceUtils.getId("dialog_message"))).setText(info.message);
        if (info.buttons != null && info.buttons.length > 1) {
            negativeButton.setText(info.buttons[0]);
            positiveButton.setText(info.buttons[1]);
        }
    }

    /**
     * Either listener may be null; calling setup again replaces the texts and both listeners.
     */
    public void setup(DialogInfo info, OnPositiveListener positive, OnNegativeListener negative) {
        applyOptions(info);
        positiveListener = positive;
        negativeListener = negative;
    }

    @Override
    public void onClick(View v) {
        if (v == positiveButton && positiveListener != null) {
            positiveListener.onPositive();
        } else if (v == negativeButton && negativeListener != null) {
            negativeListener.onNegative();
        } else {
            dismiss();
        }
    }
}
