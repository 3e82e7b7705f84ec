/*
 * Parses one health-reminder dialog from JSON. Text fields default to empty strings, and the two
 * buttons are read as the PageConfig elements negative and positive. isValid lets callers drop a
 * dialog that has neither a title nor a subtitle.
 */
package cn.m4399.operate;

import android.text.TextUtils;

import org.json.JSONObject;

/**
 * 防沉迷健康提示对话框（V1）的内容：标题、副标题、详情与两个按钮
 */
public class HealthDialogInfo {
    private final String title;
    private final String subTitle;
    private final String detail;
    private final String detailUrl;
    private final boolean firstInstallOnly;
    private final PageConfig.Element negative;
    private final PageConfig.Element positive;

    public HealthDialogInfo(JSONObject json) {
        title = json.optString("title", "");
        subTitle = json.optString("sub_title", "");
        detail = json.optString("detail", "");
        detailUrl = json.optString("detail_url", "");
        firstInstallOnly = json.optBoolean("first_install_only", false);
        // 按钮与实名页的元素同形（文案、动作键、链接），这里不带页面数据
        PageConfig buttons = new PageConfig(json);
        // Button lookup goes through PageConfig.element, so what a missing button becomes is
        // decided by PageConfig.
        negative = buttons.element("negative");
        positive = buttons.element("positive");
    }

    public boolean isValid() {
        // A dialog with only a subtitle still counts as valid; the detail and the buttons are not
        // checked.
        return !TextUtils.isEmpty(title) || !TextUtils.isEmpty(subTitle);
    }

    public boolean isFirstInstallOnly() {
        return firstInstallOnly;
    }

    public String getTitle() {
        return title;
    }

    public String getSubTitle() {
        return subTitle;
    }

    public String getDetail() {
        return detail;
    }

    public String getDetailUrl() {
        return detailUrl;
    }

    public PageConfig.Element getNegative() {
        return negative;
    }

    public PageConfig.Element getPositive() {
        return positive;
    }

    @Override
    public String toString() {
        // The label reads DialogInfo and leaves out the detail and its link.
        return "DialogInfo{title='" + title + "', subTitle='" + subTitle + "', negative=" + negative
                + ", positive=" + positive + ", firstInstallOnly=" + firstInstallOnly + "}";
    }
}
