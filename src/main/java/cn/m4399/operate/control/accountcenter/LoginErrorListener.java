package cn.m4399.operate.control.accountcenter;

/**
 * 网页登录出错（页面返回 error / error_description）
 */
public interface LoginErrorListener {
    void onLoginError(String errorResponse);
}
