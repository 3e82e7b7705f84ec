/*
 * Single-method interface, so any lambda can receive each PayResult.
 */
package cn.m4399.operate;

import cn.m4399.recharge.model.PayResult;

/**
 * 支付结果的接收者
 */
public interface PayResultListener {
    void onResult(PayResult result);
}
