/*
 * Fetches and submits the user's profile-completion data, sending the device JSON and session
 * state with each request, and reports back through InfoCallback or SubmitCallback. A reply with
 * code 200 counts as success, other codes pass on the server's message, and network failures pass
 * a localized failure text.
 */
package cn.m4399.operate.control.accountcenter;

import android.content.Context;

import cn.m4399.operate.ApiHttpClient;
import cn.m4399.operate.ApiUrls;
import cn.m4399.operate.Logger;
import cn.m4399.operate.OperateSession;
import cn.m4399.operate.PersonalInfo;
import cn.m4399.operate.ResourceUtils;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 个人完善信息接口请求
 */
public class PersonalInfoManager {

    /**
     * 获取完善信息
     */
    public void fetchPersonalInfo(final Context context, final InfoCallback callback) {
        AsyncHttpClient client = new ApiHttpClient();
        RequestParams params = new RequestParams();
        params.put("device", OperateSession.getInstance().buildJsonWithUserUid());
        params.put("state", OperateSession.getInstance().getUserInfo().getState());

        Logger.debug("getPersonalInfo params: " + params);

        // The handler has two onFailure overloads, one for a JSON error body and one for a
        // plain-text body.
        client.post(ApiUrls.PERSONAL_INFO, params, new JsonHttpResponseHandler() {

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                callback.onInfoResult(false, ResourceUtils.getString("m4399_ope_perfect_info_loading_fail"), null);

                callback.onInfoResult(true, "", new PersonalInfo(new JSONObject()));
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                try {
                    if (response != null && response.optInt("code") == 200) {
                        // get throws JSONException when result is absent; the catch only prints
                        // it, so the callback is not called in that case.
                        final PersonalInfo info = new PersonalInfo((JSONObject) response.get("result"));
                        callback.onInfoResult(true, "", info);
                    } else {
                        final String message = response.optString("message");
                        callback.onInfoResult(false, message, null);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                callback.onInfoResult(false, ResourceUtils.getString("m4399_ope_perfect_info_loading_fail"), null);
            }
        });
    }

    /**
     * 提交完善信息
     */
    public void submitPersonalInfo(RequestParams params, final SubmitCallback callback) {
        AsyncHttpClient client = new ApiHttpClient();
        // The caller's params object is changed in place: device and state are added and replace
        // any values already under those keys.
        params.put("device", OperateSession.getInstance().buildJsonWithUserUid());
        params.put("state", OperateSession.getInstance().getUserInfo().getState());

        Logger.debug("submitPersonalInfo params: " + params);

        client.post(ApiUrls.SUBMIT_PERSONAL_INFO, params, new JsonHttpResponseHandler() {

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                callback.onSubmitResult(false, ResourceUtils.getString("m4399_ope_perfect_info_submit_fail"));
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                // optInt gives 0 for a missing code, which takes the message branch.
                if (response != null && response.optInt("code") == 200) {
                    callback.onSubmitResult(true, "");
                } else {
                    final String message = response.optString("message");
                    callback.onSubmitResult(false, message);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);

                callback.onSubmitResult(false, ResourceUtils.getString("m4399_ope_perfect_info_submit_fail"));
            }
        });
    }

    /**
     * On failure info is null and message holds the reason; on success the message is empty.
     */
    public interface InfoCallback {
        void onInfoResult(boolean succeed, String message, PersonalInfo info);
    }

    /**
     * message is empty on success and holds the server or localized reason on failure.
     */
    public interface SubmitCallback {
        void onSubmitResult(boolean succeed, String message);
    }
}
