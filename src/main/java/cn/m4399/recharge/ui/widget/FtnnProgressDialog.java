/*
 * Modal waiting dialog built from resource ids. The constructor disables both back-key and
 * outside-touch cancelling, so the dialog closes only when code dismisses it or through the
 * optional cancel button. showProgress creates and shows one in a single call.
 */
package cn.m4399.recharge.ui.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import cn.m4399.operate.ResourceUtils;

/**
 * 等待框：转圈加一行提示文字，不可按返回键取消；设置了取消按钮监听时显示取消按钮。
 */
public class FtnnProgressDialog extends Dialog {
    private final TextView messageView;
    private final View cancelView;

    public FtnnProgressDialog(Context context) {
        super(context, ResourceUtils.getStyleId("m4399_rec_progress_dialog"));
        setContentView(ResourceUtils.getLayoutId("m4399_rec_dialog_progress"));
        messageView = (TextView) findViewById(ResourceUtils.getId("m4399_rec_id_progress_message"));
        cancelView = findViewById(ResourceUtils.getId("m4399_rec_id_progress_cancel"));
        setCancelable(false);
        setCanceledOnTouchOutside(false);
    }

    public FtnnProgressDialog(Context context, String message) {
        this(context);
        setMessage(message);
    }

    public static FtnnProgressDialog showProgress(Context context, String message) {
        FtnnProgressDialog dialog = new FtnnProgressDialog(context);
        dialog.show(message);
        return dialog;
    }

    private void setMessage(String message) {
        messageView.setText(message);
        // A null or empty message hides the text line, leaving only the spinner.
        messageView.setVisibility(message == null || message.length() == 0 ? View.GONE : View.VISIBLE);
    }

    public void show(String message) {
        // The message is set before show so the dialog appears with the right text visibility.
        setMessage(message);
        show();
    }

    public void setOnCancelClickListener(View.OnClickListener listener) {
        cancelView.setOnClickListener(listener);
        // Passing null removes the listener and hides the button again.
        cancelView.setVisibility(listener == null ? View.GONE : View.VISIBLE);
    }
}
