/*
 * Wraps the JSON config of the real-name verification page and reads its texts and elements on
 * demand. Each {key} placeholder is replaced with a value from the map set by setData. Element
 * getters wrap a sub-object in Element, which keeps a reference back to this PageConfig, so its
 * text, content and title are filled from the same map at the time they are read. Missing keys
 * give empty strings, false, or an element over an empty object, never null.
 */
package cn.m4399.operate;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * 防沉迷实名认证页（V2）的配置。文本中的 {key} 由心跳下发的页面数据替换。
 */
public class PageConfig {
    private final JSONObject json;
    /**
     * Shared with every Element through the page reference; setData swaps in the given map itself.
     */
    private Map<String, Object> data = new HashMap<>();

    public PageConfig(JSONObject json) {
        this.json = json;
    }

    public void setData(Map<String, Object> data) {
        // Null is turned into an empty map so that fill() always has a map to iterate.
        this.data = data == null ? new HashMap<String, Object>() : data;
    }

    String fill(String text) {
        for (Map.Entry<String, Object> e : data.entrySet()) {
            // Each entry replaces every literal occurrence of {key}. For example, data {count=3}
            // turns "left {count} times" into "left 3 times". Values go through String.valueOf, so
            // a null value becomes "null".
            text = text.replace("{" + e.getKey() + "}", String.valueOf(e.getValue()));
        }
        return text;
    }

    private String text(String key) {
        return fill(json.optString(key, ""));
    }

    Element element(String key) {
        JSONObject o = json.optJSONObject(key);
        // A missing or non-object key yields an Element over an empty object, so callers never
        // need a null check.
        return new Element(this, o == null ? new JSONObject() : o);
    }

    public boolean isFirstInstallOnly() {
        // False when the key is absent.
        return json.optBoolean("first_install_only", false);
    }

    public String getTitle() {
        return text("title");
    }

    public String getTips() {
        return text("tips");
    }

    public String getNameExample() {
        return text("name_example");
    }

    public String getIdcardExample() {
        return text("idcard_example");
    }

    public String getLabelName() {
        return text("label_name");
    }

    public String getLabelIdcard() {
        return text("label_idcard");
    }

    public String getNamePlaceholder() {
        return text("name_placeholder");
    }

    public String getIdcardPlaceholder() {
        return text("idcard_placeholder");
    }

    public Element getCloseButton() {
        return element("close_button");
    }

    public Element getSwitchAccountButton() {
        return element("switch_account_button");
    }

    public Element getAuthLink() {
        return element("auth_link");
    }

    public Element getLink() {
        return element("link");
    }

    public Element getButtons() {
        return element("buttons");
    }

    public Element getLawContent() {
        return element("law_content");
    }

    @Override
    public String toString() {
        return "PageConfig" + json;
    }

    /**
     * 页面元素：文案、链接、是否可见、正文、标题、动作键（见 PopupAction）
     */
    public static class Element {
        private final PageConfig page;
        private final JSONObject json;

        Element(PageConfig page, JSONObject json) {
            this.page = page;
            this.json = json;
        }

        public String getText() {
            return page.fill(json.optString("text", ""));
        }

        public String getUrl() {
            // The URL and the action are returned as stored, with no placeholder replacement,
            // unlike text, content and title.
            return json.optString("url", "");
        }

        public boolean isVisible() {
            // Hidden unless visible is explicitly true.
            return json.optBoolean("visible", false);
        }

        public String getContent() {
            return page.fill(json.optString("content", ""));
        }

        public String getTitle() {
            return page.fill(json.optString("title", ""));
        }

        public String getAction() {
            return json.optString("action", "");
        }

        @Override
        public String toString() {
            return getText() + "/" + getAction();
        }
    }
}
