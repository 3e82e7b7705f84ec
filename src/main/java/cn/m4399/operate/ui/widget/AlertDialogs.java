/*
 * Static helpers that build a title-less Dialog from an image layout. The short overload fills in
 * the download texts and makes the dialog cancelable with no dismiss listener. Each button
 * dismisses the dialog first, then calls the listener with true or false. A back press or outside
 * tap on a cancelable dialog only dismisses it, so onAction is not called.
 */
package cn.m4399.operate.ui.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import cn.m4399.operate.ResourceUtils;

/**
 * 带图片的提示对话框（多用于“安装游戏盒”的引导）
 */
public class AlertDialogs {

    public interface DialogActionListener {
        /**
         * @param positive 点了肯定按钮为 true，否定按钮为 false
         */
        void onAction(boolean positive);
    }

    /**
     * 默认的“下载游戏盒”提示
     */
    public static Dialog show(Context context, int imageRes, String message, DialogActionListener listener) {
        // This overload passes cancelable true and a null dismiss listener.
        return show(context, ResourceUtils.getString("m4399_ope_pop_title_download_gbox"), true, imageRes, message,
                ResourceUtils.getString("m4399_ope_to_download"), ResourceUtils.getString("m4399_ope_cancel"),
                listener, null);
    }

    public static Dialog show(Context context, String title, boolean cancelable, int imageRes, String message,
                              String positive, String negative, final DialogActionListener listener,
                              DialogInterface.OnDismissListener dismissListener) {
        final Dialog dialog = new Dialog(context);
        // requestWindowFeature must be called before setContentView; Android throws if content has
        // already been added.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // It is inflated with a null parent, so layout params set on the layout's root element are
        // not applied.
        View root = LayoutInflater.from(context).inflate(ResourceUtils.getLayoutId("m4399_ope_alert_image_dialog"), null);
        dialog.setContentView(root);
        dialog.setCancelable(cancelable);
        // The dismiss listener runs on every dismissal, including the button clicks below, so it
        // fires alongside onAction.
        dialog.setOnDismissListener(dismissListener);

        ((TextView) root.findViewById(ResourceUtils.getId("m4399_ope_alert_title"))).setText(title);
        ((ImageView) root.findViewById(ResourceUtils.getId("m4399_ope_alert_image"))).setImageResource(imageRes);
        ((TextView) root.findViewById(ResourceUtils.getId("m4399_ope_alert_message"))).setText(message);
        TextView positiveView = (TextView) root.findViewById(ResourceUtils.getId("m4399_ope_alert_positive"));
        TextView negativeView = (TextView) root.findViewById(ResourceUtils.getId("m4399_ope_alert_negative"));
        positiveView.setText(positive);
        negativeView.setText(negative);
        positiveView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog closes before the listener runs; a null listener makes the button
                // only close it.
                dialog.dismiss();
                if (listener != null) {
                    listener.onAction(true);
                }
            }
        });
        negativeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                if (listener != null) {
                    listener.onAction(false);
                }
            }
        });
        dialog.show();
        // It is returned already showing, so the caller can dismiss it later.
        return dialog;
    }
}
