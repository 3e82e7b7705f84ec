package cn.m4399.operate.control.onekey.api;

/**
 * 一键登录结果：0 成功（user 带平台 refresh token）；80200 用户返回；102 改用其他方式登录；其他为失败
 */
public interface OnLoginFinishedListener {
    /**
     * In WoProvider, every non-zero code comes with a null user.
     */
    void onLoginFinished(long code, String msg, User user);
}
