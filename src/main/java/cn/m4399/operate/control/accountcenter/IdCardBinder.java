/*
 * Binds a real name and ID card number to the logged-in user through the bind API, after checking
 * the name against a pattern of one or more CJK ideographs. On code 200, the verification fields
 * in result.id_info are copied onto the session user and the anti-fraud component is refreshed
 * before success is reported. Codes 607 and 608 log out, stop anti-fraud, close the given dialog
 * and show a toast instead of calling back. Other codes and network failures report failure
 * through BindCallback.
 */
package cn.m4399.operate.control.accountcenter;

import android.app.Dialog;

import cn.m4399.operate.ApiHttpClient;
import cn.m4399.operate.ApiUrls;
import cn.m4399.operate.Logger;
import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.OperateSession;
import cn.m4399.operate.ResourceUtils;
import cn.m4399.operate.StringUtils;
import cn.m4399.operate.ToastUtils;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.apache.http.Header;
import org.json.JSONObject;

public class IdCardBinder {
	public void bindId(final Dialog dialog, String realName, String idCard, final BindCallback callback) {
		// The check runs on the untrimmed name, while the value sent is trimmed. Only characters
		// in the range U+4E00 to U+9FA5 fit the pattern, so letters, digits or punctuation in the
		// name cause a failure before any request.
		if(!StringUtils.matches("[\u4e00-\u9fa5]+", realName)){
			callback.onResult(false, ResourceUtils.getString("m4399_ope_bind_id_real_name_limit_chinese"));
			return;
		}

		AsyncHttpClient asyncHttpClient = new ApiHttpClient();
		RequestParams params = new RequestParams();
		params.put("device", OperateSession.getInstance().buildJsonWithUserUid());
		params.put("state", OperateSession.getInstance().getUserInfo().getState());
		params.put("real_name", realName.trim());
		// The ID number is trimmed and each lowercase x becomes X, so " 12345x" is sent as
		// "12345X".
		params.put("id_serial", idCard.trim().replace("x", "X"));
		params.put("top_bar", true);
		Logger.d("bindId params: " + params);
		asyncHttpClient.post(ApiUrls.BIND_ID_CARD, params, new JsonHttpResponseHandler() {

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable
					throwable, JSONObject errorResponse) {
				super.onFailure(statusCode, headers, throwable, errorResponse);
				callback.onResult(false, ResourceUtils.getString("m4399_ope_id_bind_failure"));
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				super.onSuccess(statusCode, headers, response);
				int responseCode = response.optInt("code");
				if (responseCode == 200) {
					// Verification fields are copied only when result.id_info exists, and success
					// is reported either way. Keys missing inside id_info fall back to the
					// optBoolean and optInt defaults, false and 0.
					if (response.optJSONObject("result") != null && response.optJSONObject("result").optJSONObject("id_info") != null) {
						boolean id_checked_real = response.optJSONObject("result").optJSONObject("id_info").optBoolean("id_checked_real");
						boolean idcard_editable = response.optJSONObject("result").optJSONObject("id_info").optBoolean("idcard_editable");
						int idcardState = response.optJSONObject("result").optJSONObject("id_info").optInt("idcard_state");
						OperateSession.getInstance().getUserInfo().setIdCheckedReal(id_checked_real);
						OperateSession.getInstance().getUserInfo().setIdcardState(idcardState);
						OperateSession.getInstance().getUserInfo().setIdcardEditable(idcard_editable);
						OperateSession.getInstance().getAntiFraud().refresh();
					}
					callback.onResult(true, "");
				} else if (responseCode == 607 || responseCode == 608) {
					// 会话失效, 退出登录并提示用户重新登录
					OperateCenter.getInstance().logout();
					// This path ends without calling the callback. The dialog passed to bindId is
					// closed instead, and the user sees the not-logged-in toast.
					OperateSession.getInstance().getAntiFraud().stop();
					if (dialog != null && dialog.isShowing()) {
						dialog.dismiss();
					}
					ToastUtils.show(OperateSession.getInstance().getContext(), ResourceUtils.getString("m4399_ope_error_unlogin"));
				} else {
					String message = response.optString("message");
					callback.onResult(false, message);
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
				super.onFailure(statusCode, headers, responseString, throwable);
				callback.onResult(false, ResourceUtils.getString("m4399_ope_id_bind_failure"));
			}

		});
	}

	public interface BindCallback {
		void onResult(boolean succeed, String message);
	}
}
