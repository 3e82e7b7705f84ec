package cn.m4399.operate.control.accountcenter;

import cn.m4399.operate.User;
import cn.m4399.recharge.ui.widget.FtnnProgressDialog;

/**
 * 第三方登录开关检查结果：可用时打开登录页，不可用时登录失败（25）
 */
class AuthorizeCallback implements LoginSwitchChecker.LoginSwitchCallback {
    private final LoginResultHandler handler;
    private final FtnnProgressDialog progressDialog;
    private final String loginUrl;
    private final String backupUrl;

    AuthorizeCallback(LoginResultHandler handler, FtnnProgressDialog progressDialog, String loginUrl, String backupUrl) {
        this.handler = handler;
        this.progressDialog = progressDialog;
        this.loginUrl = loginUrl;
        this.backupUrl = backupUrl;
    }

    @Override
    public void onAvailable() {
        dismiss();
        handler.controller.openOauthLogin(handler.activity, loginUrl, backupUrl);
    }

    @Override
    public void onUnavailable() {
        dismiss();
        LoginController.loginListener.onLoginFinished(false, 25, new User());
    }

    private void dismiss() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }
}
