/*
 * Redeems an activation code for the current user by posting it, with device JSON and any user
 * state, to the activation API. An empty code fails at once without a request. The outcome arrives
 * through ActivationCallback. Response code 200 marks the session user as activated and reports
 * success. Any other code passes the server's message through. Either HTTP failure path reports a
 * generic failure string.
 */
package cn.m4399.operate.control.accountcenter;

import android.text.TextUtils;

import cn.m4399.operate.ApiHttpClient;
import cn.m4399.operate.ApiUrls;
import cn.m4399.operate.OperateSession;
import cn.m4399.operate.ResourceUtils;
import cn.m4399.operate.Logger;
import cn.m4399.operate.UserInfo;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.apache.http.Header;
import org.json.JSONObject;

public class GameActivator {

	public void activate(String actionCode, final ActivationCallback callback) {

		// A null or empty code ends here, and the callback runs synchronously on the caller's
		// thread.
		if (TextUtils.isEmpty(actionCode)) {
			callback.onResult(false, ResourceUtils.getString("m4399_ope_activation_no_null"));
			return;
		}

		AsyncHttpClient asyncHttpClient = new ApiHttpClient();
		RequestParams params = new RequestParams();
		params.put("device", OperateSession.getInstance().buildJsonWithUserUid());
		params.put("action_code", actionCode);
		UserInfo userInfo = OperateSession.getInstance().getUserInfo();
		// State is sent only when non-empty, so users without one send no state key at all.
		if (!TextUtils.isEmpty(userInfo.getState())) {
			params.put("state", userInfo.getState());
		}
		Logger.d("activateGame params: " + params);
		asyncHttpClient.post(ApiUrls.ACTIVATE_GAME, params, new JsonHttpResponseHandler() {
			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				super.onFailure(statusCode, headers, throwable, errorResponse);
				callback.onResult(false, ResourceUtils.getString("m4399_ope_activation_activate_failure"));
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				super.onSuccess(statusCode, headers, response);
				// The activated flag is set on the session user before the callback, so a callback
				// that reads it sees true.
				if (response != null && response.optInt("code") == 200) {
					OperateSession.getInstance().getUserInfo().setActivated(true);
					callback.onResult(true, ResourceUtils.getString("m4399_ope_activation_activate_success"));
				} else {
					String message = response.optString("message");
					callback.onResult(false, message);
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
				super.onFailure(statusCode, headers, responseString, throwable);
				callback.onResult(false, ResourceUtils.getString("m4399_ope_activation_activate_failure"));
			}
		});

	}

	public interface ActivationCallback {
		/**
		 * 激活码结果回调
		 *
		 * @param succeed 是否激活成功
		 * @param message 提示信息
		 */
		void onResult(boolean succeed, String message);
	}
}
