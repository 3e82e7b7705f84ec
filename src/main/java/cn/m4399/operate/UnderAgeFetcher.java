/*
 * Posts the current login state, the device JSON and a caller-supplied key to a device-list
 * endpoint, then reports the outcome through UnderAgeCallback. A response with code 200 and a
 * result object becomes a TipInfo parsed with the same key and goes to onResult. The other handled
 * outcomes call onNoResult, after a toast except when a 200 response lacks a result.
 */
package cn.m4399.operate;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.apache.http.Header;
import org.json.JSONObject;

public class UnderAgeFetcher {

    public interface UnderAgeCallback {
        void onResult(TipInfo tipInfo);

        void onNoResult();
    }

    public static void fetch(final String key, final UnderAgeCallback callback) {
        AsyncHttpClient client = new ApiHttpClient();
        RequestParams params = new RequestParams();
        // The session must hold a UserInfo here; the state sent is whatever it currently holds,
        // which is empty after clearSession.
        params.add("state", OperateSession.getInstance().getUserInfo().getState());
        params.add("device",
                OperateSession.getInstance().buildJsonWithUserUid());
        params.add("key", key);
        client.post(ApiUrls.CLIENT_DEVICE_GETDEVICELIST, params,
                new JsonHttpResponseHandler() {
                    // Failure with a JSON body: shows the fetch-failed toast, then calls
                    // onNoResult.
                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                        super.onFailure(statusCode, headers, throwable, errorResponse);
                        ToastUtils.show(OperateSession.getInstance().getContext(),
                                ResourceUtils.getString("m4399_rec_result_faile_fetch_online_date"));
                        callback.onNoResult();
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers,
                                          JSONObject json) {
                        Logger.verbose("getUnderAgeText SUCCESS RESULT: " + json);
                        // A missing code reads as 0 and so takes the error branch.
                        int code = json.optInt("code");
                        if (code == 200) {
                            if (json.optJSONObject("result") != null) {
                                TipInfo tip = new TipInfo().parse(json.optJSONObject("result"), key);
                                callback.onResult(tip);
                            } else {
                                callback.onNoResult();
                            }
                        } else {
                            // Shows the server's message, or the local data-error string when the
                            // message key is missing.
                            ToastUtils.show(OperateSession.getInstance().getContext(),
                                    json.optString("message",
                                            ResourceUtils.getString("m4399_rec_result_error_data")));
                            callback.onNoResult();
                        }
                    }

                    // Failure with a non-JSON body takes the same toast-and-onNoResult path as the
                    // JSON failure above.
                    @Override
                    public void onFailure(int statusCode, Header[] headers,
                                          String responseString, Throwable throwable) {
                        ToastUtils.show(OperateSession.getInstance().getContext(),
                                ResourceUtils.getString("m4399_rec_result_faile_fetch_online_date"));
                        callback.onNoResult();
                    }
                });
    }
}
