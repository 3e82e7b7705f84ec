/*
 * Handles the game-key exchange. Success passes the client id and key to the manager's init;
 * failure is logged and reported through postFailure, the same path login failures take.
 */
package com.welvaren.tempaccount.login;

import com.welvaren.tempaccount.login.callback.TransformKeyCallbackListener;
import com.welvaren.tempaccount.util.Logger;

class TransformKeyListener implements TransformKeyCallbackListener {

    final TempUserManagerImpl manager;

    TransformKeyListener(TempUserManagerImpl manager) {
        this.manager = manager;
    }

    @Override
    public void onSuccess(String clientId, String clientKey) {
        manager.init(clientId, clientKey);
    }

    @Override
    public void onFailed(int errorCode, String errorMessage) {
        Logger.info("transform gameKey failed : " + errorMessage);
        manager.postFailure(errorCode, errorMessage);
    }
}
