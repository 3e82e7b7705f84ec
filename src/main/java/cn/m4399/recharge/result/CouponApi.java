/*
 * Wraps the two coupon requests made after a payment: fetchCouponInfo asks for the coupon offer
 * tied to an order mark, and claimCoupon claims an offer by id. Both post to one endpoint with the
 * session's device JSON and user state. Both show a progress dialog until the reply arrives. They
 * report through the listener interfaces declared at the end, and a code field of 200 in the JSON
 * reply marks success.
 */
package cn.m4399.recharge.result;

import android.content.Context;

import cn.m4399.operate.ApiHttpClient;
import cn.m4399.operate.ApiUrls;
import cn.m4399.operate.OperateSession;
import cn.m4399.operate.ResourceUtils;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import cn.m4399.recharge.ui.widget.FtnnProgressDialog;

import org.apache.http.Header;
import org.json.JSONObject;

class CouponApi {
    /**
     * Shared by both requests, which differ only in sending mark or cid.
     */
    private static String url = ApiUrls.BASE_URL
            + "openapiv2/gbcoupon-getNewPay.html";

    static void fetchCouponInfo(Context context, String mark, final CouponInfoListener listener) {
        // The dialog is shown before the request and dismissed in each callback, so every outcome
        // closes it.
        final FtnnProgressDialog dialog = new FtnnProgressDialog(context);
        dialog.show(ResourceUtils.getString("m4399_rec_on_processing"));

        AsyncHttpClient client = new ApiHttpClient();
        RequestParams params = new RequestParams();
        // Both parameters come from OperateSession, whose user info must be present when the call
        // is made.
        params.put("device", OperateSession.getInstance().buildJsonWithUserUid());
        params.put("state", OperateSession.getInstance().getUserInfo().getState());
        params.put("mark", mark);
        client.post(url, params, new JsonHttpResponseHandler() {
            // JsonHttpResponseHandler sends failures with a JSON body here and failures with a
            // non-JSON body to the String overload below. Both overloads therefore dismiss the
            // dialog.
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable,
                                  JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                dialog.dismiss();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                dialog.dismiss();
                int code = response.optInt("code");

                // Only code 200 reaches the listener. Any other code, and both failure paths, end
                // with the dialog closed and the listener never called.
                if (code == 200) {
                    CouponInfo info = new CouponInfo();
                    JSONObject result = response.optJSONObject("result");
                    // parse accepts a missing result object and then leaves the info fields unset.
                    info.parse(result);
                    listener.onCouponInfo(info);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString,
                                  Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                dialog.dismiss();
            }
        });
    }

    static void claimCoupon(Context context, String id, final CouponResultListener listener) {
        final FtnnProgressDialog dialog = new FtnnProgressDialog(context);
        dialog.show(ResourceUtils.getString("m4399_rec_on_processing"));

        AsyncHttpClient client = new ApiHttpClient();
        RequestParams params = new RequestParams();
        params.put("device", OperateSession.getInstance().buildJsonWithUserUid());
        params.put("state", OperateSession.getInstance().getUserInfo().getState());
        params.put("cid", id);
        client.post(url, params, new JsonHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable,
                                  JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                dialog.dismiss();
                // Every failed claim is reported through onError with the localized
                // network-failure text.
                listener.onError(ResourceUtils.getString("m4399_ope_coupon_network_failure"));
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                dialog.dismiss();
                int code = response.optInt("code");

                if (code == 200) {
                    listener.onSuccess(ResourceUtils.getString("m4399_ope_message_pay_success_get_coupon_success"));
                } else {
                    // A reply other than 200 passes on the server's message field, which is an
                    // empty string when the field is absent.
                    listener.onError(response.optString("message"));
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString,
                                  Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                dialog.dismiss();
                listener.onError(ResourceUtils.getString("m4399_ope_coupon_network_failure"));
            }
        });
    }

    /**
     * Called only for a reply with code 200.
     */
    interface CouponInfoListener {
        void onCouponInfo(CouponInfo info);
    }

    /**
     * Exactly one of these runs per claim, after the dialog is dismissed.
     */
    interface CouponResultListener {
        void onSuccess(String successMessage);

        void onError(String errorMessage);
    }
}
