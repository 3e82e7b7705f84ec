package cn.m4399.operate;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;

import org.apache.http.Header;
import org.json.JSONObject;

/**
 * 短信验证：POST 登录验证地址 phone、sms_code、state、device →
 * 200 通过；201 需先通过图形验证；607/608 登录态失效；其他 {message} 为错误提示
 */
public class SmsPresenter {

    public interface Callback {
        void onCaptchaRequired();

        void onVerifySuccess();

        void onError(String msg);

        void onFailure();
    }

    private Callback callback;
    private final AsyncHttpClient client = new ApiHttpClient();

    public SmsPresenter(Callback callback) {
        this.callback = callback;
    }

    public void confirmCode(String code, String phone) {
        UserInfo user = OperateSession.getInstance().getUserInfo();
        RequestParams params = new RequestParams();
        params.put("phone", phone);
        params.put("sms_code", code);
        params.put("state", user.getState());
        params.put("device", OperateSession.getInstance().buildJsonWithUserUid());
        client.post(user.getLoginValidateUrl(), params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                if (callback == null) {
                    return;
                }
                int code = response.optInt("code");
                if (code == 200) {
                    callback.onVerifySuccess();
                } else if (code == 201) {
                    callback.onCaptchaRequired();
                } else if (code == 607 || code == 608) {
                    callback.onFailure();
                } else {
                    callback.onError(response.optString("message"));
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                if (callback != null) {
                    callback.onError(ResourceUtils.getText("m4399_ope_verify_network_err_text"));
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                onFailure(statusCode, headers, throwable, (JSONObject) null);
            }
        });
    }

    public void release() {
        callback = null;
        client.cancelAllRequests(true);
    }
}
