/*
 * Shared map from login result code to the latest error text.
 */
package cn.m4399.operate;

import java.util.HashMap;
import java.util.Map;

/**
 * 登录结果码对应的最近一次错误信息
 */
public class LoginErrors {
    public static final Map<Integer, String> messages = new HashMap<Integer, String>();
}
