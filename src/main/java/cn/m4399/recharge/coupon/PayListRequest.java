/*
 * Fetches the coupons offered for a given payment amount and hands them to a PayListCallback.
 * requestPayList posts the device JSON, the session state and the money string. With code 200, the
 * handler builds one Coupon per element of the "result" array; with any other code, it passes the
 * server's message to onError. Transport and non-JSON failures reach onFailure, so callers can
 * tell a network problem from a server refusal.
 */
package cn.m4399.recharge.coupon;

import cn.m4399.operate.ApiHttpClient;
import cn.m4399.operate.ApiUrls;
import cn.m4399.operate.OperateSession;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

class PayListRequest {
    private static String payListUrl = ApiUrls.baseUrl
            + "openapiv2/gbcoupon-payList.html";

    static void requestPayList(String money, final PayListCallback callback) {
        AsyncHttpClient client = new ApiHttpClient();
        RequestParams params = new RequestParams();
        params.put("device", OperateSession.getInstance().buildJsonWithUserUid());
        params.put("state", OperateSession.getInstance().getUserInfo().getState());
        params.put("money", money);

        client.post(payListUrl, params, new JsonHttpResponseHandler() {

            @Override
            public void onFailure(int statusCode, Header[] headers,
                                  Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                callback.onFailure();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers,
                                  JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                // The list is created before the code check, so a 200 reply with a missing or
                // empty "result" array still reports success, with an empty list.
                List<Coupon> list = new ArrayList<Coupon>();
                int code = response.optInt("code");
                if (code == 200) {
                    JSONArray couponList = response.optJSONArray("result");
                    if (couponList != null && couponList.length() > 0) {
                        // optJSONObject yields null for an entry that is not an object, and that
                        // null is handed to parse; the coupon is still added, so the list keeps
                        // one entry per array element.
                        for (int i = 0; i < couponList.length(); i++) {
                            JSONObject couponJsonObject = couponList
                                    .optJSONObject(i);
                            Coupon coupon = new Coupon();
                            coupon.parse(couponJsonObject);
                            list.add(coupon);
                        }
                    }
                    callback.onSuccess(list);
                } else {
                    // optString gives an empty string when the reply has no "message", so onError
                    // may receive "".
                    callback.onError(response.optString("message"));
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers,
                                  String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                callback.onFailure();
            }
        });
    }

    /**
     * onFailure means no usable JSON reply arrived, onError means the server answered with a code
     * other than 200, and onSuccess may receive an empty list.
     */
    interface PayListCallback {

        void onFailure();

        void onError(String msg);

        void onSuccess(List<Coupon> couponList);
    }
}
