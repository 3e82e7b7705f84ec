/*
 * Checks the current login session against the server and reports the outcome through a
 * ValidateCallback. validate first looks at the local session: an empty uid or state either fails
 * at once or asks the server, and a complete session is reported valid directly when already
 * logged in, otherwise sent to the server. startValidate always asks the server and marks the
 * login silent, which skips the greeting and follow-up screens. The reply goes to onValidated for
 * code 200, onValidateFailed for 607/608 with login urls, and onValidateError for other codes and
 * network failures. Settings are kept in fields read by the asynchronous handlers, so overlapping
 * calls on one instance share them.
 */
package cn.m4399.operate.control.accountcenter;

import android.app.Activity;

import cn.m4399.operate.ActivityGuard;
import cn.m4399.operate.ApiHttpClient;
import cn.m4399.operate.ApiUrls;
import cn.m4399.operate.AccountStore;
import cn.m4399.operate.EventReporter;
import cn.m4399.operate.Logger;
import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.OperateSession;
import cn.m4399.operate.ResourceUtils;
import cn.m4399.operate.StringUtils;
import cn.m4399.operate.User;
import cn.m4399.operate.UserInfo;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import cn.m4399.recharge.ui.widget.FtnnProgressDialog;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Validates the session on server.
 */
public class AccountValidator {

    /**
     * invalidated gets a server code, -1 from the local check, -2 for a null reply, or an HTTP
     * status, with login urls that may be null or empty.
     */
    public interface ValidateCallback {
        void invalidated(int code, String loginUrl, String loginUrlBackup);

        void validated(User user);
    }

    /**
     * A no-op default, so the callbacks below can be called without null checks when the caller
     * passes null.
     */
    private ValidateCallback listener = new ValidateCallback() {

        @Override
        public void invalidated(int code, String loginUrl, String loginUrlBackup) {
        }

        @Override
        public void validated(User user) {
        }
    };
    private Activity activity;
    private FtnnProgressDialog progressDialog;
    // If true, show loading dialog.
    private boolean showLoading;
    // If true, a failed request falls back to the locally stored session instead of failing.
    private boolean failOnInvalid;
    // If true, don't auto show account center with greeting, just callback.
    private boolean silentLogin;

    /**
     * silentLogin is only ever set to true, so later validate calls on the same instance stay
     * silent too; showLoading is not set here and keeps its previous value, false on a new
     * instance.
     */
    public void startValidate(Activity activity, boolean needFail, ValidateCallback listener) {
        this.activity = activity;
        this.failOnInvalid = needFail;
        silentLogin = true;

        if (listener != null) {
            this.listener = listener;
        }

        validateOnServer();
    }

    public void validate(Activity activity, boolean needFail, ValidateCallback listener) {
        this.activity = activity;
        this.failOnInvalid = needFail;

        if (listener != null) {
            this.listener = listener;
        }

        final UserInfo session = OperateSession.getInstance().getUserInfo();
        // A missing uid or state means there is no usable local session.
        if (StringUtils.isEmpty(session.getUid()) || StringUtils.isEmpty(session.getState())) {
            if (needFail) {
                // No loginUrl, just notify and not login.
                this.listener.invalidated(-1, null, "");
            } else {
                // This branch is the only one that turns the loading dialog on, because the user
                // waits on a fresh login here.
                showLoading = true;
                validateOnServer();
            }
        } else {
            // Already validated, no need to validate again.
            if (OperateCenter.getInstance().isLogin()) {
                this.listener.validated(session.buildUser());
            } else {
                // Not validated, validate again.
                showLoading = false;
                validateOnServer();
            }
        }
    }

    // Let server validate the session, if invalid, server will respond some login urls.
    private void validateOnServer() {
        AsyncHttpClient client = new ApiHttpClient();
        final UserInfo user = OperateSession.getInstance().getUserInfo();

        RequestParams params = new RequestParams();
        // This request builds the device JSON with buildJsonWithSmId, while the other requests in
        // this package use buildJsonWithUserUid.
        params.put("device", OperateSession.getInstance().buildJsonWithSmId());
        params.put("state", user.getState());
        params.put("usernames", AccountStore.getInstance().getUsernames());
        if (OperateSession.getInstance().getGameInfo().isSuidEnabled()) {
            params.put("suid", OperateSession.getInstance().getUserInfo().getSessionToken());
        }
        params.put("top_bar", 1);
        Logger.debug("validateOnServer: {" + failOnInvalid + ", " +
                ApiUrls.VALIDATE + ", " + params + "}");

        // Timeout in milliseconds, i.e. 30 seconds.
        client.setTimeout(30000);
        client.post(ApiUrls.VALIDATE, params, new JsonHttpResponseHandler() {

            @Override
            public void onStart() {
                super.onStart();
                // A dialog that is still showing is reused instead of opening a second one.
                if (showLoading && (progressDialog == null || !progressDialog.isShowing())
                        && ActivityGuard.isAlive(activity)) {
                    progressDialog = FtnnProgressDialog.showProgress(activity,
                            ResourceUtils.getString("m4399_ope_fetching_login_url"));
                }
            }

            @Override
            public void onFinish() {
                super.onFinish();
                // The library calls onFinish after the success or failure callback, so the
                // listener runs while the dialog is still up.
                if (ActivityGuard.isAlive(activity) && progressDialog != null) {
                    progressDialog.dismiss();
                }
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers,
                                  JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                Logger.debug("validateOnServer, onSuccess: [ statusCode=" + statusCode +
                        ", response=" + response + "]");
                // A null reply is reported as event login.web.request_url with the sent params and
                // status, then handled as error code -2.
                if (null == response) {
                    JSONObject customParams = new JSONObject();
                    try {
                        customParams.put("params", params.toString());

                        RequestParams result = new RequestParams();
                        result.put("statusCode", statusCode);

                        customParams.put("response", result.toString());
                        EventReporter.report("login.web.request_url", customParams);
                    } catch (JSONException ee) {
                        ee.printStackTrace();
                    }
                    onValidateError(-2);
                } else {
                    handleValidateResult(response);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers,
                                  String responseString, Throwable throwable) {
                // Covers failures whose body is plain text; the throwable's text is added to the
                // report.
                super.onFailure(statusCode, headers, responseString, throwable);
                JSONObject customParams = new JSONObject();
                try {
                    customParams.put("params", params.toString());

                    RequestParams result = new RequestParams();
                    result.put("statusCode", statusCode);
                    if (null != throwable) {
                        result.put("throwable", throwable.toString());
                    }

                    customParams.put("response", result.toString());
                    EventReporter.report("login.web.request_url", customParams);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                Logger.debug("validateOnServer, onFailure: [ statusCode=" + statusCode +
                        ", responseString=" + responseString + "]");
                // The HTTP status becomes the error code; the library passes 0 when no response
                // arrived at all.
                onValidateError(statusCode);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable,
                                  JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                JSONObject customParams = new JSONObject();
                try {
                    customParams.put("params", params.toString());

                    RequestParams result = new RequestParams();
                    result.put("statusCode", statusCode);
                    if (null != errorResponse) {
                        result.put("errorResponse", errorResponse.toString());
                    }
                    if (null != throwable) {
                        result.put("throwable", throwable.toString());
                    }

                    customParams.put("response", result.toString());
                    EventReporter.report("login.web.request_url", customParams);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                Logger.debug("validateOnServer, onFailure: [ statusCode=" + statusCode +
                        ", errorResponse=" + errorResponse + "]");
                onValidateError(statusCode);
            }
        });
    }

    private void handleValidateResult(JSONObject result) {
        // The code is read as a string and converted by StringUtils.toInt with 0 as the fallback,
        // so a missing code falls to the error branch.
        int code = StringUtils.toInt(result.optString("code"), 0);
        JSONObject response = result.optJSONObject("result");
        // onValidated receives whatever applyPartialJson returns after merging the reply into the
        // stored UserInfo.
        if (code == 200 && response != null) {
            onValidated(OperateSession.getInstance().getUserInfo().applyPartialJson(response));
        } else if (code == 607 || code == 608) {
            onValidateFailed(code, response.optString("login_url"),
                    response.optString("login_url_backup"));

            // The phone login urls are stored after the listener has already run, so a listener
            // that reads them synchronously sees the previous values.
            OperateSession.getInstance().setLoginUrlPhone(response.optString("login_url_phone"));
            OperateSession.getInstance().setLoginUrlBackupPhone(response.optString("login_url_backup_phone"));
        } else {
            Logger.debug("Impossible to arive here!");
            onValidateError(code);
        }
    }

    private void onValidated(UserInfo session) {
        AccountCenterManager.setQuitting(true);
        listener.validated(session.clone());
        // A silent validation ends after the callback.
        if (!silentLogin) {
            LoginController.showGreeting(session.getGreeting());

            // An inactive account opens the account center; an activated one with VIP state 2
            // marks the session ready and shows the float ball. Any other VIP state does neither.
            if (!session.isActivated()) {
                AccountCenterNavigator.openAccountCenter(activity);
            } else if (session.getVipState() == 2) {
                OperateSession.getInstance().setReady(true);
                OperateSession.getInstance().getFloatBall().show();
            }
        }
    }

    private void onValidateFailed(int code, String loginUrl, String loginUrlBackup) {
        Logger.error("Validate user info failed...");

        // Clear old data.
        AccountCenterManager.setQuitting(false);
        // The local session is cleared before the listener is told, so the listener already sees a
        // logged-out state.
        AccountCenterManager.logout();

        listener.invalidated(code, loginUrl, loginUrlBackup);
    }

    private void onValidateError(int code) {
        // Example: with failOnInvalid set, a timeout (status 0) on a device whose stored session
        // has state and code still ends in onValidated; without state or code it reports
        // invalidated with null urls.
        if (failOnInvalid) {
            final UserInfo session = OperateSession.getInstance().getUserInfo();
            if (!StringUtils.isEmpty(session.getState()) && !StringUtils.isEmpty(
                    session.getCode())) {
                onValidated(session);
            } else {
                listener.invalidated(code, null, null);
            }
        } else {
            AccountCenterManager.setQuitting(false);
            listener.invalidated(code, null, null);
        }
    }
}
