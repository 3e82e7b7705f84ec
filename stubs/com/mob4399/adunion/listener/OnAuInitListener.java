/* Stand-in for the 4399 ad union SDK (com.mob4399.adunion): init result listener. */
package com.mob4399.adunion.listener;

public interface OnAuInitListener {
    void onSucceed();

    void onFailed(String message);
}
