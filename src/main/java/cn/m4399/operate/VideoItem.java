package cn.m4399.operate;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * 用户中心首页的视频
 */
public class VideoItem extends GridItem {

    private VideoItem(JSONObject obj) {
        super(obj, "title", "img");
    }

    /**
     * 最多取 maxCount 条
     */
    public static List<VideoItem> parseList(JSONArray array, int maxCount) {
        List<VideoItem> items = new ArrayList<>();
        for (JSONObject obj : objects(array, maxCount)) {
            items.add(new VideoItem(obj));
        }
        return items;
    }
}
