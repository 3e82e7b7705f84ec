package com.welvaren.tempaccount.login.callback;

/**
 * Delivers either the received key string or a failure code and message.
 */
public interface KeyCallback {
    void onFailed(int errorCode, String errorMessage);

    void onKeyReceived(String key);
}
