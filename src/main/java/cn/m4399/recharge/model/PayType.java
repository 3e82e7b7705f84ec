/*
 * Describes a payment channel: an id parsed from its name, an enabled flag, and a ChannelDetail
 * holding limits, a mode and check keys. isInRange and isAmountWithinMax test an amount against
 * the detail's limit string. isAvailable uses the mode and check keys to decide whether
 * ChannelChecker is asked at all.
 */
package cn.m4399.recharge.model;

import cn.m4399.operate.ChannelChecker;
import cn.m4399.operate.StringUtils;

/**
 * 支付类型
 */
public class PayType {

    public int typeId;
    public String name;
    public boolean enabled;
    public ChannelDetail detail;

    public PayType() {
        this.enabled = true;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * 根据额度判断支付类型是否可用
     *
     * @param amount
     *         额度
     * @return 该支付类型是否可用
     */
    public boolean isInRange(String amount) {
        // Needs detail to be set; the no-argument constructor leaves it null.
        return StringUtils.inRange(amount, detail.limits);
    }

    @Override
    public String toString() {
        return "PayType: [" + typeId + ", " + name + ", " + enabled + ", " + detail + "]";
    }

    /**
     * Mode 1 gives false. Mode 0 with both a key and an extra uses checkPair, and mode 0 with only
     * a key uses check. Any other mode, or a missing key, gives false.
     */
    public boolean isAvailable() {
        ChannelDetail detail = this.detail;
        int mode = detail.mode;
        if (1 == mode) {
            return false;
        }
        if (mode == 0) {
            boolean hasKey = !StringUtils.isEmpty(detail.checkKey);
            boolean hasExtra = !StringUtils.isEmpty(this.detail.checkExtra);
            if (hasKey && hasExtra) {
                ChannelDetail current = this.detail;
                return ChannelChecker.checkPair(current.checkKey, current.checkExtra);
            }
            if (hasKey && !hasExtra) {
                return ChannelChecker.check(this.detail.checkKey);
            }
        }
        return false;
    }


    public PayType(String name, ChannelDetail detail) {
        this.name = name;
        // typeId is the name read as an integer, with -1 passed as the fallback for a non-numeric
        // name.
        this.typeId = StringUtils.toInt(this.name, -1);
        this.enabled = true;
        this.detail = detail;
    }

    /**
     * 判断额度是否不超过额度列表中的最大值。
     * @param amount 用于判断的额度
     * @return 额度是否不超过最大值，额度列表为空时返回 false
     */
    public boolean isAmountWithinMax(String amount) {
        String limits = detail.limits;
        int max = -1;

        if (limits != null) {
            // Splitting on commas and hyphens treats ranges and lists alike. For "10-500,1000" the
            // parts are 10, 500 and 1000, so max is 1000 and an amount of "800" passes. An amount
            // that fails to parse is read with fallback 0.
            String[] maximums = limits.split(",|-");
            int i = maximums.length;
            while (i > 0) {
                int limit = StringUtils.toInt(maximums[i - 1], 0);
                max = max < limit ? limit : max;
                --i;
            }
            int target = StringUtils.toInt(amount, 0);

            return target <= max;
        }

        return false;
    }
}
