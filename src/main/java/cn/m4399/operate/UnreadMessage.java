package cn.m4399.operate;

import org.json.JSONObject;

/**
 * 消息中心的未读消息数
 */
public class UnreadMessage {
    private final int count;

    public UnreadMessage(JSONObject result) {
        count = result == null ? 0 : result.optInt("unread");
    }

    public int getCount() {
        return count;
    }
}
