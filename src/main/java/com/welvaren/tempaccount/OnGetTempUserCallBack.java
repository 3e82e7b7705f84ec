/*
 * Receives a temp-user lookup result in one of three forms: success, cancel, or failure with a
 * code and message.
 */
package com.welvaren.tempaccount;

/**
 * 获取临时账号的结果回调
 */
public abstract class OnGetTempUserCallBack {
    /**
     * 成功；tempUser 为 null 表示本设备没有临时账号
     */
    public abstract void onSucceed(TempUser tempUser);

    public abstract void onCancel();

    /**
     * 失败
     */
    public abstract void onFailed(int code, String msg);
}
