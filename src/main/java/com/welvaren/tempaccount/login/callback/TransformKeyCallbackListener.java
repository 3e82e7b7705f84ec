package com.welvaren.tempaccount.login.callback;

/**
 * Delivers the client id and key from a game-key exchange, or a failure code and message.
 */
public interface TransformKeyCallbackListener {
    void onSuccess(String clientId, String clientKey);

    void onFailed(int errorCode, String errorMessage);
}
