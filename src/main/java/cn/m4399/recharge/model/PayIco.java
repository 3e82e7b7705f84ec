package cn.m4399.recharge.model;

import cn.m4399.operate.PaySettings;
import cn.m4399.operate.PayTypeConstants;
import cn.m4399.operate.RechargeConfigLoader;
import cn.m4399.operate.ResourceUtils;
import cn.m4399.operate.StringUtils;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;

/**
 * One payment option shown to the user. Several sdk ids can be merged into it with addSdk.
 */
public class PayIco {
    /*
     * These references are from API and 'position' is set by calling
     * 'setPosition'.
     */
    public String sdkName, handMoney, allowMoney, icoName, icoUrl,
            startTime, endTime, shutdownTip;

    public int sdkRank;

    public boolean available, preferred;

    private int sdkId;

    /*
     * An icon may stand for a group of sdks, so the ids are kept as a SET and
     * its usability depends on all of them.
     */
    public Set<Integer> ids;

    private int position;
    private String introduction;
    private boolean listed;

    public PayIco(int sdkId, JSONObject data) {
        this.sdkName = data.optString("sdk_name");
        this.sdkRank = data.optInt("sdk_rank");

        this.sdkId = sdkId;
        this.ids = new HashSet<>();
        this.ids.add(sdkId);

        this.available = true;
        // Preferred types start unavailable when the PaySettings status is -1; every other type
        // starts available.
        if (PayTypeConstants.preferredTypes.contains(sdkId)) {
            if (PaySettings.getInstance().getStatus() == -1) {
                this.available = false;
            }
        }

        this.icoUrl = data.optString("ico_url");
        // The icon name is the text after the last '/'. "a/b/c.png" gives "c.png", a URL without
        // '/' is kept whole, and a missing URL gives "".
        int pos = icoUrl.lastIndexOf('/') + 1;
        this.icoName = icoUrl.substring(pos);
        this.handMoney = data.optString("sdk_hand_money");
        this.allowMoney = data.optString("sdk_allow_money");
        // isNull covers both an absent key and JSON null; either way the tip is built from "name".
        if (data.isNull("shutdown")) {
            this.shutdownTip = String.format(ResourceUtils.getString("m4399_rec_mt_title"),
                    data.optString("name"));
        } else {
            this.shutdownTip = data.optString("shutdown");
        }

        this.startTime = data.optString("starttime");
        this.endTime = data.optString("endtime");
        this.introduction = data.optString("introduction");

        // An id counts as preferred if it is in the preferred set or equals the single
        // preferredType.
        this.preferred = PayTypeConstants.preferredTypes.contains(sdkId) || PayTypeConstants.preferredType == sdkId;

        // Listed only when the sdk is in one of the listed sets
        this.listed = PayTypeConstants.listedTypes.contains(sdkId)
                || PayTypeConstants.secondaryListedTypes.contains(sdkId);
    }

    /**
     * Add a sdk into the GROUP, the shutdown tips also should be appended.
     */
    public void addSdk(int sdkId, String money, String info) {
        // Adding an id already in the group is ignored, so money ranges and tips are not appended
        // twice.
        if (!ids.contains(sdkId)) {
            this.allowMoney += "," + money;
            this.shutdownTip += "\n" + info;
            this.ids.add(sdkId);
        }
    }

    /**
     * Only checks the amount against the largest bound found in the allowed
     * money areas (like 1-10,11-100).
     */
    public boolean supportsAmount(int amount) {
        if (null == this.allowMoney) {
            return false;
        }
        // Both range ends are collected. "1-10,11-100" yields 1, 10, 11 and 100, so max is 100.
        // Pieces that fail to parse count as 0, and no lower bound is checked.
        String[] segs = this.allowMoney.split(",|-");

        int max = -1;
        // The scan order does not matter; only the largest value is kept.
        for (int i = segs.length; i > 0; i--) {
            int seg = StringUtils.parseInt(segs[i - 1], 0);
            if (max <= seg) {
                max = seg;
            }
        }
        return amount <= max;
    }

    public int getPosition() {
        return position;
    }

    /**
     * True unless a known sdk of the group is unavailable.
     */
    public boolean isAllAvailable() {
        // Ids with no loaded model are skipped, so an empty group or one of unknown ids reports
        // true.
        boolean all = true;
        for (int sdkId : ids) {
            PayType payType = RechargeConfigLoader.getModel(sdkId);
            if (payType == null) {
                continue;
            }

            if (all && payType.isAvailable()) {
                continue;
            }
            all = false;
        }
        return all;
    }

    /**
     * True when every known sdk of the group is in maintenance.
     */
    public boolean isAllDisabled() {
        // Returns false as soon as a known sdk is available. A group with no known sdk also
        // reports false.
        boolean known = false;
        for (int sdkId : ids) {
            PayType payType = RechargeConfigLoader.getModel(sdkId);
            if (payType != null) {
                if (!payType.isAvailable()) {
                    return false;
                }
                known = true;
            }
        }
        return known;
    }

    public boolean isListed() {
        return listed;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("PayIco: [").append(sdkName).append(", ").append(sdkRank)
                .append(", ").append(ids.toString()).append(", ").append(available)
                .append(", ").append(handMoney).append(", ").append(allowMoney)
                .append(", ").append(icoName).append(", ").append(icoUrl)
                .append(", ").append(startTime).append(", ").append(endTime)
                .append(", ").append(shutdownTip).append("]");
        return sb.toString();
    }

    public void setPosition(int pos) {
        this.position = pos;
    }

    /**
     * Delegates to StringUtils.isInRange with the whole allowMoney list, unlike supportsAmount,
     * which checks only the largest bound.
     */
    public boolean allowsMoney(String amount) {
        return StringUtils.isInRange(amount, this.allowMoney);
    }

    /**
     * The amount is converted to its decimal string before the same range check.
     */
    public boolean allowsMoney(int amount) {
        return StringUtils.isInRange(String.valueOf(amount), this.allowMoney);
    }

    public int getSdkId() {
        return sdkId;
    }

    public String getIntroduction() {
        return introduction;
    }

}
