/*
 * Announcement parsed from JSON: id, title and message.
 */
package cn.m4399.operate.control.initilize;

import org.json.JSONObject;

/**
 * 官方（被投诉）通告：编号、标题、正文（可含 HTML 与 \r\n）
 */
class AnnouncementInfo {
    private int id;
    private String title;
    private String message;

    void parse(JSONObject json) {
        // A missing id becomes 0, and missing title or message become empty strings, never null.
        id = json.optInt("id");
        title = json.optString("title", "");
        message = json.optString("message", "");
    }

    int getId() {
        return id;
    }

    String getTitle() {
        return title;
    }

    String getMessage() {
        return message;
    }
}
