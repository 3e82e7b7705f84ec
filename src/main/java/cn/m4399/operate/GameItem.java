/*
 * Recommended games for the home page: parseList wraps up to maxCount JSON objects, and GridItem
 * reads the title from name and the image from icon.
 */
package cn.m4399.operate;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * 用户中心首页推荐的游戏
 */
public class GameItem extends GridItem {

    private GameItem(JSONObject obj) {
        super(obj, "name", "icon");
    }

    /**
     * 最多取 maxCount 条
     */
    public static List<GameItem> parseList(JSONArray array, int maxCount) {
        List<GameItem> items = new ArrayList<>();
        for (JSONObject obj : objects(array, maxCount)) {
            items.add(new GameItem(obj));
        }
        return items;
    }
}
