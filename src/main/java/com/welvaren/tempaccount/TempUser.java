/*
 * Immutable temp-account value with three strings set in the constructor. Two of them have
 * getters, and toString prints all three.
 */
package com.welvaren.tempaccount;

/**
 * 临时（游客）账号
 */
public class TempUser {
    private final String suid;
    private final String username;
    private final String bindAccount;

    public TempUser(String suid, String username, String bindAccount) {
        this.suid = suid;
        this.username = username;
        this.bindAccount = bindAccount;
    }

    /**
     * @return 设备已绑定的正式账号，没有则为空串
     */
    public String getBindAccount() {
        return bindAccount;
    }

    /**
     * @return 临时账号的 suid
     */
    public String getSuid() {
        return suid;
    }

    @Override
    public String toString() {
        // All three fields appear in log output, including the suid and username.
        return "TempUser{suid=" + suid + ", username=" + username + ", bindAccount=" + bindAccount + "}";
    }
}
