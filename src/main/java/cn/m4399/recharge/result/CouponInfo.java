/*
 * Holds one coupon offer read from the server's result object.
 */
package cn.m4399.recharge.result;

import org.json.JSONObject;

class CouponInfo {
    String id;
    int type;
    String quota;
    String expireTime;
    String minRecharge;
    String tips;

    void parse(JSONObject object) {
        // With a null object every field keeps its default, null or 0. Missing keys give empty
        // strings, and type 0.
        if (object != null) {
            id = object.optString("id");
            type = object.optInt("type");
            quota = object.optString("quota", "");
            minRecharge = object.optString("min_recharge");
            object.optString("name", "");
            expireTime = object.optString("expire_time", "");
            tips = object.optString("tips", "");
        }
    }
}
