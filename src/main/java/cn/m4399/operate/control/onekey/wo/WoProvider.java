/*
 * China Unicom one-key login in three asynchronous steps. login stores the UI model, negotiation
 * and listener, pre-logs in, and opens WoLoginActivity with the masked phone and access code.
 * loginCallback maps the carrier outcome, and on code 0 exchangeToken posts the carrier token to
 * the platform. Code 200 returns one User, 201 lists candidate accounts for the negotiation, and
 * other codes or network failures go to the listener. The three fields are shared across these
 * steps, so login must run before the callback or exchange are used.
 */
package cn.m4399.operate.control.onekey.wo;

import android.app.Activity;
import android.content.Intent;

import cn.m4399.operate.ApiHttpClient;
import cn.m4399.operate.ApiUrls;
import cn.m4399.operate.AuthResult;
import cn.m4399.operate.Logger;
import cn.m4399.operate.OperateSession;
import cn.m4399.operate.ResourceUtils;
import cn.m4399.operate.ResultCallback;
import cn.m4399.operate.control.onekey.api.AccountCandidate;
import cn.m4399.operate.control.onekey.api.AccountNegotiation;
import cn.m4399.operate.control.onekey.api.OnLoginFinishedListener;
import cn.m4399.operate.control.onekey.api.OnResultListener;
import cn.m4399.operate.control.onekey.api.PreLoginStatus;
import cn.m4399.operate.control.onekey.api.User;
import cn.m4399.operate.control.onekey.api.LoginUiModel;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import com.unicom.xiaowo.account.shield.UniAccountHelper;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * 中国联通（小沃）一键登录：预登录取号，打开授权页取运营商 token，再向平台换取账号
 */
public class WoProvider {
    /** 运营商 token 换平台账号：token、operator、device → code 200 result{uid, refresh_token}；201 result{accounts[]} */
    static final String ONEKEY_LOGIN = ApiUrls.BASE_URL + "openapiv2/oauth-onekeyLogin.html";

    /**
     * Holds the pre-login state that preLogin, preLoginStatus and login all read.
     */
    private final WoPreLogin preLogin = new WoPreLogin();
    /**
     * Set by login; WoPrivacyContentActivity reads it through uiModel().
     */
    private LoginUiModel uiModel;
    private AccountNegotiation negotiation;
    /**
     * Receives every login outcome, including a candidate's selection, and is replaced by each
     * login call.
     */
    private OnLoginFinishedListener listener;

    static UniAccountHelper helper() {
        return UniAccountHelper.getInstance();
    }

    LoginUiModel uiModel() {
        return uiModel;
    }

    public void preLogin(OnResultListener l) {
        preLogin.preLoginForResult(l);
    }

    public PreLoginStatus preLoginStatus() {
        return preLogin.preLoginStatus();
    }

    public void login(final Activity activity, AccountNegotiation negotiation,
                      final OnLoginFinishedListener listener, LoginUiModel uiModel) {
        this.uiModel = uiModel;
        this.negotiation = negotiation;
        this.listener = listener;
        preLogin.preLoginOrReuse(new ResultCallback<WoPreLoginResult>() {
            @Override
            public void onResult(AuthResult result) {
                // A failed pre-login is reported with its own code and message, and no screen is
                // opened.
                if (!result.isSuccess()) {
                    listener.onLoginFinished(result.getCode(), result.getMessage(), null);
                    return;
                }
                Intent intent = new Intent(activity, WoLoginActivity.class);
                intent.putExtra("UnicomLoginActivity.KEY_DESENSITISED_PHONE_NO", preLogin.desensitisedPhone());
                intent.putExtra("UnicomLoginActivity.KEY_DESENSITISED_ACCESS_CODE", preLogin.token());
                activity.startActivity(intent);
                // Uses the model stored at the top of login for the opening transition.
                activity.overridePendingTransition(WoProvider.this.uiModel.startEnterAnimation(),
                        WoProvider.this.uiModel.startExitAnimation());
            }
        });
    }

    /**
     * Makes the handler for the carrier authorisation result: code 0 carries the carrier token as
     * data and starts the exchange, and 80201 becomes 102. Any other code is passed through
     * unchanged.
     */
    ResultCallback<String> loginCallback() {
        return new ResultCallback<String>() {
            @Override
            public void onResult(AuthResult result) {
                long code = result.getCode();
                if (code == 0) {
                    exchangeToken((String) result.getData());
                } else if (code == 80201) {
                    // 用户选择其他登录方式
                    listener.onLoginFinished(102, result.getMessage(), null);
                } else {
                    listener.onLoginFinished(code, result.getMessage(), null);
                }
            }
        };
    }

    private void exchangeToken(String carrierToken) {
        RequestParams params = new RequestParams();
        params.put("token", carrierToken);
        // The operator is always CU for this provider.
        params.put("operator", "CU");
        // Device info with the SM id is sent along with the token.
        params.put("device", OperateSession.getInstance().buildJsonWithSmId());
        new ApiHttpClient().post(ONEKEY_LOGIN, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                int code = response.optInt("code");
                String message = response.optString("message");
                JSONObject result = response.optJSONObject("result");
                // Platform code 200 with a result object is reported as success code 0 with the
                // platform's refresh token and uid.
                if (code == 200 && result != null) {
                    listener.onLoginFinished(0, message,
                            new User(result.optString("refresh_token"), result.optString("uid")));
                } else if (code == 201 && result != null && result.optJSONArray("accounts") != null) {
                    JSONArray accounts = result.optJSONArray("accounts");
                    List<AccountCandidate> candidates = new ArrayList<AccountCandidate>();
                    for (int i = 0; i < accounts.length(); i++) {
                        candidates.add(new AccountCandidate(accounts.optJSONObject(i), listener));
                    }
                    negotiation.onMultiAccount(message, candidates);
                } else {
                    // Any other code, including 200 or 201 without the expected result, is
                    // reported as is with no user.
                    listener.onLoginFinished(code, message, null);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                // Both failure overloads end the same way, whether or not the error body parsed as
                // JSON.
                onNetworkError(statusCode);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                onNetworkError(statusCode);
            }
        });
    }

    private void onNetworkError(int statusCode) {
        Logger.warn("one-key login exchange failed: %d", statusCode);
        // Network failures are always reported as code 3 with the generic login error text; the
        // HTTP status is only logged.
        listener.onLoginFinished(3, ResourceUtils.getString("m4399_login_error_normal"), null);
    }
}
