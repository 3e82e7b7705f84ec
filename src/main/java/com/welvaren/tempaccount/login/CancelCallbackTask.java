/*
 * Runnable that, only while the service is running, cancels it and reports onCancel to the
 * registered callback.
 */
package com.welvaren.tempaccount.login;

import com.welvaren.tempaccount.util.Logger;

class CancelCallbackTask implements Runnable {
    
    /**
     * Assigned after construction; run throws if it is still null.
     */
    TempUserManagerImpl manager;
    
    @Override
    public void run() {
        if (!manager.service.isRunning()) {
            return;
        }
        Logger.info("event => cancel is call");
        manager.service.cancel();
        if (manager.callback != null) {
            Logger.info("event => callBack onCancel");
            manager.callback.onCancel();
        }
    }
}
