/*
 * A static, process-wide store of recharge channels keyed by list position, plus the selected
 * position, where -1 means none. setChannels replaces the list and clears the selection, and the
 * other methods read the stored list. getChannels(amount) first calls
 * RechargeConfigLoader.applyPayConfig with the amount as a string.
 */
package cn.m4399.operate;

import android.util.SparseArray;

import cn.m4399.recharge.model.PayIco;

import java.util.List;

/**
 * 充值渠道列表（按显示顺序，键为位置）与当前选中的位置；PayIcoList 读写同一份数据
 */
public final class ChannelManager {
    private static final SparseArray<PayIco> channels = new SparseArray<PayIco>();
    private static int selected = -1;

    static void setChannels(List<PayIco> list) {
        channels.clear();
        for (int i = 0; i < list.size(); i++) {
            channels.put(i, list.get(i));
        }
        // The selection refers to a position in the old list, so it is reset whenever a new list
        // is set.
        selected = -1;
    }

    public static void select(int position) {
        selected = position;
    }

    public static int getSelected() {
        return selected;
    }

    public static SparseArray<PayIco> getChannels() {
        return channels;
    }

    /** 按金额刷新各渠道的状态后返回渠道列表 */
    public static SparseArray<PayIco> getChannels(int amount) {
        RechargeConfigLoader.applyPayConfig(String.valueOf(amount));
        return channels;
    }

    /** 推荐渠道（PaySettings 的 confirmedChannel）所在位置，没有时为 -1 */
    public static int getProChannel() {
        int sdkId = PaySettings.getInstance().getConfirmedChannel();
        for (int i = 0; i < channels.size(); i++) {
            // Channels are checked in position order, and the first one whose ids contain the
            // confirmed channel id wins.
            if (channels.valueAt(i).ids.contains(sdkId)) {
                return channels.keyAt(i);
            }
        }
        return -1;
    }

    /** 推荐渠道的活动已结束（无结束时间也算结束） */
    public static boolean isProExpired() {
        // With no such channel, get(-1) finds nothing and the result is "expired".
        PayIco pro = channels.get(getProChannel());
        if (pro == null) {
            return true;
        }
        // An end time of 0, or any second that is not after now, counts as expired.
        long end = StringUtils.toInt(pro.endTime, 0);
        return end <= System.currentTimeMillis() / 1000;
    }

    private ChannelManager() {
    }
}
