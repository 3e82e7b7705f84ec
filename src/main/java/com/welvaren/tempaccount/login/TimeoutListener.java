/*
 * Turns a timeout into a failure with code TIMEOUT (-2), which toResultCode maps to 2. The failure
 * is given straight to dispatchFailure rather than posted.
 */
package com.welvaren.tempaccount.login;

import com.welvaren.tempaccount.login.callback.TimeoutCallback;
import com.welvaren.tempaccount.util.ResultCodes;

class TimeoutListener implements TimeoutCallback {

    final TempUserManagerImpl manager;

    TimeoutListener(TempUserManagerImpl manager) {
        this.manager = manager;
    }

    @Override
    public void onTimeout() {
        // 超时任务已在主线程执行，直接回调
        manager.dispatchFailure(ResultCodes.TIMEOUT, "request timeout");
    }
}
