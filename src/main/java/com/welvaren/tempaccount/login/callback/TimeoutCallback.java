package com.welvaren.tempaccount.login.callback;

/**
 * A single notification that a request's timeout has elapsed.
 */
public interface TimeoutCallback {
    void onTimeout();
}
