/*
 * Contract for fetching a temp user within a timeout and reporting the result through the given
 * callback.
 */
package com.welvaren.tempaccount.login;

import com.welvaren.tempaccount.OnGetTempUserCallBack;

public interface TempUidProvider {
    void getTempUid(long timeout, OnGetTempUserCallBack callBack);
}
