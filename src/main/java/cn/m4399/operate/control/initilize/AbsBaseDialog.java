/*
 * Base for full-screen modal dialogs with a title, an HTML-rendered message and a close icon. The
 * title, message and listeners must be set before the dialog is shown, because onCreate binds the
 * views, renders the stored text once and then wires the close icon. Text set after creation is
 * not rendered by this class. The close icon only forwards to the CloseListener, so that listener
 * is responsible for dismissing.
 */
package cn.m4399.operate.control.initilize;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.m4399.operate.ResourceUtils;

/**
 * 基本弹窗对话框，带标题、消息与关闭按钮
 */
public abstract class AbsBaseDialog extends Dialog implements DialogView<Dialog> {
    private TextView titleView;
    private TextView messageView;
    private ImageView closeView;
    /**
     * Protected and never called here; subclasses fire it from their own confirm control.
     */
    protected ConfirmListener confirmListener;
    private CloseListener closeListener;
    private String title;
    private String message;

    public AbsBaseDialog(@NonNull Context context) {
        // The three view ids used in bindViews must exist in the content view that is in place
        // when this onCreate runs. Otherwise findViewById returns null and renderContent or
        // bindListeners fails on the missing view.
        super(context, ResourceUtils.getStyleId("m4399FullscreenTheme"));
    }

    public interface ConfirmListener {
        void onConfirm();
    }

    public interface CloseListener {
        void onClose();
    }

    public void setDialogTitle(String title) {
        this.title = title;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    protected void bindViews() {
        closeView = (ImageView) findViewById(ResourceUtils.getId("m4399_ope_id_base_dialog_iv_close"));
        titleView = (TextView) findViewById(ResourceUtils.getId("m4399_ope_id_base_dialog_tv_title"));
        messageView = (TextView) findViewById(ResourceUtils.getId("m4399_ope_id_tv_message"));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Neither the back key nor an outside touch closes the dialog, so closing has to go
        // through the listeners or a direct dismiss.
        setCanceledOnTouchOutside(false);
        setCancelable(false);
        bindViews();
        // The order matters: views must be bound before text is written into them and before click
        // listeners are attached.
        renderContent();
        bindListeners();
    }

    protected void bindListeners() {
        closeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no close listener set, tapping the icon does nothing, and the dialog cannot
                // be cancelled either.
                if (closeListener != null) {
                    closeListener.onClose();
                }
            }
        });
    }

    public void setCloseListener(CloseListener listener) {
        this.closeListener = listener;
    }

    public void setConfirmListener(ConfirmListener listener) {
        this.confirmListener = listener;
    }

    protected void renderContent() {
        // A null title leaves whatever text the layout already has.
        if (title != null) {
            titleView.setText(title);
        }

        // A null or empty message skips both the HTML rendering and the movement method.
        if (message != null && message.length() > 0) {
            // 换行符转为 HTML 换行后再渲染
            message = message.replace("\r\n", "<br/>");
            messageView.setText(Html.fromHtml(message));
            messageView.setMovementMethod(new MessageMovementMethod());
        }
    }
}
