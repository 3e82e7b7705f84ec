package cn.m4399.operate;

/**
 * 登录验证码页面的宿主
 */
public interface CaptchaView {
    /** 验证结束（通过或用户关闭） */
    void finishCaptcha();

    /** 放弃验证，关闭页面 */
    void closeCaptcha();

    /** 需要先通过图形验证 */
    void showCaptcha();
}
