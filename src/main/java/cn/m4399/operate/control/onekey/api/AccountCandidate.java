/*
 * One account offered when a phone number maps to several; selecting it reports success to the
 * shared login listener.
 */
package cn.m4399.operate.control.onekey.api;

import org.json.JSONObject;

/**
 * 可供选择的一个平台账号；选中后以它的凭证完成登录
 */
public class AccountCandidate {
    private final String uid;
    private final String nick;
    private final String avatar;
    private final String refreshToken;
    private final OnLoginFinishedListener listener;

    public AccountCandidate(JSONObject json, OnLoginFinishedListener listener) {
        this.uid = json.optString("uid");
        // The nick falls back to username, then to an empty string.
        this.nick = json.optString("nick", json.optString("username"));
        this.avatar = json.optString("avatar");
        this.refreshToken = json.optString("refresh_token");
        this.listener = listener;
    }

    public String avatar() {
        return avatar;
    }

    public String nick() {
        return nick;
    }

    public void onSelected() {
        // Reports code 0 with an empty message and a User built from this account's refresh token
        // and uid.
        listener.onLoginFinished(0, "", new User(refreshToken, uid));
    }
}
