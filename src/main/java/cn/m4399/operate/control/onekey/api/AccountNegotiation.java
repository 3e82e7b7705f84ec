/*
 * Hands the server message and the candidate accounts to the UI so the user can pick one.
 */
package cn.m4399.operate.control.onekey.api;

import java.util.List;

/**
 * 手机号对应多个平台账号时，由界面让用户选择
 */
public interface AccountNegotiation {
    void onMultiAccount(String text, List<AccountCandidate> candidates);
}
