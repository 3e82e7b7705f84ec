/*
 * Checked exception that carries only a message describing the failure.
 */
package cn.m4399.recharge.model;

/**
 * 创建支付页面或支付实现失败
 */
public class PayException extends Exception {

    public PayException(String message) {
        super(message);
    }
}
