/*
 * Shows a non-cancelable alert built from a SyncConfig and a user JSON object. Each button runs
 * the caller's listener if one was given, and only the confirm button falls back to opening the
 * config URL in CustomWebActivity. Either button then reports a failed login with code 17 through
 * LoginController. Nothing is kept after construction besides the five final fields.
 */
package cn.m4399.operate.control.syncuser;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.TextUtils;

import cn.m4399.operate.ResourceUtils;
import cn.m4399.operate.control.accountcenter.LoginController;
import cn.m4399.operate.ui.activity.CustomWebActivity;

import org.json.JSONObject;

/**
 * 账号需先同步游戏数据才能登录：提示用户，确认后打开同步页。本次登录结果为失败（17），同步后重新登录。
 */
public class SyncGameUserDialog {
    private final Activity activity;
    private final JSONObject user;
    private final SyncConfigParser.SyncConfig config;
    private final DialogInterface.OnClickListener onConfirm;
    private final DialogInterface.OnClickListener onCancel;

    public SyncGameUserDialog(Activity activity, JSONObject user, SyncConfigParser.SyncConfig config,
                              DialogInterface.OnClickListener onConfirm, DialogInterface.OnClickListener onCancel) {
        this.activity = activity;
        this.user = user;
        this.config = config;
        this.onConfirm = onConfirm;
        this.onCancel = onCancel;
    }

    public void show() {
        // The nick key wins over username; if both are missing the name is empty and the message
        // is shown alone. For example, nick "abc" gives config.message + "\n" + "abc".
        String nick = user.optString("nick", user.optString("username"));
        String message = TextUtils.isEmpty(nick) ? config.message : config.message + "\n" + nick;
        // setCancelable(false) means back presses and outside taps do not close the alert, so it
        // is left through one of the two buttons, and each button reports the login result.
        new AlertDialog.Builder(activity)
                .setTitle(config.title)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(TextUtils.isEmpty(config.confirmText) ? ResourceUtils.getString("m4399_ope_confirm") : config.confirmText,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // A caller listener replaces the default URL launch instead of
                                // adding to it. With neither a listener nor a URL nothing opens,
                                // but the failure is still reported.
                                if (onConfirm != null) {
                                    onConfirm.onClick(dialog, which);
                                } else if (!TextUtils.isEmpty(config.url)) {
                                    Intent intent = new Intent(activity, CustomWebActivity.class);
                                    // "custom.web.url" is the extra that CustomWebActivity reads
                                    // for its page address.
                                    intent.putExtra("custom.web.url", config.url);
                                    activity.startActivity(intent);
                                }
                                // This runs after the listener or page launch, so the login
                                // callback sees failure code 17 whichever way confirm was handled.
                                LoginController.handleLoginResult(false, 17, null, activity);
                            }
                        })
                .setNegativeButton(TextUtils.isEmpty(config.cancelText) ? ResourceUtils.getString("m4399_ope_cancel") : config.cancelText,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (onCancel != null) {
                                    onCancel.onClick(dialog, which);
                                }
                                // Cancel reports the same code 17 as confirm, so the login result
                                // alone does not show which button was pressed.
                                LoginController.handleLoginResult(false, 17, null, activity);
                            }
                        })
                .show();
    }
}
