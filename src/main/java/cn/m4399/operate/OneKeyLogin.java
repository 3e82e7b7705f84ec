/*
 * Process-wide holder for the current one-click login provider.
 */
package cn.m4399.operate;

/**
 * 一键登录的当前服务商（如中国联通的 WoProvider），由 LoginNonPassword 按 SIM 卡选定
 */
public class OneKeyLogin {
    private static final OneKeyLogin instance = new OneKeyLogin();

    /**
     * Null until use is called. Its type is left open as Object.
     */
    private Object provider;

    public static OneKeyLogin getInstance() {
        return instance;
    }

    public Object provider() {
        return provider;
    }

    public void use(Object provider) {
        this.provider = provider;
    }
}
