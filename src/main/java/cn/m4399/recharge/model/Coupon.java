/*
 * Holds one coupon read from server JSON and answers the checks made on it. The static parse
 * copies the known keys with defaults, and parseWithId also adds the coupon_id. The getters,
 * isLocked and isExpired feed the filtering in CouponHelper, which also sets the available flag
 * here.
 */
package cn.m4399.recharge.model;

import cn.m4399.operate.ResourceUtils;

import org.json.JSONObject;

public final class Coupon {

    private String gameKey;
    private String gameName;
    private String serial;
    private String couponId;
    private int amount = 0;
    private long tookTime;
    private long expiredTime;
    private int limit;
    private boolean locked;
    /**
     * Visible to CouponHelper in the same package, which sets it after filtering; parse leaves it
     * false.
     */
    protected boolean available;
    private int delay;

    public Coupon() {
    }

    /**
     * @return Parse a coupon without coupon_id.
     */
    public static Coupon parse(final JSONObject jObj) {
        // A null argument still yields a coupon rather than null: null strings, zero numbers, and
        // limit 0 instead of the -1 default.
        Coupon coupon = new Coupon();

        if (null != jObj) {
            coupon.gameKey = jObj.optString("game_key", "");
            coupon.gameName = jObj.optString("game_name", "");
            coupon.serial = jObj.optString("coupon_cid", "");
            coupon.amount = jObj.optInt("coupon_amount", 0);
            coupon.tookTime = jObj.optLong("coupon_took", 0);
            coupon.expiredTime = jObj.optLong("coupon_expired", 0);
            // A missing coupon_limit becomes -1, and that is the limit CouponFilter
            // implementations receive.
            coupon.limit = jObj.optInt("coupon_limit", -1);
            coupon.locked = jObj.optBoolean("coupon_locked", false);
            coupon.delay = jObj.optInt("coupon_delay",0);
        }

        return coupon;
    }

    /**
     * @return Parse a coupon with coupon_id.
     */
    public static Coupon parseWithId(final JSONObject jObj) {
        Coupon coupon = new Coupon();

        if (null != jObj) {
            // parse replaces the empty coupon built above, so couponId is the only field this
            // method adds; with a null argument, couponId stays null.
            coupon = Coupon.parse(jObj);
            coupon.couponId = jObj.optString("coupon_id", "");
        }

        return coupon;
    }

    public String getGameKey() {
        return gameKey;
    }

    public int getLimit() {
        return limit;
    }

    public String getSerial() {
        return serial;
    }

    public String getCouponId() {
        return couponId;
    }

    public boolean isExpired() {
        // expiredTime is in seconds and is scaled to milliseconds, e.g. 1000 becomes 1000000 ms. A
        // missing value leaves 0, so such a coupon always counts as expired.
        return System.currentTimeMillis() >= expiredTime * 1000;
    }

    public boolean isLocked() {
        return locked;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append('(');
        sb.append("mGamekey='").append(gameKey).append('\'');
        sb.append(", mGameName='").append(gameName).append('\'');
        sb.append(", mSerial='").append(serial).append('\'');
        sb.append(", mAmount=").append(amount);
        sb.append(", mTook='").append(tookTime).append('\'');
        sb.append(", mExpired='").append(expiredTime).append('\'');
        sb.append(", mLimit=").append(limit);
        sb.append(", mLocked=").append(locked);
        sb.append(", mAvailable=").append(available);
        sb.append(')');
        return sb.toString();
    }

    /**
     * Builds a coupon that has only a serial and a delay; every other field keeps its Java
     * default, so isExpired reports true for it.
     */
    public Coupon(String serial, int delay) {
        this.serial = serial;
        this.delay = delay;
    }

    public int getDelay() {
        return delay;
    }

    /**
     * Splits delay seconds into zero-padded minutes and seconds, e.g. 125 gives "02" and "05", and
     * formats them into the m4399_ope_get_condition resource string.
     */
    public void formatCondition(int delay){
        int minute = delay/60;
        String minuteStr = minute < 10 ? "0"+minute : minute+"";
        int second = delay - (minute*60);
        String secondStr = second < 10 ? "0"+second : second+"";
        String.format(ResourceUtils.getString("m4399_ope_get_condition"),
                minuteStr,secondStr);
    }

    public int getAmount() {
        return amount;
    }
}
