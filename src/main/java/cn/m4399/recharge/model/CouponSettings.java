package cn.m4399.recharge.model;

import org.json.JSONObject;

/**
 * Holds coupon display settings parsed from a JSON object: tips text, a show-detail flag with its
 * URL, a button count with two button texts, and a forum id. parse fills the fields, and the
 * getters only return them.
 */
public class CouponSettings {
    private String tips;
    private boolean showDetail;
    private String detailUrl;
    private int buttonNum;
    private int forumsId;
    private String button1Content;
    private String button2Content;

    public void parse(JSONObject jsonObject) {
        // A null object leaves every field as it was; if parse never ran, strings stay null and
        // numbers 0.
        if (jsonObject == null)
            return;
        jsonObject.optString("one_limit_money");
        jsonObject.optString("month_limit_money");
        // Missing string keys become empty strings, and missing numeric keys become 0.
        this.tips = jsonObject.optString("tips");
        // Only the value 1 turns the flag on; 0, 2 or a missing key all give false.
        this.showDetail = jsonObject.optInt("is_show_detail") == 1;
        this.detailUrl = jsonObject.optString("detail_url");
        this.buttonNum = jsonObject.optInt("button_num");
        this.forumsId = jsonObject.optInt("forums_id");
        this.button1Content = jsonObject.optString("button1_content");
        this.button2Content = jsonObject.optString("button2_content");
    }

    public String getButton2Content() {
        return button2Content;
    }

    public int getButtonNum() {
        return buttonNum;
    }

    public String getDetailUrl() {
        return detailUrl;
    }

    public int getForumsId() {
        return forumsId;
    }

    public String getTips() {
        return tips;
    }

    public boolean isShowDetail() {
        return showDetail;
    }

    public String getButton1Content() {
        return button1Content;
    }
}
