package cn.m4399.operate;

import android.content.Context;

import cn.m4399.recharge.model.Order;

/**
 * 支付前对订单与输入的校验，不通过时自行提示
 */
public interface RechargeValidator {
    /**
     * true lets payment proceed. false means the validator has already shown its own message.
     */
    boolean validate(Context context, Order order, int typeId);
}
