package cn.m4399.operate;

import org.json.JSONObject;

/**
 * 实名认证的提示弹窗内容（未成年提示、取消提示），接口结果按弹窗键区分
 */
public class TipInfo {
    private String title = "";
    private String content = "";
    private Button button = new Button(null);

    public TipInfo parse(JSONObject result, String key) {
        JSONObject tip = result.optJSONObject(key);
        if (tip != null) {
            title = tip.optString("title", "");
            content = tip.optString("content", "");
            button = new Button(tip.optJSONObject("button"));
        }
        return this;
    }

    public String getTitle() {
        return title;
    }

    public String getContent() {
        return content;
    }

    public Button getButton() {
        return button;
    }

    public static class Button {
        private final String label;

        Button(JSONObject json) {
            label = json == null ? "" : json.optString("label", "");
        }

        public String getLabel() {
            return label;
        }
    }
}
