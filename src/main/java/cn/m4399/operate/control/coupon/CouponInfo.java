/*
 * Holds the quota, minimum recharge and expiry read from a coupon result object by fromJson.
 */
package cn.m4399.operate.control.coupon;

import org.json.JSONObject;

public class CouponInfo {

	private String expireTime;
	private String minRecharge;
	private int quota;

	public void fromJson(JSONObject jsonObject) {
		jsonObject.optInt("id");
		// Missing fields give 0 for the quota and empty strings for the text fields.
		quota = jsonObject.optInt("quota");
		jsonObject.optString("name");
		minRecharge = jsonObject.optString("min_recharge");
		expireTime = jsonObject.optString("expire_time");
	}

	public String getMinRecharge() {
		return minRecharge;
	}

	public Integer getQuota() {
		return quota;
	}

	public String getExpireTime() {
		return expireTime;
	}

}
