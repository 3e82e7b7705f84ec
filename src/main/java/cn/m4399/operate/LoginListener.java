package cn.m4399.operate;

import android.text.TextUtils;

import org.json.JSONObject;

/**
 * 防沉迷健康提示对话框（V1）的内容：标题、副标题、详情与两个按钮（名称沿用调用处的导入）
 */
public class LoginListener {
    private final String title;
    private final String subTitle;
    private final String detail;
    private final String detailUrl;
    private final boolean firstInstallOnly;
    private final Button negative;
    private final Button positive;

    public LoginListener(JSONObject json) {
        title = json.optString("title", "");
        subTitle = json.optString("sub_title", "");
        detail = json.optString("detail", "");
        detailUrl = json.optString("detail_url", "");
        firstInstallOnly = json.optBoolean("first_install_only", false);
        negative = new Button(json.optJSONObject("negative"));
        positive = new Button(json.optJSONObject("positive"));
    }

    public boolean isValid() {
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

    public Button getNegative() {
        return negative;
    }

    public Button getPositive() {
        return positive;
    }

    @Override
    public String toString() {
        return "DialogInfo{title='" + title + "', subTitle='" + subTitle + "', negative=" + negative
                + ", positive=" + positive + ", firstInstallOnly=" + firstInstallOnly + "}";
    }

    /**
     * 按钮：文案、动作键（见 PopupAction）与可选链接
     */
    public static class Button {
        private final String text;
        private final String action;
        private final String url;

        Button(JSONObject json) {
            text = json == null ? "" : json.optString("text", "");
            action = json == null ? "" : json.optString("action", "");
            url = json == null ? "" : json.optString("url", "");
        }

        public String getText() {
            return text;
        }

        public String getAction() {
            return action;
        }

        public String getUrl() {
            return url;
        }

        @Override
        public String toString() {
            return text + "/" + action;
        }
    }
}
