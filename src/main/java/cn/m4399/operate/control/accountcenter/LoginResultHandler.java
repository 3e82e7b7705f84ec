/*
 * Receives AccountValidator's verdict for one login() call and turns it into a loginListener
 * result. Both callbacks end by clearing the controller's loggingIn flag so login() can run again.
 * A failure whose login URL contains "authorize.do" is not reported directly; it shows a progress
 * dialog and defers to LoginSwitchChecker with an AuthorizeCallback.
 */
package cn.m4399.operate.control.accountcenter;

import android.app.Activity;

import cn.m4399.operate.User;
import cn.m4399.operate.OperateSession;
import cn.m4399.operate.ResourceUtils;
import cn.m4399.recharge.ui.widget.FtnnProgressDialog;

/**
 * Bound to one controller and the activity that started the login; that activity hosts the
 * progress dialog and opens the account center.
 */
class LoginResultHandler implements AccountValidator.ValidateCallback {
    final LoginController controller;
    final Activity activity;

    LoginResultHandler(LoginController controller, Activity activity) {
        this.controller = controller;
        this.activity = activity;
    }

    @Override
    public void invalidated(int code, String loginUrl, String loginUrlBackup) {
        if (loginUrl != null) {
            if (loginUrl.contains("authorize.do")) {
                // 如果需要执行第三方登录，重新判断第三方登录开关
                FtnnProgressDialog progressDialog = FtnnProgressDialog.showProgress(activity,
                        ResourceUtils.getString("m4399_ope_loading_page"));

                LoginSwitchChecker.checkThirdLoginSwitch(new AuthorizeCallback(this, progressDialog,
                        loginUrl, loginUrlBackup));
            } else if (loginUrl.contains("false")) {
                LoginController.loginListener.onLoginFinished(false, 19, null);
            } else {
                LoginController.loginListener.onLoginFinished(false, 25, new User());
            }
        } else {
            LoginController.loginListener.onLoginFinished(false, 25,
                    new User());
        }
        this.controller.loggingIn = false;
    }

    @Override
    public void validated(User user) {
        AccountCenterManager.setQuitting(true);
        if (!user.isActivated()) {
            AccountCenterNavigator.openAccountCenter(activity);
        } else if (user.getVipState() == 2) {
            OperateSession.getInstance().setReady(true);
            OperateSession.getInstance().getFloatBall().show();
        }
        OperateSession.getInstance().getAntiFraud().refresh();
        LoginController.loginListener.onLoginFinished(true, 16, user);
        this.controller.loggingIn = false;
    }
}
