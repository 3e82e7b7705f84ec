/*
 * Turns a JSON array of circle posts into CircleItem objects, each holding an id, a title, a link
 * and an unread flag that the UI can later clear through setUnread.
 */
package cn.m4399.operate;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * 游戏圈的一条帖子或问答
 */
public class CircleItem {
    private int id;
    private String title;
    private String url;
    private boolean unread;

    /**
     * A null array gives an empty list, and entries that are not JSON objects are skipped, so the
     * list can be shorter than the array.
     */
    public static List<CircleItem> fromJsonArray(JSONArray array) {
        List<CircleItem> items = new ArrayList<>();
        if (array == null) {
            return items;
        }
        for (int i = 0; i < array.length(); i++) {
            JSONObject obj = array.optJSONObject(i);
            if (obj == null) {
                continue;
            }
            CircleItem item = new CircleItem();
            item.id = obj.optInt("id");
            item.title = obj.optString("title");
            item.url = obj.optString("url");
            // Unread only when is_new is exactly 1; a missing key reads as 0.
            item.unread = obj.optInt("is_new") == 1;
            items.add(item);
        }
        return items;
    }

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getUrl() {
        return url;
    }

    public boolean isUnread() {
        return unread;
    }

    public void setUnread(boolean unread) {
        this.unread = unread;
    }
}
