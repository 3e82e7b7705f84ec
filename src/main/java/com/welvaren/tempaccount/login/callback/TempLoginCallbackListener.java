package com.welvaren.tempaccount.login.callback;

import com.welvaren.tempaccount.TempUser;

/**
 * Delivers the temp user on success, or a failure code and message.
 */
public interface TempLoginCallbackListener {
    void onSuccess(TempUser user);

    void onFailed(int errorCode, String errorMessage);
}
