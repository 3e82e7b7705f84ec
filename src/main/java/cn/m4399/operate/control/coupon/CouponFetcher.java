/*
 * Asks the server once for a new coupon for the current user, posting the session state and device
 * JSON, and reports the outcome through the Callback. A coupon is delivered only when the body has
 * code 200 and a result object. Any other body, and both failure overloads of the handler, end in
 * onFailure.
 */
package cn.m4399.operate.control.coupon;

import cn.m4399.operate.ApiHttpClient;
import cn.m4399.operate.ApiUrls;
import cn.m4399.operate.OperateSession;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.apache.http.Header;
import org.json.JSONObject;

public class CouponFetcher {

	private static String url = ApiUrls.BASE_URL + "openapiv2/gbcoupon-getNew.html";

	public interface Callback {
		void onSuccess(CouponInfo coupon);

		void onFailure();
	}

	public static void fetch(final Callback callback) {
		AsyncHttpClient httpClient = new ApiHttpClient();

		RequestParams params = new RequestParams();
		String state = OperateSession.getInstance().getUserInfo().getState();
		String device = OperateSession.getInstance().buildJsonWithUserUid();

		params.add("state", state);
		params.add("device", device);
		httpClient.post(url, params, new JsonHttpResponseHandler() {

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				super.onFailure(statusCode, headers, throwable, errorResponse);
				callback.onFailure();
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {

				// Missing fields read as 0 and null, so a body without them counts as a failure.
				int code = response.optInt("code");
				JSONObject result = response.optJSONObject("result");

				if (code == 200 && result != null) {
					CouponInfo coupon = new CouponInfo();
					coupon.fromJson(result);
					callback.onSuccess(coupon);
				}
				else {
					callback.onFailure();
				}

			}

			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
				super.onFailure(statusCode, headers, responseString, throwable);
				callback.onFailure();
			}

		});
	}

}
