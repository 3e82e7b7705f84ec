/*
 * Read-only view of the gift and site entries in the header.
 */
package cn.m4399.operate;

/**
 * 用户中心头部的礼包、官网链接
 */
public interface IndexLinks {
    String getGiftUrl();

    String getSiteUrl();

    String getGiftMessage();
}
