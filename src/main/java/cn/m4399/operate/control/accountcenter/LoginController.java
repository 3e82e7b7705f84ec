/*
 * Runs a login and routes its outcome to a game listener. login() blocks re-entry with the
 * loggingIn flag and fails fast with code -2 when there is no network. It then fires a config
 * request whose operate_config feeds the data collector, and hands validation to AccountValidator
 * with a LoginResultHandler that reports back and clears loggingIn. Every result goes through the
 * static loginListener, which login() replaces whenever it is given a non-null listener, so the
 * latest caller hears from all paths, including handleLoginResult. openOauthLogin probes a login
 * URL with a HEAD request and opens LoginActivity on it, or on the backup URL when the probe
 * fails.
 */
package cn.m4399.operate.control.accountcenter;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.User;
import cn.m4399.operate.OperateSession;
import cn.m4399.operate.AccountService;
import cn.m4399.operate.ResourceUtils;
import cn.m4399.operate.Logger;
import cn.m4399.operate.DeviceUtil;
import cn.m4399.operate.UserInfo;
import cn.m4399.operate.ui.activity.LoginActivity;
import cn.m4399.operate.ui.widget.DialogGreeting;
import cn.m4399.operate.AccountStore;
import cn.m4399.operate.ActivityGuard;
import cn.m4399.operate.EventReporter;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import cn.m4399.recharge.ui.widget.FtnnProgressDialog;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginController {

    /**
     * Static and shared by every LoginController, LoginResultHandler and handleLoginResult. The
     * default only prints to standard output until login() installs a caller's listener.
     */
    static OperateCenter.OnLoginFinishedListener loginListener = new OperateCenter.OnLoginFinishedListener() {
        @Override
        public void onLoginFinished(boolean success, int code, User user) {
            System.out.print(111);
        }
    };
    /**
     * True while a login is in flight, so a second login() returns at once. It is cleared on the
     * no-network path and by LoginResultHandler in both of its callbacks, which is why it is
     * package-private.
     */
    boolean loggingIn;
    private AccountService accountService;
    private AccountValidator loginRequester;

    public LoginController(Context context) {
        accountService = new AccountService(context);
        loginRequester = new AccountValidator();
    }

    /**
     * On success this records the username, sets AccountCenterManager quitting to true
     * (PhoneBindManager reads that as part of its logged-in test) and refreshes anti-fraud. It
     * then reports code 16 with a clone of userInfo rather than the instance itself. If
     * ActivityGuard reports interception, no UI step follows. Otherwise a non-negative validate
     * type opens the captcha screen, and only when there is none do the greeting and activation
     * steps run. On failure the listener gets the given action code and an empty User.
     */
    public static void handleLoginResult(boolean success, int action, UserInfo userInfo, Context context) {
        if (success) {
            AccountStore.getInstance().addAccount(userInfo.getUsername());
            AccountCenterManager.setQuitting(true);
            OperateSession.getInstance().getAntiFraud().refresh();

            loginListener.onLoginFinished(success, 16, userInfo.clone());

            if (ActivityGuard.isIntercepted()) {
                return;
            }

            int loginValidateType = userInfo.getLoginValidateType();
            if (loginValidateType >= 0) {
                AccountCenterNavigator.openCaptcha(context, loginValidateType,
                        userInfo.getLoginValidateUrl());
                // Reset to -1 so a later call with the same UserInfo takes the greeting branch
                // instead of reopening the captcha.
                userInfo.setLoginValidateType(-1);
            } else {
                showGreeting(userInfo.getGreeting());

                // An unactivated account goes to the account center. An activated one with VIP
                // state 2 marks the session ready and shows the float ball. Any other VIP state
                // does neither.
                if (!userInfo.isActivated()) {
                    AccountCenterNavigator.openAccountCenter(context);
                } else if (userInfo.getVipState() == 2) {
                    OperateSession.getInstance().setReady(true);
                    OperateSession.getInstance().getFloatBall().show();
                }
            }
        } else {
            loginListener.onLoginFinished(false, action, new User());
        }
    }

    /**
     * Nothing is shown for a null or empty greeting. The dialog is hosted by the session activity
     * while it exists and is not finishing, and falls back to the session context otherwise.
     */
    public static void showGreeting(String greeting) {
        if (!TextUtils.isEmpty(greeting)) {
            /* 展示登录问候语 */
            DialogGreeting dlgGreeting = null;
            Activity activity = OperateSession.getInstance().getActivity();
            if (activity != null && !activity.isFinishing()) {
                dlgGreeting = new DialogGreeting(activity);
            } else {
                dlgGreeting = new DialogGreeting(OperateSession.getInstance().getContext());
            }
            dlgGreeting.show(greeting);
        }
    }

    public void login(Activity activity, OperateCenter.OnLoginFinishedListener loginListener) {
        // A null listener keeps whichever listener was installed before.
        if (loginListener != null) {
            LoginController.loginListener = loginListener;
        }

        // 正在登录
        if (loggingIn) {
            // The listener was already swapped above, so a repeat call while busy still redirects
            // the pending result to the new listener.
            return;
        }

        loggingIn = true;
        // With no network the listener gets -2 and an empty User, and loggingIn is reset so a
        // later retry can proceed.
        if (DeviceUtil.getNetworkType(activity).equals(DeviceUtil.noNetwork)) {
            LoginController.loginListener.onLoginFinished(false,
                    -2, new User());
            loggingIn = false;
            return;
        }

        // Pre request configure and operating data:
        accountService.requestConfig(true, new AccountService.ConfigCallback() {
            @Override
            public void onFailure() {
            }

            @Override
            public void onSuccess(JSONObject response) {
                // Only the success path applies operate_config and failure is ignored. Validation
                // below is started whatever this request's outcome.
                OperateSession.getInstance().getDataCollector().applyConfig(
                        response.optJSONObject("operate_config"));
            }
        });

        // Do login:
        loginRequester.validate(activity, false, new LoginResultHandler(this, activity));
    }

    /**
     * Shows a loading dialog, then sends a HEAD request to loginUrl. A successful probe opens
     * LoginActivity with loginUrl as "login_url" and backupUrl as "backup_url". A failed probe
     * reports a login.web.validate_main event and opens LoginActivity with backupUrl in both
     * extras.
     */
    final void openOauthLogin(final Context context, final String loginUrl,
                              final String backupUrl) {

        Logger.debugFormat("loginUrl=%s\n, backup=%s", loginUrl, backupUrl);

        final Dialog progressDialog = FtnnProgressDialog.showProgress(context, ResourceUtils
                .getString("m4399_ope_loading_page"));

        AsyncHttpClient httpClient = new AsyncHttpClient(true, 80, 443);
        httpClient.head(loginUrl, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                Logger.debug("oauth2Login: " + loginUrl);
                /* 启动 oauth2 登录的web页面 */
                Intent startLoginIntent = new Intent(context, LoginActivity.class);
                startLoginIntent.putExtra("login_url", loginUrl);
                startLoginIntent.putExtra("backup_url", backupUrl);
                context.startActivity(startLoginIntent);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable throwable) {
                JSONObject jParams = new JSONObject();
                try {
                    jParams.put("url", loginUrl);

                    RequestParams reqParamsResponse = new RequestParams();
                    reqParamsResponse.put("statusCode", statusCode);
                    // The backup URL is recorded under "errorResponse" only when present; the
                    // status code is always included.
                    if (backupUrl != null) {
                        reqParamsResponse.put("errorResponse", backupUrl);
                    }
                    jParams.put("response", reqParamsResponse.toString());
                    EventReporter.report("login.web.validate_main", jParams);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                Logger.debug("oauth2Login: " + loginUrl);
                /* 如果 HEAD 请求失败，直接使用备用地址进行访问 */
                Intent startLoginIntent = new Intent(context, LoginActivity.class);
                // If backupUrl is null, LoginActivity receives null in both extras.
                startLoginIntent.putExtra("login_url", backupUrl);
                startLoginIntent.putExtra("backup_url", backupUrl);
                context.startActivity(startLoginIntent);
            }

            @Override
            public void onFinish() {
                // onFinish runs after either outcome, so the dialog is dismissed on both paths.
                super.onFinish();
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
            }
        });
    }
}
