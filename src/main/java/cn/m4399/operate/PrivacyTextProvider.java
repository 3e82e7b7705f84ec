/*
 * Supplies the one-key login page's default logo id and its agreement names, looked up by resource
 * name.
 */
package cn.m4399.operate;

/**
 * 一键登录页的默认 logo 与隐私协议文字
 */
public class PrivacyTextProvider {
    private static final PrivacyTextProvider instance = new PrivacyTextProvider();

    public static PrivacyTextProvider getInstance() {
        return instance;
    }

    /**
     * Unlike getInstance, this returns a new instance on each call; instances hold no state, so
     * both behave the same.
     */
    public static PrivacyTextProvider create() {
        return new PrivacyTextProvider();
    }

    public int getLogoResource() {
        return ResourceUtils.getDrawableId("m4399_ope_onekey_default_logo");
    }

    /**
     * Alias of getLogoResource.
     */
    public int defaultAppLogo() {
        return getLogoResource();
    }

    /** 运营商隐私协议名 */
    public String getPrivacyText() {
        return ResourceUtils.getString("ct_account_link_privacy_name");
    }

    /** 自定义（平台）协议名 */
    public String getCustomLinkText() {
        return ResourceUtils.getString("m4399_ope_quick_auth_agreement");
    }
}
