/*
 * Result of the one-key capability check; 0 means one-key login is usable.
 */
package cn.m4399.operate.control.onekey.api;

/**
 * 一键登录能力检测（预登录）结果；code 为 0 表示可用
 */
public interface OnResultListener {
    void onResult(long code, String msg);
}
