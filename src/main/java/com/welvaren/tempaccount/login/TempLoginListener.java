/*
 * Forwards login results to the manager. Success goes to postSuccess; failure is logged and then
 * passed with its code to postFailure.
 */
package com.welvaren.tempaccount.login;

import com.welvaren.tempaccount.TempUser;
import com.welvaren.tempaccount.login.callback.TempLoginCallbackListener;
import com.welvaren.tempaccount.util.Logger;

class TempLoginListener implements TempLoginCallbackListener {

    final TempUserManagerImpl manager;

    TempLoginListener(TempUserManagerImpl manager) {
        this.manager = manager;
    }

    @Override
    public void onSuccess(TempUser user) {
        manager.postSuccess(user);
    }

    @Override
    public void onFailed(int errorCode, String errorMessage) {
        Logger.info("temp login failed : " + errorMessage);
        manager.postFailure(errorCode, errorMessage);
    }
}
