/*
 * Asks the server for one new coupon for the current session user and reports the outcome through
 * NewCouponCallback. requestNewCoupon posts the session state and device JSON to the new-coupon
 * endpoint. A code 200 reply with a result object becomes a parsed Coupon. Any other reply, and
 * either transport-failure overload, ends in onFailure.
 */
package cn.m4399.recharge.coupon;

import cn.m4399.operate.ApiHttpClient;
import cn.m4399.operate.ApiUrls;
import cn.m4399.operate.OperateSession;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.apache.http.Header;
import org.json.JSONObject;

public class NewCouponRequest {
    private static String newCouponUrl = ApiUrls.baseUrl
            + "openapiv2/gbcoupon-getNewUC.html";

    public static void requestNewCoupon(final NewCouponCallback callback) {
        AsyncHttpClient client = new ApiHttpClient();
        RequestParams params = new RequestParams();
        params.add("state", OperateSession.getInstance().getUserInfo().getState());
        params.put("device", OperateSession.getInstance().buildJsonWithUserUid());

        client.post(newCouponUrl, params, new JsonHttpResponseHandler() {

            @Override
            public void onFailure(int statusCode, Header[] headers,
                                  Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                callback.onFailure();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers,
                                  JSONObject response) {
                // optInt returns 0 when "code" is absent, so a reply without a code takes the
                // failure branch, as does a 200 reply that lacks a "result" object.
                int code = response.optInt("code");
                JSONObject result = response.optJSONObject("result");
                if (code == 200 && result != null) {
                    Coupon coupon = new Coupon();
                    coupon.parse(result);
                    callback.onSuccess(coupon);
                } else {
                    callback.onFailure();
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
     * onFailure carries no detail, so network errors and server rejections look the same to the
     * caller; onSuccess gets the coupon parsed from "result".
     */
    public interface NewCouponCallback {
        void onFailure();

        void onSuccess(Coupon coupon);
    }
}
