/*
 * Keeps the coupon state for one payment amount and talks to the coupon endpoints. queryCoupons
 * fetches coupons for the amount and keeps those that pass the game, filter, lock and expiry
 * checks; it also refills the delayed-coupon list held by the session's DelayCouponManager. The
 * caller then picks a coupon through setSelectedCouponId and findSelectedCoupon. lockCoupon and
 * unlockCoupon post signed requests built from an Order's coupon; lockCoupon reports through a
 * ResultCallback and unlockCoupon only logs. copyWithMoney carries the state to a new amount while
 * sharing the same coupon list object.
 */
package cn.m4399.recharge.model;

import cn.m4399.operate.ApiHttpClient;
import cn.m4399.operate.ApiUrls;
import cn.m4399.operate.AuthResult;
import cn.m4399.operate.Logger;
import cn.m4399.operate.OperateSession;
import cn.m4399.operate.RequestSigner;
import cn.m4399.operate.ResourceUtils;
import cn.m4399.operate.ResultCallback;
import cn.m4399.operate.control.coupon.DelayCouponManager;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

public class CouponHelper {

    /**
     * Read from the query reply's "coupon_url"; stays empty until a reply with a result object
     * arrives.
     */
    private String couponUrl;
    /**
     * Holds only coupons that passed the checks in queryCoupons; it may be the same object as in
     * helpers made by copyWithMoney.
     */
    private ArrayList<Coupon> couponList;
    /**
     * findSelectedCoupon matches this against each coupon's serial, not its coupon id; it starts
     * as "-3".
     */
    private String selectedCouponId;
    private String money;

    public CouponHelper(String money) {
        this.selectedCouponId = "-3";
        this.couponList = new ArrayList<Coupon>();
        this.couponUrl = "";
        this.money = money;
    }

    /**
     * Lets the caller decide, from a coupon's limit and amount, whether the coupon applies to the
     * current payment; a missing limit arrives as -1.
     */
    public interface CouponFilter {
        boolean accept(int limit, int amount);
    }

    /**
     * The delayed coupons live in the session's DelayCouponManager, not in this helper, so
     * clearing them here affects whoever else reads that list.
     */
    private DelayCouponManager getCouponConfig(){
        return OperateSession.getInstance().getCoupon();
    }

    private ArrayList<Coupon> getDelayedCoupons() {
        return getCouponConfig().getCoupons();
    }

    public String getSelectedCouponId() {
        return selectedCouponId;
    }

    public boolean hasCoupons() {
        return couponList.size() > 0;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("[");
        for (Coupon c : couponList) {
            sb.append(c.toString());
        }
        sb.append("]");
        return "CouponHelper{" + "mCouponHelpUrl='" + couponUrl + '\''
                + ", mCouponList=" + sb.toString() + '}';
    }

    public ArrayList<Coupon> getCouponList() {
        return couponList;
    }

    /**
     * Returns the first kept coupon whose serial equals the selected id, or null when none
     * matches.
     */
    public Coupon findSelectedCoupon() {
        for (Coupon c : couponList) {
            if (c.getSerial().equals(selectedCouponId)) {
                return c;
            }
        }
        return null;
    }

    /**
     * The callback receives code 200 with success after a parsed list, and 10701 with success but
     * no coupons. It receives 90 with failure for a reply without a result, any other code, or a
     * network error.
     */
    public void queryCoupons(final ResultCallback callback,
                             final CouponFilter filter) {
        AsyncHttpClient client = new ApiHttpClient();
        RequestParams params = new RequestParams();
        params.put("device", OperateSession.getInstance().buildJsonWithUserUid());
        params.put("state", OperateSession.getInstance().getUserInfo().getState());
        params.put("money", money);

        Logger.logf("Query coupon: [%s, %s]", ApiUrls.couponQueryUrl, params.toString());

        client.post(ApiUrls.couponQueryUrl, params, new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                Logger.log(
                        "Request to query coupon, onSuccess: [ statusCode=" + statusCode + ", response=" + response + "]");
                // Both lists are emptied before the reply is checked, so a malformed or non-200
                // JSON reply still drops the coupons and delayed coupons from an earlier query.
                couponList.clear();
                getDelayedCoupons().clear();
                if (response == null
                        || response.optJSONObject("result") == null) {
                    callback.onResult(new AuthResult(
                            90, false,
                            ResourceUtils.getString(
                                    "m4399_rec_coupon_query_exception")));
                    return;
                }

                // couponUrl is stored before the code check, so it changes even when the code
                // reports an error.
                couponUrl = response.optJSONObject("result").optString("coupon_url", "");

                // A reply with no "code" defaults to 10701 and is therefore treated as success
                // with an empty list, not as failure.
                int code = response.optInt("code", 10701);
                String message = response.optString("message", "");
                AuthResult result;

                // Parse coupon list.
                if (code == 200) {
                    JSONArray couponArray = response.optJSONObject("result").optJSONArray(
                            "coupon_list");
                    // The null check sits in the loop condition, so a missing coupon_list just
                    // adds nothing.
                    for (int i = 0; couponArray != null && i < couponArray.length(); i++) {
                        Coupon c = Coupon.parseWithId(couponArray.optJSONObject(i));
                        // A coupon is kept only if its game key equals the current game's key, the
                        // filter accepts its limit and amount, and it is neither locked nor
                        // expired. An entry that is not a JSON object has a null game key and
                        // fails the first check; one with coupon_expired 0 fails the expiry check.
                        c.available = OperateSession.getInstance().getGameInfo().getGameKey().equals(
                                c.getGameKey()) && filter.accept(c.getLimit(),
                                c.getAmount()) && !c.isLocked() && !c
                                .isExpired();
                        if (c.available) {
                            couponList.add(c);
                        }
                    }

                    JSONArray delayCouponArray = response.optJSONObject("result").optJSONArray("coupon_delay");
                    if(delayCouponArray!=null) {
                        for (int i = 0; i < delayCouponArray.length(); i++) {
                            // Delayed coupons are parsed without coupon_id and skip every check
                            // above; each one is appended to the session list.
                            Coupon c = Coupon.parse(delayCouponArray.optJSONObject(i));
                            getDelayedCoupons().add(c);
                        }
                        // restoreDelays runs only when the reply has a coupon_delay array;
                        // otherwise the list stays empty from the clear above.
                        getCouponConfig().restoreDelays();
                    }

                    result = new AuthResult(200, true, message);
                } else if (code == 10701) {
                    // 10701 is passed on with success true; only its code sets it apart from the
                    // 200 case.
                    result = new AuthResult(code, true, message);
                } else {
                    result = new AuthResult(
                            90, false, message);
                }

                callback.onResult(result);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable,
                                  JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                Logger.log(
                        "Request to query coupon, onFailure: [ statusCode=" + statusCode + ", errorResponse=" + errorResponse + "]");

                // Both failure overloads report the same code 90 and localized message, so the
                // HTTP status never reaches the callback.
                callback.onResult(new AuthResult(90,
                        false,
                        ResourceUtils.getString("m4399_rec_coupon_query_exception")));
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString,
                                  Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                Logger.log(
                        "Request to query coupon, onFailure: [ statusCode=" + statusCode + ", responseString=" + responseString + "]");

                callback.onResult(new AuthResult(90,
                        false,
                        ResourceUtils.getString("m4399_rec_coupon_query_exception")));
            }
        });
    }

    public void setSelectedCouponId(String selectedCouponId) {
        this.selectedCouponId = selectedCouponId;
    }

    /**
     * coupon_id and coupon_payoff come from the order's pay detail coupon; one built by parse
     * alone has a null coupon id. The callback gets 200 with the server's "result" string on
     * success, the server's own code on refusal, and code 2 when no JSON arrives or the request
     * fails.
     */
    public void lockCoupon(Order order, final ResultCallback callback) {
        AsyncHttpClient client = new ApiHttpClient();
        Map<String, String> params = new HashMap<String, String>();

        String state = OperateSession.getInstance().getUserInfo().getState();
        Coupon c = order.getPayDetail();

        params.put("state", state);
        params.put("device", OperateSession.getInstance().buildJsonWithUserUid());
        params.put("pay_mark", order.getMark());
        params.put("pay_money", order.getAmount());
        params.put("coupon_id", c.getCouponId());
        params.put("coupon_payoff", "" + c.getAmount());

        Logger.logf("Try to lock and use coupon: [%s, %s]", ApiUrls.couponLockUrl, params.toString());

        // Signing takes the plain map and the lock URL and yields the RequestParams actually
        // posted; the map logged above is the unsigned set.
        RequestParams p = RequestSigner.buildSignedParams(params, ApiUrls.couponLockUrl);
        client.post(ApiUrls.couponLockUrl, p, new JsonHttpResponseHandler() {

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable,
                                  JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                Logger.log(
                        "Request to lock coupon, onFailure: [ statusCode=" + statusCode + ", errorResponse=" + errorResponse + "]");
                callback.onResult(new AuthResult(2,
                        false,
                        ResourceUtils.getString("m4399_rec_coupon_consume_exception")));
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                Logger.log(
                        "Request to lock coupon, onSuccess: [ statusCode=" + statusCode + ", response=" + response + "]");
                AuthResult result;

                if (null != response) {
                    // A reply lacking "code" defaults to 2, the same code used for transport
                    // failures.
                    int code = response.optInt("code",
                            2);
                    String msg = response.optString("message", "");

                    if (200 == code) {
                        // The server's "result" value becomes the AuthResult's fourth argument; it
                        // is "" when absent.
                        String answer = response.optString("result", "");
                        result = new AuthResult(200,
                                true, msg, answer);
                    } else {
                        result = new AuthResult(code, false, msg);
                    }
                } else {
                    result = new AuthResult(2,
                            false,
                            ResourceUtils.getString(
                                    "m4399_rec_coupon_consume_exception"));
                }
                callback.onResult(result);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString,
                                  Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                Logger.log(
                        "Request to lock coupon, onFailure: [ statusCode=" + statusCode + ", responseString=" + responseString + "]");

                callback.onResult(new AuthResult(2,
                        false,
                        ResourceUtils.getString("m4399_rec_coupon_consume_exception")));
            }
        });
    }

    /**
     * Sends resultCode as pay_state, together with the order's coupon, using the same signing
     * scheme as lockCoupon. Nothing goes back to the caller: every response path only logs, so a
     * failed unlock is silent.
     */
    public void unlockCoupon(Order order, int resultCode) {
        AsyncHttpClient client = new ApiHttpClient();
        Map<String, String> params = new HashMap<String, String>();

        String state = OperateSession.getInstance().getUserInfo().getState();
        Coupon c = order.getPayDetail();

        params.put("state", state);
        params.put("device", OperateSession.getInstance().buildJsonWithUserUid());
        params.put("pay_mark", order.getMark());
        params.put("pay_money", order.getAmount());
        params.put("pay_state", resultCode + "");
        params.put("coupon_id", c.getCouponId());
        params.put("coupon_payoff", "" + c.getAmount());

        Logger.logf("Try to unlock coupon: [%s, %s]", ApiUrls.couponUnlockUrl, params.toString());

        RequestParams p = RequestSigner.buildSignedParams(params, ApiUrls.couponUnlockUrl);
        client.post(ApiUrls.couponUnlockUrl, p, new JsonHttpResponseHandler() {

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable,
                                  JSONObject errorResponse) {
                Logger.log(
                        "unlock coupon, onFailure: [ statusCode=" + statusCode + ", errorResponse=" + errorResponse + "]");
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                Logger.log(
                        "unlock coupon, onSuccess: [ statusCode=" + statusCode + ", response=" + response + "]");
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString,
                                  Throwable throwable) {
                Logger.log(
                        "unlock coupon, onFailure: [ statusCode=" + statusCode + ", responseString=" + responseString + "]");
            }
        });
    }

    public String getCouponUrl() {
        return couponUrl;
    }

    /**
     * The new helper gets the new money value but the same couponList object, so a later
     * queryCoupons on either helper clears and refills the list that both see. couponUrl and the
     * selected id are copied as string references.
     */
    public CouponHelper copyWithMoney(String money) {
        CouponHelper helper = new CouponHelper(money);
        helper.couponList = this.couponList;
        helper.couponUrl = this.couponUrl;
        helper.selectedCouponId = this.selectedCouponId;

        return helper;
    }
}
