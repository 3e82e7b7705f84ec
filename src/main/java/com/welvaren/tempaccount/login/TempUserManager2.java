package com.welvaren.tempaccount.login;

import com.welvaren.tempaccount.OnGetTempUserCallBack;

public interface TempUserManager2 {
    void getTempUid(long timeout, OnGetTempUserCallBack callBack);
}
