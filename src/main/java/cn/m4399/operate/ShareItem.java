package cn.m4399.operate;

/**
 * 分享面板的一个渠道：名称和图标的资源名
 */
public class ShareItem {
    private final String titleKey;
    private final String iconKey;

    public ShareItem(String titleKey, String iconKey) {
        this.titleKey = titleKey;
        this.iconKey = iconKey;
    }

    public String getTitleKey() {
        return titleKey;
    }

    public String getIconKey() {
        return iconKey;
    }
}
