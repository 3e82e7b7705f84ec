/*
 * Runnable that delivers the final user to the callback, only while the service is still running;
 * user may be null when decoding yielded none.
 */
package com.welvaren.tempaccount.login;

import com.welvaren.tempaccount.TempUser;
import com.welvaren.tempaccount.util.Logger;

class SucceedCallbackTask implements Runnable {

    final TempUserManagerImpl manager;
    
    final TempUser user;

    SucceedCallbackTask(TempUserManagerImpl manager, TempUser user) {
        this.manager = manager;
        this.user = user;
    }
    
    
    @Override
    public void run() {
        if (!manager.service.isRunning()) {
            return;
        }
        Logger.info("callBackSucceed : " + user);
        // Stops the run first so later posted results for it are ignored.
        manager.service.cancel();
        if (manager.callback != null) {
            Logger.info("event => callBack onSucceed");
            manager.callback.onSucceed(user);
        }
    }
}
