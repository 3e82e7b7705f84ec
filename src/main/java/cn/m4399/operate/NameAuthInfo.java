/*
 * Holds the text for the real-name verification dialog. It starts with empty strings and empty
 * elements, and parse fills it from the server's result object. Each Element bundles the texts and
 * URL for one part of the dialog, so callers can read any part without null checks.
 */
package cn.m4399.operate;

import org.json.JSONObject;

/**
 * 实名认证弹窗的文案配置
 */
public class NameAuthInfo {
    /**
     * Empty defaults keep the getters non-null before parse runs.
     */
    private String tipTitle = "";
    private String tipText = "";
    private String realNameLabel = "";
    private String idCardLabel = "";
    private Element submitButton = new Element(null);
    private Element cancelButton = new Element(null);
    private Element authTip = new Element(null);
    private Element foreignEntry = new Element(null);
    private Element realNameHint = new Element(null);
    private Element idCardHint = new Element(null);

    /**
     * Overwrites every field on each call and returns this, so it can be chained after the
     * constructor. A key missing from json gives an empty string.
     */
    public NameAuthInfo parse(JSONObject json) {
        tipTitle = json.optString("tip_title", "");
        tipText = json.optString("tip_text", "");
        realNameLabel = json.optString("real_name_label", "");
        idCardLabel = json.optString("id_card_label", "");
        // A missing sub-object becomes an Element with all fields empty, not null.
        submitButton = new Element(json.optJSONObject("submit_button"));
        cancelButton = new Element(json.optJSONObject("cancel_button"));
        authTip = new Element(json.optJSONObject("auth_tip"));
        foreignEntry = new Element(json.optJSONObject("foreign_entry"));
        realNameHint = new Element(json.optJSONObject("real_name_hint"));
        idCardHint = new Element(json.optJSONObject("id_card_hint"));
        return this;
    }

    public String getTipTitle() {
        return tipTitle;
    }

    public String getTipText() {
        return tipText;
    }

    public String getRealNameLabel() {
        return realNameLabel;
    }

    public String getIdCardLabel() {
        return idCardLabel;
    }

    public Element getSubmitButton() {
        return submitButton;
    }

    public Element getCancelButton() {
        return cancelButton;
    }

    public Element getAuthTip() {
        return authTip;
    }

    public Element getForeignEntry() {
        return foreignEntry;
    }

    public Element getRealNameHint() {
        return realNameHint;
    }

    public Element getIdCardHint() {
        return idCardHint;
    }

    /**
     * 文案元素：普通文案、已认证时的文案、链接文案、加粗链接文案、链接地址
     */
    public static class Element {
        private final String text;
        private final String verifiedText;
        private final String linkText;
        private final String boldLinkText;
        private final String url;

        Element(JSONObject json) {
            // A null json is replaced by an empty object, so every field falls back to "".
            JSONObject o = json == null ? new JSONObject() : json;
            text = o.optString("text", "");
            verifiedText = o.optString("verified_text", "");
            linkText = o.optString("link_text", "");
            boldLinkText = o.optString("bold_link_text", "");
            url = o.optString("url", "");
        }

        public String getText() {
            return text;
        }

        public String getVerifiedText() {
            return verifiedText;
        }

        public String getLinkText() {
            return linkText;
        }

        public String getBoldLinkText() {
            return boldLinkText;
        }

        public String getUrl() {
            return url;
        }
    }
}
