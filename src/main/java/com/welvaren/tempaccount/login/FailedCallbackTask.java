/*
 * Runnable that delivers a failure to the user callback once: it maps the internal code to a
 * result code, and does nothing unless the service is still running.
 */
package com.welvaren.tempaccount.login;

import com.welvaren.tempaccount.util.Logger;
import com.welvaren.tempaccount.util.ResultCodes;

class FailedCallbackTask implements Runnable {
    
    final TempUserManagerImpl manager;
    final int code;
    final String message;
    
    FailedCallbackTask(TempUserManagerImpl manager, int code, String message) {
        this.manager = manager;
        this.code = code;
        this.message = message;
    }

    @Override
    public void run() {
        int resultCode = ResultCodes.toResultCode(code);
        if (!manager.service.isRunning()) {
            return;
        }
        Logger.info("callBackFailed : code = " + code + ", msg = " + message + ", resultCode = " + resultCode);
        // Cancelling first clears the running flag, so any later success or failure task posted
        // for the same run returns early.
        manager.service.cancel();
        if (manager.callback != null) {
            Logger.info("event => callBack onFailed");
            manager.callback.onFailed(resultCode, message);
        }
    }
}
