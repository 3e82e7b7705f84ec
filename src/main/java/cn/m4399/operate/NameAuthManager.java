/*
 * Starts real-name verification. A user who is already verified is reported straight away with no
 * request. Otherwise the dialog text config is fetched and handed to the callback, which shows the
 * dialog. Any failure shows a toast and ends in listener.onCancel, so each call ends in exactly
 * one of onAuthSuccess, callback.onInfo or onCancel.
 */
package cn.m4399.operate;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.apache.http.Header;
import org.json.JSONObject;

/**
 * 实名认证入口：已实名直接回调成功；否则取实名弹窗的文案配置，交给调用方弹窗。
 * POST NAME_AUTH_CONFIG device、state → {code:200, result:{NameAuthInfo 字段}}
 */
public class NameAuthManager {
    static final String NAME_AUTH_CONFIG = ApiUrls.BASE_URL + "openapiv2/user-nameAuthConfig.html";

    public interface NameAuthCallback {
        void onInfo(NameAuthInfo info);
    }

    public static void requestAuth(final OperateCenter.NameAuthSuccessListener listener, final NameAuthCallback callback) {
        UserInfo user = OperateSession.getInstance().getUserInfo();
        // Already-verified users skip the request, and the value passed to onAuthSuccess is their
        // ID-card state.
        if (user.isIdCheckedReal()) {
            listener.onAuthSuccess(user.getIdcardState());
            return;
        }
        RequestParams params = new RequestParams();
        params.put("device", OperateSession.getInstance().buildJsonWithUserUid());
        params.put("state", user.getState());
        new ApiHttpClient().post(NAME_AUTH_CONFIG, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                JSONObject result = response.optJSONObject("result");
                // Both code 200 and a result object are needed. A 200 reply without a result is
                // treated as a failure and shows the server message.
                if (response.optInt("code") == 200 && result != null) {
                    callback.onInfo(new NameAuthInfo().parse(result));
                } else {
                    fail(response.optString("message"));
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                fail(ResourceUtils.getString("m4399_ope_verify_network_err_text"));
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                fail(ResourceUtils.getString("m4399_ope_verify_network_err_text"));
            }

            // Shared by the server-error and network-error paths. The toast is shown before the
            // caller is told the flow was cancelled.
            private void fail(String message) {
                ToastUtils.show(OperateSession.getInstance().getContext(), message);
                listener.onCancel();
            }
        });
    }
}
