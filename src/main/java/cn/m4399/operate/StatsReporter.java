package cn.m4399.operate;

import cn.m4399.recharge.model.HistoryOrder;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 本地订单记录：下单时记为处理中（3），有结果后改为成功（1）或失败（2）；OrderHistoryLoader 读取
 * <p>每条按 HistoryOrder.toArray() 的顺序存为 JSON 数组
 */
public class StatsReporter {
    private static final String KEY_ORDERS = "m4399_rec_orders";
    private static final StatsReporter instance = new StatsReporter();

    public static StatsReporter getInstance() {
        return instance;
    }

    /** 记录新订单 */
    public void report(HistoryOrder order) {
        JSONArray orders = load();
        orders.put(new JSONArray(Arrays.asList(order.toArray())));
        save(orders);
    }

    /** 订单被取消，记为失败 */
    public void report(String orderId) {
        report(orderId, 2);
    }

    /** 更新订单状态 */
    public void report(String orderId, int state) {
        JSONArray orders = load();
        for (int i = 0; i < orders.length(); i++) {
            JSONArray row = orders.optJSONArray(i);
            if (row != null && row.optString(10).equals(orderId)) {
                try {
                    row.put(11, state);
                } catch (JSONException e) {
                    Logger.warn("Update order state failed: %s", e.getMessage());
                }
            }
        }
        save(orders);
    }

    /** 该用户的全部订单，先下的在前 */
    List<HistoryOrder> getRecords(String uid) {
        List<HistoryOrder> records = new ArrayList<HistoryOrder>();
        JSONArray orders = load();
        for (int i = 0; i < orders.length(); i++) {
            JSONArray r = orders.optJSONArray(i);
            if (r != null && r.optString(0).equals(uid)) {
                records.add(new HistoryOrder(r.optString(0), r.optString(1), r.optString(2), r.optString(3),
                        r.optString(4), r.optString(5), r.optString(6), r.optString(7), r.optString(8),
                        r.optString(9), r.optString(10), r.optInt(11)));
            }
        }
        return records;
    }

    private JSONArray load() {
        try {
            return new JSONArray(OperateSession.getInstance().getString(KEY_ORDERS, "[]"));
        } catch (JSONException e) {
            return new JSONArray();
        }
    }

    private void save(JSONArray orders) {
        OperateSession.getInstance().saveString(KEY_ORDERS, orders.toString());
    }
}
