/*
 * Coupon record filled from a JSON object by parse; string keys that are missing become empty
 * strings.
 */
package cn.m4399.recharge.coupon;

import org.json.JSONObject;

/**
 * gbcoupon 接口（payList / getNewUC）返回的一张权益券
 */
public class Coupon {
    public String id;
    public String title;
    public String quota;
    public String conditionAmount;
    public String name;
    public String period;
    public String range;
    // 1 可用，5 金额不满足，其它为不适用于本游戏
    public int status;

    public void parse(JSONObject json) {
        // A null object leaves every field as it was.
        if (json == null) {
            return;
        }
        id = json.optString("id");
        title = json.optString("title");
        quota = json.optString("quota");
        // Key names differ from field names here: min_recharge fills conditionAmount and
        // expire_time fills period.
        conditionAmount = json.optString("min_recharge");
        name = json.optString("name");
        period = json.optString("expire_time");
        range = json.optString("range");
        // A missing status counts as 1, usable.
        status = json.optInt("status", 1);
    }
}
