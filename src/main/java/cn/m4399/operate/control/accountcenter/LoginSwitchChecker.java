/*
 * Asks the function-switch API whether third-party login is on for the current user state and
 * device, and answers through a two-method callback. Only a response whose "result" object has
 * func_switch equal to "1" counts as available. A missing result, any other value and both failure
 * overloads report unavailable. Each call builds its own client and keeps no state.
 */
package cn.m4399.operate.control.accountcenter;

import cn.m4399.operate.ApiHttpClient;
import cn.m4399.operate.OperateSession;
import cn.m4399.operate.ApiUrls;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.apache.http.Header;
import org.json.JSONObject;

public class LoginSwitchChecker {

    public interface LoginSwitchCallback {
        void onUnavailable();

        void onAvailable();
    }

    public static void checkThirdLoginSwitch(final LoginSwitchCallback callback) {
        AsyncHttpClient loginSwitchClient = new ApiHttpClient();
        RequestParams params = new RequestParams();
        // The session's user state and device JSON are read when the request is built, not when
        // the answer arrives.
        params.add("state", OperateSession.getInstance().getUserInfo().getState());
        params.add("device", OperateSession.getInstance().buildJsonWithUserUid());
        params.add("key", "sdk_third_login_swith");
        loginSwitchClient.post(ApiUrls.FUNC_SWITCH, params, new JsonHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                callback.onUnavailable();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                // optString turns a numeric 1 into "1", so both a string and a number match;
                // comparing from the literal side also handles a missing value.
                if (response.optJSONObject("result") != null &&
                        "1".equals(response.optJSONObject("result").optString("func_switch"))) {
                    callback.onAvailable();
                    return;
                }

                callback.onUnavailable();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                callback.onUnavailable();
            }
        });
    }
}
