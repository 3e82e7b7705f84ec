/*
 * Dismisses the prompt and shows a fresh AntiAuthDialog built from the earlier dialog's context,
 * config and builder.
 */
package cn.m4399.operate.ui.widget;

import android.content.DialogInterface;

class RetryOnClickListener implements DialogInterface.OnClickListener {
    final AuthSubmitCallback callback;

    RetryOnClickListener(AuthSubmitCallback cb) {
        callback = cb;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        // 重新打开认证弹窗
        new AntiAuthDialog(callback.dialog.getContext(), callback.dialog.authInfo, callback.dialog.builder).show();
    }
}
