/*
 * Base for home-page grid entries; subclasses pass the keys that hold the title and the image,
 * while the link always comes from the url key.
 */
package cn.m4399.operate;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * 用户中心首页宫格里的一项（推荐游戏、视频）：标题、链接和图片
 */
public class GridItem {
    private final String title;
    private final String url;
    private final String imageUrl;

    /**
     * Missing keys become empty strings, because optString without a fallback returns "".
     */
    GridItem(JSONObject obj, String titleKey, String imageKey) {
        title = obj.optString(titleKey);
        url = obj.optString("url");
        imageUrl = obj.optString(imageKey);
    }

    /**
     * 数组里的对象，最多取 maxCount 个
     */
    static List<JSONObject> objects(JSONArray array, int maxCount) {
        List<JSONObject> objects = new ArrayList<>();
        // A null array gives an empty list, and non-object entries are skipped without counting,
        // so maxCount 2 over [obj, 5, obj, obj] takes the first and third entries.
        for (int i = 0; array != null && i < array.length() && objects.size() < maxCount; i++) {
            JSONObject obj = array.optJSONObject(i);
            if (obj != null) {
                objects.add(obj);
            }
        }
        return objects;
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
