/*
 * Shows a greeting parsed from HTML. With an Activity context it appears as a dialog that closes
 * itself after SHOW_MILLIS (3 seconds); with any other context it appears as a long Toast instead.
 */
package cn.m4399.operate.ui.widget;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.text.Html;
import android.widget.TextView;
import android.widget.Toast;

import cn.m4399.operate.ResourceUtils;

/**
 * 登录后的问候语，几秒后自动消失；没有 Activity 时以 Toast 显示
 */
public class DialogGreeting extends Dialog {
    private static final long SHOW_MILLIS = 3000;

    private final Context host;

    public DialogGreeting(Context context) {
        super(context, ResourceUtils.getStyleId("m4399GreetingDialog"));
        this.host = context;
    }

    public void show(String greeting) {
        CharSequence text = Html.fromHtml(greeting);
        if (!(host instanceof Activity)) {
            Toast.makeText(host, text, Toast.LENGTH_LONG).show();
            return;
        }
        setContentView(ResourceUtils.getLayoutId("m4399_ope_dialog_greeting"));
        ((TextView) findViewById(ResourceUtils.getId("m4399_ope_id_tv_greeting"))).setText(text);
        show();
        // The isShowing check skips dismiss when the dialog was already closed during those 3
        // seconds.
        getWindow().getDecorView().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (isShowing()) {
                    dismiss();
                }
            }
        }, SHOW_MILLIS);
    }
}
