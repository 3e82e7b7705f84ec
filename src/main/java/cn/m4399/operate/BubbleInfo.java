/*
 * Parses one bubble's text and the remaining-minute step it belongs to; a missing field gives an
 * empty text or minute 0.
 */
package cn.m4399.operate;

import org.json.JSONObject;

/**
 * 防沉迷气泡提示：文本（可含简单 HTML），倒计时气泡带所属的剩余分钟档位
 */
public class BubbleInfo {
    private final String text;
    private final int minute;

    public BubbleInfo(JSONObject json) {
        text = json.optString("text", "");
        minute = json.optInt("minute", 0);
    }

    public String getText() {
        return text;
    }

    int getMinute() {
        return minute;
    }

    @Override
    public String toString() {
        return "BubbleInfo{text='" + text + "', minute=" + minute + "}";
    }
}
