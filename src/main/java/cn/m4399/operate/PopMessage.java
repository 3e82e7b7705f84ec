/*
 * Immutable message built from a JSON object; a missing title, content or url becomes an empty
 * string through optString.
 */
package cn.m4399.operate;

import org.json.JSONObject;

/**
 * 悬浮球弹出的一条推送消息
 */
public class PopMessage {
    private final String title;
    private final String content;
    private final String url;

    public PopMessage(JSONObject obj) {
        title = obj.optString("title");
        content = obj.optString("content");
        url = obj.optString("url");
    }

    public String getTitle() {
        return title;
    }

    public String getContent() {
        return content;
    }

    public String getUrl() {
        return url;
    }
}
