package cn.m4399.operate;

/**
 * 同 {@link PayResultListener}
 */
public interface ResultListener extends PayResultListener {
}
