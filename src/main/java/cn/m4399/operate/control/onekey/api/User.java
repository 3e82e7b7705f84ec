/*
 * Platform credentials from one-key login: refresh token and uid.
 */
package cn.m4399.operate.control.onekey.api;

import android.text.TextUtils;

/**
 * 一键登录换到的平台账号凭证
 */
public class User {
    private final String refreshToken;
    private final String uid;

    public User(String refreshToken, String uid) {
        this.refreshToken = refreshToken;
        this.uid = uid;
    }

    /**
     * Valid only when both the refresh token and the uid are non-empty.
     */
    public boolean isValid() {
        return !TextUtils.isEmpty(refreshToken) && !TextUtils.isEmpty(uid);
    }

    public String refreshToken() {
        return refreshToken;
    }

    public String uid() {
        return uid;
    }

    @Override
    public String toString() {
        // Shows the uid only, leaving the refresh token out.
        return "User{uid=" + uid + "}";
    }
}
