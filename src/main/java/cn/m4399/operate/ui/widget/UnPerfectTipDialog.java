/*
 * Full-screen tip dialog filled from a TipInfo with a title, content text and a button label.
 * onCreate turns off cancel on outside touch, inflates the layout and fills the views. The back
 * key and the button call cancel(). The close icon calls dismiss() and then reports onCancel to
 * the optional name-auth listener. The constructor is package-private, so only code in this
 * package creates the dialog.
 */
package cn.m4399.operate.ui.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.OperateSession;
import cn.m4399.operate.ResourceUtils;
import cn.m4399.operate.TipInfo;

public class UnPerfectTipDialog extends Dialog {

    private OperateCenter.NameAuthSuccessListener authListener;
    private TipInfo tipInfo;

    UnPerfectTipDialog(Context context, TipInfo tipInfo,
                       OperateCenter.NameAuthSuccessListener listener) {
        super(context, ResourceUtils.getStyleId("m4399FullscreenTheme"));
        this.tipInfo = tipInfo;
        this.authListener = listener;
    }

    @Override
    public boolean dispatchKeyEvent(@NonNull KeyEvent event) {
        // Back is consumed on both key down and key up, but cancel runs only on key up, so one
        // press cancels once.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            if (event.getAction() == KeyEvent.ACTION_UP) {
                cancel();
            }
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setCanceledOnTouchOutside(false);
        setContentView(ResourceUtils.getLayoutId("m4399_ope_dialog_un_perfect_tip"));
        fillViews();
    }

    private void fillViews() {
        AlignTextView ttvTitle = (AlignTextView) findViewById(ResourceUtils
                .getViewId("m4399_ope_id_tv_tip_title"));
        // isEmpty is called directly, so getTitle must not return null. An empty title hides the
        // view, and its text is set to "".
        ttvTitle.setVisibility(tipInfo.getTitle().isEmpty() ? View.GONE : View.VISIBLE);
        styleText(ttvTitle, ResourceUtils.getColorId("m4399_rec_color_black_333333"),
                6, 16, (tipInfo.getTitle().isEmpty() ? "" : tipInfo.getTitle()));
        AlignTextView ttvContent = (AlignTextView) findViewById(ResourceUtils
                .getViewId("m4399_ope_id_tv_tip_content"));
        ttvContent.setVisibility(tipInfo.getContent().isEmpty() ? View.GONE : View.VISIBLE);
        styleText(ttvContent, ResourceUtils.getColorId("m4399_ope_bind_label_gray"),
                3, 14, (tipInfo.getContent().isEmpty() ? "" : tipInfo.getContent()));
        TextView tvWrite = (TextView) findViewById(ResourceUtils.getViewId("m4399_ope_id_tv_write"));
        // The button text comes from the TipInfo's button label, but a click only cancels the
        // dialog.
        tvWrite.setText(tipInfo.getButton().getLabel());
        tvWrite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancel();
            }
        });
        View ivClose = findViewById(ResourceUtils.getViewId("m4399_ope_id_iv_close"));
        ivClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unlike the back key and the button, the close icon dismisses and also tells
                // authListener, when one is set, that the flow was cancelled.
                dismiss();
                if (authListener != null) {
                    authListener.onCancel();
                }
            }
        });
    }

    /**
     * Colour, spacing and size are applied first, then the text.
     */
    private void styleText(AlignTextView text, int resId, int space, int size, String content) {
        text.setTextColor(OperateSession.getInstance().getContext().getResources().getColor(resId));
        text.setLineSpacing(space);
        text.setTextSize(size);
        text.setText(content);
    }
}
