/*
 * Keeps a per-user countdown for delayed coupons and shows a banner when one becomes available.
 * delayCoupon loads the coupon list from the server and calls startCountdown. That rebuilds
 * remainingDelays from the server delays, overlays the seconds saved for this user, and starts a
 * one-second tick on the main-looper handler. Each tick decrements, persists, notifies and
 * reschedules until no delay is left; clear stops the tick and drops the in-memory lists.
 */
package cn.m4399.operate.control.coupon;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import cn.m4399.operate.ApiHttpClient;
import cn.m4399.operate.ApiUrls;
import cn.m4399.operate.AppUtils;
import cn.m4399.operate.AuthResult;
import cn.m4399.operate.Logger;
import cn.m4399.operate.OperateSession;
import cn.m4399.operate.RequestSigner;
import cn.m4399.operate.ResultCallback;
import cn.m4399.operate.ui.widget.HintBannerView;
import cn.m4399.recharge.model.Coupon;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DelayCouponManager {
	private Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {

			// In the background the tick is rescheduled without decrementing, so the countdown
			// pauses until the app is back in front.
			if (AppUtils.isInBackground()) {
				scheduleNextTick();
			}
			else {
				// Only what 1106 is counted; every send and cancelTick use the same code.
				if (msg.what == 1106) {
					decrementDelays();
					saveDelays();
					Logger.verbose("current remain delays:" + remainingDelays.toString());

					// fire notification, when a coupon arrive
					if (collectReadyCoupons()) {
						HintBannerView.show();
					}

					// schedule next tick, if any of them hasn't arrive yet.
					scheduleNextTick();
				}
			}

			super.handleMessage(msg);
		}
	};

	private ArrayList<Coupon> coupons = new ArrayList<Coupon>();
	private JSONObject remainingDelays = new JSONObject(); // <userKey-serial, delaySeconds>
	/**
	 * Keys whose banner has already been shown, so a coupon at zero triggers it only once.
	 */
	private ArrayList<String> notifiedCoupons = new ArrayList<String>();

	private void decrementDelays() {
		try {
			Iterator<String> iterator = remainingDelays.keys();
			while (iterator.hasNext()) {
				String couponId = iterator.next();
				int seconds = (Integer) remainingDelays.get(couponId);
				// Delays stop at 0, so a ready coupon stays at 0 instead of going negative.
				if (seconds > 0) remainingDelays.put(couponId, seconds - 1);
			}
		}
		catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private void scheduleNextTick() {
		// When every delay is at 0 or none is left, any pending tick is removed and the loop ends.
		if (maxDelay() > 0) {
			Message message = handler.obtainMessage(1106);
			handler.sendMessageDelayed(message, 1000);
		}
		else {
			cancelTick();
		}
	}

	/**
	 * Largest remaining delay, or 0 for an empty map; it decides whether ticking continues.
	 */
	private int maxDelay() {
		int max_delay = 0;

		try {
			Iterator<String> iterator = remainingDelays.keys();
			while (iterator.hasNext()) {
				String couponId = iterator.next();
				int seconds = (Integer) remainingDelays.get(couponId);
				if (seconds > max_delay) max_delay = seconds;
			}
		}
		catch (JSONException e) {
			e.printStackTrace();
		}

		return max_delay;
	}

	private boolean collectReadyCoupons() {
		Iterator<String> iterator = remainingDelays.keys();
		boolean ready = false;

		try {
			while (iterator.hasNext()) {
				String couponId = iterator.next();
				int seconds = (Integer) remainingDelays.get(couponId);
				// All coupons that reach zero on the same tick share one banner, since the method
				// returns a single flag.
				if (seconds == 0 && !notifiedCoupons.contains(couponId)) {
					ready = true;
					notifiedCoupons.add(couponId);
				}
			}
		}
		catch (JSONException e) {
			e.printStackTrace();
		}

		return ready;
	}

	private OperateSession sdk() {
		return OperateSession.getInstance();
	}

	private void buildDelays() {
		remainingDelays = new JSONObject();
		for (Coupon coupon : coupons) {
			try {
				// Keys combine the uid and the coupon serial, so saved countdowns of another user
				// never match.
				remainingDelays.put(userKey() + "-" + coupon.getSerial(), coupon.getDelay());
			}
			catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	private void saveDelays() {
		String key = userKey() + "-DELAY-COUPON";
		// An empty map removes the saved entry instead of storing an empty object.
		if (remainingDelays.length() == 0) {
			sdk().removeKey(key);
		}
		else {
			sdk().saveString(key, remainingDelays.toString());
		}
	}

	private void sendTickNow() {
		// Sent without delay, so the first decrement happens at once. A coupon with 3 s is at 2, 1
		// and 0 after ticks at 0, 1 and 2 s, and the banner shows on the third tick.
		Message msg = handler.obtainMessage(1106);
		handler.sendMessage(msg);
	}

	// 注销时停止计时并清空当前用户的延时券
	public void clear() {
		// Saved delays stay in storage, so the same user's countdown resumes from them on the next
		// startCountdown.
		cancelTick();
		coupons.clear();
		notifiedCoupons.clear();
		remainingDelays = new JSONObject();
	}

	public boolean hasCoupons() {
		return getCoupons().size() > 0;
	}

	public void startCountdown() {
		// Removing queued ticks first keeps two tick chains from running the countdown at double
		// speed when this is called again.
		cancelTick();
		restoreDelays();
		if (maxDelay() > 0)
			sendTickNow();
		else
			Logger.warn("you do not need to count down");
	}

	public void restoreDelays() {
		// Entirely build from server again.
		buildDelays();

		// Load from local, override the remains of each coupon
		JSONObject savedDelays = loadDelays();
		try {
			Iterator<String> iterator = remainingDelays.keys();
			while (iterator.hasNext()) {
				String couponId = iterator.next();
				// Only keys of coupons in the current list are overridden, so saved seconds for
				// serials the server no longer returns are ignored; isNull also skips a JSON null
				// value.
				if (!savedDelays.isNull(couponId))
					remainingDelays.put(couponId, savedDelays.get(couponId));
			}

			for (Coupon coupon : coupons) {
				String key = userKey() + "-" + coupon.getSerial();
				Object remain = remainingDelays.get(key);
				if (remain != null)
					coupon.formatCondition((Integer) remain);
			}
		}
		catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public void cancelTick() {
		handler.removeMessages(1106);
	}

	public JSONObject getDelays() {
		return remainingDelays;
	}

	public ArrayList<Coupon> getCoupons() {
		return coupons;
	}

	public int minDelay() {
		// Starts at one day (86400 s), so an empty map returns 86400, and a lone delay of 100000 s
		// is also reported as 86400.
		int min_delay = 24 * 60 * 60;

		try {
			Iterator<String> iterator = remainingDelays.keys();
			while (iterator.hasNext()) {
				String couponId = iterator.next();
				int seconds = (Integer) remainingDelays.get(couponId);
				if (seconds < min_delay) min_delay = seconds;
			}
		}
		catch (JSONException e) {
			e.printStackTrace();
		}

		return min_delay;
	}

	public JSONObject loadDelays() {
		String key = userKey() + "-DELAY-COUPON";
		String str = sdk().getString(key, "");

		// No saved value, or one that does not parse, gives an empty object, so every coupon keeps
		// its server delay.
		if (TextUtils.isEmpty(str))
			return new JSONObject();

		JSONObject jsonObject;
		try {
			jsonObject = new JSONObject(str);
		}
		catch (JSONException e) {
			jsonObject = new JSONObject();
		}
		return jsonObject;
	}

	/**
	 * Returns the coupon serials of the saved countdown entries by removing the uid- prefix from
	 * each key; empty or unparsable storage gives an empty list.
	 */
	public ArrayList<String> loadClaimedIds() {
		String key = userKey() + "-DELAY-COUPON";
		String str = sdk().getString(key, "");
		if (TextUtils.isEmpty(str)) return new ArrayList<String>();

		try {
			JSONObject jsonObject = new JSONObject(str);
			Iterator<String> iterator = jsonObject.keys();
			ArrayList<String> couponIds = new ArrayList<String>();
			while (iterator.hasNext()) {
				String couponId = iterator.next();
				couponIds.add(couponId.replace(userKey() + "-", ""));
			}
			return couponIds;
		}
		catch (JSONException e) {
			return new ArrayList<String>();
		}
	}

	public String userKey() {
		// The uid prefixes every storage and delay key, so these keys change when the user does.
		return sdk().getUserInfo().getUid();
	}

    public void delayCoupon(final ResultCallback callback) {
        AsyncHttpClient httpClient = new ApiHttpClient();

        Map<String, String> params = new HashMap<String, String>();
        String state = OperateSession.getInstance().getUserInfo().getState();
        String device = OperateSession.getInstance().buildJsonWithUserUid();

        params.put("state", state);
        params.put("device", device);
        Logger.logFormat("Try to delay coupon: [%s, %s]", ApiUrls.DELAY_COUPON_URL, params.toString());
        String url = ApiUrls.DELAY_COUPON_URL;
        // The params are signed for this URL before posting.
        httpClient.post(url, RequestSigner.buildSignedParams(params, url), new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				super.onSuccess(statusCode, headers, response);
				// The lists are emptied before the body is checked, so a failed or empty answer
				// leaves no coupons.
				coupons.clear();
				notifiedCoupons.clear();
				if (response != null) {
					JSONArray array = response.optJSONArray("result");
					String msg = response.optString("message", "");
					int code = response.optInt("code");
					if (code == 200 && array != null && array.length() > 0) {
						for (int i = 0; i < array.length(); i++) {
							Coupon coupon = Coupon.parse(array.optJSONObject(i));
							coupons.add(coupon);
                        }
						startCountdown();
                        // Result code 0 with true marks that coupons were found; every failure
                        // path reports code 2 with false.
                        callback.onResult(new AuthResult(0, true, msg));
					}
					else {
						Logger.warn("you do not have any delay coupon:" + msg);
                        callback.onResult(new AuthResult(2, false, msg));
					}
				}
				else {
					Logger.warn("request error,response is null,statusCode is" + statusCode);
                    callback.onResult(new AuthResult(2, false, ""));
				}
			}

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                Logger.debug("delay coupon, onFailure: [ statusCode=" + statusCode + ", errorResponse=" + errorResponse + "]");
                callback.onResult(new AuthResult(2, false, ""));
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                Logger.debug("delay coupon, onFailure: [ statusCode=" + statusCode + ", responseString=" + responseString + "]");
                callback.onResult(new AuthResult(2, false, ""));
            }
        });
    }
}
