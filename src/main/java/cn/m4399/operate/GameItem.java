package cn.m4399.operate;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * 用户中心首页推荐的游戏
 */
public class GameItem {
    private String title;
    private String url;
    private String iconUrl;

    /**
     * 最多取 maxCount 条
     */
    public static List<GameItem> parseList(JSONArray array, int maxCount) {
        List<GameItem> items = new ArrayList<>();
        if (array == null) {
            return items;
        }
        for (int i = 0; i < array.length() && items.size() < maxCount; i++) {
            JSONObject obj = array.optJSONObject(i);
            if (obj == null) {
                continue;
            }
            GameItem item = new GameItem();
            item.title = obj.optString("name");
            item.url = obj.optString("url");
            item.iconUrl = obj.optString("icon");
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

    public String getIconUrl() {
        return iconUrl;
    }
}
