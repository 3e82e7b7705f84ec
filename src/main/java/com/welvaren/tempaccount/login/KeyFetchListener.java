/*
 * Bridges the network key result into the manager: a failure is posted unchanged, and a key is
 * decoded into a device id that decides the next step.
 */
package com.welvaren.tempaccount.login;

import com.welvaren.tempaccount.login.callback.KeyCallback;
import com.welvaren.tempaccount.util.Logger;

class KeyFetchListener implements KeyCallback {

    final TempUserManagerImpl manager;
    
    KeyFetchListener(TempUserManagerImpl manager) {
        this.manager = manager;
    }

    @Override
    public void onFailed(int errorCode, String errorMessage) {
        Logger.info("get key failed : " + errorMessage);
        manager.postFailure(errorCode, errorMessage);
    }

    @Override
    public void onKeyReceived(String key) {
        String localDid = manager.service.decodeDid(key);
        if (localDid == null) {
            manager.postSuccess(null);
        } else if (localDid.length() == 0 || localDid.equalsIgnoreCase("null")) {
            manager.postFailure(-20, "use net key decode failed");
        } else {
            manager.service.tempLogin(localDid, manager.didCallback);
        }
    }
}
