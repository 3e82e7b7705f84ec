/*
 * Base validator that rejects a null order or a non-positive amount and shows an error toast for
 * 2000 ms.
 */
package cn.m4399.operate;

import android.content.Context;

import cn.m4399.recharge.model.Order;
import cn.m4399.recharge.ui.widget.ToastUtil;

/**
 * 默认的支付前校验：订单存在且金额为正数
 */
public class PaymentStep implements RechargeValidator {

    @Override
    public boolean validate(Context context, Order order, int typeId) {
        // A zero amount also fails. Subclasses that call super first stop here on a bad order.
        if (order == null || order.getAmountValue() <= 0) {
            ToastUtil.show(context, ResourceUtils.getString("m4399_rec_error_order"), 2000);
            return false;
        }
        return true;
    }
}
