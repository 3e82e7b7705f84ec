/*
 * Callback for an order refresh: onRefreshStart when it begins, then onFailure with a code or
 * onSuccess with the order; the nested adapter lets callers override only some of these.
 */
package cn.m4399.operate;

import cn.m4399.recharge.model.HistoryOrder;

public interface OrderListener {
    void onRefreshStart();

    void onFailure(int code);

    void onSuccess(HistoryOrder res);

    // 空实现，按需重写
    class OrderListenerAdapter implements OrderListener {

        @Override
        public void onRefreshStart() {
        }

        @Override
        public void onFailure(int code) {
        }

        @Override
        public void onSuccess(HistoryOrder res) {
        }

    }
}
