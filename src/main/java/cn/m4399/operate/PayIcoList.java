/*
 * Static facade over ChannelManager's icon table. Lookup, listing and selection are all forwarded,
 * and nothing is stored here.
 */
package cn.m4399.operate;

import android.util.SparseArray;

import cn.m4399.recharge.model.PayIco;

import java.util.ArrayList;
import java.util.List;

/**
 * 主页面使用的渠道列表视图，数据与选中位置都在 ChannelManager
 */
public final class PayIcoList {

    /** 找出包含该渠道 id 的图标 */
    public static PayIco findByType(int type) {
        SparseArray<PayIco> channels = ChannelManager.getChannels();
        for (int i = 0; i < channels.size(); i++) {
            // Scans in table order and returns the first icon whose id list contains the type;
            // returns null when none does.
            if (channels.valueAt(i).ids.contains(type)) {
                return channels.valueAt(i);
            }
        }
        return null;
    }

    public static void setSelectedIndex(int index) {
        ChannelManager.select(index);
    }

    public static int getSelectedIndex() {
        return ChannelManager.getSelected();
    }

    public static List<PayIco> getAll() {
        SparseArray<PayIco> channels = ChannelManager.getChannels();
        // A fresh list is built on each call, so changing it does not change ChannelManager's
        // table.
        List<PayIco> all = new ArrayList<PayIco>();
        for (int i = 0; i < channels.size(); i++) {
            all.add(channels.get(i));
        }
        return all;
    }

    private PayIcoList() {
    }
}
