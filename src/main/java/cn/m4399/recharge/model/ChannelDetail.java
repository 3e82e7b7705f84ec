/*
 * Builds one channel's settings from a JSON object, which must not be null. Missing string keys
 * become empty strings and missing int keys become 0.
 */
package cn.m4399.recharge.model;

import org.json.JSONObject;

/**
 * 支付渠道的配置详情，来自充值配置
 */
public class ChannelDetail {
    public String name;
    public String shortName;
    public String title;
    public String unit;
    // 金额范围，如 "1-10,20,50"
    public String limits;
    // 1 为关闭，0 需按 checkKey/checkExtra 检查
    public int mode;
    public String checkKey;
    public String checkExtra;
    public String instruction;
    public String instructionLabel;
    public String instructionTitle;
    public String instructionText;
    public String hint;
    // 等待支付结果的秒数
    public int timeout;

    public ChannelDetail(JSONObject json) {
        name = json.optString("name");
        // short_name and title fall back to name when absent.
        shortName = json.optString("short_name", name);
        title = json.optString("title", name);
        unit = json.optString("unit");
        limits = json.optString("limits");
        // An absent mode reads as 0, so the channel counts as needing the check rather than as
        // closed.
        mode = json.optInt("mode");
        checkKey = json.optString("check_key");
        checkExtra = json.optString("check_extra");
        instruction = json.optString("instruction");
        instructionLabel = json.optString("instruction_label");
        instructionTitle = json.optString("instruction_title");
        instructionText = json.optString("instruction_text");
        hint = json.optString("hint");
        // An absent timeout reads as 0.
        timeout = json.optInt("timeout");
    }

    @Override
    public String toString() {
        // Debug text showing only name, limits and mode.
        return "ChannelDetail: [" + name + ", " + limits + ", " + mode + "]";
    }
}
