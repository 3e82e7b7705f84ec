package cn.m4399.operate;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * 用户中心首页的视频
 */
public class VideoItem {
    private String title;
    private String url;
    private String imageUrl;

    /**
     * 最多取 maxCount 条
     */
    public static List<VideoItem> parseList(JSONArray array, int maxCount) {
        List<VideoItem> items = new ArrayList<>();
        if (array == null) {
            return items;
        }
        for (int i = 0; i < array.length() && items.size() < maxCount; i++) {
            JSONObject obj = array.optJSONObject(i);
            if (obj == null) {
                continue;
            }
            VideoItem item = new VideoItem();
            item.title = obj.optString("title");
            item.url = obj.optString("url");
            item.imageUrl = obj.optString("img");
            items.add(item);
        }
        return items;
    }

    public String getTitle() {
        return title;
    }

    public String getUrl() {
        return url;
    }

    public String getImageUrl() {
        return imageUrl;
    }
}
